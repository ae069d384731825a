package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.MatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the team's AI carriers as a ferry, one state machine per carrier:
 * load squads with a long walk ahead, drive them toward their group's
 * staging point or objective, unload short of it, and return to the pickup
 * point to load again.
 * <p>
 * Squads that never board within the boarding limit are skipped for a
 * while, and a carrier unloads early when enemy tanks are near or it is
 * below half health.
 */
final class Ferry {

    private static final double LONG_WALK = 200;
    private static final double PICKUP = 90;
    private static final double BOARD = 3.5;
    private static final double DROP_SHORT = 70;
    private static final double TANK_DANGER = 60;
    // Ticks the carrier waits after the first rider boarded before leaving
    // without the rest.
    private static final int LOAD_WAIT = 500;
    private static final int UNLOAD_TICKS = 60;
    // Ticks into unloading before the riders are dismounted.
    private static final int RAMP_TICKS = 30;
    private static final int DRIVE_LIMIT = 4800;
    private static final int RETURN_LIMIT = 1200;
    private static final int BOARD_LIMIT = 600;
    private static final int SKIP_TICKS = 1200;

    enum State { LOAD, DRIVE, UNLOAD, RETURN }

    private static final class Run {
        State state = State.LOAD;
        final Set<Integer> squads = new HashSet<>();
        @Nullable
        Group group;
        int ticks;
        // When the first rider boarded, so a stalled squad does not hold
        // the carrier forever.
        int boardTicks = -1;
    }

    private final TeamCommander cmd;
    private final Map<Integer, Run> runs = new HashMap<>();
    private final Map<Integer, Long> skip = new HashMap<>();

    Ferry(TeamCommander cmd) {
        this.cmd = cmd;
    }

    void reset() {
        runs.clear();
        skip.clear();
    }

    void tick(ServerLevel level, MatchManager match, int dt) {
        Forces forces = Forces.of(level);
        List<TankEntity> carriers = forces.carriers(cmd.side);
        Set<Integer> alive = new HashSet<>();
        // Runs of carriers that no longer exist are dropped here, so a carrier id seen again later
        // starts fresh in LOAD.
        for (TankEntity c : carriers) alive.add(c.m_19879_());
        runs.keySet().retainAll(alive);

        // Squads already claimed by any carrier of this team.
        Set<Integer> taken = new HashSet<>();
        // Built once per tick and grown as load claims squads, so two carriers never claim the
        // same squad in one pass.
        for (Run r : runs.values()) taken.addAll(r.squads);

        for (TankEntity carrier : carriers) {
            // A carrier under a direct order keeps its run and state untouched, and its ticks do
            // not advance while the order lasts.
            if (carrier.hasOrder()) continue;
            Run run = runs.computeIfAbsent(carrier.m_19879_(), k -> new Run());
            run.ticks += dt;
            doors(carrier, run);

            switch (run.state) {
                case LOAD -> load(level, match, forces, carrier, run, taken);
                case DRIVE -> drive(level, carrier, run);
                case UNLOAD -> {
                    carrier.setTask(new UnitTask(carrier.m_20182_(), null,
                            UnitTask.Mode.HOLD, null, 50));
                    // Riders are dismounted on every tick from RAMP_TICKS on, not once, so anyone
                    // still aboard is caught on a later tick.
                    if (run.ticks >= RAMP_TICKS)
                        for (SoldierEntity s : carrier.riders()) s.m_8127_();
                    if (run.ticks >= UNLOAD_TICKS) {
                        for (SoldierEntity s : carrier.riders()) s.m_8127_();
                        run.squads.clear();
                        run.group = null;
                        set(run, State.RETURN);
                    }
                }
                case RETURN -> {
                    Vec3 home = pickupPoint(level, match, carrier);
                    // RETURN_LIMIT caps the trip home: a carrier that cannot reach the pickup
                    // point starts loading wherever it stands.
                    if (home == null || flat(carrier.m_20182_(), home) < 30
                            || run.ticks > RETURN_LIMIT) {
                        // Home, or nowhere to go: start loading here.
                        set(run, State.LOAD);
                        continue;
                    }
                    carrier.setTask(new UnitTask(home, null, UnitTask.Mode.RETREAT, null, 8));
                }
            }
        }
    }

    private void load(ServerLevel level, MatchManager match, Forces forces,
                      TankEntity carrier, Run run, Set<Integer> taken) {
        Vec3 stop = carrier.m_20182_();
        carrier.setTask(new UnitTask(stop, null, UnitTask.Mode.HOLD, null, 50));

        // Drop dead squads and count free seats, then claim more squads if
        // there is room.
        run.squads.removeIf(squadId -> forces.squad(squadId).isEmpty());
        // Eight seats, minus riders aboard and minus claimed members still walking, so seats
        // promised to a walker are not handed out twice.
        int room = 8 - carrier.riders().size();
        for (int id : run.squads) for (SoldierEntity s : forces.squad(id)) if (!s.m_20159_()) room--;

        if (room > 0) {
            for (Group g : cmd.groups()) {
                // Once a carrier has a group, it only takes more squads from that group, so every
                // rider shares one destination.
                if (run.group != null && g != run.group) continue;
                Vec3 to = g.staging != null ? g.staging : g.objective;
                if (to == null || g.phase() != Group.Phase.MOVE) continue;
                for (int id : g.squads) {
                    if (taken.contains(id) || run.squads.contains(id)) continue;
                    if (skip.getOrDefault(id, 0L) > level.m_46467_()) continue;
                    List<SoldierEntity> squad = forces.squad(id);
                    // A squad is taken whole or not at all; one bigger than the free seats is
                    // passed over.
                    if (squad.isEmpty() || squad.size() > room) continue;
                    SoldierEntity lead = squad.get(0);
                    if (lead.m_20159_()) continue; // already riding
                    if (flat(lead.m_20182_(), carrier.m_20182_()) > PICKUP) continue;
                    // Only squads with a long walk ahead get a ride.
                    if (flat(lead.m_20182_(), to) < LONG_WALK) continue;
                    // The first claim starts the BOARD_LIMIT count, so time spent idle is not held
                    // against the squad.
                    if (run.squads.isEmpty()) run.ticks = 0;
                    run.squads.add(id);
                    taken.add(id);
                    run.group = g;
                    room -= squad.size();
                    if (room <= 0) break;
                }
                // The first group that yields a squad ends the search even if seats remain.
                if (room <= 0 || run.group != null) break;
            }
        }

        // Board members close enough, send the rest walking to the carrier
        // and remember the farthest one.
        boolean waitingOnSomeone = false;
        SoldierEntity farthest = null;
        UnitTask walk = new UnitTask(carrier.m_20182_(), null, UnitTask.Mode.RETREAT, null, 1.5);
        for (int id : run.squads) for (SoldierEntity s : forces.squad(id)) {
            if (s.m_20159_()) continue;
            // Boarding is tried only within BOARD blocks; a refused mount sends the soldier
            // walking like any straggler.
            if (s.m_20270_(carrier) < BOARD && s.m_20329_(carrier)) {
                // Records only the first boarding, so LOAD_WAIT counts from when the first rider
                // got in.
                if (run.boardTicks < 0) run.boardTicks = run.ticks;
            } else {
                s.setTask(walk);
                waitingOnSomeone = true;
                if (farthest == null || s.m_20280_(carrier) > farthest.m_20280_(carrier))
                    farthest = s;
            }
        }

        // Drive toward the farthest straggler unless they are near base.
        BlockPos base = match.base(cmd.side);
        // Stragglers near base walk the whole way, so the carrier does not pull toward base to
        // fetch them.
        boolean nearBase = farthest != null && base != null
                && flat(farthest.m_20182_(), Vec3.m_82539_(base)) < TANK_DANGER;
        if (farthest != null && !nearBase && farthest.m_20270_(carrier) > 25)
            carrier.setTask(new UnitTask(farthest.m_20182_(), null, UnitTask.Mode.RETREAT, null, 6));

        // Only when nobody at all has boarded; a carrier with even one rider waits through
        // LOAD_WAIT instead.
        if (carrier.riders().isEmpty() && !run.squads.isEmpty() && run.ticks > BOARD_LIMIT) {
            // Nobody boarded in time: skip these squads for a while and
            // free the carrier.
            for (int id : run.squads) {
                skip.put(id, level.m_46467_() + SKIP_TICKS);
                // Clearing the task stops skipped soldiers from walking on to a carrier that no
                // longer expects them.
                for (SoldierEntity s : forces.squad(id)) s.setTask(null);
            }
            run.squads.clear();
            run.group = null;
            // Resetting ticks gives the next claimed squads a full BOARD_LIMIT of their own.
            run.ticks = 0;
            return;
        }

        // Seven riders count as full, one short of the eight seats used for room.
        boolean full = carrier.riders().size() >= 7;
        boolean aboard = !carrier.riders().isEmpty();
        boolean waitedEnough = run.boardTicks >= 0 && run.ticks - run.boardTicks > LOAD_WAIT;
        if (aboard && (full || !waitingOnSomeone || waitedEnough)) {
            // Release squads with nobody aboard so they can be claimed again.
            for (int id : new ArrayList<>(run.squads)) {
                boolean in = false;
                for (SoldierEntity s : forces.squad(id)) if (s.m_20202_() == carrier) in = true;
                if (!in) run.squads.remove(id);
            }
            set(run, State.DRIVE);
        } else if (!aboard && run.squads.isEmpty()) {
            // Nothing to carry: go back to the pickup point.
            run.group = null;
            Vec3 home = pickupPoint(level, match, carrier);
            if (home != null && flat(carrier.m_20182_(), home) > 40)
                carrier.setTask(new UnitTask(home, null, UnitTask.Mode.RETREAT, null, 8));
        }
    }

    private void drive(ServerLevel level, TankEntity carrier, Run run) {
        if (carrier.riders().isEmpty()) { run.squads.clear(); run.group = null; set(run, State.RETURN); return; }
        // The drop point lies short of the target, on the carrier's side.
        Group g = run.group;
        Vec3 to = g == null ? null : (g.staging != null ? g.staging : g.objective);
        if (to == null) { set(run, State.UNLOAD); return; }
        Vec3 d = new Vec3(carrier.m_20185_() - to.f_82479_, 0, carrier.m_20189_() - to.f_82481_);
        // Flat distance from the target to the carrier; d points from the target back toward the
        // carrier.
        double len = Math.sqrt(d.m_82556_());
        // Within DROP_SHORT + 10 the carrier drops where it is; otherwise the drop lies DROP_SHORT
        // blocks from the target toward the carrier, e.g. 200 blocks away gives a drop 130 blocks
        // ahead.
        Vec3 drop = len < DROP_SHORT + 10 ? carrier.m_20182_()
                : to.m_82549_(d.m_82490_(DROP_SHORT / len));

        boolean there = flat(carrier.m_20182_(), drop) < 10;
        boolean danger = cmd.intel.enemyTanksNear(carrier.m_20182_(), TANK_DANGER) > 0
                || carrier.getHealth() < carrier.getMaxHealth() * 0.5f;
        if (there || danger || run.ticks > DRIVE_LIMIT) {
            set(run, State.UNLOAD);
        } else {
            carrier.setTask(new UnitTask(drop, null, UnitTask.Mode.RETREAT, null, 6));
        }
    }

    /**
     * Ramp is down while unloading or while waiting on claimed squads; hatch is open and the
     * carrier unbuttoned except when driving or unloading.
     */
    private static void doors(TankEntity carrier, Run run) {
        boolean boarding = run.state == State.LOAD && !run.squads.isEmpty();
        carrier.setRampDown(run.state == State.UNLOAD || boarding);
        boolean forward = run.state == State.DRIVE || run.state == State.UNLOAD;
        carrier.setCargoHatchOpen(!forward);
        carrier.setButtonedUp(forward);
    }

    @Nullable
    private Vec3 pickupPoint(ServerLevel level, MatchManager match, TankEntity carrier) {
        BlockPos post = Logistics.forwardPost(level, match, cmd.side, cmd.intel);
        if (post != null) return Vec3.m_82539_(post);
        BlockPos base = match.base(cmd.side);
        return base == null ? null : Vec3.m_82539_(base).m_82549_(match.frontOf(cmd.side).m_82490_(45));
    }

    /**
     * Every state change restarts the tick count and forgets the boarding time, so each limit is
     * measured per state.
     */
    private static void set(Run run, State s) {
        run.state = s;
        run.ticks = 0;
        run.boardTicks = -1;
    }

    /**
     * Horizontal distance only; height differences are ignored.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** L/D/U/R counts plus riders carried. */
    String summary(ServerLevel level) {
        int[] n = new int[State.values().length];
        int riding = 0;
        for (var e : runs.entrySet()) {
            n[e.getValue().state.ordinal()]++;
            if (level.m_6815_(e.getKey()) instanceof TankEntity t) riding += t.riders().size();
        }
        return n[0] + "/" + n[1] + "/" + n[2] + "/" + n[3] + " (" + riding + ")";
    }

    int carriers() { return runs.size(); }
}
