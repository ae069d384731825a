/*
 * Registers the mod's four entity types under "mtccraft" and maps each vehicle spec onto one of
 * two vehicle types. TANK and CARRIER are both built from TankEntity's constructor and differ only
 * in the first value passed to m_20699_, so vehicleFor chooses between them per spec rather than
 * by entity class. SHELL and SOLDIER each use their own entity class.
 */
package com.c137.mtccraft.registry;

import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpec;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mtccraft");

    /**
     * Each entry passes m_20712_ the same string as its registry id.
     */
    public static final RegistryObject<EntityType<TankEntity>> TANK = ENTITIES.register("tank", () -> EntityType.Builder
            .<TankEntity>m_20704_(TankEntity::new, MobCategory.MISC)
            .m_20699_(4.8f, 1.7f)
            .m_20702_(16)
            .m_20717_(1)
            .m_20712_("tank"));

    public static final RegistryObject<EntityType<TankEntity>> CARRIER = ENTITIES.register("carrier", () -> EntityType.Builder
            .<TankEntity>m_20704_(TankEntity::new, MobCategory.MISC)
            .m_20699_(2.8f, 1.7f)
            .m_20702_(16)
            .m_20717_(1)
            .m_20712_("carrier"));

    /** Chooses the {@link EntityType} (tank vs. carrier) for a given {@link TankSpec}; carrier vehicles use the
     *  smaller {@link #CARRIER} type. */
    public static EntityType<TankEntity> vehicleFor(TankSpec spec) {
        // Reads the types through get(), so this works only after entity types are registered; a
        // spec whose carrier() is true gets the type built with 2.8f, any other spec the one built
        // with 4.8f.
        return spec.carrier() ? CARRIER.get() : TANK.get();
    }

    public static final RegistryObject<EntityType<ShellEntity>> SHELL = ENTITIES.register("shell", () -> EntityType.Builder
            .<ShellEntity>m_20704_(ShellEntity::new, MobCategory.MISC)
            .m_20699_(0.4f, 0.4f)
            .m_20702_(16)
            .m_20717_(1)
            .m_20712_("shell"));

    /**
     * Unlike the other three entries, SOLDIER's chain has no m_20717_(1) call.
     */
    public static final RegistryObject<EntityType<SoldierEntity>> SOLDIER = ENTITIES.register("soldier", () -> EntityType.Builder
            .<SoldierEntity>m_20704_(SoldierEntity::new, MobCategory.MISC)
            .m_20699_(0.6f, 1.8f)
            .m_20702_(16)
            .m_20712_("soldier"));
}
