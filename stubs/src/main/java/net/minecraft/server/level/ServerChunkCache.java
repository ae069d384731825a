// Stand-in for net.minecraft.server.level.ServerChunkCache: a server level's loaded chunks, generated or restored on first access.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.Blender;

public class ServerChunkCache extends ChunkSource {
    /** chunkMap */
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    @Nullable
    private final ChunkGenerator generator;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final Long2ObjectMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();
    /** Chunks being generated, so a generator reading its own chunk does not start it again. */
    private final Long2ObjectMap<LevelChunk> generating = new Long2ObjectOpenHashMap<>();
    /** Chunks saved by an earlier server in the same run; loaded from here before generating. */
    private final Long2ObjectMap<LevelChunk> saved;

    public ServerChunkCache(ServerLevel level, @Nullable ChunkGenerator generator, Long2ObjectMap<LevelChunk> saved) {
        this.level = level;
        this.generator = generator;
        this.saved = saved;
        this.f_8325_ = new ChunkMap(level);
    }

    @Nullable
    @Override
    public LevelChunk getChunk(int x, int z, boolean load) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null || !load) {
            return chunk;
        }
        chunk = generating.get(key);
        if (chunk != null) {
            return chunk;
        }
        chunk = saved.get(key);
        if (chunk == null) {
            // The chunk is generated here in a single synchronous call, unlike Minecraft, whose
            // chunk pipeline moves a chunk through several generation statuses over ticks and
            // worker threads.
            chunk = generate(new ChunkPos(x, z), key);
        }
        loaded.put(key, chunk);
        chunk.onLoaded(level);
        return chunk;
    }

    private LevelChunk generate(ChunkPos pos, long key) {
        LevelChunk chunk = new LevelChunk(level, pos);
        generating.put(key, chunk);
        try {
            if (generator == null) {
                // With a null generator this stub fills fixed flat ground, while Minecraft's
                // ServerChunkCache is always built with a chunk generator.
                flat(chunk);
            } else {
                WorldGenRegion region = new WorldGenRegion(level, chunk);
                generator.m_213974_(Runnable::run, Blender.empty(), level.randomState(),
                        level.structureManager(), chunk).join();
                generator.m_214194_(region, level.structureManager(), level.randomState(), chunk);
                generator.m_213679_(region, level.m_7328_(), level.randomState(), level.biomeManager(),
                        level.structureManager(), chunk, GenerationStep.Carving.AIR);
                generator.m_6929_(region);
            }
            Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
            chunk.m_8092_(true);
        } finally {
            generating.remove(key);
        }
        return chunk;
    }

    /** Flat ground: bedrock at the bottom, dirt above it, grass on top at y 63. */
    private static void flat(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        BlockState bedrock = Blocks.f_50752_.m_49966_();
        BlockState dirt = Blocks.f_50493_.m_49966_();
        BlockState grass = Blocks.f_50440_.m_49966_();
        int minY = chunk.m_141937_();
        int top = 63;
        for (int s = 0; s < sections.length; s++) {
            int y0 = chunk.m_151568_(s) << 4;
            if (y0 > top) {
                break;
            }
            sections[s] = new LevelChunkSection(dirt);
            for (int ly = 0; ly < 16; ly++) {
                int y = y0 + ly;
                BlockState layer = y == minY ? bedrock : y == top ? grass : y > top ? null : dirt;
                if (layer == dirt) {
                    continue;
                }
                BlockState fill = layer == null ? Blocks.f_50016_.m_49966_() : layer;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        sections[s].m_62991_(x, ly, z, fill, false);
                    }
                }
            }
        }
    }

    /** getChunkNow: the chunk if loaded, never loading it. */
    @Nullable
    public LevelChunk m_7131_(int x, int z) {
        return getChunk(x, z, false);
    }

    /** getLightEngine */
    public ThreadedLevelLightEngine m_7827_() {
        return lightEngine;
    }

    /** addRegionTicket: chunks stay loaded once loaded, so a ticket only counts. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    /** getGenerator */
    @Nullable
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** Writes the loaded chunks into the saved set. */
    void save() {
        saved.putAll(loaded);
    }
}
