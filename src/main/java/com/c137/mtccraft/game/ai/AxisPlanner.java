package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.map.MapLayout;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Long-range point-to-point routing on a coarse <b>sector graph</b>.
 *
 * The fine NavGrid is folded into {@link #SECTOR}-block sectors, each measured
 * once from the grid — average traversal cost per profile, concealment, road
 * share, and which neighbouring sectors are passable on each profile — and A*
 * then searches those sectors instead of the fine cells. The sector path comes
 * back reduced to far-apart waypoints for the executor to follow leg by leg.
 *
 * Besides distance the price of a sector weighs the profile, roads and cover
 * (scaled by the request's stealth), avoid rings, known threats and the team's
 * recent route use, plus a salted low-frequency noise so runs between the same
 * points don't march identically.
 *
 * The sector structure is built off-thread and rebuilt every ~30 s; callers
 * get null until one is ready or when an endpoint lies outside the grid.
 */
public final class AxisPlanner {
    private AxisPlanner() {}

    private static final Logger LOG = LogUtils.getLogger();
    public static final int SECTOR = 8;
    /** Fine-grid cells per sector side. */
    private static final int SPAN = 4;
    private static final float HILL_TANK = 1.5f;
    private static final long REBUILD_NANOS = 30_000_000_000L;
    /** How long (game ticks) a cached route is reused for an identical request. */
    private static final long CACHE_TICKS = 100L;
    /** Minimum margin (sectors) kept around the two endpoints in each search. */
    private static final int MARGIN = 24;
    /** Price-noise cell size, in sectors. */
    private static final int NOISE_GRAIN = 6;
    /** Reach (blocks) of a threat cluster's price penalty. */
    private static final float THREAT_RANGE = 90f;
    /** Four orthogonal directions (+x, -x, +z, -z), then the four diagonals. */
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /** Which body the route is planned for. */
    public enum Profile { TANK, FOOT }

    /** Sector costs per profile, concealment and road flags, a representative
     *  cell per sector, and per-direction link bits (tank needs a run of two
     *  passable lanes across a face, foot one; a diagonal needs both
     *  orthogonal detours open). */
    static final class Sectors {
        final NavGrid grid;
        final int dim;
        final float[] tank, foot, conceal;
        final boolean[] road;
        final byte[] linkTank, linkFoot;
        /** Representative walkable cell per sector (centre-most) — waypoints. */
        final int[] repCell;
        final long built = System.nanoTime();

        Sectors(NavGrid grid) {
            this.grid = grid;
            // Sectors cover only whole SPAN-cell blocks, so grid cells past a multiple of SPAN on
            // the last row and column are left out.
            this.dim = grid.n / SPAN;
            int n2 = dim * dim;
            tank = new float[n2];
            foot = new float[n2];
            conceal = new float[n2];
            road = new boolean[n2];
            linkTank = new byte[n2];
            linkFoot = new byte[n2];
            repCell = new int[n2];
            // All sectors are measured before any link is made, because link reads tank and foot
            // prices of both neighbours.
            for (int a = 0; a < dim; a++) for (int b = 0; b < dim; b++) measure(a, b);
            for (int a = 0; a < dim; a++) for (int b = 0; b < dim; b++) {
                if (a + 1 < dim) link(a, b, 0);
                if (b + 1 < dim) link(a, b, 2);
            }
            // Diagonals run last, since they need every orthogonal link bit in place.
            for (int a = 0; a < dim; a++) for (int b = 0; b < dim; b++) diagonals(a, b);
        }

        int idx(int a, int b) { return a * dim + b; }

        private void measure(int a, int b) {
            int passable = 0, roads = 0, climbs = 0;
            float tSum = 0, fSum = 0, coverSum = 0;
            int repC = -1;
            double repD = Double.MAX_VALUE;
            for (int da = 0; da < SPAN; da++) for (int db = 0; db < SPAN; db++) {
                int c = grid.idx(a * SPAN + da, b * SPAN + db);
                byte cost = grid.cost[c];
                if (cost == 0) continue;
                passable++;
                tSum += cost / 2f;
                fSum += footCost(cost);
                if (cost == NavGrid.ROAD) roads++;
                // Height steps between neighbouring cells inside the sector.
                if (da + 1 < SPAN) climbs += climb(c, grid.idx(a * SPAN + da + 1, b * SPAN + db));
                if (db + 1 < SPAN) climbs += climb(c, grid.idx(a * SPAN + da, b * SPAN + db + 1));
                if (cost == NavGrid.WOODS) coverSum += 1f;
                else if (cost == NavGrid.HEDGE) coverSum += 0.6f;  // concealment
                // The squared distance from the sector centre, which is 1.5 with SPAN 4, picks the
                // most central passable cell as waypoint.
                double dd = (da - (SPAN - 1) / 2.0) * (da - (SPAN - 1) / 2.0)
                        + (db - (SPAN - 1) / 2.0) * (db - (SPAN - 1) / 2.0);
                if (dd < repD) { repD = dd; repC = c; }
            }
            repCell[idx(a, b)] = repC;
            conceal[idx(a, b)] = coverSum / (SPAN * SPAN);
            // A sector counts as road when at least 5 of its 16 cells are road cells (cost 2).
            road[idx(a, b)] = roads >= 5;
            // Sectors with fewer than two passable cells keep price 0, which every search and link
            // treats as closed.
            if (passable < 2) return;  // nearly closed sectors stay impassable
            // open is the closed share of the sector; more closed cells raise the price. With 12
            // of 16 passable it is 0.25, so a tank pays 1.25 times.
            float open = 1f - passable / (float) (SPAN * SPAN);
            // 24 = number of neighbouring cell pairs inside a 4x4 sector.
            float hill = climbs / 24f;
            // Tank cost halves the grid cost, then grows with closed share and hill. Average cost
            // 2, open 0.25 and hill 0.5 give 1 * 1.25 * 1.75 = 2.19.
            tank[idx(a, b)] = (tSum / passable) * (1f + open) * (1f + HILL_TANK * hill);
            foot[idx(a, b)] = (fSum / passable) * (1f + 0.5f * open);
        }

        /** Checks the face between this sector and its +x (dir 0) or +z (dir 2)
         *  neighbour: tanks need two adjacent passable lanes, feet one. */
        private void link(int a, int b, int dir) {
            int lanes = 0, run = 0, bestRun = 0;
            for (int k = 0; k < SPAN; k++) {
                int from, to;
                if (dir == 0) { from = grid.idx(a * SPAN + SPAN - 1, b * SPAN + k); to = grid.idx((a + 1) * SPAN, b * SPAN + k); }
                else { from = grid.idx(a * SPAN + k, b * SPAN + SPAN - 1); to = grid.idx(a * SPAN + k, (b + 1) * SPAN); }
                // A lane is open only when both border cells are passable and the step between
                // them is allowed.
                boolean open = grid.cost[from] != 0 && grid.cost[to] != 0 && step(from, to);
                if (open) {
                    lanes++; run++; bestRun = Math.max(bestRun, run);
                } else run = 0;
            }
            int s = idx(a, b), o = dir == 0 ? idx(a + 1, b) : idx(a, b + 1);
            // Link bits are set on both sectors; bit dir + 1 is the opposite face (0 and 1, 2 and
            // 3) as laid out in DIRS.
            if (bestRun >= 2 && tank[s] > 0 && tank[o] > 0) { linkTank[s] |= (byte) (1 << dir); linkTank[o] |= (byte) (1 << (dir + 1)); }
            if (lanes >= 1 && foot[s] > 0 && foot[o] > 0) { linkFoot[s] |= (byte) (1 << dir); linkFoot[o] |= (byte) (1 << (dir + 1)); }
        }

        /** Height difference between neighbouring cells, clamped to 2; zero
         *  where the second cell is closed or either carries flag 2. */
        private int climb(int a, int b) {
            if (grid.cost[b] == 0 || ((grid.flags[a] | grid.flags[b]) & NavGrid.FLEX) != 0) return 0;
            return Math.min(Math.abs(grid.height[a] - grid.height[b]), 2);
        }

        /** Passability of crossing a→b: cells with flag 2 always pass,
         *  otherwise one step of height at a time. */
        private boolean step(int a, int b) {
            if (((grid.flags[a] | grid.flags[b]) & NavGrid.FLEX) != 0) return true;
            return Math.abs(grid.height[a] - grid.height[b]) <= 1;
        }

        private void diagonals(int a, int b) {
            for (int d = 4; d < 8; d++) {
                int da = DIRS[d][0], db = DIRS[d][1];
                int ta = a + da, tb = b + db;
                if (ta < 0 || tb < 0 || ta >= dim || tb >= dim) continue;
                // hx is the face toward the target's a side and hz the face toward its b side,
                // both in the bit numbering of DIRS.
                int hx = da > 0 ? 0 : 1, hz = db > 0 ? 2 : 3;
                int s = idx(a, b), sa = idx(ta, b), sb = idx(a, tb);
                // A diagonal opens only when both L-shaped detours through the two orthogonal
                // neighbours are linked, so no corner is cut past a closed sector.
                if (has(linkTank, s, hx) && has(linkTank, sa, hz) && has(linkTank, s, hz) && has(linkTank, sb, hx))
                    linkTank[s] |= (byte) (1 << d);
                if (has(linkFoot, s, hx) && has(linkFoot, sa, hz) && has(linkFoot, s, hz) && has(linkFoot, sb, hx))
                    linkFoot[s] |= (byte) (1 << d);
            }
        }

        private static boolean has(byte[] m, int s, int d) { return (m[s] & (1 << d)) != 0; }

        /** Foot price per grid cost class. */
        private static float footCost(byte c) {
            if (c == NavGrid.ROAD) return 1.0f;
            if (c == NavGrid.OPEN) return 1.1f;
            if (c == NavGrid.HEDGE) return 2.5f;
            if (c == NavGrid.WOODS) return 1.4f;
            if (c == NavGrid.TRENCH) return 1.3f;
            return 1.6f;
        }

        int sectorAt(double wx, double wz) {
            int a = Math.floorDiv((int) Math.floor(wx) - grid.minX, SECTOR);
            int b = Math.floorDiv((int) Math.floor(wz) - grid.minZ, SECTOR);
            if (a < 0 || b < 0 || a >= dim || b >= dim) return -1;
            return idx(a, b);
        }

        Vec3 point(int s) {
            int c = repCell[s];
            if (c < 0) {
                // No walkable cell in the sector: its centre at a default height.
                int a = s / dim, b = s % dim;
                return new Vec3(grid.minX + a * SECTOR + SECTOR / 2.0, 64, grid.minZ + b * SECTOR + SECTOR / 2.0);
            }
            // Cell indices are row-major with side grid.n, matching grid.idx.
            int cx = c / grid.n, cz = c % grid.n;
            return new Vec3(grid.centreX(cx), grid.height[c] + 1, grid.centreZ(cz));
        }
    }

    // ----- cache: built off-thread -----

    private static final Map<NavGrid, Sectors> READY = new WeakHashMap<>();
    private static final Map<NavGrid, CompletableFuture<Sectors>> BUILDING = new WeakHashMap<>();

    /** Returns whatever sector structure is ready now (null if none), and
     *  starts a background build when there is none yet or the ready one is
     *  older than {@link #REBUILD_NANOS}. */
    @Nullable
    static synchronized Sectors sectors(ServerLevel level) {
        NavGrid fine = NavGrid.of(level);
        if (fine == null) return null;
        CompletableFuture<Sectors> done = BUILDING.get(fine);
        // A finished build is taken up here; a failed one is dropped and retried on the next call,
        // because BUILDING no longer holds it.
        if (done != null && done.isDone()) {
            BUILDING.remove(fine);
            if (!done.isCompletedExceptionally()) READY.put(fine, done.join());
        }
        Sectors ready = READY.get(fine);
        // Only one build per grid runs at a time; a stale structure stays in use until the new one
        // is ready.
        if ((ready == null || System.nanoTime() - ready.built > REBUILD_NANOS)
                && !BUILDING.containsKey(fine)) {
            BUILDING.put(fine, CompletableFuture.supplyAsync(() -> {
                long t0 = System.nanoTime();
                Sectors s = new Sectors(fine);
                LOG.debug("MTC sectors: {}x{} in {} ms", s.dim, s.dim, (System.nanoTime() - t0) / 1_000_000);
                return s;
            }, Util.m_183991_()));
        }
        return ready;
    }

    public static synchronized void clearAll() {
        READY.clear();
        BUILDING.clear();
        CACHE.clear();
        USE.clear();
    }

    /** Per-team route wear: sectors on routes the team already took are
     *  priced higher for its later routes. */
    private static final Map<TankTeam, float[]> USE = new EnumMap<>(TankTeam.class);

    /** Start of a plan round: the team's wear fades to 30%. */
    public static synchronized void beginPlan(TankTeam side) {
        float[] u = USE.get(side);
        // Multiplying by 0.3 each round makes wear fade geometrically: a sector at 3 drops to 0.9,
        // then 0.27.
        if (u != null) for (int i = 0; i < u.length; i++) u[i] *= 0.3f;
    }

    /** Adds wear along a route: each sector gains 1, its neighbours 0.5,
     *  capped at 3. */
    private static void markUse(Sectors s, TankTeam team, List<Integer> secs) {
        float[] u = USE.get(team);
        // The wear array is recreated when the sector grid size changes, discarding old wear.
        if (u == null || u.length != s.dim * s.dim) USE.put(team, u = new float[s.dim * s.dim]);
        for (int sec : secs) {
            int sx = sec / s.dim, sz = sec % s.dim;
            for (int da = -1; da <= 1; da++) for (int db = -1; db <= 1; db++) {
                int a = sx + da, b = sz + db;
                if (a >= 0 && b >= 0 && a < s.dim && b < s.dim)
                    u[s.idx(a, b)] = Math.min(3f, u[s.idx(a, b)] + (da == 0 && db == 0 ? 1f : 0.5f));
            }
        }
    }

    /**
     * One planning request.
     *
     * @param stealth 0 = just arrive; higher values price roads up, cover down,
     *        and weigh threats and exposure more.
     */
    public record Request(Profile profile, int salt, double stealth,
                          List<Vec3> avoid, double radius,
                          List<Intel.Cluster> threats,
                          @Nullable TankTeam side,
                          @Nullable BattleMaps maps) {
        /** No avoid rings, no threats, no team. */
        public static Request quick(Profile profile, int salt) {
            return new Request(profile, salt, 0.2, List.of(), 0.0, List.of(), null, null);
        }
    }

    private record Key(int from, int to, Profile profile, int salt, int stealth, int avoid, double radius,
                       @Nullable TankTeam side, @Nullable BattleMaps maps) {}
    private record Cached(List<Vec3> route, List<Integer> sectors, long at) {}
    /**
     * Access-ordered LinkedHashMap with removeEldestEntry gives a least-recently-used cache of at
     * most 256 routes.
     */
    private static final Map<Key, Cached> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Cached> e) { return size() > 256; }
    };

    /**
     * The long-range route as waypoints, or null when no sector structure is
     * ready yet (the first call on a fresh grid starts the build) or an
     * endpoint lies outside the grid. Empty when both ends share a sector or
     * no progress is possible.
     */
    @Nullable
    public static synchronized List<Vec3> route(ServerLevel level, Vec3 from, Vec3 to, Request q) {
        Sectors s = sectors(level);
        if (s == null) return null;
        int fs = s.sectorAt(from.f_82479_, from.f_82481_), ts = s.sectorAt(to.f_82479_, to.f_82481_);
        if (fs < 0 || ts < 0) return null;  // outside the grid: the caller decides
        if (fs == ts) return List.of();     // same sector: the fine tail finishes
        // Fold avoid points and threat clusters into the cache key.
        int avoidH = 0;
        // Avoid points and threats fold into one rolling hash; requests with different lists that
        // collide in hash and all other key fields reuse the same route.
        for (Vec3 a : q.avoid()) avoidH = avoidH * 31 + s.sectorAt(a.f_82479_, a.f_82481_);
        for (Intel.Cluster c : q.threats()) avoidH = avoidH * 37 + s.sectorAt(c.centre().f_82479_, c.centre().f_82481_) * 7 + (int) c.strength();
        Key key = new Key(fs, ts, q.profile(), q.salt(),
                (int) Math.round(q.stealth() * 10), avoidH, q.radius(), q.side(), q.maps());
        long now = level.m_46467_();
        Cached hit = CACHE.get(key);
        // Cache hits are reused for fewer than CACHE_TICKS game ticks, which bounds how stale a
        // route can be.
        if (hit != null && now - hit.at() < CACHE_TICKS) {
            // A reused route still counts as taken.
            if (q.side() != null) markUse(s, q.side(), hit.sectors());
            return hit.route();
        }
        long t0 = System.nanoTime();
        List<Integer> secs = search(s, fs, ts, q);
        List<Vec3> route = points(s, secs, from);
        long ms = (System.nanoTime() - t0) / 1_000_000;
        if (ms > 15) LOG.debug("MTC axis search {} sectors took {} ms", secs.size(), ms);
        if (q.side() != null) markUse(s, q.side(), secs);
        CACHE.put(key, new Cached(route, secs, now));
        return route;
    }

    /** A* over a box around both endpoints (at least {@link #MARGIN} sectors,
     *  or half the span). Returns the sector path to the goal or, if it can't
     *  be reached, to the explored sector closest to it; empty when nothing
     *  beyond the start was reached. */
    private static List<Integer> search(Sectors s, int fs, int ts, Request q) {
        int dim = s.dim, fa = fs / dim, fb = fs % dim, ta = ts / dim, tb = ts % dim;
        // The box extends at least MARGIN sectors and at least half the endpoint span past each
        // end, letting detours around obstacles stay inside it. Endpoints 100 sectors apart get a
        // margin of 50.
        int margin = Math.max(MARGIN, Math.max(Math.abs(ta - fa), Math.abs(tb - fb)) / 2);
        int a0 = Math.max(0, Math.min(fa, ta) - margin), b0 = Math.max(0, Math.min(fb, tb) - margin);
        // a1 and b1 are box sizes, not end coordinates, after clamping to the grid; the extra 1
        // makes the far bound inclusive.
        int a1 = Math.min(dim, Math.max(fa, ta) + margin + 1) - a0, b1 = Math.min(dim, Math.max(fb, tb) + margin + 1) - b0;
        float[] price = prices(s, q, a0, b0, a1, b1);
        byte[] link = q.profile() == Profile.TANK ? s.linkTank : s.linkFoot;
        int w = b1, size = a1 * b1;
        float[] g = new float[size];
        Arrays.fill(g, Float.MAX_VALUE);
        int[] came = new int[size];
        boolean[] done = new boolean[size];
        int start = (fa - a0) * w + (fb - b0);
        int goal = (ta - a0) * w + (tb - b0);
        float floor = q.profile() == Profile.TANK ? 0.75f : 0.6f;  // per-step heuristic weight
        PriorityQueue<long[]> open = new PriorityQueue<>((x, y) -> Long.compare(x[0], y[0]));
        g[start] = 0; came[start] = -1;
        open.add(new long[] {0, start});
        // Best-effort fallback: the explored sector closest to the goal.
        int mostI = start; float mostH = Float.MAX_VALUE;
        while (!open.isEmpty()) {
            long[] cur = open.poll();
            int c = (int) cur[1];
            // A sector can be queued several times with falling g; only the first poll counts,
            // later stale entries are skipped.
            if (done[c]) continue;
            done[c] = true;
            if (c == goal) { mostI = c; break; }
            int ca = c / w, cb = c % w;
            int dx0 = Math.abs(ca - (ta - a0)), dz0 = Math.abs(cb - (tb - b0));
            // Unweighted octile distance to the goal ranks the fallback sector, so an unreachable
            // goal still yields the nearest progress.
            float hc = Math.max(dx0, dz0) + 0.414f * Math.min(dx0, dz0);
            if (hc < mostH) { mostH = hc; mostI = c; }
            int sid = s.idx(a0 + ca, b0 + cb);
            for (int d = 0; d < 8; d++) {
                if ((link[sid] & (1 << d)) == 0) continue;
                int na = ca + DIRS[d][0], nb = cb + DIRS[d][1];
                if (na < 0 || nb < 0 || na >= a1 || nb >= b1) continue;
                int n = na * w + nb;
                if (done[n] || price[n] <= 0) continue;
                // Edge cost is the mean of both sector prices, times 1.414 on a diagonal. Prices
                // of 1.0 and 2.0 give 1.5 orthogonally and about 2.12 diagonally.
                float mid = (d >= 4 ? 1.414f : 1f) * 0.5f * (price[c] + price[n]);
                float ng = g[c] + mid;
                if (ng >= g[n]) continue;
                g[n] = ng; came[n] = c;
                int ddx = Math.abs(na - (ta - a0)), ddz = Math.abs(nb - (tb - b0));
                // Octile distance scaled by floor, which stays below the cheapest sector price so
                // the search finds near-optimal paths without over-exploring. For dx 5, dz 2 this
                // is 0.75 * (5 + 0.83) = 4.37 for a tank.
                float h = floor * (Math.max(ddx, ddz) + 0.414f * Math.min(ddx, ddz));
                // Priority is f scaled by 1000 into a long, so f values within 0.001 of each other
                // tie.
                open.add(new long[] {(long) ((ng + h) * 1000), n});
            }
        }
        // Nothing beyond the start was settled closer to the goal, so the route is empty rather
        // than a single-sector path.
        if (mostI == start) return List.of();  // boxed in
        List<Integer> path = new ArrayList<>();
        for (int c = mostI; c != -1; c = came[c]) path.add(s.idx(a0 + c / w, b0 + c % w));
        Collections.reverse(path);
        return path;
    }

    /** Per-sector price over the search box: the profile's cost with noise,
     *  stealth's road and cover terms, avoid rings, threats (from the maps when
     *  they match this grid, else from the clusters) and the team's wear.
     *  Closed sectors stay 0. */
    private static float[] prices(Sectors s, Request q, int a0, int b0, int a1, int b1) {
        float[] base = q.profile() == Profile.TANK ? s.tank : s.foot;
        float[] use = q.side() != null ? USE.get(q.side()) : null;
        if (use != null && use.length != s.dim * s.dim) use = null;
        double stealth = q.stealth(), arc = Math.max(1.0, q.radius());
        // The maps are only used when sized for this sector grid.
        BattleMaps bm = q.maps() != null && q.maps().threat.length == s.dim * s.dim ? q.maps() : null;
        float[] out = new float[a1 * b1];
        for (int a = 0; a < a1; a++) for (int b = 0; b < b1; b++) {
            int id = s.idx(a0 + a, b0 + b);
            float bs = base[id];
            if (bs <= 0) continue;  // closed stays closed
            double wx = s.grid.minX + (a0 + a) * (double) SECTOR + SECTOR / 2.0;
            double wz = s.grid.minZ + (b0 + b) * (double) SECTOR + SECTOR / 2.0;
            // Noise scales the base cost between 0.75 and 1.25 per salt, steering runs with
            // different salts to different corridors.
            double c = bs * (0.75 + 0.5 * noise(q.salt(), a0 + a, b0 + b));
            if (s.road[id]) c *= 1 + 0.6 * stealth;   // stealthy routes avoid roads
            // Full stealth on fully concealed ground takes 35% off the price.
            c *= 1 - 0.35 * stealth * s.conceal[id];  // and prefer cover
            double d = 0;
            for (Vec3 av : q.avoid()) {
                double dist = Math.hypot(av.f_82479_ - wx, av.f_82481_ - wz);
                // Each avoid point adds up to 3 at its centre, falling linearly to 0 at the
                // radius; the radius is at least 1 to avoid dividing by zero.
                if (dist < arc) d += 3.0 * (1.0 - dist / arc);
            }
            // Sizing the noise and threat maps by sector count keeps the per-sector indexing
            // valid; a map built for another grid would index the wrong sectors, so it falls back
            // to the clusters.
            if (bm != null) {
                d += (0.3 + stealth) * 0.5 * Math.min(6f, bm.threat[id]);
                d += stealth * Math.min(1.5, bm.exposure[id] * 0.5);
            } else for (Intel.Cluster cl : q.threats()) {
                double dist = Math.hypot(cl.centre().f_82479_ - wx, cl.centre().f_82481_ - wz);
                if (dist < THREAT_RANGE) {
                    double k = 1 - dist / THREAT_RANGE;
                    // Threat penalty falls off quadratically with distance. Strength 4 at 45
                    // blocks with stealth 0.2 adds 0.5 * 4 * 0.5 * 0.25 = 0.25.
                    d += (0.3 + stealth) * Math.min(4f, cl.strength()) * 0.5 * k * k;
                }
            }
            // All penalties multiply, so a closed sector (price 0) is never reopened by them.
            c *= 1 + d;
            if (use != null) c *= 1 + 0.6 * use[id];  // team's route wear
            out[a * b1 + b] = (float) c;
        }
        return out;
    }

    /** Smoothed value noise over {@link #NOISE_GRAIN}-sector cells: per-salt
     *  regional preference. */
    private static double noise(int salt, int x, int y) {
        int gx = Math.floorDiv(x, NOISE_GRAIN), gy = Math.floorDiv(y, NOISE_GRAIN);
        double fx = (x - gx * NOISE_GRAIN) / (double) NOISE_GRAIN;
        double fy = (y - gy * NOISE_GRAIN) / (double) NOISE_GRAIN;
        // Smoothstep easing makes the noise flat at cell corners, so there are no creases between
        // noise cells.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = MapLayout.hash01(salt, gx, gy), b = MapLayout.hash01(salt, gx + 1, gy);
        double c = MapLayout.hash01(salt, gx, gy + 1), d = MapLayout.hash01(salt, gx + 1, gy + 1);
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    /** Sector path → waypoints: every turn, and every fourth sector on a
     *  straight run; the endpoints themselves are left to the fine layer. */
    private static List<Vec3> points(Sectors s, List<Integer> secs, Vec3 from) {
        List<Vec3> out = new ArrayList<>();
        if (secs.size() < 2) return out;
        int run = 0;
        // The first and last sectors are skipped, since the fine layer handles both endpoints.
        for (int i = 1; i < secs.size() - 1; i++) {
            int prev = secs.get(i - 1), cur = secs.get(i), next = secs.get(i + 1);
            // A turn is any change in the step direction from one sector to the next.
            boolean turn = (next / s.dim - cur / s.dim) != (cur / s.dim - prev / s.dim)
                    || (next % s.dim - cur % s.dim) != (cur % s.dim - prev % s.dim);
            // Straight runs drop a waypoint every fourth sector; a turn always emits one and
            // resets the count.
            if (!turn && ++run < 4) continue;
            Vec3 p = s.point(cur);
            // Skip a first waypoint within 8 blocks of the start.
            if (out.isEmpty() && p.m_82557_(from) < 64.0) continue;
            out.add(p);
            run = 0;
        }
        return out;
    }

    /** Is a sector structure ready for this level? */
    public static boolean ready(ServerLevel level) { return sectors(level) != null; }

    /** Is this column on a road cell of the existing fine grid (false when
     *  there is none)? */
    public static boolean onRoad(ServerLevel level, double wx, double wz) {
        NavGrid g = NavGrid.existing(level);
        if (g == null) return false;
        int c = g.cellAt((int) Math.floor(wx), (int) Math.floor(wz));
        return c >= 0 && g.cost[c] == NavGrid.ROAD;
    }
}
