/*
 * Registers BattlefieldGenerator's codec under the id "battlefield" in the "mtccraft" namespace,
 * so chunk generator settings naming that id are decoded with it.
 */
package com.c137.mtccraft.registry;

import com.c137.mtccraft.game.map.BattlefieldGenerator;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers this mod's chunk generator codecs.
 */
public final class ModWorldgen {

    public static final DeferredRegister<Codec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.f_256783_, "mtccraft");

    public static final RegistryObject<Codec<BattlefieldGenerator>> BATTLEFIELD =
            GENERATORS.register("battlefield", () -> BattlefieldGenerator.CODEC);

    /**
     * The private constructor keeps this holder of static fields from being instantiated.
     */
    private ModWorldgen() {
    }
}
