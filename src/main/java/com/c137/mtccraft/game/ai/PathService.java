package com.c137.mtccraft.game.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.world.phys.Vec3;

/**
 * A* on the {@link NavGrid}, run asynchronously on the background executor.
 *
 * Costs:
 * <ul>
 *   <li>grid terrain cost</li>
 *   <li>slope penalty — uphill costs more than downhill</li>
 *   <li>clearance penalty — tight spots cost extra</li>
 *   <li>crush penalty — driving through crushable blocks or trees</li>
 *   <li>tank-proximity penalty — cells near other tanks cost extra</li>
 * </ul>
 * Learned stuck cells and known walls are blocked.
 */
public final class PathService {

    /** Never run more than this many searches at once — let other bots pick again
     *  next tick rather than building an unbounded queue. */
    private static final int MAX_IN_FLIGHT = 4;

    /** Cap on node expansions per search. Stopping early returns the best partial
     *  (see below) instead of an empty path. */
    private static final int MAX_EXPANSIONS = 60_000;

    /** Working-area margin around the start/goal box. */
    private static final int MARGIN = 40;

    /** Hard cap on the search span. A goal further away is retargeted to the point
     *  this many cells along the line towards it. */
    private static final int MAX_SPAN = 320;

    /** Weighted-A* inflation; faster and bordering on greedy. */
    private static final float WEIGHT = 1.3f;

    /** Cost added to a cell with less than the preferred clearance. Turns an
     *  A* labyrinth into a corridor with room to turn through. */
    private static final float NEAR_WALL = 4.0f;

    /** Cost added per nearby tank (keeps paths out of fights). */
    private static final float NEAR_TANK = 16.0f;

    /**
     * Per block of height difference between consecutive cells; a one-block climb adds 5, a
     * one-block drop adds 2.
     */
    private static final float SLOPE_UP = 5.0f;
    private static final float SLOPE_DOWN = 2.0f;

    /** Clearance needed beyond the hull's half width. */
    private static final double SIDE_MARGIN = 0.3;

    /** Extra clearance beyond the minimum that the search prefers. */
    private static final double NEAR_BAND = 1.5;

    /** Cost of driving through a crushable block column — enough that A* prefers a
     *  slightly longer route, but still crushes through when it's the only way. */
    private static final float CRUSH_COST = 6.0f;

    /** Cost of felling a tree — enough to route around a lone tree rather than ram
     *  through it. */
    private static final float TREE_COST = 40.0f;

    /** Bounds {@link #find} to {@link #MAX_IN_FLIGHT} concurrent searches; over the
     *  cap it returns null. */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    private PathService() {}

    /**
     * @param halfWidth half the hull's width; the minimum clearance is this plus
     *                  {@link #SIDE_MARGIN}.
     * @param crush     whether the hull drives through crushable blocks; otherwise
     *                  they are walls.
     * @param fellTrees whether a crushing hull also drives through trees; otherwise
     *                  trees are walls.
     */
    public record Hull(double halfWidth, boolean crush, boolean fellTrees) {}

    /** Kick off a search; null if the in-flight cap is hit. */
    @Nullable
    public static CompletableFuture<List<Vec3>> find(
            NavGrid grid, Vec3 start, Vec3 goal, Hull hull,
            List<Vec3> tanks, List<Vec3> walls) {
        // Increment first so two threads racing at the cap cannot both get in; the loser undoes
        // its own increment.
        if (IN_FLIGHT.incrementAndGet() > MAX_IN_FLIGHT) {
            IN_FLIGHT.decrementAndGet();
            return null;
        }
        // Snapshot the learned cells on the calling thread.
        long[] learned = grid.learnedCells();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new Search(grid, start, goal, hull, tanks, walls, learned).run();
            } finally {
                // Released in finally so a search that throws still frees its slot.
                IN_FLIGHT.decrementAndGet();
            }
        }, Util.m_183991_());
    }

    private static final class Search {
        final NavGrid g;
        final int i0, j0, w, h, si, sj, gi, gj;
        final boolean[] open;       // no blocked edges and not blocked off
        final boolean[] drivable;   // open with enough clearance for the hull
        final byte[] walls;         // per-cell blocked-edge mask (4 bits)
        final float[] crush;        // cost of crushing through each cell
        final float[] crushHere;    // crush cost averaged across the hull
        final byte[] offset;        // roomiest of the 3×3 sub-positions in the cell
        final float[] extra;        // added step cost per cell (clearance, crushing, tanks)

        Search(NavGrid g, Vec3 start, Vec3 goal, Hull hull,
               List<Vec3> tanks, List<Vec3> walls, long[] learned) {
            this.g = g;
            // Start and goal cells are clamped into 0..n-1, so positions off the grid snap to the
            // edge.
            si = clamp(g.cellI(start.f_82479_), g.n); sj = clamp(g.cellJ(start.f_82481_), g.n);
            // Cap the span: retarget the goal to the point MAX_SPAN cells along the line.
            int ti = clamp(g.cellI(goal.f_82479_), g.n), tj = clamp(g.cellJ(goal.f_82481_), g.n);
            int di = ti - si, dj = tj - sj;
            int span = Math.max(Math.abs(di), Math.abs(dj));
            if (span > MAX_SPAN) {
                // Integer division truncates towards zero, e.g. di=800, dj=200 with span 800 gives
                // ti=si+320, tj=sj+80.
                ti = si + di * MAX_SPAN / span;
                tj = sj + dj * MAX_SPAN / span;
            }
            gi = ti; gj = tj;
            // The working box is start/goal bounds plus MARGIN each side, clipped to the grid; i1
            // and j1 are exclusive.
            i0 = Math.max(0, Math.min(si, gi) - MARGIN);
            j0 = Math.max(0, Math.min(sj, gj) - MARGIN);
            int i1 = Math.min(g.n, Math.max(si, gi) + MARGIN + 1);
            int j1 = Math.min(g.n, Math.max(sj, gj) + MARGIN + 1);
            w = i1 - i0;
            h = j1 - j0;
            open = new boolean[w * h];
            drivable = new boolean[w * h];
            this.walls = new byte[w * h];
            crush = new float[w * h];
            crushHere = new float[w * h];
            offset = new byte[w * h];
            extra = new float[w * h];

            // Crushable edges are walls unless the hull can crush them (and, for
            // trees, fell them); otherwise they cost CRUSH_COST or TREE_COST.
            // Cells with zero terrain cost and no edges are fully blocked.
            int cols;
            for (int lx = 0; lx < w; lx++)
                for (int lz = 0; lz < h; lz++) {
                    int c = g.idx(i0 + lx, j0 + lz);
                    // Local arrays are column-major by lx: index = lx * h + lz. Every helper
                    // decodes cells with / h and % h.
                    int k = lx * h + lz;
                    cols = g.cols[c];
                    // Low 4 bits of cols are hard edges, the next 4 are crushable edges.
                    int edges = cols & 15;
                    int soft = (cols >> 4) & 15;
                    boolean trees = (g.flags[c] & NavGrid.TREE) != 0;
                    // A hull that crushes but may not fell trees treats a tree cell's crushable
                    // edges as walls.
                    if (soft != 0 && (!hull.crush() || (!hull.fellTrees() && trees))) edges |= soft;
                    else if (soft != 0)
                        crush[k] = trees ? TREE_COST : CRUSH_COST;
                    // Zero terrain cost marks an impassable cell even without edges.
                    if (g.cost[c] == 0 && edges == 0) edges = 15;
                    this.walls[k] = (byte) edges;
                    open[k] = edges == 0;
                }
            // Learned stuck cells are blocked.
            for (long c : learned) block((int) (c / g.n), (int) (c % g.n), 0);
            // Known walls block a radius of 3 cells.
            for (Vec3 v : walls) block(g.cellI(v.f_82479_), g.cellJ(v.f_82481_), 3);
            // Must run after all blocking so clearance sees learned cells and known walls.
            room(hull.halfWidth());
            // Cells near other tanks cost extra.
            for (Vec3 t : tanks) {
                // Tank positions off the box still spread cost into the cells of its 7×7 square
                // that fall inside.
                int ti2 = g.cellI(t.f_82479_) - i0, tj2 = g.cellJ(t.f_82481_) - j0;
                for (int di2 = -3; di2 <= 3; di2++)
                    for (int dj2 = -3; dj2 <= 3; dj2++) {
                        int x = ti2 + di2, y = tj2 + dj2;
                        if (x < 0 || y < 0 || x >= w || y >= h) continue;
                        extra[x * h + y] += NEAR_TANK;
                    }
            }
        }

        /**
         * Clearance filter. For each open cell, measures the distance from each of
         * its 9 sub-positions to the nearest blocked edge in range (cells outside
         * the working area and tall rises count as walls), keeps the roomiest
         * sub-position, marks the cell drivable when that room covers the hull, and
         * charges cells short of the preferred band and cells near crushable blocks.
         */
        private void room(double hullWidth) {
            double need = hullWidth + SIDE_MARGIN;        // minimum clearance
            double band = need + NEAR_BAND;               // preferred clearance
            // Each cell spans two sub-units here, so band / 2 cells reach the band; the +1 covers
            // the edge ring.
            int r = (int) Math.floor(band / 2) + 1;       // cell rings to examine
            double fp = (hullWidth + 0.5) / 2;            // crush charge radius
            // Cells across the hull, e.g. halfWidth 1.5 gives fp 1.0 and ring 3; the summed crush
            // cost is divided by this.
            int ring = 2 * (int) Math.floor(fp) + 1;      // cells across the hull, to average crush cost
            double[] gap = new double[9];
            for (int lx = 0; lx < w; lx++)
                for (int lz = 0; lz < h; lz++) {
                    int k = lx * h + lz;
                    if (!open[k]) continue;
                    Arrays.fill(gap, band);
                    int h0 = height(lx, lz);
                    float cr = 0;
                    for (int dx = -r; dx <= r; dx++)
                        for (int dz = -r; dz <= r; dz++) {
                            int nx = lx + dx, nz = lz + dz;
                            int e;
                            // Cells beyond the working box count as solid, so paths keep clear of
                            // its border.
                            if (nx < 0 || nz < 0 || nx >= w || nz >= h) { e = 15; }
                            else {
                                e = walls[nx * h + nz];
                                if (dx * dx + dz * dz <= fp * fp) cr += crush[nx * h + nz];
                                // Only an open neighbour more than 2 blocks above this cell
                                // becomes a wall; drops never do.
                                if (e == 0 && !flex(lx, lz) && !flex(nx, nz)
                                        && height(nx, nz) - h0 > 2) e = 15;  // a tall rise counts as a wall
                            }
                            if (e == 0) continue;
                            for (int bit = 0; bit < 4; bit++) {
                                if ((e & (1 << bit)) == 0) continue;
                                // Edge coordinates are in half-cell units: each cell is 2 units
                                // wide and an edge bit picks the far or near side.
                                int bx = dx * 2 + (bit >> 1), bz = dz * 2 + (bit & 1);
                                for (int o = 0; o < 9; o++) {
                                    double ox = o / 3, oz = o % 3;
                                    // Distance from sub-position o to that edge segment, zero when
                                    // o lies on it.
                                    double ax = Math.max(0, Math.max(bx - ox, ox - bx - 1));
                                    double az = Math.max(0, Math.max(bz - oz, oz - bz - 1));
                                    gap[o] = Math.min(gap[o], Math.sqrt(ax * ax + az * az));
                                }
                            }
                        }
                    // Pick the roomiest sub-position, starting from the centre.
                    int best = 4;
                    // The 1e-6 tolerance keeps the centre (4) on ties, so waypoints only shift
                    // when it gains room.
                    for (int o = 0; o < 9; o++) if (gap[o] > gap[best] + 1e-6) best = o;
                    offset[k] = (byte) best;
                    drivable[k] = gap[best] >= need;      // the hull fits
                    if (gap[best] < band) extra[k] += NEAR_WALL;  // tight spots cost extra
                    crushHere[k] = cr / ring;             // crush cost spread across the hull
                    extra[k] += crushHere[k];
                }
        }

        private int height(int lx, int lz) { return g.height[g.idx(i0 + lx, j0 + lz)]; }

        private boolean flex(int lx, int lz) { return (g.flags[g.idx(i0 + lx, j0 + lz)] & NavGrid.FLEX) != 0; }

        private static int clamp(int v, int n) { return Math.max(0, Math.min(n - 1, v)); }

        private void block(int gi, int gj, int r) {
            for (int di = -r; di <= r; di++)
                for (int dj = -r; dj <= r; dj++) {
                    // The r*r + r test rounds the disc outward; r = 0 blocks just the one cell.
                    if (di * di + dj * dj > r * r + r) continue;
                    int x = gi - i0 + di, y = gj - j0 + dj;
                    if (x < 0 || y < 0 || x >= w || y >= h) continue;
                    open[x * h + y] = false;
                    walls[x * h + y] = 15;
                }
        }

        /** Drivable cells, plus open cells close to the start or the goal. */
        private boolean enterable(int lx, int lz) {
            int k = lx * h + lz;
            if (drivable[k]) return true;
            // Open but too narrow cells are still allowed near start and goal so a tank pressed
            // against a wall can leave or arrive.
            if (!open[k]) return false;               // a real wall is never "enterable"
            return Math.max(Math.abs(lx - (si - i0)), Math.abs(lz - (sj - j0))) <= 3
                || Math.max(Math.abs(lx - (gi - i0)), Math.abs(lz - (gj - j0))) <= 2;
        }

        /** Climb cost between two cells; free when either cell has the flex flag. */
        private float slope(int prev, int node) {
            int c1 = g.idx(i0 + prev / h, j0 + prev % h);
            int c2 = g.idx(i0 + node / h, j0 + node % h);
            if (((g.flags[c1] | g.flags[c2]) & NavGrid.FLEX) != 0) return 0;
            int dh = g.height[c2] - g.height[c1];
            return dh > 0 ? dh * SLOPE_UP : -dh * SLOPE_DOWN;
        }

        /** Steps of at most one block are allowed; any height is allowed when either
         *  cell has the flex flag. */
        private boolean canStep(int prev, int node) {
            int c1 = g.idx(i0 + prev / h, j0 + prev % h);
            int c2 = g.idx(i0 + node / h, j0 + node % h);
            if (((g.flags[c1] | g.flags[c2]) & NavGrid.FLEX) != 0) return true;
            return Math.abs(g.height[c1] - g.height[c2]) <= 1;
        }

        private float heuristic(int x, int z) {
            int dx = Math.abs(x - (gi - i0)), dz = Math.abs(z - (gj - j0));
            // Octile distance times 2, matching the half-cell units, inflated by WEIGHT so it may
            // overestimate.
            return WEIGHT * (Math.max(dx, dz) + 0.414f * Math.min(dx, dz)) * 2;
        }

        List<Vec3> run() {
            int n = w * h;
            float[] gScore = new float[n]; Arrays.fill(gScore, Float.MAX_VALUE);
            int[] cameFrom = new int[n];
            boolean[] closed = new boolean[n];
            int start = (si - i0) * h + (sj - j0);
            int goal = (gi - i0) * h + (gj - j0);
            Heap heap = new Heap(n);
            gScore[start] = 0;
            cameFrom[start] = -1;
            heap.push(start, heuristic(si - i0, sj - j0));

            int bestCell = start; float bestH = heuristic(si - i0, sj - j0);
            int iters = 0;
            while (!heap.isEmpty() && iters++ < MAX_EXPANSIONS) {
                int cur = heap.pop();
                // Stale heap entries are skipped here rather than decreased in place.
                if (closed[cur]) continue;
                closed[cur] = true;
                // Reaching the goal ends the search; otherwise bestCell is the expanded cell with
                // the lowest heuristic.
                if (cur == goal) { bestCell = cur; break; }
                int cx = cur / h, cz = cur % h;
                float ch = heuristic(cx, cz);
                if (ch < bestH) { bestH = ch; bestCell = cur; }
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        int nx = cx + dx, nz = cz + dz;
                        if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
                        int nb = nx * h + nz;
                        if (closed[nb] || !enterable(nx, nz)) continue;
                        if (!canStep(cur, nb)) continue;
                        // No corner-cutting: both orthogonal neighbours of a diagonal
                        // step must be enterable.
                        if (dx != 0 && dz != 0 && (!enterable(cx, nz) || !enterable(nx, cz))) continue;
                        float step = (dx != 0 && dz != 0 ? 1.414f : 1.0f)
                            * (g.cost[g.idx(i0 + nx, j0 + nz)] + extra[nb])
                            + slope(cur, nb);
                        float tentative = gScore[cur] + step;
                        if (tentative >= gScore[nb]) continue;
                        gScore[nb] = tentative;
                        cameFrom[nb] = cur;
                        heap.push(nb, tentative + heuristic(nx, nz));
                    }
            }

            // No progress from the start yields an empty list rather than null.
            if (bestCell == start) return List.of();
            List<Integer> cells = new ArrayList<>();
            for (int c = bestCell; c != -1; c = cameFrom[c]) cells.add(c);
            Collections.reverse(cells);
            onPath = new boolean[n]; for (int c : cells) onPath[c] = true;
            climbed = new float[cells.size()];
            // Running climb totals let clear() compare a shortcut against exactly the route
            // section it replaces.
            for (int i = 1; i < cells.size(); i++)
                climbed[i] = climbed[i - 1] + slope(cells.get(i - 1), cells.get(i));
            return smooth(cells);
        }

        private boolean[] onPath;    // cells on the found route
        private float[] climbed;     // cumulative slope cost along the route

        /** String-pulling: skip waypoints whose straight line is clear. */
        private List<Vec3> smooth(List<Integer> route) {
            List<Vec3> out = new ArrayList<>();
            int anchor = 0;
            // The start cell itself is never emitted; the list begins at the first waypoint after
            // it.
            while (anchor < route.size() - 1) {
                int farthest = anchor + 1;
                // Tries the farthest cell first and walks back, so the first clear line is the
                // longest shortcut.
                for (int i = route.size() - 1; i > anchor + 1; i--) {
                    if (clear(route.get(anchor), route.get(i), climbed[i] - climbed[anchor])) {
                        farthest = i; break;
                    }
                }
                out.add(point(route.get(farthest)));
                anchor = farthest;
            }
            return out;
        }

        /** Whether a straight shortcut between two route cells is passable, crushes
         *  through no cell the route avoided, and climbs little more than the route. */
        private boolean clear(int a, int b, float pathClimb) {
            int ax = a / h, az = a % h, bx = b / h, bz = b % h;
            // Sampling at twice the cell span keeps the rounded line from skipping cells.
            int steps = Math.max(Math.abs(bx - ax), Math.abs(bz - az)) * 2;
            int prevCell = a;
            float climb = 0;
            for (int t = 1; t <= steps; t++) {
                int x = Math.round(ax + (bx - ax) * (float) t / steps);
                int z = Math.round(az + (bz - az) * (float) t / steps);
                int cl = x * h + z;
                // Consecutive samples often round to the same cell; those are skipped.
                if (cl == prevCell) continue;
                if (!enterable(x, z) || !canStep(prevCell, cl)) return false;
                // A shortcut must not crush through cells the route avoided.
                if (crushHere[cl] > 0 && !onPath[cl]) return false;
                climb += slope(prevCell, cl);
                // A shortcut must not climb meaningfully more than the route did.
                if (climb > pathClimb + SLOPE_UP) return false;
                prevCell = cl;
            }
            return true;
        }

        /** Waypoint at the cell centre plus its roomiest sub-offset, one block above
         *  the ground. */
        private Vec3 point(int cell) {
            int x = i0 + cell / h, z = j0 + cell % h;
            int o = offset[cell];
            // Sub-offset o maps to -1, 0 or +1 on each axis, with 4 giving the cell centre.
            return new Vec3(g.centreX(x) + o / 3 - 1, g.height[g.idx(x, z)] + 1, g.centreZ(z) + o % 3 - 1);
        }
    }

    /** Flat-array binary min-heap — no per-node boxing, predictable speed. */
    private static final class Heap {
        int[] cell;
        float[] pri;
        int size;
        /**
         * Initial size is capped at 65,536 slots; push doubles the arrays as needed since a cell
         * can be pushed many times.
         */
        Heap(int cap) { cell = new int[Math.max(16, Math.min(cap, 1 << 16))]; pri = new float[cell.length]; }
        boolean isEmpty() { return size == 0; }
        void push(int c, float p) {
            if (size == cell.length) { cell = Arrays.copyOf(cell, size * 2); pri = Arrays.copyOf(pri, size * 2); }
            int i = size++;
            while (i > 0) {
                int parent = (i - 1) >> 1;
                if (pri[parent] <= p) break;
                cell[i] = cell[parent]; pri[i] = pri[parent]; i = parent;
            }
            cell[i] = c; pri[i] = p;
        }
        int pop() {
            int top = cell[0];
            // Callers must check isEmpty first; popping an empty heap is not guarded.
            int last = cell[--size];
            float lp = pri[size];
            int i = 0;
            while (true) {
                int l = i * 2 + 1;
                if (l >= size) break;
                int r = l + 1;
                int c = (r < size && pri[r] < pri[l]) ? r : l;
                if (pri[c] >= lp) break;
                cell[i] = cell[c]; pri[i] = pri[c]; i = c;
            }
            cell[i] = last; pri[i] = lp;
            return top;
        }
    }
}
