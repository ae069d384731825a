package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.game.map.MapLayout;
import com.c137.mtccraft.game.map.MapTerrain;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.BitSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

/**
 * Per-level navigation grid for the bots' pathfinding.
 *
 * <p>Built from the map layout's {@link MapTerrain} on a worker thread, or as uniform open ground
 * when only the team bases bound the area, and refined later by reading loaded chunks around the
 * bots. Each 2x2-block cell holds a ground {@link #height}, a traversal {@link #cost} (0 =
 * impassable), structure {@link #flags} and a column mask {@link #cols}.
 */
public final class NavGrid {

    private static final Logger LOG = LogUtils.getLogger();

    public static final int CELL = 2;
    static final int MAX_STEP = 1;        // blocks: largest height spread inside a cell that still counts as smooth

    // Per-cell traversal cost. 0 = impassable.
    static final byte BLOCKED = 0;
    static final byte ROAD    = 2;      // cheapest: roads and bridge decks
    static final byte OPEN    = 3;      // default ground
    static final byte HEDGE   = 5;
    static final byte ROUGH   = 7;      // rough or uneven ground
    static final byte WOODS   = 12;
    static final byte TRENCH  = 18;

    // Structure flags.
    static final byte SAMPLED = 1;      // cell has been read from the world
    static final byte FLEX    = 2;
    static final byte TREE    = 4;      // the cell's crushed columns include a tree trunk

    final int minX;              // world X of cell (0,0)'s corner
    final int minZ;
    final int n;
    /** Ground height of each cell. */
    final short[] height;
    final byte[] cost;
    final byte[] flags;
    /** Per-column mask of each cell's 2x2 footprint: the low four bits mark wall columns, the high
     *  four bits columns whose surface is crushable or a tree trunk. */
    final byte[] cols;
    /** Terrain-built per-cell cost, the value a cell falls back to when it is read from the world. */
    private final byte[] base;
    /** Learned blockers: cell index to the world tick until which the cell counts as blocked. */
    private final Long2LongOpenHashMap learned = new Long2LongOpenHashMap();

    /** Chunks already read, one bit per chunk over the grid area plus slack. */
    private final BitSet readChunks = new BitSet();
    /** Read chunks that changed since and are read again by the next {@link #readAround}. Written
     *  by {@link #markChanged}. */
    private final BitSet dirtyChunks = new BitSet();
    /** {@link #readChunks} index base: the bit index is
     *  {@code (cx - chunkMinX) * chunks + (cz - chunkMinZ)}. */
    private final int chunkMinX;
    private final int chunkMinZ;
    private final int chunks;

    private NavGrid(int minX, int minZ, int n) {
        this.minX = minX;
        this.minZ = minZ;
        this.n = n;
        this.height = new short[n * n];
        this.cost = new byte[n * n];
        this.flags = new byte[n * n];
        this.cols = new byte[n * n];
        this.base = new byte[n * n];
        this.chunkMinX = minX >> 4;
        this.chunkMinZ = minZ >> 4;
        // +2: covers an area not aligned to chunk borders.
        this.chunks = (n * CELL >> 4) + 2;
    }

    private record Entry(Object key, CompletableFuture<NavGrid> grid) {}
    private static final Map<ServerLevel, Entry> GRIDS = new WeakHashMap<>();

    /**
     * The grid for this level, built the first time (or whenever the layout or base area changes),
     * from a layout on Util's background executor. {@code null} while it is not ready, if building
     * failed, or if there is neither a layout nor a team base.
     */
    @Nullable
    public static NavGrid of(ServerLevel level) {
        MapLayout layout = BattlefieldData.get(level).builtLayout();
        MatchManager match = MatchManager.get(level);
        // With no built layout the key is the int[] from areaKey, compared by its contents.
        Object key = layout != null ? layout : areaKey(match);
        if (key == null) return null;
        Entry e = GRIDS.get(level);
        // The key is compared by value, so a different layout or a moved base starts a
        // fresh build. The old entry's future is dropped but not cancelled.
        if (e == null || !java.util.Objects.deepEquals(e.key(), key)) {
            CompletableFuture<NavGrid> f;
            if (layout != null) {
                f = CompletableFuture.supplyAsync(() -> {
                    long t0 = System.nanoTime();
                    NavGrid g = fromLayout(layout, new MapTerrain(layout));
                    LOG.info("MTC nav grid for {}: {}x{} cells in {} ms",
                            layout.def, g.n, g.n, (System.nanoTime() - t0) / 1_000_000L);
                    return g;
                }, Util.m_183991_());
            } else {
                // This cast holds only because a non-null layout always takes the branch above.
                f = CompletableFuture.completedFuture(open((int[]) key));
            }
            e = new Entry(key, f);
            GRIDS.put(level, e);
        }
        // Returns null rather than blocking while the build runs or after it failed. A failed
        // future stays in GRIDS until the key changes or clearAll runs, so it is not retried.
        return e.grid().isDone() && !e.grid().isCompletedExceptionally() ? e.grid().join() : null;
    }

    /** An already-built grid, or {@code null}; never starts a build. */
    @Nullable
    public static NavGrid existing(ServerLevel level) {
        Entry e = GRIDS.get(level);
        return e != null && e.grid().isDone() && !e.grid().isCompletedExceptionally() ? e.grid().join() : null;
    }

    /** Drops every grid. */
    public static void clearAll() {
        GRIDS.clear();
    }

    /** Area key when no layout is built: a square around both team bases as
     *  {@code {minX, minZ, cells}}, or {@code null} without any base. */
    @Nullable
    private static int[] areaKey(MatchManager match) {
        BlockPos a = match.base(TankTeam.RED);
        BlockPos b = match.base(TankTeam.BLUE);
        if (a == null && b == null) return null;
        if (a == null) a = b;
        if (b == null) b = a;
        // With only one base set, a and b are the same point. The square is then centred on that
        // base with half = 384.
        int cx = (a.m_123341_() + b.m_123341_()) >> 1;
        int cz = (a.m_123343_() + b.m_123343_()) >> 1;
        // The half side is half the larger axis gap between the bases plus 384 blocks of margin,
        // capped at 2048. Example: bases 600 blocks apart on X give half = 300 + 384 = 684, which
        // is 684 cells per side.
        int half = Math.max(Math.abs(a.m_123341_() - b.m_123341_()),
                Math.abs(a.m_123343_() - b.m_123343_())) / 2 + 384;
        half = Math.min(half, 2048);
        return new int[] {cx - half, cz - half, (half * 2) / CELL};
    }

    /** Areas-only: uniform OPEN ground. */
    private static NavGrid open(int[] area) {
        NavGrid g = new NavGrid(area[0], area[1], area[2]);
        java.util.Arrays.fill(g.cost, OPEN);
        java.util.Arrays.fill(g.base, OPEN);
        // Open grids mark every cell FLEX. read clears FLEX once a cell is sampled from the world.
        java.util.Arrays.fill(g.flags, FLEX);
        return g;
    }

    private static NavGrid fromLayout(MapLayout layout, MapTerrain t) {
        int half = layout.half;
        NavGrid g = new NavGrid(layout.origin.m_123341_() - half,
                layout.origin.m_123343_() - half, (half * 2) / CELL);
        int oy = layout.origin.m_123342_();

        // 1) Ground: every block of each cell's 2x2 footprint is sampled. The cell takes the
        // highest terrain and the costliest kind; a wet kind anywhere in it blocks the cell.
        for (int i = 0; i < g.n; i++) {
            for (int j = 0; j < g.n; j++) {
                int lx = -half + i * CELL, lz = -half + j * CELL;
                int top = Integer.MIN_VALUE;
                // Starting at ROAD means no cell ever costs less than road, even if a kind maps
                // lower.
                byte worst = ROAD;        // no cell costs less than road
                boolean wet = false;
                for (int dx = 0; dx < CELL; dx++) {
                    for (int dz = 0; dz < CELL; dz++) {
                        int x = lx + dx, z = lz + dz;
                        top = Math.max(top, t.heightAt(x, z));
                        byte k = t.kindAt(x, z);
                        // Kinds 3 and 20 count as wet. One such block among the four blocks makes
                        // the whole cell blocked, though base keeps the dry cost.
                        wet |= (k == 3 || k == 20);
                        worst = (byte) Math.max(worst, kindCost(k));
                    }
                }
                int c = g.idx(i, j);
                // The layout heights are relative, so adding origin Y gives world Y. The cell
                // stores the highest of its four blocks.
                g.height[c] = (short) (oy + top);
                g.base[c] = worst;
                g.cost[c] = wet ? BLOCKED : worst;
                // Wet cells are walls in every column.
                if (wet) g.cols[c] = 0b1111;
            }
        }

        // 2) Bridges carve their deck as road, then 3) buildings block on top of that.
        for (MapLayout.Bridge b : layout.bridges) {
            if (b.kind() == MapLayout.RoadKind.RAIL) continue; // rail bridges are left as terrain
            for (double s = -b.halfLen(); s <= b.halfLen(); s += 1.0) {
                // The width loop stops one block short of each edge, leaving the deck rims as
                // terrain.
                for (double w = -b.halfWidth() + 1; w <= b.halfWidth() - 1; w += 1.0) {
                    // Each step s runs along the bridge direction (dx, dz), and w runs
                    // perpendicular to it. Together they give a world offset from the bridge
                    // centre.
                    double x = b.cx() + b.dx() * s - b.dz() * w;
                    double z = b.cz() + b.dz() * s + b.dx() * w;
                    int c = g.cellAt(layout.origin.m_123341_() + (int) Math.floor(x),
                            layout.origin.m_123343_() + (int) Math.floor(z));
                    if (c >= 0) {
                        g.cost[c] = ROAD;
                        g.base[c] = ROAD;
                        // The bridge deck clears any wall columns set by wet terrain below it.
                        // This lets rivers be crossed.
                        g.cols[c] = 0;
                        g.flags[c] |= FLEX;
                    }
                }
            }
        }
        // Buildings run after bridges, so a building overlapping a deck still blocks. They do not
        // touch base, so a later world read restores the terrain cost if the building is gone and
        // the cell is flat.
        for (MapLayout.Building b : layout.buildings) {
            if (b.type() == MapLayout.BuildingType.HQ) continue; // HQs do not block
            // Integer halving plus the inclusive loops spans 2*h+1 blocks. An even length
            // therefore covers one extra block.
            int hx = (b.alongX() ? b.length() : b.width()) / 2;
            int hz = (b.alongX() ? b.width() : b.length()) / 2;
            for (int x = b.x() - hx; x <= b.x() + hx; x++) {
                for (int z = b.z() - hz; z <= b.z() + hz; z++) {
                    int c = g.cellAt(layout.origin.m_123341_() + x, layout.origin.m_123343_() + z);
                    if (c >= 0) {
                        g.cost[c] = BLOCKED;
                        // Buildings are walls in every column.
                        g.cols[c] = 0b1111;
                    }
                }
            }
        }
        return g;
    }

    private static byte kindCost(byte k) {
        return switch (k) {
            case 1, 2, 5, 6, 7 -> ROAD;
            case 12 -> HEDGE;
            case 9, 14, 16, 18 -> ROUGH;
            case 10 -> WOODS;
            case 17, 19 -> TRENCH;
            default -> OPEN;
        };
    }

    // ---- world read-in -------------------------------------------------------------------------

    /** Reads every loaded chunk within {@code radius} chunks of {@code at} that is not read yet or
     *  has changed since its read-in. */
    public void readAround(ServerLevel level, BlockPos at, int radius) {
        int cx = at.m_123341_() >> 4, cz = at.m_123343_() >> 4;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                int bit = chunkBit(x, z);
                // Skips chunks outside the grid and chunks read and unchanged since.
                if (bit < 0 || (readChunks.get(bit) && !dirtyChunks.get(bit))) continue;
                // This reads only already loaded chunks, so it never triggers loading or
                // generation.
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                if (chunk == null) continue; // try again when it loads
                read(level, chunk);
                readChunks.set(bit);
                dirtyChunks.clear(bit);
            }
        }
    }

    /** Marks the chunk holding {@code pos} for re-reading by the next {@link #readAround}.
     *  Positions outside the grid are ignored. */
    public void markChanged(BlockPos pos) {
        int bit = chunkBit(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (bit >= 0) dirtyChunks.set(bit);
    }

    /** The {@link #readChunks} index of a chunk, or {@code -1} if it's outside the grid. */
    private int chunkBit(int cx, int cz) {
        int x = cx - chunkMinX, z = cz - chunkMinZ;
        if (x < 0 || z < 0 || x >= chunks || z >= chunks) return -1;
        return x * chunks + z;
    }

    /** Samples the chunk's cells from the world. Each column starts at the surface below leaves and
     *  steps down through crushable blocks and crowned tree trunks to the ground beneath. Columns
     *  that are wet or stand more than {@code MAX_STEP + 1} above the lowest become walls; the cell
     *  height is the highest remaining column, and uneven cells cost at least {@link #ROUGH}. */
    private void read(ServerLevel level, LevelChunk chunk) {
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Ground level per column of the current cell.
        int[] ground = new int[CELL * CELL];
        for (int x = x0; x < x0 + 16; x += CELL) {
            for (int z = z0; z < z0 + 16; z += CELL) {
                // A chunk's 16 blocks hold eight whole cells only when minX and minZ are even.
                // This is because the cells start at x and z.
                int c = cellAt(x, z);
                if (c < 0) continue;
                int lo = Integer.MAX_VALUE, wet = 0;
                // Columns whose surface is crushable or a tree trunk.
                int crushed = 0;
                boolean tree = false;
                for (int dx = 0; dx < CELL; dx++) for (int dz = 0; dz < CELL; dz++) {
                    int bit = dx * CELL + dz;
                    // The heightmap ignores leaves, so canopies do not read as ground. Local
                    // coordinates are masked to 0..15.
                    int y = chunk.m_5885_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx & 15, z + dz & 15);
                    BlockState s = chunk.m_8055_(p.m_122178_(x + dx, y, z + dz));
                    if (!s.m_60819_().m_76178_()) wet |= 1 << bit; // any fluid at the surface
                    int g = y;
                    if (TankEntity.isCrushable(s)) {
                        // Step down through up to three crushable blocks.
                        while (g > y - 3 && TankEntity.isCrushable(chunk.m_8055_(p.m_122178_(x + dx, g, z + dz)))) g--;
                        // No solid ground reached: keep the surface.
                        if (TankEntity.isCrushable(chunk.m_8055_(p.m_122178_(x + dx, g, z + dz)))) g = y;
                        else crushed |= 1 << bit;
                    } else if (s.m_204336_(BlockTags.f_13106_) && crowned(chunk, p, x + dx, y, z + dz)) {
                        // Step down the trunk of a crowned tree.
                        while (g > y - 15 && chunk.m_8055_(p.m_122178_(x + dx, g, z + dz)).m_204336_(BlockTags.f_13106_)) g--;
                        if (!chunk.m_8055_(p.m_122178_(x + dx, g, z + dz)).m_204336_(BlockTags.f_13106_)) {
                            crushed |= 1 << bit;
                            tree = true;
                        } else g = y;            // trunk too tall: keep the surface
                    }
                    ground[bit] = g;
                    lo = Math.min(lo, g);
                }
                int walls = wet, hi = Integer.MIN_VALUE, top = Integer.MIN_VALUE;
                for (int bit = 0; bit < ground.length; bit++) {
                    // A column more than MAX_STEP + 1 = 2 blocks above the lowest column is a
                    // wall. Example: grounds 64, 64, 65, 67 make the 67 column a wall.
                    if (ground[bit] - lo > MAX_STEP + 1) walls |= 1 << bit;
                    top = Math.max(top, ground[bit]);
                    if ((walls & 1 << bit) == 0) hi = Math.max(hi, ground[bit]);
                }
                // Wall columns are not counted as crushed; an all-walls cell keeps its top.
                crushed &= ~walls;
                // The height ignores wall columns. Only when all four are walls does the cell fall
                // back to the overall top.
                height[c] = (short) (hi == Integer.MIN_VALUE ? top : hi);
                // SAMPLED is set, and FLEX and TREE are cleared and recomputed. TREE survives only
                // if some non-wall column was crushed.
                flags[c] = (byte) ((flags[c] | SAMPLED) & ~FLEX & ~TREE
                        | (tree && crushed != 0 ? TREE : 0));
                cols[c] = (byte) (walls | (crushed << 4));
                byte want = base[c];
                if (walls != 0) cost[c] = BLOCKED;
                else cost[c] = hi - lo > MAX_STEP ? (byte) Math.max(want, ROUGH) : want;
            }
        }
    }

    /** Whether the log at this position has leaves directly above it, or beside it within the
     *  same chunk. */
    private static boolean crowned(LevelChunk chunk, BlockPos.MutableBlockPos p,
                                   int x, int y, int z) {
        if (chunk.m_8055_(p.m_122178_(x, y + 1, z)).m_204336_(BlockTags.f_13035_)) return true;
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int sx = x + d[0], sz = z + d[1];
            // Side neighbours outside this chunk are not checked, so a trunk at the chunk edge may
            // count as uncrowned.
            if (sx < x0 || sz < z0 || sx >= x0 + 16 || sz >= z0 + 16) continue;
            if (chunk.m_8055_(p.m_122178_(sx, y, sz)).m_204336_(BlockTags.f_13035_)) return true;
        }
        return false;
    }

    // ---- learned blockers ----------------------------------------------------------------------

    /** Marks the cell at {@code x, z} as blocked for {@code ticks} ticks. */
    public void learnBlocked(ServerLevel level, double x, double z, int ticks) {
        int c = cellAt((int) Math.floor(x), (int) Math.floor(z));
        if (c < 0) return;
        // The expiry is the level's game time plus ticks. Relearning a cell overwrites its
        // previous expiry.
        synchronized (learned) { learned.put(c, level.m_46467_() + ticks); }
    }

    /** Drops learned cells whose time has run out. */
    public void expire(long now) {
        // A cell stays blocked through the tick equal to its expiry and is removed only once now
        // passes it.
        synchronized (learned) { learned.long2LongEntrySet().removeIf(e -> e.getLongValue() < now); }
    }

    long[] learnedCells() {
        synchronized (learned) { return learned.keySet().toLongArray(); }
    }

    // ---- addressing ----------------------------------------------------------------------------

    int idx(int i, int j) {
        return i * n + j;
    }

    boolean inGrid(int i, int j) {
        return i >= 0 && j >= 0 && i < n && j < n;
    }

    public int cellAt(int x, int z) {
        // floorDiv keeps coordinates left of minX negative, so they map to -1 rather than cell 0.
        int i = Math.floorDiv(x - minX, CELL), j = Math.floorDiv(z - minZ, CELL);
        return inGrid(i, j) ? idx(i, j) : -1;
    }

    int cellI(double x) {
        // Unlike cellAt, this gives no bounds check, and the result may lie outside the grid.
        return (int) Math.floor((x - minX) / CELL);
    }

    int cellJ(double z) {
        return (int) Math.floor((z - minZ) / CELL);
    }

    double centreX(int i) {
        return minX + i * CELL + CELL / 2.0;
    }

    double centreZ(int j) {
        return minZ + j * CELL + CELL / 2.0;
    }
}
