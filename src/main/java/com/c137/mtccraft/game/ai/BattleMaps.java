package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.game.TankTeam;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * What one side has learned about the ground, per sector of the {@link AxisPlanner} grid: where
 * the enemy threatens, where it watches from, and where it has been seen moving. The arrays stay
 * empty until {@link #update} sizes them to a sector grid.
 */
public final class BattleMaps {
    /** The map a debug overlay shows. */
    public enum Layer { THREAT, EXPOSURE, TRAFFIC }

    /** Threat reaches as far as the planner's threat range; exposure as far as tier-1 sight. */
    private static final double THREAT_RANGE = 90;
    private static final double SIGHT = 128;
    /** Memory kept per update of threat and exposure, and of traffic. */
    private static final float DECAY = 0.9f;
    private static final float TRAFFIC_DECAY = 0.995f;
    /** Hotspots are at least this many sectors apart. */
    private static final int SPACING = 3;
    private static final double DRAW_RANGE = 64;

    private final TankTeam side;
    float[] threat = new float[0];
    float[] exposure = new float[0];
    private float[] traffic = new float[0];
    /** The sector grid the arrays are sized to; null until the first update. */
    @Nullable
    private AxisPlanner.Sectors sectors;
    /**
     * contacts counts the last update only; moves keeps adding up until clear.
     */
    private int contacts, moves;

    public BattleMaps(TankTeam side) {
        this.side = side;
    }

    /** Ages the maps and adds what {@code intel} knows now. */
    public void update(ServerLevel level, Intel intel, long now) {
        AxisPlanner.Sectors s = AxisPlanner.sectors(level);
        if (s == null) return;
        int n2 = s.dim * s.dim;
        // All three arrays are resized together, so checking threat alone is enough. A new grid
        // size drops everything remembered.
        if (threat.length != n2) {
            threat = new float[n2];
            exposure = new float[n2];
            traffic = new float[n2];
        }
        sectors = s;
        // Contacts add up within one update. The max below keeps repeated sightings across updates
        // from piling up.
        float[] freshThreat = new float[n2], freshExposure = new float[n2];
        contacts = 0;
        for (Intel.Contact c : intel.contacts()) {
            contacts++;
            forSectorsNear(s, c.pos, SIGHT, (id, d) -> {
                if (d < THREAT_RANGE) {
                    // Quadratic falloff: a contact of value 4 at 45 blocks gives k = 0.5 and adds
                    // 4 * 0.25 = 1.
                    double k = 1 - d / THREAT_RANGE;
                    freshThreat[id] += (float) (c.value * k * k);
                }
                // Open ground counts fully: concealment 0.2 at 64 blocks adds 0.8 * 0.5 = 0.4.
                freshExposure[id] += (float) ((1 - s.conceal[id]) * (1 - d / SIGHT));
            });
        }
        for (int i = 0; i < n2; i++) {
            // At 0.9 per update, a value that is not refreshed halves in about 7 updates; traffic
            // at 0.995 takes about 138.
            threat[i] = Math.max(threat[i] * DECAY, freshThreat[i]);
            exposure[i] = Math.max(exposure[i] * DECAY, freshExposure[i]);
            traffic[i] *= TRAFFIC_DECAY;
        }
        for (Intel.Move m : intel.takeMoves()) {
            moves++;
            // Each move counts once per sector it crosses, since the sector list holds no
            // duplicates.
            for (int id : sectorsAlong(s, m.from(), m.to())) traffic[id] += 1;
        }
    }

    public void clear() {
        threat = new float[0];
        exposure = new float[0];
        traffic = new float[0];
        sectors = null;
        contacts = 0;
        moves = 0;
    }

    public boolean ready() {
        return sectors != null && threat.length == sectors.dim * sectors.dim;
    }

    public String summary() {
        if (!ready()) return "maps not ready";
        float total = 0;
        for (float t : threat) total += t;
        return String.format("maps %dx%d contacts=%d moves=%d threat=%.1f",
                sectors.dim, sectors.dim, contacts, moves, total);
    }

    /**
     * The busiest sectors of enemy traffic, spaced apart: corridors, or with {@code chokepoints}
     * the busy sectors with the fewest open links.
     */
    public List<Vec3> hotspots(@Nullable AxisPlanner.Sectors s, boolean chokepoints, int max) {
        List<Vec3> out = new ArrayList<>();
        if (s == null || !ready() || traffic.length != s.dim * s.dim) return out;
        float[] score = new float[traffic.length];
        for (int i = 0; i < score.length; i++) {
            score[i] = chokepoints
                    ? traffic[i] * (8 - Integer.bitCount((s.linkTank[i] | s.linkFoot[i]) & 0xFF)) / 8f
                    : traffic[i];
        }
        List<Integer> picked = new ArrayList<>();
        while (picked.size() < max) {
            int best = -1;
            for (int i = 0; i < score.length; i++) {
                // Only a strictly greater score wins, so ties go to the lowest index.
                if (score[i] <= 0 || best >= 0 && score[i] <= score[best] || tooClose(s, i, picked)) continue;
                best = i;
            }
            // Fewer than max hotspots come back once no positive sector lies far enough from the
            // picked ones.
            if (best < 0) break;
            picked.add(best);
            out.add(s.point(best));
        }
        return out;
    }

    /**
     * How well the traffic we saw lies on the enemy's real axes: {share of traffic within one
     * sector of an axis, share of passable sectors the axes cover (the chance level)}.
     */
    public double[] corridorMatch(List<List<Vec3>> axes) {
        AxisPlanner.Sectors s = sectors;
        double total = 0;
        for (float t : traffic) total += t;
        if (s == null || total <= 0) return new double[]{0, 0};
        boolean[] near = new boolean[traffic.length];
        for (List<Vec3> axis : axes) {
            // From k = 0, so an axis of a single point still covers that point's sector.
            for (int k = 0; k < axis.size(); k++) {
                for (int id : sectorsAlong(s, axis.get(Math.max(0, k - 1)), axis.get(k))) {
                    int a = id / s.dim, b = id % s.dim;
                    // Marks the 3x3 block round each sector the axis passes through, clipped at
                    // the grid edge.
                    for (int da = -1; da <= 1; da++) for (int db = -1; db <= 1; db++) {
                        int na = a + da, nb = b + db;
                        if (na >= 0 && nb >= 0 && na < s.dim && nb < s.dim) near[s.idx(na, nb)] = true;
                    }
                }
            }
        }
        double onAxes = 0;
        int passable = 0, covered = 0;
        for (int i = 0; i < near.length; i++) {
            if (near[i]) onAxes += traffic[i];
            if (s.tank[i] > 0 || s.foot[i] > 0) {
                passable++;
                if (near[i]) covered++;
            }
        }
        // The second share is 0 when no sector is passable.
        return new double[]{onAxes / total, passable == 0 ? 0 : covered / (double) passable};
    }

    /** Debug overlay: a particle over every sector near {@code around} where the layer is above 0. */
    public void draw(ServerLevel level, Vec3 around, Layer layer) {
        if (!ready()) return;
        AxisPlanner.Sectors s = sectors;
        float[] map = layer == Layer.THREAT ? threat : layer == Layer.EXPOSURE ? exposure : traffic;
        Vector3f colour = layer == Layer.THREAT ? new Vector3f(1f, 0.2f, 0.2f)
                : layer == Layer.EXPOSURE ? new Vector3f(1f, 0.9f, 0.2f) : new Vector3f(0.3f, 0.5f, 1f);
        forSectorsNear(s, around, DRAW_RANGE, (id, d) -> {
            if (map[id] <= 0) return;
            Vec3 p = s.point(id);
            // Particle size grows with the value, from 0.5 up to a cap of 4.
            var dust = new DustParticleOptions(colour, Math.min(4f, 0.5f + map[id]));
            level.m_8767_(dust, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 1, 0, 0, 0, 0);
        });
    }

    private interface SectorVisitor {
        void visit(int id, double distance);
    }

    /** Visits every sector whose centre lies within {@code range} of {@code at}. */
    private static void forSectorsNear(AxisPlanner.Sectors s, Vec3 at, double range, SectorVisitor v) {
        int r = (int) Math.ceil(range / AxisPlanner.SECTOR);
        // floorDiv gives points before the grid's minimum negative indices; the loop bounds then
        // clip the window to the grid.
        int a0 = Math.floorDiv((int) Math.floor(at.f_82479_) - s.grid.minX, AxisPlanner.SECTOR);
        int b0 = Math.floorDiv((int) Math.floor(at.f_82481_) - s.grid.minZ, AxisPlanner.SECTOR);
        for (int a = Math.max(0, a0 - r); a <= Math.min(s.dim - 1, a0 + r); a++) {
            for (int b = Math.max(0, b0 - r); b <= Math.min(s.dim - 1, b0 + r); b++) {
                double cx = s.grid.minX + a * AxisPlanner.SECTOR + AxisPlanner.SECTOR / 2.0;
                double cz = s.grid.minZ + b * AxisPlanner.SECTOR + AxisPlanner.SECTOR / 2.0;
                double d = Math.hypot(cx - at.f_82479_, cz - at.f_82481_);
                // The square window is cut to a circle by the distance to sector centres, so a
                // sector only partly in range can be left out.
                if (d < range) v.visit(s.idx(a, b), d);
            }
        }
    }

    /** The distinct sectors a straight segment passes through. */
    private static List<Integer> sectorsAlong(AxisPlanner.Sectors s, Vec3 from, Vec3 to) {
        List<Integer> out = new ArrayList<>();
        double len = Math.hypot(to.f_82479_ - from.f_82479_, to.f_82481_ - from.f_82481_);
        // Samples every half sector, and always both ends, so a zero-length segment still yields
        // its own sector.
        int steps = Math.max(1, (int) Math.ceil(len / (AxisPlanner.SECTOR / 2.0)));
        for (int k = 0; k <= steps; k++) {
            double t = k / (double) steps;
            int id = s.sectorAt(from.f_82479_ + (to.f_82479_ - from.f_82479_) * t,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * t);
            // Negative ids are dropped.
            if (id >= 0 && !out.contains(id)) out.add(id);
        }
        return out;
    }

    private static boolean tooClose(AxisPlanner.Sectors s, int id, List<Integer> picked) {
        for (int p : picked) {
            // Too close means within 2 rows and within 2 columns, so picked hotspots differ by at
            // least 3 in row or column.
            if (Math.abs(p / s.dim - id / s.dim) < SPACING && Math.abs(p % s.dim - id % s.dim) < SPACING) return true;
        }
        return false;
    }
}
