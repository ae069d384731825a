package com.c137.mtccraft.game.map;

import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModBlocks;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

/**
 * The map build, driven a slice of every server tick until the battlefield finishes building.
 *
 * <p>It runs in four ordered steps sharing a single cursor (phase + index):</p>
 *
 * <ol>
 *   <li><b>TERRAIN</b> — the ground, written chunk by chunk from plans computed off the tick thread.</li>
 *   <li><b>STRUCTURES</b> — the placed builds, run one job at a time.</li>
 *   <li><b>DETAIL</b> — currently passes straight on to the next step.</li>
 *   <li><b>FINISH</b> — flagpoles, then the match bases, and the ground items cleared.</li>
 * </ol>
 */
public final class MapBuilder {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Phase values are ordered; next() steps to the following one by incrementing, so the order
     * here is the build order and values past FINISH mean the build is over.
     */
    static final int TERRAIN = 0;
    static final int STRUCTURES = 1;
    static final int DETAIL = 2;
    static final int FINISH = 3;

    /** Time the build may take out of each tick. */
    private static final long BUDGET_NS = 40_000_000L;
    private static final int DEEP = 16;
    /** Terrain chunks force-loaded ahead of the write cursor. */
    private static final int PREFETCH = 128;
    /** Chunk plans computed ahead of the write cursor. */
    private static final int PLAN_AHEAD = 96;
    /** Ticket that keeps the prefetched chunks loaded until the build reaches them. */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.m_9465_("mtccraft_map", Comparator.comparingLong(ChunkPos::m_45588_), 400);

    /**
     * Both maps are keyed by dimension, so each level has at most one live job and one terrain
     * plan in flight; start, cancel and clearAll drop both together.
     */
    private static final Map<ResourceKey<Level>, Job> JOBS = new HashMap<>();
    /**
     * A terrain future stays here until it completes, so later ticks poll the same plan instead of
     * starting a new one.
     */
    private static final Map<ResourceKey<Level>, CompletableFuture<MapTerrain>> PENDING = new HashMap<>();
    /** Last progress percentage logged, so the build is visible in the log without spamming it. */
    private static int lastLogged = -1;

    private MapBuilder() {
    }

    /** The live state for a battlefield being built. */
    private static final class Job {
        final MapLayout layout;
        final MapTerrain terrain;
        final Painter painter;
        final List<ChunkPos> chunks = new ArrayList<>();
        final List<Runnable> structures;
        /** The prefetch frontier's own cursor — the build's {@code index} must not double as it. */
        int ahead;
        /**
         * -1 matches no phase, so the first prefetch in a phase resets ahead to the build cursor.
         */
        int aheadPhase = -1;
        /** Planning is run ahead of the write, off the tick thread. */
        final Map<Integer, CompletableFuture<ChunkPlan>> plans = new HashMap<>();
        int planned;
        /** Build cost, measured to know whether the tick budget or the planners are the limit. */
        long terrainStart;
        long sliceNs;
        int slices;
        /** Slices where the cursor was ahead of the planners and had to wait. */
        int waits;
        /** First chunk index of the current terrain run, for the end-of-phase timing line. */
        int terrainFrom = -1;

        Job(ServerLevel level, MapLayout layout, MapTerrain terrain) {
            this.layout = layout;
            this.terrain = terrain;
            this.painter = new Painter(level, layout, terrain);
            int ox = layout.origin.m_123341_();
            int oz = layout.origin.m_123343_();
            // Chunk coordinates cover the blocks from origin-half to origin+half-1; the arithmetic
            // shift floors for negatives. With origin x 0 and half 1024 that is cx -64 to 63, so
            // 128 by 128 chunks.
            for (int cx = (ox - layout.half) >> 4; cx <= (ox + layout.half - 1) >> 4; cx++) {
                for (int cz = (oz - layout.half) >> 4; cz <= (oz + layout.half - 1) >> 4; cz++) {
                    chunks.add(new ChunkPos(cx, cz));
                }
            }
            this.structures = MapStructures.jobs(painter);
        }

        /** Everything the build will do: every terrain chunk plus every structure job. */
        int total() {
            return chunks.size() + structures.size();
        }

        /** Where the cursor stands, in the same scale {@link #total} measures. */
        int done(BattlefieldData d) {
            return switch (d.phase) {
                case TERRAIN -> d.index;
                // Structure steps count after all terrain chunks, so the percentage keeps climbing
                // across the phase change.
                case STRUCTURES -> chunks.size() + d.index;
                // DETAIL and FINISH count as complete.
                default -> total();
            };
        }
    }

    /** Plans a fresh battlefield at {@code centre}, at a clamped ground height; the tick builds it. */
    public static void start(ServerLevel level, BlockPos centre, long seed, MapDef def) {
        // One below the top motion-blocking, non-leaf block, so the ground surface itself.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre.m_123341_(), centre.m_123343_()) - 1;
        y = Math.max(y, level.m_5736_() + 2);     // never below sea level
        y = Math.min(y, level.m_151558_() - 90);  // leave headroom below the build limit
        // Applied last, this floor wins over the headroom cap if the world is too shallow for
        // both.
        y = Math.max(y, level.m_141937_() + DEEP + 12); // and stay clear of the bottom of the world
        BattlefieldData d = BattlefieldData.get(level);
        d.start(new BlockPos(centre.m_123341_(), y, centre.m_123343_()), seed, def);
        d.applyRulesOnce(level);
        // Any job or plan for the old layout is dropped; the next tick begins planning the new
        // one.
        JOBS.remove(level.m_46472_());
        PENDING.remove(level.m_46472_());
    }

    /**
     * Adopts the map the generator already laid out as the battlefield record, skipping the ground step,
     * since the generator already produced it.
     */
    public static void startFromGenerator(ServerLevel level) {
        if (!(level.m_7726_().m_8481_() instanceof BattlefieldGenerator gen)) return;
        BattlefieldData d = BattlefieldData.get(level);
        d.applyRulesOnce(level);
        // Only a level with no build recorded is adopted, so running this again leaves an existing
        // build or map alone.
        if (d.phase != -1) return; // already building or built — nothing to adopt
        d.start(BattlefieldGenerator.origin(), level.m_7328_(), gen.map());
        d.phase = STRUCTURES; // the ground is already here, the generator drew it
        d.m_77762_();
        JOBS.remove(level.m_46472_());
        PENDING.remove(level.m_46472_());
        LOGGER.info("MTC map {}: ground from the world generator, building structures", gen.map().id);
    }

    /** Stops a build mid-way. */
    public static void cancel(ServerLevel level) {
        BattlefieldData d = BattlefieldData.get(level);
        if (d.isBuilding()) {
            d.phase = -1;
            d.m_77762_();
        }
        JOBS.remove(level.m_46472_());
        PENDING.remove(level.m_46472_());
    }

    /** Build progress as a percentage, or -1 when no build is running. */
    public static int progress(ServerLevel level) {
        BattlefieldData d = BattlefieldData.get(level);
        Job job = JOBS.get(level.m_46472_());
        // The job is null while the terrain plan is still computing, which reports as 0%.
        if (!d.isBuilding()) return -1;
        return job == null ? 0 : job.done(d) * 100 / Math.max(1, job.total());
    }

    /** Drops every in-progress build. */
    public static void clearAll() {
        JOBS.clear();
        PENDING.clear();
    }

    public static void tick(ServerLevel level) {
        BattlefieldData d = BattlefieldData.get(level);
        if (!d.isBuilding()) return;
        Job job = JOBS.get(level.m_46472_());
        if (job == null) {
            MapLayout layout = d.layout();
            if (layout == null) return;
            // The ground plan is computed off the tick thread; the build starts once it lands.
            var f = PENDING.computeIfAbsent(level.m_46472_(),
                    k -> CompletableFuture.supplyAsync(() -> new MapTerrain(layout), Util.m_183991_()));
            if (!f.isDone()) {
                if (level.m_46467_() % 40 == 0) {
                    Component msg = Component.m_237115_("hud.mtccraft.map_planning");
                    for (ServerPlayer p : level.m_6907_()) p.m_5661_(msg, true); // actionbar — not spam
                }
                return;
            }
            PENDING.remove(level.m_46472_());
            MapTerrain terrain;
            try {
                terrain = f.join();
            } catch (RuntimeException e) {
                d.phase = -1;
                d.m_77762_();
                throw e;
            }
            // A null terrain or a replaced layout means this plan is stale; the next tick plans
            // afresh.
            if (terrain == null || d.layout() != layout) return; // cancelled mid-plan, or a new map took its place
            job = new Job(level, layout, terrain);
            JOBS.put(level.m_46472_(), job);
            LOGGER.info("MTC map build {}: terrain planned, {} chunks and {} structures to build",
                    layout.def.id, job.chunks.size(), job.structures.size());
        }
        long start = System.nanoTime();
        boolean waiting = false;
        // Keeps stepping until the budget is spent, the build ends, or a plan isn't ready. At
        // least one step runs per tick even when a single step exceeds the budget.
        do {
            // Load the coming chunks ahead of the cursor.
            prefetch(level, job, d);
            switch (d.phase) {
                case TERRAIN -> {
                    // The first pass through TERRAIN records where this run began, which may be
                    // past 0 if a build resumed mid-way.
                    if (job.terrainFrom < 0) {
                        job.terrainFrom = d.index;
                        job.terrainStart = System.nanoTime();
                        // Reset the per-step counters so the breakdown covers the ground only.
                        FastWriter.timeSend = FastWriter.timeLight = FastWriter.timeBlocks = FastWriter.timeGet = 0;
                    }
                    if (d.index >= job.chunks.size()) {
                        double secs = (System.nanoTime() - job.terrainStart) / 1e9;
                        LOGGER.info("MTC map build {}: ground done, {} chunks in {} s",
                                job.layout.def.id, job.chunks.size() - job.terrainFrom, String.format("%.1f", secs));
                        LOGGER.info("MTC map build {}: builder {} s over {} ticks ({} waiting on planners): "
                                        + "load chunk {} s, blocks {} s, heightmaps+light {} s, send {} s",
                                job.layout.def.id, fmt(job.sliceNs), job.slices, job.waits,
                                fmt(FastWriter.timeGet), fmt(FastWriter.timeBlocks),
                                fmt(FastWriter.timeLight), fmt(FastWriter.timeSend));
                        // Any plans still held are dropped once the ground is finished.
                        job.plans.clear();
                        next(d);
                    } else {
                        // Plan ahead on the pool; the write waits for the plan of the chunk under the cursor.
                        planAhead(level, job, d.index);
                        CompletableFuture<ChunkPlan> f = job.plans.get(d.index);
                        if (!f.isDone()) {
                            // The plan isn't ready yet: end this slice and try again next tick.
                            waiting = true;
                            // This break only leaves the switch; the waiting flag ends the loop.
                            break;
                        }
                        job.plans.remove(d.index);
                        ChunkPlan plan = f.join();
                        // A null plan writes nothing but still advances the cursor.
                        if (plan != null) FastWriter.write(level, plan);
                        d.index++;
                    }
                }
                case STRUCTURES -> {
                    if (d.index >= job.structures.size()) next(d);
                    else job.structures.get(d.index++).run();
                }
                case DETAIL -> next(d); // nothing to do in this step
                default -> {
                    finish(level, job);
                    LOGGER.info("MTC map build {}: finished", job.layout.def.id);
                    // DONE is past every phase, so isBuilding reports false from here, and the loop
                    // and later ticks stop.
                    d.phase = BattlefieldData.DONE;
                    JOBS.remove(level.m_46472_());
                }
            }
        } while (!waiting && d.isBuilding() && (System.nanoTime() - start) < BUDGET_NS);
        d.m_77762_();
        // Only slices that end still in TERRAIN add to the timing totals.
        if (d.phase == TERRAIN) {
            job.sliceNs += System.nanoTime() - start;
            job.slices++;
            if (waiting) job.waits++;
        }

        if (level.m_46467_() % 20 == 0 && d.isBuilding()) {
            int pct = job.done(d) * 100 / Math.max(1, job.total());
            // Integer division groups percentages into fives, so 23 and 24 share a group and only
            // a change of group is logged. lastLogged is shared by every level.
            if (pct / 5 != lastLogged / 5) { // log every 5%
                LOGGER.info("MTC map build {}: {}% (phase {}, step {})", job.layout.def.id, pct, d.phase, d.index);
            }
            lastLogged = pct;
            Component msg = Component.m_237110_("hud.mtccraft.map_progress", pct);
            for (ServerPlayer p : level.m_6907_()) p.m_5661_(msg, true); // actionbar — visible during setup
        }
    }

    /** Forces the terrain chunks coming up into the writer's window — and only those. */
    private static void prefetch(ServerLevel level, Job job, BattlefieldData d) {
        if (d.phase != TERRAIN) return;
        if (job.aheadPhase != d.phase) {
            job.aheadPhase = d.phase;
            job.ahead = d.index;
        }
        // The frontier never falls behind the cursor, so no chunk is ticketed twice while the
        // cursor moves forward.
        job.ahead = Math.max(job.ahead, d.index);
        // No more than PREFETCH chunks ahead of the cursor hold a ticket at once.
        while (job.ahead < job.chunks.size() && job.ahead < d.index + PREFETCH) {
            ChunkPos cp = job.chunks.get(job.ahead++);
            level.m_7726_().m_8387_(TICKET, cp, 0, cp);
        }
    }

    /** Plans a window of chunks past the write cursor, on the worker pool. */
    private static void planAhead(ServerLevel level, Job job, int index) {
        // Like prefetch, planning picks up at the cursor, and each chunk index is submitted once.
        job.planned = Math.max(job.planned, index);
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        while (job.planned < job.chunks.size() && job.planned < index + PLAN_AHEAD) {
            int i = job.planned++;
            ChunkPos cp = job.chunks.get(i);
            // minY and maxY are read on the tick thread and captured, so the worker task doesn't
            // touch the level.
            job.plans.put(i, CompletableFuture.supplyAsync(
                    () -> ChunkPlan.compute(job.layout, job.terrain, cp, minY, maxY),
                    Util.m_183991_()));
        }
    }

    private static String fmt(long ns) {
        return String.format("%.1f", ns / 1e9);
    }

    private static void next(BattlefieldData d) {
        d.phase++;
        d.index = 0;
    }

    /** Last step: the flagpoles, the match bases, and the ground items cleared. */
    private static void finish(ServerLevel level, Job job) {
        MapLayout l = job.layout;
        MapTerrain t = job.terrain;
        MatchManager match = MatchManager.get(level);
        // Reset first, so no stale flag is left behind.
        match.clearFlags();
        for (MapLayout.Site s : l.flags) {
            // Each pole stands on the ground height of the nearest open column off the roads.
            int[] c = flagColumn(l, t, (int) Math.floor(s.x()), (int) Math.floor(s.z()));
            int x = c[0];
            int z = c[1];
            int floor = t.heightAt(x, z);
            BlockPos pos = world(l, x, floor + 1, z);
            level.m_46865_(pos); // load the chunk before placing the pole
            level.m_7731_(pos, ModBlocks.FLAG.get().m_49966_(), 3);
        }
        int bx = (int) Math.floor(l.redBase.x());
        int bz = (int) Math.floor(l.redBase.z());
        // Each base sits one block above the ground height at the floored site.
        match.setBase(TankTeam.RED, world(l, bx, t.heightAt(bx, bz) + 1, bz));
        int mx = (int) Math.floor(l.blueBase.x());
        int mz = (int) Math.floor(l.blueBase.z());
        match.setBase(TankTeam.BLUE, world(l, mx, t.heightAt(mx, mz) + 1, mz));
        // Clear dropped items and experience orbs from the battlefield.
        AABB area = new AABB(l.origin.m_123341_() - l.half, level.m_141937_(),
                l.origin.m_123343_() - l.half, l.origin.m_123341_() + l.half,
                level.m_151558_(), l.origin.m_123343_() + l.half);
        level.m_45976_(ItemEntity.class, area).forEach(e -> e.m_146870_());
        level.m_45976_(ExperienceOrb.class, area).forEach(e -> e.m_146870_());
        Component done = Component.m_237115_("command.mtccraft.map_done");
        for (ServerPlayer p : level.m_6907_()) p.m_5661_(done, false);
    }

    /**
     * Nearest column to a flag site, searched in growing squares up to 12 blocks out, whose ground kind is
     * open and which lies more than 3.5 blocks from a road; the site itself if none is found.
     */
    private static int[] flagColumn(MapLayout l, MapTerrain t, int sx, int sz) {
        for (int r = 0; r <= 12; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring at Chebyshev distance r is tested, so nearer rings are checked
                    // first. Within a ring, the scan goes by lowest dx, then lowest dz.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = sx + dx;
                    int z = sz + dz;
                    if (!t.inside(x, z)) continue;
                    byte k = t.kindAt(x, z);
                    boolean open = k == MapTerrain.YARD || k == MapTerrain.GRASS || k == MapTerrain.GREEN
                            || k == MapTerrain.FIELD || k == MapTerrain.WOODS
                            || k == MapTerrain.SAND || k == MapTerrain.RUBBLE;
                    // The distance is measured from the column centre.
                    if (open && l.roadDistance(x + 0.5, z + 0.5) > 3.5) return new int[]{x, z};
                }
            }
        }
        // The site itself is used even when it is closed or near a road.
        return new int[]{sx, sz};
    }

    private static BlockPos world(MapLayout l, int x, int y, int z) {
        return new BlockPos(l.origin.m_123341_() + x, l.origin.m_123342_() + y, l.origin.m_123343_() + z);
    }

}
