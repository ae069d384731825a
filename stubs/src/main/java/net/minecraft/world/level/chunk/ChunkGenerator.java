// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator: the generator a level fills new chunks with.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The level calls, per new chunk and in the host's order: {@link #m_213974_} (fill from noise,
 * joined), {@link #m_214194_} (build surface), {@link #m_213679_} (carvers, AIR step),
 * {@link #m_6929_} (spawn original mobs); then it primes every heightmap.
 */
public abstract class ChunkGenerator {
    /** biomeSource */
    protected final BiomeSource f_62137_;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.f_62137_ = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return f_62137_;
    }

    /** codec */
    protected abstract Codec<? extends ChunkGenerator> m_6909_();

    /** fillFromNoise */
    public abstract CompletableFuture<ChunkAccess> m_213974_(
            Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);

    /** buildSurface */
    public abstract void m_214194_(WorldGenRegion level, StructureManager structures, RandomState random,
                                   ChunkAccess chunk);

    /** applyCarvers */
    public abstract void m_213679_(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes,
                                   StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);

    /** spawnOriginalMobs */
    public abstract void m_6929_(WorldGenRegion level);

    /** getBaseHeight */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    /** getBaseColumn */
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random);

    /** addDebugScreenInfo */
    public abstract void m_213600_(List<String> info, RandomState random, BlockPos pos);

    /** getMinY */
    public abstract int m_142062_();

    /** getGenDepth */
    public abstract int m_6331_();

    /** getSeaLevel */
    public abstract int m_6337_();
}
