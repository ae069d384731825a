package com.c137.mtccraft.game.weapons;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The damage-type registry keys this mod claims, and the damage sources built from them
 * with {@code of(level, KEY, direct, cause)}.
 */
public final class CombatDamage {

    /** Rifle hits. */
    public static final ResourceKey<DamageType> BULLET = key("bullet");
    /** Shell hits. */
    public static final ResourceKey<DamageType> SHELL = key("shell");

    private CombatDamage() {
    }

    private static ResourceKey<DamageType> key(String name) {
        // The key names a JSON damage type under the mtccraft namespace; if no such entry is
        // registered, the lookup in of() fails when a hit is built.
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mtccraft", name));
    }

    /** A rifle hit: {@code direct} is what struck, the kill credits {@code cause}. */
    public static DamageSource bullet(Level level, Entity direct, @Nullable Entity cause) {
        return of(level, BULLET, direct, cause);
    }

    /** A shell hit: {@code direct} is what struck, the kill credits {@code cause}. */
    public static DamageSource shell(Level level, Entity direct, @Nullable Entity cause) {
        return of(level, SHELL, direct, cause);
    }

    private static DamageSource of(Level level, ResourceKey<DamageType> type, Entity direct, @Nullable Entity cause) {
        // Resolved from the level's registry access on every hit, so a damage source always
        // matches the registries of the level it is dealt in.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(type),
                direct, cause);
    }
}
