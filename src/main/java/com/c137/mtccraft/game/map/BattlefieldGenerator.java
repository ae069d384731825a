/*
 * Generates every chunk of the dimension from a cached plan built from the map definition, the
 * fixed origin and a world seed held in a static field. The plan is rebuilt lazily whenever that
 * seed changes. The fill step asks ChunkPlan for per-column block runs, writes them straight into
 * the chunk sections over a bedrock floor, then recomputes the worldgen heightmaps. Height and
 * column queries answer from the same terrain without touching chunk data, and the later
 * decoration steps are empty.
 */
package com.c137.mtccraft.game.map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The MTC battlefield as the dimension's {@link ChunkGenerator}. Every chunk
 * places its surface, rivers, bridges and structure tops on demand from a
 * shared terrain plan.
 *
 * <p>The origin is pinned at {@code BlockPos(0, GROUND_Y, 0)}. The whole
 * terrain plan is rebuilt whenever the world seed fed via
 * {@link #setWorldSeed} changes.
 */
public final class BattlefieldGenerator extends ChunkGenerator {
    /**
     * Stores the biome source and the map id; decoding an unknown id fails with an error, so a
     * generator never holds a null map definition.
     */
    public static final Codec<BattlefieldGenerator> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_),
                            Codec.STRING
                                    .comapFlatMap(
                                            id -> {
                                                MapDef d = MapDef.byId(id);
                                                return d == null
                                                        ? DataResult.error(() -> "Unknown MTC map " + id)
                                                        : DataResult.success(d);
                                            },
                                            d -> d.id)
                                    .fieldOf("map")
                                    .forGetter(g -> g.def))
                    .apply(instance, BattlefieldGenerator::new));

    /** Ground height of the battlefield origin. */
    public static final int GROUND_Y = 64;

    /**
     * These two heightmaps are recomputed after the fill, since blocks are written directly into
     * the sections.
     */
    private static final EnumSet<Heightmap.Types> WG_HEIGHTMAPS =
            EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);

    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();

    /** World seed the terrain plan is built from. */
    private static volatile long worldSeed;

    /**
     * Keeping seed, layout and terrain in one record lets a single volatile read return a matching
     * set.
     */
    private record Plan(long seed, MapLayout layout, MapTerrain terrain) {}

    final MapDef def;
    @Nullable private volatile Plan plan;

    public BattlefieldGenerator(BiomeSource biomes, MapDef def) {
        super(biomes);
        this.def = def;
    }

    /** Feed the world seed the terrain plan is built from. */
    public static void setWorldSeed(long seed) {
        // The field is static, so this affects every generator; each one rebuilds its plan on its
        // next plan() call.
        worldSeed = seed;
    }

    public MapDef map() {
        return def;
    }

    /** The pinned battlefield origin. */
    public static BlockPos origin() {
        return new BlockPos(0, GROUND_Y, 0);
    }

    /**
     * Double-checked locking: the lock is taken only when the plan is missing or stale. The check
     * is repeated inside the lock, so only one thread builds a plan for a given seed.
     */
    private Plan plan() {
        Plan p = plan;
        if (p == null || p.seed != worldSeed) {
            synchronized (this) {
                p = plan;
                if (p == null || p.seed != worldSeed) {
                    // The seed is read once, so the plan records exactly the seed it was built
                    // from, even if the seed changes during the build.
                    final long s = worldSeed;
                    final MapLayout layout = new MapLayout(def, origin(), s);
                    plan = p = new Plan(s, layout, new MapTerrain(layout));
                }
            }
        }
        return p;
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(
            Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        Plan p = plan();
        ChunkPlan cp = ChunkPlan.compute(
                p.layout, p.terrain, chunk.m_7697_(), chunk.m_141937_(), chunk.m_151558_());
        if (cp == null) {
            return CompletableFuture.completedFuture(chunk); // nothing to place
        }

        LevelChunkSection[] sections = chunk.m_7103_();
        // Column index c packs x in the low four bits and z above them; for example, c = 37 gives
        // lx = 5 and lz = 2.
        for (int c = 0; c < 256; c++) {
            BlockState[] col = cp.states[c];
            if (col == null) continue;
            int lx = c & 15;
            int lz = c >> 4;
            // col holds entries from bottom[c] up to top[c], so y maps to col[y - lo].
            int lo = cp.bottom[c];
            // A solid floor just below the placed fill, skipped when it would
            // fall below the world bottom.
            if (lo - 1 >= chunk.m_141937_()) set(chunk, sections, lx, lo - 1, lz, BEDROCK);
            for (int y = lo; y <= cp.top[c]; y++) {
                BlockState s = col[y - lo];
                // Null and air entries are skipped, which leaves the chunk's existing block in
                // place. The DEEP_STONE marker is placed as plain stone.
                if (s == null || s.m_60795_()) continue;
                set(chunk, sections, lx, y, lz, s == ChunkPlan.DEEP_STONE ? STONE : s);
            }
        }
        Heightmap.m_64256_(chunk, WG_HEIGHTMAPS);
        return CompletableFuture.completedFuture(chunk);
    }

    private static void set(ChunkAccess chunk, LevelChunkSection[] sections, int lx, int y, int lz, BlockState s) {
        // y & 15 gives the local height within the section and also works for negative y; for
        // example, y = -3 gives 13.
        sections[chunk.m_151564_(y)].m_62991_(lx, y & 15, lz, s, false);
    }

    @Override
    public int m_214096_(
            int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        Plan p = plan();
        // Converts to map coordinates relative to the origin.
        int mx = x - p.layout.origin.m_123341_();
        int mz = z - p.layout.origin.m_123343_();
        // Columns outside the map report the level's bottom, as if they were empty.
        if (!p.terrain.inside(mx, mz)) return level.m_141937_();
        int h = p.terrain.heightAt(mx, mz);
        byte k = p.terrain.kindAt(mx, mz);
        // Water columns: heightmaps that count water see at least the water
        // surface; all other columns answer with the solid top.
        if ((k == MapTerrain.RIVER || k == MapTerrain.POOL) && type.m_64299_().test(Blocks.f_49990_.m_49966_())) {
            h = Math.max(h, MapTerrain.WATER);
        }
        // Returns one above the top counted block. For example, with h = 3 and origin y = 64 the
        // result is 68.
        return p.layout.origin.m_123342_() + h + 1;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        // One entry per block of the level's height, all air until filled.
        BlockState[] col = new BlockState[level.m_141928_()];
        Arrays.fill(col, Blocks.f_50016_.m_49966_());
        Plan p = plan();
        int mx = x - p.layout.origin.m_123341_();
        int mz = z - p.layout.origin.m_123343_();
        if (p.terrain.inside(mx, mz)) {
            int top = Math.min(
                    level.m_151558_() - 1, p.layout.origin.m_123342_() + p.terrain.heightAt(mx, mz));
            // Stone is filled in only from DEEP below the origin up to the terrain height, clamped
            // to the level's range.
            for (int y = Math.max(level.m_141937_(), p.layout.origin.m_123342_() - ChunkPlan.DEEP); y <= top; y++) {
                // The array index is taken from the level bottom; with a bottom of -64, y = 0
                // lands at index 64.
                col[y - level.m_141937_()] = STONE;
            }
        }
        return new NoiseColumn(level.m_141937_(), col);
    }

    /**
     * Left empty; every block comes from the fill step.
     */
    @Override
    public void m_214194_(
            WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {}

    /**
     * Carving is left empty, so no caves or ravines are cut into the placed terrain.
     */
    @Override
    public void m_213679_(
            WorldGenRegion level,
            long seed,
            RandomState random,
            BiomeManager biomes,
            StructureManager structures,
            ChunkAccess chunk,
            GenerationStep.Carving step) {}

    /**
     * Left empty, so this per-region step adds nothing.
     */
    @Override
    public void m_6929_(WorldGenRegion level) {}

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
        info.add("MTC battlefield: " + def.id);
    }

    @Override
    public int m_142062_() {
        return -64;
    }

    @Override
    public int m_6331_() {
        // 384 blocks span -64 through 319 inclusive, matching the minimum of -64 above.
        return 384; // -64..319
    }

    @Override
    public int m_6337_() {
        // Fixed at one below GROUND_Y.
        return 63;
    }
}
