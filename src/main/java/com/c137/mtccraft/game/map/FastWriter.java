package com.c137.mtccraft.game.map;

import com.c137.mtccraft.block.HqBlock;
import com.c137.mtccraft.game.MatchManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraftforge.common.Tags;

/**
 * Writes a chunk plan straight into the chunk's sections, bypassing the level's block update
 * path. Positions whose change affects light are collected and handed to the light engine after
 * the heightmaps are rebuilt once per chunk; the chunk is then resent to the players tracking it.
 */
final class FastWriter {
    private static final EnumSet<Heightmap.Types> HEIGHTMAPS = EnumSet.of(
        Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING,
        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR);
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    // Accumulated nanoseconds per phase of write().
    static long timeGet, timeBlocks, timeLight, timeSend;

    private FastWriter() {
    }

    static void write(ServerLevel level, ChunkPlan plan) {
        long t0 = System.nanoTime();
        LevelChunk chunk = level.m_6325_(plan.pos.f_45578_, plan.pos.f_45579_);
        long t1 = System.nanoTime();
        ThreadedLevelLightEngine light = level.m_7726_().m_7827_();
        LevelChunkSection[] sections = chunk.m_7103_();
        // Emptiness is recorded before any write so that changed sections can be reported to the
        // light engine afterwards.
        boolean[] wasEmpty = new boolean[sections.length];
        for (int s = 0; s < sections.length; s++) {
            wasEmpty[s] = sections[s].m_188008_();
        }

        // Packed positions, one long per check; the array doubles whenever it fills.
        long[] checks = new long[1024];
        int nChecks = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = plan.pos.m_45604_();
        int bz = plan.pos.m_45605_();

        // The plan holds 256 columns indexed lz * 16 + lx; for example c = 37 gives lx = 5, lz =
        // 2.
        for (int c = 0; c < 256; c++) {
            BlockState[] col = plan.states[c];
            if (col == null) {
                continue;
            }
            int lx = c & 15;
            int lz = c >> 4;
            int lo = plan.bottom[c];
            int hi = plan.top[c];
            int surf = plan.surface[c];
            // Top-down from the higher of the plan top and the current surface; above the plan top becomes air.
            int oldTop = Math.min(level.m_151558_() - 1, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz));
            boolean groundChecked = false;
            // Starting at the old top when it is higher clears terrain that stood above the new
            // plan.
            for (int y = Math.max(hi, oldTop); y >= lo; y--) {
                BlockState want = y > hi ? Painter.AIR : col[y - lo];
                if (want == null) {
                    continue; // no planned block: the existing one stays
                }
                LevelChunkSection sec = sections[chunk.m_151564_(y)];
                // y & 15 gives the row inside the section and also holds for negative y; for
                // example y = -3 gives 13.
                BlockState old = sec.m_62982_(lx, y & 15, lz);
                if (want == ChunkPlan.DEEP_STONE) {
                    if (old.m_204336_(BlockTags.f_13061_) || old.m_204336_(Tags.Blocks.ORES)) {
                        continue; // deep stone keeps existing tagged stone and ores
                    }
                    want = STONE;
                }
                if (old == want) {
                    continue;
                }
                // Write into the section directly, without the level's update handling.
                sec.m_62991_(lx, y & 15, lz, want, false);
                if (old.m_155947_()) {
                    // pos is only set here when a block entity is involved; the light test below
                    // sets it again itself.
                    pos.m_122178_(bx + lx, y, bz + lz);
                    chunk.m_8114_(pos); // drop the replaced block's block entity
                    if (old.m_60734_() instanceof HqBlock) {
                        MatchManager.get(level).removeHq(pos);
                    }
                }
                // At or above the surface, queue a light check wherever the change affects light;
                // below it, queue a single check at the surface for the whole column.
                if (y >= surf) {
                    if (LightEngine.m_284387_(chunk, pos.m_122178_(bx + lx, y, bz + lz), old, want)) {
                        if (nChecks == checks.length) {
                            checks = Arrays.copyOf(checks, checks.length * 2);
                        }
                        checks[nChecks++] = BlockPos.m_121882_(bx + lx, y, bz + lz);
                        // A change exactly at the surface already covers that column, so no extra
                        // surface check is queued for the blocks below.
                        if (y == surf) {
                            groundChecked = true;
                        }
                    }
                } else if (!groundChecked) {
                    if (nChecks == checks.length) {
                        checks = Arrays.copyOf(checks, checks.length * 2);
                    }
                    checks[nChecks++] = BlockPos.m_121882_(bx + lx, surf, bz + lz);
                    groundChecked = true;
                }
            }
        }

        long t2 = System.nanoTime();
        // Rebuild the heightmaps once for the whole chunk.
        Heightmap.m_64256_(chunk, HEIGHTMAPS);
        chunk.m_284190_();
        chunk.m_8092_(true);
        // Tell the light engine about sections whose emptiness changed, before queuing the checks.
        for (int s = 0; s < sections.length; s++) {
            boolean empty = sections[s].m_188008_();
            if (empty != wasEmpty[s]) {
                light.m_6191_(SectionPos.m_123196_(plan.pos, chunk.m_151568_(s)), empty);
            }
        }
        for (int i = 0; i < nChecks; i++) {
            light.m_7174_(pos.m_122188_(checks[i]));
        }

        long t3 = System.nanoTime();
        // Resend the whole chunk with light to the players tracking it.
        List<ServerPlayer> players = level.m_7726_().f_8325_.m_183262_(plan.pos, false);
        if (!players.isEmpty()) {
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                chunk, light, null, null);
            for (ServerPlayer p : players) {
                p.f_8906_.m_9829_(packet);
            }
        }
        long t4 = System.nanoTime();
        // The totals accumulate across calls and are never reset in this method.
        timeGet += t1 - t0;
        timeBlocks += t2 - t1;
        timeLight += t3 - t2;
        timeSend += t4 - t3;
    }
}
