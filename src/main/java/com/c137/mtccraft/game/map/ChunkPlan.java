package com.c137.mtccraft.game.map;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;

/**
 * The column heightfield a chunk will be built from: for every (lx, lz) column,
 * the inclusive band of Y levels we own (bottom..top) and the target block at
 * each Y in that band.
 */
final class ChunkPlan {

    /** Columns reach at least this far below the map origin. */
    static final int DEEP = 16;
    /** Levels kept above the surface so trees and decoration have room to stand. */
    private static final int HEADROOM = 48;

    static final BlockState DEEP_STONE = Blocks.f_50226_.m_49966_();

    final ChunkPos pos;
    final int[] bottom = new int[256];
    final int[] top = new int[256];
    final BlockState[][] states = new BlockState[256][];
    final int[] surface = new int[256];

    private final MapLayout layout;
    private final MapTerrain terrain;
    private final int ox, oy, oz;

    /** How far outside the chunk tree and bush roots are still considered. */
    private static final int REACH = 4;

    private ChunkPlan(MapLayout layout, MapTerrain terrain, ChunkPos pos) {
        this.layout = layout;
        this.terrain = terrain;
        this.pos = pos;
        this.ox = layout.origin.m_123341_();
        this.oy = layout.origin.m_123342_();
        this.oz = layout.origin.m_123343_();
    }

    /** Build the plan, or {@code null} if the chunk touches no part of the map. */
    static ChunkPlan compute(MapLayout layout, MapTerrain terrain, ChunkPos pos, int minY, int maxY) {
        ChunkPlan p = new ChunkPlan(layout, terrain, pos);
        boolean any = false;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = pos.m_45604_() + lx - p.ox;
                int z = pos.m_45605_() + lz - p.oz;
                if (!terrain.inside(x, z)) {
                    continue;
                }
                any = true;
                p.column(lx, lz, x, z, minY, maxY);
            }
        }
        if (!any) {
            return null;
        }
        p.detail();
        return p;
    }

    private void column(int lx, int lz, int x, int z, int minY, int maxY) {
        MapTerrain t = terrain;
        int i = t.idx(x, z);
        int h = t.height[i];
        byte k = t.kind[i];
        boolean winter = layout.def.winter;

        int surf = oy + h;
        // Ceiling stops one below the world maximum, so a column near the build limit loses
        // headroom instead of indexing past it.
        int hi = Math.min(maxY - 1, surf + HEADROOM);
        // Floor is the lower of DEEP below the origin and six below the surface, clamped one above
        // the world minimum. Example: origin y 64, height -20 gives surf 44 and lo min(48, 38) =
        // 38, so a deep column still reaches six under its surface.
        int lo = Math.max(minY + 1, Math.min(oy - DEEP, surf - 6));

        int c = lz * 16 + lx;
        bottom[c] = lo;
        top[c] = hi;
        surface[c] = surf;
        // One slot per Y from lo to hi inclusive; every later read and write indexes this array as
        // y - bottom[c].
        BlockState[] col = states[c] = new BlockState[hi - lo + 1];

        // Water fill: only the fluid columns, and only up to two levels below the origin.
        boolean wet = k == MapTerrain.RIVER || k == MapTerrain.POOL;
        // Dry columns get Integer.MIN_VALUE, so the y <= waterTop test never passes for them.
        int waterTop = wet ? oy + MapTerrain.WATER : Integer.MIN_VALUE;

        // Roll 0 picks surface and decoration blocks, roll 1 picks flowers and hedge leaves, roll
        // 2 (in detail) picks trees; separate salts keep these choices uncorrelated on one column.
        double r = roll(x, z, 0);
        // Chosen once per column because it does not depend on Y.
        BlockState sub = subSurface(k, wet);
        double r2 = roll(x, z, 1);

        for (int y = lo; y <= hi; y++) {
            int dy = y - surf;
            BlockState want;
            if (dy > 0) {
                // Above the surface: water fill, rails, grass decoration, or nothing.
                if (y <= waterTop) {
                    want = Blocks.f_49990_.m_49966_();
                } else {
                    want = above(k, dy, r, r2, winter, x, z);
                }
            } else if (dy == 0) {
                want = surface(k, h, r, winter);
            } else if (dy >= -3) {
                want = sub;
            } else {
                want = DEEP_STONE;
            }
            col[y - lo] = want;
        }
    }

    /** Stable per-column random, independent of generation order. */
    private double roll(int x, int z, int n) {
        // The salt n * 101 gives each roll index its own hash stream at the same (x, z).
        return MapLayout.hash01(layout.seed + n * 101L, x, z);
    }

    private static BlockState surface(byte k, int h, double r, boolean winter) {
        Block b = switch (k) {
            case MapTerrain.ROAD -> r < 0.55
                    ? Blocks.f_49994_
                    : r < 0.8 ? Blocks.f_50546_
                        : r < 0.9 ? Blocks.f_50334_ : (winter ? Blocks.f_50127_ : Blocks.f_220864_);
            case MapTerrain.TRACK -> winter
                    ? (r < 0.6 ? Blocks.f_50546_ : Blocks.f_50127_)
                    : Blocks.f_152481_;
            case MapTerrain.RIVER -> r < 0.5 ? Blocks.f_49994_
                    : r < 0.85 ? Blocks.f_49992_ : Blocks.f_50129_;
            // A bank switches on the sign of the height: below the origin it is laid like a wet
            // bed, at or above it like land.
            case MapTerrain.BANK -> h < 0 ? (r < 0.55 ? Blocks.f_49992_ : Blocks.f_49994_)
                    : winter ? Blocks.f_50127_ : (r < 0.5 ? Blocks.f_50440_ : Blocks.f_50546_);
            case MapTerrain.STREET, MapTerrain.CROSSING -> r < 0.8 ? Blocks.f_50497_ : Blocks.f_50498_;
            case MapTerrain.YARD -> r < 0.55 ? Blocks.f_50652_
                    : r < 0.85 ? Blocks.f_50222_ : Blocks.f_50079_;
            case MapTerrain.FIELD -> winter
                    ? (r < 0.6 ? Blocks.f_50546_ : Blocks.f_50493_)
                    : Blocks.f_50093_;
            case MapTerrain.ROCK -> r < 0.6 ? Blocks.f_50069_
                    : r < 0.85 ? Blocks.f_50334_ : Blocks.f_50652_;
            case MapTerrain.WOODS -> winter
                    ? (r < 0.75 ? Blocks.f_50127_ : Blocks.f_50599_)
                    : (r < 0.6 ? Blocks.f_50440_ : r < 0.85 ? Blocks.f_50599_ : Blocks.f_50546_);
            case MapTerrain.RAIL -> r < 0.7 ? Blocks.f_49994_ : Blocks.f_50652_;
            case MapTerrain.SAND -> r < 0.82 ? Blocks.f_49992_
                    : r < 0.94 ? Blocks.f_49994_ : Blocks.f_50546_;
            case MapTerrain.CRATER -> r < 0.4 ? Blocks.f_50546_
                    : r < 0.7 ? Blocks.f_220864_ : r < 0.85 ? Blocks.f_49994_ : Blocks.f_50730_;
            case MapTerrain.TRENCH -> r < 0.5 ? Blocks.f_50546_
                    : r < 0.85 ? Blocks.f_220864_ : Blocks.f_50599_;
            case MapTerrain.RUBBLE -> r < 0.35 ? Blocks.f_50652_
                    : r < 0.6 ? Blocks.f_49994_
                        : r < 0.8 ? Blocks.f_50546_ : Blocks.f_50076_;
            case MapTerrain.SPOIL -> r < 0.6 ? Blocks.f_50546_ : Blocks.f_50493_;
            case MapTerrain.POOL -> r < 0.8 ? Blocks.f_49992_ : Blocks.f_49994_;
            default -> winter ? (r < 0.93 ? Blocks.f_50127_ : Blocks.f_50546_) : Blocks.f_50440_;
        };
        BlockState s = b.m_49966_();
        // Farmland is laid fully moist.
        if (b == Blocks.f_50093_) {
            // Level 7 is the farmland moisture property's highest value.
            s = s.m_61124_(FarmBlock.f_53243_, 7);
        }
        return s;
    }

    /** The three layers directly under the surface. */
    private static BlockState subSurface(byte k, boolean wet) {
        // Rock is checked before the wet test, so it keeps its block even if it were also wet.
        if (k == MapTerrain.ROCK) {
            return Blocks.f_50069_.m_49966_();
        }
        if (wet) {
            return (k == MapTerrain.POOL ? Blocks.f_49992_ : Blocks.f_49994_).m_49966_();
        }
        if (k == MapTerrain.SAND) {
            return Blocks.f_50062_.m_49966_();
        }
        return Blocks.f_50493_.m_49966_();
    }

    /**
     * The block {@code dy} levels above the surface: a two-high hedge on hedge
     * columns, decoration on the first level elsewhere, otherwise air.
     */
    private BlockState above(byte k, int dy, double r, double r2,
                             boolean winter, int x, int z) {
        // The hedge check comes before the dy != 1 test so it can fill both dy 1 and dy 2.
        if (k == MapTerrain.HEDGE) {
            return dy <= 2 ? Painter.leaves(r2 < 0.8 ? Blocks.f_50050_ : Blocks.f_50052_)
                    : Painter.AIR;
        }
        if (dy != 1) {
            return Painter.AIR;
        }

        if (k == MapTerrain.RAIL) {
            return rail(x, z);
        }
        if (k == MapTerrain.RUBBLE) {
            return r < 0.25 ? Blocks.f_50409_.m_49966_()
                    : r < 0.35 ? Blocks.f_50410_.m_49966_() : Painter.AIR;
        }

        if (winter) {
            return switch (k) {
                case MapTerrain.GRASS, MapTerrain.FIELD, MapTerrain.GREEN ->
                        r < 0.3 ? Blocks.f_50125_.m_49966_()
                                : (r < 0.33 ? Blocks.f_50036_.m_49966_() : Painter.AIR);
                case MapTerrain.WOODS ->
                        r < 0.4 ? Blocks.f_50125_.m_49966_()
                                : (r < 0.5 ? Blocks.f_50035_.m_49966_() : Painter.AIR);
                case MapTerrain.CRATER, MapTerrain.SPOIL ->
                        r < 0.4 ? Blocks.f_50125_.m_49966_() : Painter.AIR;
                default -> Painter.AIR;
            };
        }
        return switch (k) {
            case MapTerrain.GRASS -> r < 0.12 ? Blocks.f_50034_.m_49966_()
                    : r < 0.135 ? flower(r2) : Painter.AIR;
            // Wheat is placed on every field column with no roll, but only outside winter; the
            // winter branch above returns first.
            case MapTerrain.FIELD -> MapStructures.wheat();
            case MapTerrain.WOODS -> r < 0.18 ? Blocks.f_50035_.m_49966_()
                    : r < 0.33 ? Blocks.f_50034_.m_49966_() : Painter.AIR;
            case MapTerrain.GREEN -> r < 0.2 ? Blocks.f_50034_.m_49966_()
                    : r < 0.26 ? flower(r2) : Painter.AIR;
            case MapTerrain.SAND -> r < 0.03 ? Blocks.f_50036_.m_49966_() : Painter.AIR;
            default -> Painter.AIR;
        };
    }

    private BlockState rail(int x, int z) {
        // The road result is read as a nearest point in n[0], n[1] and a direction in n[2], n[3];
        // sampling at +0.5 measures from the block centre.
        double[] n = layout.nearestRoad(x + 0.5, z + 0.5);
        if (n == null) {
            return Painter.AIR;
        }
        // Track only in the band 0.6 to 1.6 blocks off the nearest road line.
        double off = Math.hypot(x + 0.5 - n[0], z + 0.5 - n[1]);
        // Written as a negated range so a NaN offset also yields air.
        if (!(off >= 0.6 && off <= 1.6)) {
            return Painter.AIR;
        }
        // Track runs along the road's dominant axis; a tie goes to EAST_WEST.
        RailShape shape = Math.abs(n[2]) >= Math.abs(n[3])
                ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
        return Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, shape);
    }

    private static BlockState flower(double r) {
        Block b = r < 0.25 ? Blocks.f_50111_
                : r < 0.5 ? Blocks.f_50112_
                    : r < 0.7 ? Blocks.f_50121_
                        : r < 0.9 ? Blocks.f_50120_ : Blocks.f_50115_;
        return b.m_49966_();
    }

    // ----------------------------------------------------------- trees --

    /**
     * Plant the trees and bushes this chunk owns, then wall off the map edge. A tree
     * near a seam can have its crown spill into the next chunk, so the grid is walked
     * with {@code REACH} as headroom and only blocks that land in THIS chunk are written.
     */
    private void detail() {
        int half = layout.half;
        MapTerrain t = terrain;
        // The scan runs REACH blocks past every chunk edge, so a tree rooted in a neighbour can
        // still place its crown and trunk here; writes outside this chunk are dropped by cell().
        for (int wx = pos.m_45604_() - REACH; wx <= pos.m_45608_() + REACH; wx++) {
            for (int wz = pos.m_45605_() - REACH; wz <= pos.m_45609_() + REACH; wz++) {
                int x = wx - ox, z = wz - oz;
                if (!t.inside(x, z)) {
                    continue;
                }
                int i = t.idx(x, z);
                // Reserved columns never root a tree or bush, though foliage from nearby roots can
                // still reach over them.
                if (t.reserved[i]) {
                    continue;
                }
                byte k = t.kind[i];
                if (k != MapTerrain.WOODS && k != MapTerrain.GRASS && k != MapTerrain.GREEN) {
                    continue;
                }
                float density = t.forest[i];
                // Columns with near-zero forest still get a small floor chance, so open ground is
                // not completely bare.
                if (density < 0.002f) {
                    density = 0.0012f;
                }
                double r = roll(x, z, 2);
                if (r < density) {
                    tree(x, z);
                } else if (k == MapTerrain.WOODS && r < density * 3.2) {
                    bush(x, z);
                }
            }
        }

        // Wall along the outer edge of the map.
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = pos.m_45604_() + lx - ox, z = pos.m_45605_() + lz - oz;
                if (!t.inside(x, z)) {
                    continue;
                }
                // The map spans -half to half - 1 on each axis, so these are the four outermost
                // rows.
                if (x == -half || x == half - 1 || z == -half || z == half - 1) {
                    border(lx, lz);
                }
            }
        }
    }

    /** Raise a wall above the surface of an edge column. */
    private void border(int lx, int lz) {
        int c = lz * 16 + lx;
        BlockState[] col = states[c];
        // Starts one above the surface, so the edge ground itself is kept.
        for (int y = surface[c] + 1; y <= top[c]; y++) {
            BlockState s = col[y - bottom[c]];
            // Only over soft or unset blocks - never through a building.
            if (s == null || Painter.isSoft(s)) {
                col[y - bottom[c]] = Blocks.f_50375_.m_49966_();
            }
        }
    }

    /**
     * Read/write the plan target at map coordinates (x, z) and Y relative to the
     * origin. Null if outside this chunk's planned columns.
     */
    private BlockState get(int x, int y, int z) {
        int c = cell(x, z);
        if (c < 0) {
            return null;
        }
        // Callers pass Y relative to the origin; it is converted to world Y before checking the
        // column band.
        int wy = oy + y;
        if (wy < bottom[c] || wy > top[c]) {
            return null;
        }
        return states[c][wy - bottom[c]];
    }

    private void set(int x, int y, int z, BlockState s) {
        int c = cell(x, z);
        if (c < 0) {
            return;
        }
        int wy = oy + y;
        if (wy < bottom[c] || wy > top[c]) {
            return;
        }
        states[c][wy - bottom[c]] = s;
    }

    /** Only write over grass, foliage and air - never over a building. */
    private void soft(int x, int y, int z, BlockState s) {
        BlockState cur = get(x, y, z);
        if (cur != null && Painter.isSoft(cur)) {
            set(x, y, z, s);
        }
    }

    /** Map position to the local column index, or -1 outside this chunk or unplanned. */
    private int cell(int x, int z) {
        int lx = x + ox - pos.m_45604_();
        int lz = z + oz - pos.m_45605_();
        if (lx < 0 || lx > 15 || lz < 0 || lz > 15) {
            return -1;
        }
        int c = lz * 16 + lx;
        // Columns outside the terrain were skipped in compute and have no array, so they count as
        // off the plan.
        return states[c] == null ? -1 : c;
    }

    private void tree(int cx, int cz) {
        boolean winter = layout.def.winter;
        // Tree heights are relative to ground at the root, and that root may lie in a neighbouring
        // chunk.
        int g = terrain.heightAt(cx, cz);
        long seed = layout.seed + 404L;
        double kind = MapLayout.hash01(seed, cx, cz);
        double size = MapLayout.hash01(seed + 1, cx, cz);
        // Conifer columns grow pines (always in winter, mostly otherwise); the rest
        // is oak or birch.
        boolean pine = terrain.conifer[terrain.idx(cx, cz)] && (winter || kind < 0.7);
        boolean birch = !pine && kind > 0.65;

        if (pine) {
            // Pine trunk is 7 to 10 tall, since size is below 1.
            int trunk = 7 + (int) (size * 4);
            for (int y = 2; y <= trunk + 1; y++) {
                // Radius shrinks linearly to zero at the tip; odd layers are trimmed 0.8 for a
                // stepped outline. Example: trunk 7, y 2 gives 6/6 * 3.2 = 3.2 minus 0.8 = 2.4.
                double rad = (trunk + 1 - y) / (double) (trunk - 1) * 3.2;
                if ((y & 1) == 1) {
                    rad -= 0.8;
                }
                // Every layer but the top keeps at least 0.75 so the trunk stays covered; the top
                // layer may shrink to a single block.
                disc(cx, g + y, cz, Math.max(rad, y == trunk + 1 ? 0 : 0.75),
                        Painter.leaves(Blocks.f_50051_), seed, cx, cz);
            }
            // The trunk goes in after the leaves and may replace leaf-tagged blocks, so foliage
            // never covers the log.
            trunk(cx, g, cz, trunk, Blocks.f_50000_.m_49966_());
            if (winter) {
                soft(cx, g + trunk + 2, cz, Blocks.f_50125_.m_49966_());
            }
        } else {
            // Oak trunks are 4 to 6 tall, birch 5 to 7.
            int trunk = (birch ? 5 : 4) + (int) (size * 3);
            BlockState leaf = Painter.leaves(birch ? Blocks.f_50052_ : Blocks.f_50050_);
            double wide = birch ? 1.8 : 2.4;
            disc(cx, g + trunk - 2, cz, wide, leaf, seed, cx, cz);
            disc(cx, g + trunk - 1, cz, wide, leaf, seed, cx, cz);
            disc(cx, g + trunk, cz, wide - 0.9, leaf, seed, cx, cz);
            disc(cx, g + trunk + 1, cz, 0.9, leaf, seed, cx, cz);
            trunk(cx, g, cz, trunk, (birch
                    ? Blocks.f_50001_ : Blocks.f_49999_).m_49966_());
        }
    }

    private void bush(int cx, int cz) {
        int g = terrain.heightAt(cx, cz);
        BlockState leaf = Painter.leaves(MapLayout.hash01(layout.seed + 9, cx, cz) < 0.5
                ? Blocks.f_50050_ : Blocks.f_152470_);
        if (layout.def.winter) {
            leaf = Painter.leaves(Blocks.f_50051_);
        }
        disc(cx, g + 1, cz, 1.3, leaf, layout.seed + 8, cx, cz);
        soft(cx, g + 2, cz, leaf);
    }

    private void trunk(int x, int g, int z, int height, BlockState log) {
        for (int y = 1; y <= height; y++) {
            BlockState cur = get(x, g + y, z);
            // Logs go over soft blocks and over leaves, but never over a building.
            if (cur != null && (Painter.isSoft(cur) || cur.m_204336_(BlockTags.f_13035_))) {
                set(x, g + y, z, log);
            }
        }
    }

    /**
     * A flat disc of leaves, a block thick, with rim blocks chipped away by a
     * per-coordinate hash so the silhouette is ragged and deterministic.
     */
    private void disc(int cx, int y, int cz, double rad, BlockState leaf, long seed, int sx, int sz) {
        int ri = (int) Math.ceil(rad);
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dz = -ri; dz <= ri; dz++) {
                double d2 = dx * (double) dx + dz * (double) dz;
                // The +0.5 slack rounds the disc out, so radius 0.75 still covers the four
                // neighbours (d2 1 <= 1.06).
                if (d2 > rad * rad + 0.5) {
                    continue;
                }
                // Only the outer one-block ring can be chipped, with a 30% chance per block; the
                // inner core is always solid.
                if (d2 > (rad - 1) * (rad - 1)
                        && MapLayout.hash01(seed, sx * 64 + dx, (sz * 64 + dz) * 512L + y) < 0.3) {
                    continue;
                }
                soft(cx + dx, y, cz + dz, leaf);
            }
        }
    }
}
