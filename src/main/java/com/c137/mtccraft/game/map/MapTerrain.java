package com.c137.mtccraft.game.map;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;
import java.util.stream.IntStream;

import net.minecraft.world.phys.Vec3;

/**
 * The ground plan of a layout: for every column of the map, the height of its top
 * ground block (relative to the layout origin), its ground kind, whether trees may
 * root there, and its forest density.
 *
 * <p>Built from the layout alone, with no shared state, so the chunk generator, the
 * map builder and the nav grid each build the same ground for the same layout.
 * Arrays are indexed by {@link #idx} over the map's local square, -half to half - 1
 * on each axis.
 */
public final class MapTerrain {
    // Ground kinds. 13 has no meaning and is never laid.
    static final byte GRASS = 0, ROAD = 1, TRACK = 2, RIVER = 3, BANK = 4, STREET = 5, CROSSING = 6,
            YARD = 7, FIELD = 8, ROCK = 9, WOODS = 10, GREEN = 11, HEDGE = 12, RAIL = 14, SAND = 15,
            CRATER = 16, TRENCH = 17, RUBBLE = 18, SPOIL = 19, POOL = 20;
    /** Surface kind of each {@link MapLayout.RoadKind}, by ordinal. */
    private static final byte[] ROAD_KIND = {ROAD, TRACK, STREET, RAIL};

    /** Water stands at this height; dry columns next to water must not go below it. */
    static final int WATER = -2;
    /** Over this distance from a river the ground eases down to the bank. */
    private static final double VALLEY = 32;
    /** Ravine columns this close to a river and below the water line flood. */
    private static final double FLOOD = 10;
    /** Side of the square tiles the feature passes skip over as a whole. */
    private static final int TILE = 16;
    /** Field plots around a farm: plot size, and how far the fields reach past the farmyard. */
    private static final int PLOT_X = 24, PLOT_Z = 18, YARD_HALF = 26, FIELDS = 72;

    private final MapLayout layout;
    private final int half, size;
    private final long seed;
    /** The levelled ground height at each site's centre, indexed like layout.sites. */
    private final double[] siteY;
    private final int[] everySite;

    final short[] height;
    final byte[] kind;
    /** Building footprints, bridge decks and flag spots: never root a tree or bush. */
    final boolean[] reserved;
    /** Chance that a tree roots on the column. */
    final float[] forest;
    final boolean[] conifer;

    public MapTerrain(MapLayout layout) {
        this.layout = layout;
        this.half = layout.half;
        this.size = half * 2;
        this.seed = layout.seed;
        int n = size * size;
        height = new short[n];
        kind = new byte[n];
        reserved = new boolean[n];
        forest = new float[n];
        conifer = new boolean[n];
        siteY = new double[layout.sites.size()];
        // The whole site list, so groundAt levels to every site.
        everySite = IntStream.range(0, siteY.length).toArray();
        for (int s = 0; s < siteY.length; s++) {
            MapLayout.Site site = layout.sites.get(s);
            // Each site levels to the raw relief at its own centre, not to ground another site has
            // already levelled.
            siteY[s] = relief(site.x(), site.z());
        }
        // Footprints come only from the layout, so they are marked first and the later
        // passes can keep trenches, fields and craters off them.
        reserve();
        // Order matters. Ravines and roads leave river columns alone, trenches and fields only
        // take grass, and craters only take kinds that earlier passes lay.
        ground();
        rivers();
        ravines();
        roads();
        trenches();
        forests();
        fields();
        sites();
        craters();
    }

    boolean inside(int x, int z) {
        return x >= -half && x < half && z >= -half && z < half;
    }

    int idx(int x, int z) {
        // Row by row along z: with half 256 the square is 512 wide, and (0, 0) lands at 256 * 512
        // + 256.
        return (z + half) * size + (x + half);
    }

    /** Height of the top ground block, relative to the origin; off-map input reads the nearest edge. */
    public int heightAt(int x, int z) {
        return height[clamped(x, z)];
    }

    public byte kindAt(int x, int z) {
        return kind[clamped(x, z)];
    }

    private int clamped(int x, int z) {
        return idx(Math.max(-half, Math.min(half - 1, x)), Math.max(-half, Math.min(half - 1, z)));
    }

    // ------------------------------------------------------------ ground --

    /** Rolling ground with the hills, levelled at the sites. */
    private void ground() {
        int[] row = new int[siteY.length];
        for (int z = -half; z < half; z++) {
            // Only the sites whose levelled square this row crosses.
            int m = 0;
            for (int s = 0; s < siteY.length; s++) {
                MapLayout.Site site = layout.sites.get(s);
                // Tests only the z distance; level still checks x for each column.
                if (Math.abs(z + 0.5 - site.z()) < site.flat() + site.blend()) {
                    row[m++] = s;
                }
            }
            for (int x = -half; x < half; x++) {
                double px = x + 0.5, pz = z + 0.5;
                height[idx(x, z)] = (short) Math.round(level(relief(px, pz), px, pz, row, m));
            }
        }
        // Bare rock crowns the tall hills, away from the objectives levelled on them.
        for (MapLayout.Hill h : layout.hills) {
            // Only hills 16 or more high get rock, and only within 45% of their radius.
            if (h.height() < 16) {
                continue;
            }
            int r = (int) (h.radius() * 0.45);
            for (int z = (int) h.z() - r; z <= h.z() + r; z++) {
                for (int x = (int) h.x() - r; x <= h.x() + r; x++) {
                    if (inside(x, z) && Math.hypot(x - h.x(), z - h.z()) < r && !nearSite(x, z)
                            && noise(seed + 11_004, x, z, 9) > 0.66) {
                        kind[idx(x, z)] = ROCK;
                    }
                }
            }
        }
    }

    /** The ground before water, ravines and roads cut into it. */
    private double groundAt(double x, double z) {
        // Rivers, ravines and roads never change this, so a road reads the ground its centreline
        // had before they cut in.
        return level(relief(x, z), x, z, everySite, everySite.length);
    }

    /** Levels ground g at (x, z) to the first {@code count} sites in {@code which}, in layout order. */
    private double level(double g, double x, double z, int[] which, int count) {
        // Each site pulls the ground towards its own level in turn, so where squares overlap the
        // later site wins.
        for (int n = 0; n < count; n++) {
            int s = which[n];
            MapLayout.Site site = layout.sites.get(s);
            double reach = site.flat() + site.blend();
            double dx = Math.abs(x - site.x()), dz = Math.abs(z - site.z());
            if (dx >= reach || dz >= reach) {
                continue;
            }
            // Bases level a square, so the whole HQ compound lies flat.
            double d = site.kind() == MapLayout.SiteKind.BASE ? Math.max(dx, dz) : Math.hypot(dx, dz);
            if (d < reach) {
                // Full weight inside flat, none past flat + blend. With flat 10, blend 10 and d
                // 15, the ground moves halfway to the site's level.
                double w = 1 - smooth((d - site.flat()) / site.blend());
                g += (siteY[s] - g) * w;
            }
        }
        return g;
    }

    /** Seed noise of +-2 plus the hills, all fading to flat over the outer rim. */
    private double relief(double x, double z) {
        // Noise lies in [0, 1), so these terms span -2 to 2.
        double g = 2.8 * noise(seed + 11_001, x, z, 64) + 1.2 * noise(seed + 11_002, x, z, 23) - 2;
        for (MapLayout.Hill h : layout.hills) {
            double dx = x - h.x(), dz = z - h.z(), r = h.radius();
            if (Math.abs(dx) < r && Math.abs(dz) < r) {
                double t = Math.min(1, (dx * dx + dz * dz) / (r * r));
                // Full height at the centre, none at the radius. At half radius t = 0.25, which
                // adds 0.5625 of the height.
                g += h.height() * (1 - t) * (1 - t);
            }
        }
        // The factor falls to 0 at the map edge, so everything, hills included, flattens towards 0
        // there.
        return g * smooth((half - Math.max(Math.abs(x), Math.abs(z))) / MapLayout.RIM);
    }

    private boolean nearSite(int x, int z) {
        for (MapLayout.Site s : layout.sites) {
            if (Math.hypot(x - s.x(), z - s.z()) < s.flat() + s.blend()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------- water --

    /** River channels with beds from -3 to -6, banks sloping to the water, the valley easing down. */
    private void rivers() {
        near(layout::waterDistance, VALLEY, (x, z, i, d) -> {
            if (d < 0) {
                kind[i] = RIVER;
                // Depth grows a block for every 2 inward: d = -4 gives -5, and from d = -6 on the
                // bed stays at -6.
                height[i] = (short) (-3 - (int) Math.min(3, -d / 2));
                return;
            }
            // -1.5 at the water's edge up to 0 at the top of the bank, then the ground.
            double bank = -1.5 + 1.5 * Math.min(1, d / MapLayout.BANK);
            // Past the bank the ground blends from the bank height back to what ground() laid,
            // reaching it at VALLEY.
            double h = bank + (height[i] - bank) * smooth((d - MapLayout.BANK) / (VALLEY - MapLayout.BANK));
            // Rounded, then never below the water line.
            height[i] = (short) Math.max(WATER, Math.round(h));
            if (d <= MapLayout.BANK) {
                kind[i] = BANK;
            }
        });
    }

    /** Gullies with a sandy floor and rock walls, flooded below the water line by a river. */
    private void ravines() {
        near(layout::ravineDistance, 0, (x, z, i, d) -> {
            if (kind[i] == RIVER) {
                return;
            }
            double floor = height[i] - ravineDepth(x + 0.5, z + 0.5);
            // Walls climb from the floor to the rim over the outer 3 blocks.
            double h = d < -3 ? floor : floor + (height[i] - floor) * (d + 3) / 3;
            int y = (int) Math.round(h);
            kind[i] = d < -3 ? SAND : ROCK;
            if (y < WATER) {
                double wet = layout.waterDistance(x + 0.5, z + 0.5);
                if (wet < FLOOD) {
                    kind[i] = POOL;
                    // Flooded columns sit at least a block below the water line.
                    y = Math.min(y, WATER - 1);
                } else {
                    // Rises to the water line towards the flooded part, so no dry hole touches it.
                    y = Math.max(y, (int) Math.ceil(WATER - Math.max(0, wet - FLOOD - 2) / 2));
                }
            }
            height[i] = (short) y;
        });
    }

    private double ravineDepth(double x, double z) {
        double best = Double.MAX_VALUE, depth = 0;
        for (MapLayout.Ravine r : layout.ravines) {
            for (Vec3 p : r.points()) {
                // Squared distance is enough to compare. The depth of the nearest point across all
                // ravines wins, and it is 0 if there are none.
                double d = (p.f_82479_ - x) * (p.f_82479_ - x) + (p.f_82481_ - z) * (p.f_82481_ - z);
                if (d < best) {
                    best = d;
                    depth = r.depth();
                }
            }
        }
        return depth;
    }

    // ------------------------------------------------------ roads, trenches --

    /** Roads at the height of their centreline, ramping to the bridge decks at 0 by the water. */
    private void roads() {
        List<Seg> segs = new ArrayList<>();
        for (MapLayout.Road r : layout.roads) {
            // The ordinal tags the segment, so ROAD_KIND must list a surface for every road kind,
            // in ordinal order.
            segs(r.points(), r.width() / 2, r.kind().ordinal(), segs);
        }
        sweep(segs, 0, (x, z, i, d, s) -> {
            if (kind[i] == RIVER) {
                return; // the bridge spans it
            }
            double[] c = MapLayout.closest(x + 0.5, z + 0.5, s.ax, s.az, s.bx, s.bz);
            double wet = layout.waterDistance(x + 0.5, z + 0.5);
            // Within 8 of water the road sits at 0, the deck height; from 28 it has its full
            // centreline ground; at 18 it has half.
            height[i] = (short) Math.round(groundAt(c[0], c[1]) * smooth((wet - 8) / 20));
            kind[i] = ROAD_KIND[s.tag];
        });
    }

    /** Trench floors dug 2 into open ground, spoil heaped 1 high beside them. */
    private void trenches() {
        List<Seg> segs = new ArrayList<>();
        for (MapLayout.Trench t : layout.trenches) {
            // Trenches have no width: reach 3 takes columns up to 3 from the line, floor within 1
            // and spoil beyond.
            segs(t.points(), 0, 0, segs);
        }
        sweep(segs, 3, (x, z, i, d, s) -> {
            // Anything laid before, footprints and ground near water all stay undug.
            if (kind[i] != GRASS || reserved[i] || layout.waterDistance(x + 0.5, z + 0.5) < FLOOD) {
                return;
            }
            boolean floor = d <= 1;
            kind[i] = floor ? TRENCH : SPOIL;
            // Relative to whatever height the earlier passes left.
            height[i] += floor ? -2 : 1;
        });
    }

    // ------------------------------------------------------------- cover --

    /** Forest density fading out over a ragged edge; the core is forest floor. */
    private void forests() {
        for (MapLayout.Forest f : layout.forests) {
            // The ragged edge reaches at most 1.15 radii.
            int r = (int) Math.ceil(f.radius() * 1.15);
            for (int z = (int) f.z() - r; z <= f.z() + r; z++) {
                for (int x = (int) f.x() - r; x <= f.x() + r; x++) {
                    if (!inside(x, z)) {
                        continue;
                    }
                    double edge = f.radius() * (0.8 + 0.35 * noise(seed + 11_003, x, z, 20));
                    // Density is full 0.3 radii inside the edge and 0 at it.
                    double t = smooth((edge - Math.hypot(x - f.x(), z - f.z())) / (0.3 * f.radius()));
                    int i = idx(x, z);
                    float v = (float) (f.density() * t);
                    // Overlapping forests keep the densest value, and that forest's tree type with
                    // it.
                    if (v > forest[i]) {
                        forest[i] = v;
                        conifer[i] = f.conifer();
                    }
                    if (t > 0.4 && kind[i] == GRASS) {
                        kind[i] = WOODS;
                    }
                }
            }
        }
    }

    /** Plots of fields round each farmyard, hedged (with gates) outside winter. */
    private void fields() {
        boolean hedges = !layout.def.winter;
        for (MapLayout.Building b : layout.buildings) {
            if (b.type() != MapLayout.BuildingType.FARMHOUSE) {
                continue;
            }
            long salt = seed + 11_005 + b.x() * 7919L + b.z();
            for (int z = b.z() - FIELDS; z <= b.z() + FIELDS; z++) {
                for (int x = b.x() - FIELDS; x <= b.x() + FIELDS; x++) {
                    // The square farmyard itself, up to YARD_HALF each way, gets no fields.
                    if (!inside(x, z) || Math.max(Math.abs(x - b.x()), Math.abs(z - b.z())) <= YARD_HALF) {
                        continue;
                    }
                    int i = idx(x, z);
                    int px = Math.floorDiv(x - b.x(), PLOT_X), pz = Math.floorDiv(z - b.z(), PLOT_Z);
                    // A quarter of the plots stay meadow.
                    if (kind[i] != GRASS || reserved[i] || MapLayout.hash01(salt, px, pz) < 0.25) {
                        continue;
                    }
                    int ex = Math.floorMod(x - b.x(), PLOT_X), ez = Math.floorMod(z - b.z(), PLOT_Z);
                    // Columns where either offset is 0 are plot boundaries; the rest is field.
                    if (ex != 0 && ez != 0) {
                        kind[i] = FIELD;
                        continue;
                    }
                    // Each plot side has one 4-wide gate somewhere along it.
                    int along = ez == 0 ? ex : ez, len = ez == 0 ? PLOT_X : PLOT_Z;
                    // The gate starts 2 to len - 5 in, so its 4 blocks stay off the corners: from
                    // 2 to 19 along a 24 side. The second hash argument tells a plot's two sides
                    // apart.
                    int gate = 2 + (int) (MapLayout.hash01(salt, px * 2 + (ez == 0 ? 0 : 1), pz) * (len - 6));
                    boolean open = along >= gate && along < gate + 4;
                    // In winter the boundaries stay grass.
                    kind[i] = hedges && !open ? HEDGE : GRASS;
                }
            }
        }
    }

    /** Village greens, town squares, base lots, street crossings, rubble at ruined sites. */
    private void sites() {
        for (MapLayout.Site s : layout.sites) {
            int r = (int) Math.ceil(s.flat() + s.blend());
            long salt = seed + 11_006 + (long) s.x() * 7919L + (long) s.z();
            for (int z = (int) s.z() - r; z <= s.z() + r; z++) {
                for (int x = (int) s.x() - r; x <= s.x() + r; x++) {
                    if (!inside(x, z)) {
                        continue;
                    }
                    int i = idx(x, z);
                    double d = Math.hypot(x + 0.5 - s.x(), z + 0.5 - s.z());
                    if (s.kind() == MapLayout.SiteKind.BASE) {
                        double lot = MapLayout.BASE_HALF;
                        // A base lays a square yard and skips the greens and rubble below.
                        if (Math.abs(x + 0.5 - s.x()) <= lot && Math.abs(z + 0.5 - s.z()) <= lot) {
                            kind[i] = YARD;
                            forest[i] = 0;
                        }
                        continue;
                    }
                    byte k = kind[i];
                    boolean open = k == GRASS || k == WOODS;
                    // The first match wins: crossings within 8 on a street, yards within 14 of a
                    // town centre, then greens within the flat part of any site but a hill.
                    if (k == STREET && d <= 8) {
                        kind[i] = CROSSING;
                    } else if (open && s.kind() == MapLayout.SiteKind.TOWN && d <= 14) {
                        kind[i] = YARD;
                    } else if (open && s.kind() != MapLayout.SiteKind.HILL && d <= s.flat()) {
                        kind[i] = GREEN;
                    }
                    if (d <= s.flat()) {
                        forest[i] = 0; // cleared ground: only the odd stray tree
                    }
                    k = kind[i];
                    // Rubble lies in 3-block patches, thinning out from the centre.
                    double roll = MapLayout.hash01(salt, Math.floorDiv(x, 3), Math.floorDiv(z, 3));
                    // The chance is 0.45 at the centre and 0 at r; each 3x3 patch shares one roll.
                    boolean rubble = roll < 0.45 * (1 - d / r);
                    if (s.ruined() && rubble && (k == GRASS || k == GREEN || k == WOODS || k == YARD)) {
                        kind[i] = RUBBLE;
                    }
                }
            }
        }
    }

    /** Shell craters, more of them where the layout says the ground is beaten up. */
    private void craters() {
        long salt = seed + 11_007;
        int cell = 12;
        for (int cz = -half; cz < half; cz += cell) {
            for (int cx = -half; cx < half; cx += cell) {
                double x0 = cx + MapLayout.hash01(salt + 1, cx, cz) * cell;
                double z0 = cz + MapLayout.hash01(salt + 2, cx, cz) * cell;
                // At most one crater per 12-block cell, with a chance of 0.45 times the damage at
                // its centre.
                if (MapLayout.hash01(salt, cx, cz) >= 0.45 * layout.damage(x0, z0)) {
                    continue;
                }
                // Radius runs from 1.5 to 3.5; only the inner part sinks a block.
                double r = 1.5 + 2 * MapLayout.hash01(salt + 3, cx, cz);
                for (int z = (int) Math.floor(z0 - r); z <= z0 + r; z++) {
                    for (int x = (int) Math.floor(x0 - r); x <= x0 + r; x++) {
                        double d = Math.hypot(x + 0.5 - x0, z + 0.5 - z0);
                        if (d > r || !inside(x, z)) {
                            continue;
                        }
                        int i = idx(x, z);
                        byte k = kind[i];
                        if (reserved[i] || (k != GRASS && k != FIELD && k != WOODS && k != GREEN)) {
                            continue;
                        }
                        kind[i] = CRATER;
                        if (d < r - 1) {
                            // Never below the water line.
                            height[i] = (short) Math.max(WATER, height[i] - 1);
                        }
                    }
                }
            }
        }
    }

    /** Building footprints (+2), bridge decks, and the spots round the flags. */
    private void reserve() {
        // HQ footprints are 44 wide, so they also cover the base lots.
        for (MapLayout.Building b : layout.buildings) {
            // Half extents plus a 2-block margin; odd sizes round down before the margin is added.
            int hx = (b.alongX() ? b.length() : b.width()) / 2 + 2;
            int hz = (b.alongX() ? b.width() : b.length()) / 2 + 2;
            for (int z = b.z() - hz; z <= b.z() + hz; z++) {
                for (int x = b.x() - hx; x <= b.x() + hx; x++) {
                    mark(x, z);
                }
            }
        }
        for (MapLayout.Bridge br : layout.bridges) {
            int reach = (int) Math.ceil(br.halfLen() + br.halfWidth() + 2.0);
            int cx = (int) Math.round(br.cx()), cz = (int) Math.round(br.cz());
            for (int z = cz - reach; z <= cz + reach; z++) {
                for (int x = cx - reach; x <= cx + reach; x++) {
                    // Same along/across frame as the deck MapStructures lays.
                    double dx = x + 0.5 - br.cx(), dz = z + 0.5 - br.cz();
                    // t runs along the bridge direction and w across it.
                    double t = dx * br.dx() + dz * br.dz(), w = -dx * br.dz() + dz * br.dx();
                    // One block of slack along the bridge and 1.5 across.
                    if (Math.abs(t) <= br.halfLen() + 1 && Math.abs(w) <= br.halfWidth() + 1.5) {
                        mark(x, z);
                    }
                }
            }
        }
        for (MapLayout.Site s : layout.flags) {
            // A disc of radius 8 round each flag.
            for (int z = (int) s.z() - 8; z <= s.z() + 8; z++) {
                for (int x = (int) s.x() - 8; x <= s.x() + 8; x++) {
                    if (Math.hypot(x - s.x(), z - s.z()) <= 8) {
                        mark(x, z);
                    }
                }
            }
        }
    }

    private void mark(int x, int z) {
        if (inside(x, z)) {
            reserved[idx(x, z)] = true;
        }
    }

    // ----------------------------------------------------------- helpers --

    private interface Visit {
        void at(int x, int z, int i, double d);
    }

    /**
     * Visits every column closer than {@code reach} to a feature by a layout distance. A
     * distance changes by at most a block per block, so a tile whose centre lies farther
     * than reach plus the tile's half-diagonal is skipped whole.
     */
    private void near(DoubleBinaryOperator dist, double reach, Visit visit) {
        for (int tz = -half; tz < half; tz += TILE) {
            for (int tx = -half; tx < half; tx += TILE) {
                // 0.71 tiles is just over the half-diagonal: 16 * 0.71 = 11.36 against 11.31.
                if (dist.applyAsDouble(tx + TILE / 2.0, tz + TILE / 2.0) >= reach + TILE * 0.71) {
                    continue;
                }
                // Clipped at half, for a map side that is not a multiple of TILE.
                for (int z = tz; z < Math.min(tz + TILE, half); z++) {
                    for (int x = tx; x < Math.min(tx + TILE, half); x++) {
                        double d = dist.applyAsDouble(x + 0.5, z + 0.5);
                        if (d < reach) {
                            visit.at(x, z, idx(x, z), d);
                        }
                    }
                }
            }
        }
    }

    /** A polyline piece with its half width and a tag naming what it belongs to. */
    private record Seg(double ax, double az, double bx, double bz, double hw, int tag) {}

    private interface SegVisit {
        void at(int x, int z, int i, double d, Seg nearest);
    }

    private static void segs(List<Vec3> pts, double hw, int tag, List<Seg> out) {
        for (int k = 0; k + 1 < pts.size(); k++) {
            Vec3 a = pts.get(k), b = pts.get(k + 1);
            out.add(new Seg(a.f_82479_, a.f_82481_, b.f_82479_, b.f_82481_, hw, tag));
        }
    }

    /**
     * Visits every column whose distance to the nearest segment, less its half width, is below
     * {@code reach}, handing over that nearest segment. Each tile only tests the segments whose
     * grown bounding box touches it.
     */
    private void sweep(List<Seg> segs, double reach, SegVisit visit) {
        List<Seg> local = new ArrayList<>();
        for (int tz = -half; tz < half; tz += TILE) {
            for (int tx = -half; tx < half; tx += TILE) {
                local.clear();
                for (Seg s : segs) {
                    // The box is grown by the half width, the reach and a block of slack.
                    double m = s.hw + reach + 1;
                    if (Math.min(s.ax, s.bx) - m < tx + TILE && Math.max(s.ax, s.bx) + m > tx
                            && Math.min(s.az, s.bz) - m < tz + TILE && Math.max(s.az, s.bz) + m > tz) {
                        local.add(s);
                    }
                }
                if (local.isEmpty()) {
                    continue;
                }
                for (int z = tz; z < Math.min(tz + TILE, half); z++) {
                    for (int x = tx; x < Math.min(tx + TILE, half); x++) {
                        double best = Double.MAX_VALUE;
                        Seg near = null;
                        for (Seg s : local) {
                            double d = MapLayout.segDistance(x + 0.5, z + 0.5, s.ax, s.az, s.bx, s.bz) - s.hw;
                            // Ties keep the earlier segment, so the earlier road decides the kind.
                            if (d < best) {
                                best = d;
                                near = s;
                            }
                        }
                        // Negative inside the segment's half width.
                        if (best < reach) {
                            visit.at(x, z, idx(x, z), best, near);
                        }
                    }
                }
            }
        }
    }

    /** Smooth value noise in [0, 1) over a lattice of {@code cell} blocks. */
    private static double noise(long salt, double x, double z, double cell) {
        double fx = x / cell, fz = z / cell;
        long ix = (long) Math.floor(fx), iz = (long) Math.floor(fz);
        // Smoothstep between the four lattice corners, so the noise has no creases at cell
        // borders.
        double tx = smooth(fx - ix), tz = smooth(fz - iz);
        double a = MapLayout.hash01(salt, ix, iz), b = MapLayout.hash01(salt, ix + 1, iz);
        double c = MapLayout.hash01(salt, ix, iz + 1), d = MapLayout.hash01(salt, ix + 1, iz + 1);
        return (a + (b - a) * tx) * (1 - tz) + (c + (d - c) * tx) * tz;
    }

    /** Smoothstep of t clamped to [0, 1]. */
    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }
}
