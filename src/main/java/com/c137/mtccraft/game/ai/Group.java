package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.map.MapLayout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A named fighting unit: several tanks plus infantry squads, driven toward an
 * objective as one.
 */
public final class Group {

    public enum Role { MAIN, FLANK, GARRISON, SUPPORT, RESERVE }

    public enum Phase { IDLE, MOVE, STAGE, WAIT, ASSAULT, HOLD }

    /** Call signs, by index. The role is what the plan asked of it; the name is who it is. */
    private static final String[] NAMES = {
            "Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel"
    };

    public final int index;
    public final String name;
    public final int colour;
    public final Role role;

    // -- membership (entity ids; refreshed against the live level) -----------
    final List<Integer> tanks = new ArrayList<>();
    final List<Integer> squads = new ArrayList<>();

    // -- the current order ----------------------------------------------------
    @Nullable String objectiveFlag;
    /** End of the march. */
    @Nullable Vec3 objective;
    /** Where an assault waits for the infantry; null = attack straight out of the march. */
    @Nullable Vec3 staging;
    /** Facing anchor for hold/wait postures (the thing being defended or watched). */
    @Nullable Vec3 face;
    /** The order's thinned route, ending at the staging point or the objective. */
    List<Vec3> axis = List.of();
    int waypoint;
    int waypointTicks;
    Phase phase = Phase.IDLE;
    int phaseTicks;
    boolean waitForSignal;
    List<Vec3> posts = List.of();
    String job = "idle";

    boolean done;
    int quietTicks;

    Group(int index, Role role) {
        this.index = index;
        this.role = role;
        // Indexes wrap, so groups past the eighth reuse call signs and colours.
        this.name = NAMES[index % NAMES.length];
        this.colour = COLOURS[index % COLOURS.length];
    }

    /** Display colour per group, by index. */
    private static final int[] COLOURS = {
            0xFFFFD040, 0xFF40E0FF, 0xFF90FF60, 0xFFFF80E0,
            0xFFFFA040, 0xFFB0A0FF, 0xFFFFFFFF, 0xFF80FFC0,
    };

    // -- membership views ------------------------------------------------------

    public List<TankEntity> tanks(ServerLevel level) {
        List<TankEntity> out = new ArrayList<>();
        for (int id : tanks) if (level.m_6815_(id) instanceof TankEntity t && t.m_6084_()) out.add(t);
        return out;
    }

    public List<List<SoldierEntity>> squads(ServerLevel level) {
        List<List<SoldierEntity>> out = new ArrayList<>();
        Forces f = Forces.of(level);
        for (int id : squads) { List<SoldierEntity> s = f.squad(id); if (!s.isEmpty()) out.add(s); }
        return out;
    }

    /** Every living member: tanks, then infantry. */
    public List<Entity> members(ServerLevel level) {
        List<Entity> out = new ArrayList<>(tanks(level));
        for (List<SoldierEntity> s : squads(level)) out.addAll(s);
        return out;
    }

    /** Drop dead members and those now under a separate order. */
    void prune(ServerLevel level) {
        tanks.removeIf(id -> {
            Entity e = level.m_6815_(id);
            // A tank given its own order leaves the group rather than taking two sets of orders.
            return !(e instanceof TankEntity t) || !t.m_6084_() || t.hasOrder();
        });
        Forces f = Forces.of(level);
        squads.removeIf(id -> {
            List<SoldierEntity> s = f.squad(id);
            // A squad is judged by its first soldier's order.
            return s.isEmpty() || s.get(0).hasOrder();
        });
    }

    public boolean isEmpty() { return tanks.isEmpty() && squads.isEmpty(); }

    /** Combat strength now: tank worth plus the squads' soldiers. */
    public float strength(ServerLevel level) {
        float s = 0;
        for (TankEntity t : tanks(level)) s += Intel.worth(t);
        for (List<SoldierEntity> sq : squads(level)) for (SoldierEntity m : sq) s += Intel.worth(m);
        return s;
    }

    @Nullable
    public Vec3 centre(ServerLevel level) {
        List<Entity> m = members(level);
        if (m.isEmpty()) return null;
        double x = 0, y = 0, z = 0;
        for (Entity e : m) {
            x += e.m_20185_(); y += e.m_20186_(); z += e.m_20189_();
        }
        return new Vec3(x / m.size(), y / m.size(), z / m.size());
    }

    // -- the order, from the commander ----------------------------------------

    void assign(String job, @Nullable String flag, Vec3 objective, @Nullable Vec3 staging,
                List<Vec3> route, boolean waitForSignal) {
        // An order matching the one already running changes nothing.
        boolean same = job.equals(this.job)
                && objective.m_82557_(this.objective == null ? Vec3.f_82478_ : this.objective) < 256
                && (staging == null ? this.staging == null
                        : this.staging != null && staging.m_82557_(this.staging) < 144);
        // A matching order only leaves a running group alone; an idle or finished group is
        // restarted.
        if (same && phase != Phase.IDLE && !done) return;
        // A fresh order clears whatever this group finished earlier.
        done = false;
        quietTicks = 0;
        posts = List.of();
        this.job = job;
        this.objectiveFlag = flag;
        this.objective = objective;
        this.staging = staging;
        this.waitForSignal = waitForSignal;
        this.face = objective;
        this.axis = thin(route, staging != null ? staging : objective);
        waypoint = 0;
        waypointTicks = 0;
        setPhase(Phase.MOVE);
    }

    /**
     * A standing posture: march to {@code at}, face {@code face} and stay there.
     */
    void hold(String job, @Nullable String flag, Vec3 at, Vec3 face, List<Vec3> route) {
        // Only the staging point is compared, because a hold always stores its position there.
        boolean same = job.equals(this.job) && staging != null
                && at.m_82557_(staging) < 144;
        if (same && phase != Phase.IDLE && !done) return;
        done = false;
        quietTicks = 0;
        this.job = job;
        this.objectiveFlag = flag;
        this.objective = at;
        this.staging = at;
        this.face = face;
        this.waitForSignal = false;
        this.axis = thin(route, at);
        waypoint = 0;
        waypointTicks = 0;
        setPhase(Phase.MOVE);
    }

    /** Release a unit that was held back at the staging line. */
    void go() {
        // A group still marching with waitForSignal just has the flag cleared, so it goes straight
        // on from the end of its march instead of stopping to wait.
        if (phase == Phase.WAIT || phase == Phase.STAGE || (phase == Phase.MOVE && waitForSignal)) {
            waitForSignal = false;
            if (phase != Phase.MOVE) setPhase(Phase.ASSAULT);
        }
    }

    boolean isReady() { return phase == Phase.WAIT || phase == Phase.ASSAULT || phase == Phase.HOLD; }

    private void setPhase(Phase p) { phase = p; phaseTicks = 0; }

    /** Keep route points at least 48 blocks apart, and finish on the end point. */
    private static List<Vec3> thin(List<Vec3> route, Vec3 end) {
        List<Vec3> out = new ArrayList<>();
        Vec3 last = null;
        for (Vec3 p : route) {
            // keep everything far from the previous kept point
            if (last == null || p.m_82557_(last) > WAYPOINT_SPACING * WAYPOINT_SPACING) { out.add(p); last = p; }
        }
        // always reach the destination itself last
        if (!out.isEmpty() && out.get(out.size() - 1).m_82557_(end) < 15 * 15) out.remove(out.size() - 1);
        out.add(end);
        return out;
    }

    // -- one tick of the group --------------------------------------------------

    void tick(ServerLevel level, int dt) {
        phaseTicks += dt;
        List<TankEntity> ts = tanks(level);
        List<List<SoldierEntity>> ss = squads(level);
        // Tanks-empty and squads-empty bind first, so this skips when there are no members or no
        // objective.
        if (ts.isEmpty() && ss.isEmpty() || objective == null) return;

        switch (phase) {
            case MOVE -> {
                // Clamped because waypoint may already point at the last entry.
                Vec3 wp = axis.get(Math.min(waypoint, axis.size() - 1));
                waypointTicks += dt;
                // Moves on when 60% of the group is within 24 blocks, or after WAYPOINT_PATIENCE
                // ticks regardless, so stragglers cannot stall the march.
                if (shareUpWith(level, wp) >= 0.6 || waypointTicks > WAYPOINT_PATIENCE) {
                    boolean holding = job.startsWith("hold");
                    if (waypoint >= axis.size() - 1) {
                        setPhase(holding ? Phase.HOLD : staging != null ? Phase.STAGE : Phase.ASSAULT);
                    } else { waypoint++; waypointTicks = 0; }
                }
            }
            case STAGE -> {
                // Tanks take their spots and settle; once the infantry are
                // up on the line, or after a while regardless, the whole thing goes.
                if (phaseTicks > 60 && (infantryUp(level, ss) || phaseTicks > STAGE_PATIENCE)) {
                    setPhase(waitForSignal ? Phase.WAIT : Phase.ASSAULT);
                }
            }
            default -> {}
        }
        issue(level, ts, ss);
    }

    /** Fraction of the group close enough to a waypoint to call it reached. */
    private double shareUpWith(ServerLevel level, Vec3 wp) {
        List<? extends Entity> m = tanks(level);
        // Tanks alone set the pace when there are any; infantry count only for a tankless group.
        if (m.isEmpty()) m = members(level);
        // An empty group counts as arrived.
        if (m.isEmpty()) return 1.0;
        int up = 0;
        for (Entity e : m) {
            double dx = e.m_20185_() - wp.f_82479_, dz = e.m_20189_() - wp.f_82481_;
            if (dx * dx + dz * dz < UP_WITH * UP_WITH) up++;
        }
        return (double) up / m.size();
    }

    private boolean infantryUp(ServerLevel level, List<List<SoldierEntity>> ss) {
        Vec3 at = staging != null ? staging : objective;
        for (List<SoldierEntity> sq : ss) {
            boolean near = false;
            for (SoldierEntity s : sq) {
                // Soldiers riding something are measured by their vehicle's position.
                Entity mover = s.m_20202_() != null ? s.m_20202_() : s;
                double dx = mover.m_20185_() - at.f_82479_, dz = mover.m_20189_() - at.f_82481_;
                // Each squad needs just one soldier within 80 blocks; any squad without one holds
                // the whole group.
                if (dx * dx + dz * dz < STAGE_REACH * STAGE_REACH) { near = true; break; }
            }
            if (!near) return false;
        }
        return true;
    }

    /**
     * Judge the objective: a flag that now holds our colour with nothing
     * contesting it is taken, and the group has done its job.
     */
    void checkDone(boolean objectiveOurs, boolean quiet, int dt) {
        if (done || objective == null) return;
        boolean attacking = job.equals("capture") || job.equals("assault") || job.equals("raid")
                || job.equals("counter") || job.equals("pin")
                || job.equals("flank") || job.startsWith("ring");
        if (attacking && objectiveFlag != null && objectiveOurs && quiet) {
            // The flag must stay ours and quiet for DONE_AFTER ticks in a row; any break resets
            // the count.
            if ((quietTicks += dt) >= DONE_AFTER) done = true;
        } else if (phase == Phase.HOLD && quiet && phaseTicks >= HOLD_EXPIRY) {
            // a posture expires after a long spell with the situation calm
            done = true;
        } else quietTicks = 0;
    }

    public boolean isDone() { return done; }

    /** How close the group must be, and how long it keeps trying, before it moves on. */
    private static final double UP_WITH = 24, WAYPOINT_SPACING = 48;

    private static final int WAYPOINT_PATIENCE = 160;
    private static final int STAGE_PATIENCE = 300;
    private static final double STAGE_REACH = 80;
    /** Objective held this long, quiet, and the group has done its work. */
    private static final int DONE_AFTER = 200;
    private static final int HOLD_EXPIRY = 2400;

    // -- orders out to the units ----------------------------------------------

    private void issue(ServerLevel level, List<TankEntity> ts, List<List<SoldierEntity>> ss) {
        // What the column says for this moment, and where it says it.
        Vec3 at; Vec3 from; UnitTask.Mode mode; double hold;
        switch (phase) {
            case MOVE -> {
                int i = Math.min(waypoint, axis.size() - 1);
                at = axis.get(i);
                from = i > 0 ? axis.get(i - 1) : centreOr(level, at);
                mode = UnitTask.Mode.MOVE; hold = 6.0;
            }
            case STAGE, WAIT, HOLD -> {
                at = staging != null ? staging : objective;
                // From is one block past the stand point on the side away from the facing anchor,
                // so dir points from the stand point toward what is faced.
                from = at.m_82549_(at.m_82546_(face != null ? face : objective).m_82541_());
                mode = UnitTask.Mode.HOLD; hold = 4.0;
            }
            default -> {
                at = objective;
                from = staging != null ? staging : centreOr(level, objective);
                mode = UnitTask.Mode.ASSAULT; hold = 3.0;
            }
        }
        Vec3 dir = at.m_82546_(from);
        // A zero-length direction falls back to +Z so the formation still has an axis.
        dir = dir.m_165925_() < 1e-4 ? new Vec3(0, 0, 1) : new Vec3(dir.f_82479_, 0, dir.f_82481_).m_82541_();
        // Perpendicular to dir in the horizontal plane.
        Vec3 left = new Vec3(dir.f_82481_, 0, -dir.f_82479_);

        Vec3 faceAt = phase == Phase.MOVE ? null : face;
        // The next waypoint or two of the march.
        List<Vec3> ahead = phase == Phase.MOVE ? legAhead() : null;
        // On the march, tanks form up on the waypoint beyond the current one.
        Vec3 tankAt = at;
        if (phase == Phase.MOVE && waypoint < axis.size() - 1) tankAt = axis.get(waypoint + 1);
        // Tank i takes a wedge slot: lead in the middle, the rest alternating
        // left and right, each rank further back.
        for (int i = 0; i < ts.size(); i++) {
            Vec3 spot;
            if (phase == Phase.ASSAULT && objectiveFlag != null) {
                // Fan onto a ring around the flag rather than one point.
                double ang = MapLayout.hash01(31, ts.get(i).m_19879_(), 7) * Math.PI * 2;
                spot = at.m_82520_(Math.cos(ang) * 5.0, 0, Math.sin(ang) * 5.0);
            } else {
                // Tank 0 leads; 1 and 2 form rank 1, 3 and 4 rank 2. Example: tank 3 sits 9 blocks
                // to the left and 8 back, tank 4 at 18 right and 16 back.
                int rank = (i + 1) / 2;
                double side = i == 0 ? 0 : (i % 2 == 1 ? 1 : -1);
                spot = tankAt.m_82549_(left.m_82490_(side * 9.0 * rank)).m_82546_(dir.m_82490_(8 * rank));
            }
            ts.get(i).setTask(new UnitTask(spot, ahead, mode, faceAt, hold));
        }
        // Infantry behind the armour — deeper while on the move, closer in once
        // there is something to take.
        for (int k = 0; k < ss.size(); k++) {
            // Squads alternate left and right, spreading outward in pairs. Example: k 0,1,2,3 give
            // sides -1, 1, -2, 2, spaced 7 blocks apart.
            double side = ss.size() == 1 ? 0 : (k % 2 == 0 ? -1 : 1) * (1 + k / 2);
            // Without tanks the infantry take the point itself.
            double back = ts.isEmpty() ? 0 : phase == Phase.MOVE ? 12 : phase == Phase.ASSAULT ? 2 : 5;
            Vec3 spot = at.m_82549_(left.m_82490_(side * 7.0)).m_82546_(dir.m_82490_(back));
            // The defence squads split the posts between them: each takes every
            // Nth spot, so the line divides itself without coordinating.
            List<Vec3> mine = null;
            if (mode == UnitTask.Mode.HOLD && !posts.isEmpty()) {
                mine = new ArrayList<>();
                // With three squads and seven posts, squad 0 takes 0, 3 and 6.
                for (int p = k; p < posts.size(); p += ss.size()) mine.add(posts.get(p));
            }
            UnitTask task = new UnitTask(spot, ahead, mode, faceAt, Math.max(2.0, hold - 2),
                    mine);
            for (SoldierEntity s : ss.get(k)) s.setTask(task);
        }
    }

    /** The current leg of the march: this waypoint and the next. */
    private List<Vec3> legAhead() {
        // Cached so the same list object is handed out until the waypoint or the route changes.
        if (leg == null || legFrom != waypoint || legAxis != axis) {
            leg = List.copyOf(axis.subList(Math.min(waypoint, axis.size() - 1),
                    Math.min(axis.size(), waypoint + 2)));
            legFrom = waypoint;
            legAxis = axis;
        }
        return leg;
    }

    @Nullable private List<Vec3> leg;
    @Nullable private List<Vec3> legAxis;
    private int legFrom = -1;

    private Vec3 centreOr(ServerLevel level, Vec3 fallback) {
        Vec3 c = centre(level);
        return c == null ? fallback : c;
    }

    /** Clear the standing tasks on the group's units. */
    void release(ServerLevel level) {
        for (TankEntity t : tanks(level)) t.setTask(null);
        for (List<SoldierEntity> s : squads(level)) for (SoldierEntity m : s) m.setTask(null);
    }

    /** Yaw in degrees from one point toward another. */
    static float bearing(Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        // The multiplier is degrees per radian.
        return (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875);
    }

    // -- read-only views for scripts ------------------------------------------

    public Phase phase() { return phase; }
    public String job() { return job; }
    @Nullable public String objectiveFlag() { return objectiveFlag; }
    @Nullable public Vec3 objective() { return objective; }
    @Nullable public Vec3 staging() { return staging; }
    public List<Vec3> axis() { return axis; }
    public int waypoint() { return waypoint; }
    public List<Integer> tankIds() { return tanks; }
    public List<Integer> squadIds() { return squads; }
}
