package com.c137.mtccraft.game;

import com.c137.mtccraft.MtcCraft;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.slf4j.Logger;

/**
 * Chunk tickets of a running match: the bases, HQs and flags are held for the whole match, and the
 * chunks the roster's units stand in are kept ticking so the AI war goes on away from players.
 * Server thread only.
 */
public final class MatchChunks {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The one owner every forced chunk of this mod is filed under. */
    private static final BlockPos OWNER = BlockPos.f_121853_;
    /** Chunks round a base or HQ: depot bays and squad yards reach about 14 blocks out. */
    private static final int HOLD_RADIUS = 2;
    /** Most chunks a match forces at once. */
    private static final int MAX_CHUNKS = 1024;
    /** Keeps freshly spawned units ticking until the next refresh adopts their chunks. */
    private static final TicketType<ChunkPos> SPAWN_TICKET =
            TicketType.m_9465_("mtccraft_spawn", Comparator.comparingLong(ChunkPos::m_45588_), 300);

    /** Chunks held for the match's fixed areas, per level. */
    private static final Map<ServerLevel, LongOpenHashSet> HELD = new WeakHashMap<>();
    /** Chunks this class has forced, per level. */
    private static final Map<ServerLevel, LongOpenHashSet> FORCED = new WeakHashMap<>();

    private MatchChunks() {}

    /**
     * Forced chunks persist in the save; a running match forces what it needs again on its next
     * refresh, so every ticket this mod left behind is dropped when a level loads.
     */
    public static void registerValidation() {
        // Both block and entity owners are cleared. FORCED starts empty after a restart, so the
        // next refresh forces everything again rather than assuming it is still held.
        ForgeChunkManager.setForcedChunkLoadingCallback(MtcCraft.MODID, (level, helper) -> {
            for (BlockPos owner : helper.getBlockTickets().keySet()) helper.removeAllTickets(owner);
            for (var owner : helper.getEntityTickets().keySet()) helper.removeAllTickets(owner);
        });
    }

    /** Holds each side's base and HQ, and every flag's chunk. */
    public static void hold(ServerLevel level, MatchManager match) {
        // A fresh set replaces the previous one, so areas that leave the match stop being held at
        // the next refresh. Radius 2 is 5 × 5 = 25 chunks per base or HQ; a flag holds one chunk.
        // A null base or HQ adds nothing.
        LongOpenHashSet held = new LongOpenHashSet();
        for (TankTeam side : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
            addArea(held, match.base(side), HOLD_RADIUS);
            addArea(held, match.hq(side), HOLD_RADIUS);
        }
        for (MatchManager.Flag f : match.flags()) addArea(held, f.pos, 0);
        HELD.put(level, held);
    }

    /** Forces the held areas plus the chunk of every roster unit and a ring round it; drops the rest. */
    public static void refresh(ServerLevel level, MatchManager match) {
        // This is a copy, so adding unit chunks never grows HELD.
        LongOpenHashSet wanted = new LongOpenHashSet(HELD.getOrDefault(level, new LongOpenHashSet()));
        // Each unit wants its own chunk plus the eight around it, 9 chunks in all.
        for (MatchManager.Unit u : match.roster()) {
            ChunkPos c = new ChunkPos(u.chunk());
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    wanted.add(ChunkPos.m_45589_(c.f_45578_ + dx, c.f_45579_ + dz));
        }
        // "First" means the hash set's iteration order, not a priority. Held areas can be cut as
        // easily as unit rings.
        if (wanted.size() > MAX_CHUNKS) {
            LOGGER.warn("Match wants {} chunks; forcing the first {}", wanted.size(), MAX_CHUNKS);
            LongOpenHashSet capped = new LongOpenHashSet();
            // The loop cannot run past the end, because wanted holds more than MAX_CHUNKS.
            LongIterator it = wanted.iterator();
            while (capped.size() < MAX_CHUNKS) capped.add(it.nextLong());
            wanted = capped;
        }
        LongOpenHashSet forced = FORCED.computeIfAbsent(level, l -> new LongOpenHashSet());
        // Chunks no longer wanted are unforced before new ones are forced. Removal goes through
        // the iterator, so the set can shrink while it is walked.
        for (LongIterator it = forced.iterator(); it.hasNext(); ) {
            long c = it.nextLong();
            if (!wanted.contains(c)) {
                force(level, c, false);
                it.remove();
            }
        }
        for (LongIterator it = wanted.iterator(); it.hasNext(); ) {
            long c = it.nextLong();
            // add is true only for a chunk not yet forced, so each chunk is forced once and chunks
            // already held are not requested again.
            if (forced.add(c)) force(level, c, true);
        }
    }

    /** Unforces every chunk this class forced in {@code level}. */
    public static void release(ServerLevel level, MatchManager match) {
        HELD.remove(level);
        // No entry means nothing was forced in this level.
        LongOpenHashSet forced = FORCED.remove(level);
        if (forced == null) return;
        for (LongIterator it = forced.iterator(); it.hasNext(); ) force(level, it.nextLong(), false);
    }

    /** Loads the chunks round {@code near} now, so the caller can read heights and place units. */
    public static void ready(ServerLevel level, BlockPos near, int radius) {
        // >> 4 turns block coordinates into 16-block chunk coordinates and floors negatives: x =
        // -1 is chunk -1.
        int cx = near.m_123341_() >> 4, cz = near.m_123343_() >> 4;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                level.m_6325_(x, z);
                ChunkPos pos = new ChunkPos(x, z);
                // These tickets are never recorded in FORCED, so neither refresh nor release
                // touches them.
                level.m_7726_().m_8387_(SPAWN_TICKET, pos, 2, pos);
            }
        }
    }

    private static void addArea(LongOpenHashSet into, @Nullable BlockPos at, int radius) {
        if (at == null) return;
        int cx = at.m_123341_() >> 4, cz = at.m_123343_() >> 4;
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int z = cz - radius; z <= cz + radius; z++)
                into.add(ChunkPos.m_45589_(x, z));
    }

    private static void force(ServerLevel level, long chunk, boolean add) {
        ChunkPos c = new ChunkPos(chunk);
        // Every chunk has the one owner, so a chunk is simply forced or not. The final true
        // requests a ticking force, so entities in the chunk keep running.
        ForgeChunkManager.forceChunk(level, MtcCraft.MODID, OWNER, c.f_45578_, c.f_45579_, add, true);
    }
}
