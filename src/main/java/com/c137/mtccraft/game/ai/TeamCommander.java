package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierRole;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.SpotAlertPacket;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * A team commander gives its units orders the way a player would: it keeps intelligence and
 * maps of the battle, organizes its units into groups and runs the strategist over them.
 *
 * Beside the strategist sit two tactical systems: {@link FireControl} calls the team's mortars and
 * distributes their targets, while {@link Ferry} carries infantry forward in the team's armoured carriers.
 */
public final class TeamCommander {

    public enum Operation { NONE, OPENING, ASSAULT, PIN_FLANK, ENCIRCLE, DEFEND, ALL_OUT }

    public static final int STEP = 10;                // decisions every half second
    private static final int PLAN_TICKS = 100;

    public final TankTeam side;
    final Intel intel;
    final BattleMaps maps;

    private final java.util.Map<Group.Role, Group> groups = new java.util.EnumMap<>(Group.Role.class);
    /** Own units pulled off the line to refit. */
    final java.util.Set<Integer> refitTanks = new java.util.HashSet<>();
    final java.util.Set<Integer> refitSquads = new java.util.HashSet<>();

    /** Scout squads. Allocation does not touch them. */
    final List<Integer> reconSquads = new ArrayList<>();

    /** Engineer squads. They are *worked*, not thrown: they build and hold while they do. */
    final List<Integer> engineerSquads = new ArrayList<>();

    /** The job each working squad is on; a job keeps its progress across re-plans. */
    final java.util.Map<Integer, Fortify.Job> works = new java.util.HashMap<>();

    /** Flags already fortified, and to what stage: 0 = nothing, 1 = trenches, 2 = mines,
     *  3 = sandbags, 4 = bunkers. An engineer here finds the next work on the list, so the whole
     *  ladder gets built. */
    final java.util.Map<String, Integer> fortified = new java.util.HashMap<>();

    /** Where men are posted at each fortified flag, computed from the works themselves. */
    final java.util.Map<String, List<Vec3>> posts = new java.util.HashMap<>();

    /** Enemy mines being lifted by engineers: engineer -> mine being dug, and how far along. */
    private final java.util.Map<Integer, BlockPos> lifting = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> liftProgress = new java.util.HashMap<>();
    private static final int LIFT_WORK = 80;  // ticks to render one mine inert

    /** Most posts kept per flag. */
    private static final int POSTS_PER_FLAG = 8;

    /** Indirect fire, distributed. Runs whether or not there is a plan: guns answer calls. */
    final FireControl fire;

    /** Armoured carriers, run as a ferry for squads with a long walk ahead. */
    final Ferry ferry = new Ferry(this);

    // Operation state
    Operation op = Operation.NONE;
    @Nullable String opFlag;
    int opTicks;
    boolean signalled;

    /** The flag being raided, if any. */
    @Nullable String raidFlag;
    long ticks;
    private int planTimer;
    private int lastOwners;
    Strategist.Posture posture = Strategist.Posture.PUSH;
    /** Votes toward a posture change, and the posture they are for. */
    int postureVotes;
    @Nullable Strategist.Posture postureSeen;

    /** Odds as last estimated, shown in the intel report. */
    double odds = 1.0;

    // How the team actually moves: moving units seen, and how many of them were on roads.
    private int movingSeen;
    private int onRoadSeen;

    public TeamCommander(TankTeam side) {
        this.side = side;
        this.intel = new Intel(side);
        this.maps = new BattleMaps(side);
        this.fire = new FireControl(side);
        int i = 0;
        for (Group.Role r : Group.Role.values()) groups.put(r, new Group(i++, r));
    }

    public Intel intel() { return intel; }
    public BattleMaps maps() { return maps; }

    /** What this side believes about the ground, for a spectator: top corridors and chokepoints,
     *  how its traffic matches the enemy's axes, and its reckoning of the enemy. */
    public List<Component> intelReport(ServerLevel level, TeamCommander enemy) {
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237113_(side.id + ": " + maps.summary()
            + String.format(" odds=%.2f", odds)));
        if (!maps.ready()) return out;
        AxisPlanner.Sectors s = AxisPlanner.sectors(level);
        out.add(Component.m_237113_("  corridors " + points(maps.hotspots(s, false, 4))));
        out.add(Component.m_237113_("  chokepoints " + points(maps.hotspots(s, true, 4))));
        List<List<Vec3>> axes = new ArrayList<>();
        for (Group g : enemy.groups()) {
            if (!g.isEmpty() && !g.axis().isEmpty()) axes.add(g.axis());
        }
        double[] m = maps.corridorMatch(axes);
        out.add(Component.m_237113_(String.format("  traffic on enemy axes %.0f%% (chance %.0f%%); %s",
            100 * m[0], 100 * m[1], intel.reckoning())));
        return out;
    }

    private static String points(List<Vec3> ps) {
        StringBuilder b = new StringBuilder();
        for (Vec3 p : ps) b.append(String.format("(%d,%d) ", (int) p.f_82479_, (int) p.f_82481_));
        return b.length() == 0 ? "-" : b.toString().trim();
    }

    public Operation operation() { return op; }
    public int operationSeconds() { return opTicks / 20; }
    @Nullable public String operationFlag() { return opFlag; }
    public List<Group> groups() { return new ArrayList<>(groups.values()); }
    Group group(Group.Role role) { return groups.get(role); }

    public void reset() {
        op = Operation.NONE; opFlag = null; opTicks = 0; signalled = false; raidFlag = null;
        ticks = 0; planTimer = 0; lastOwners = 0; posture = Strategist.Posture.PUSH; postureVotes = 0;
        refitTanks.clear(); refitSquads.clear(); reconSquads.clear(); engineerSquads.clear();
        works.clear(); fortified.clear(); posts.clear(); lifting.clear(); liftProgress.clear();
        ferry.reset(); maps.clear(); movingSeen = 0; onRoadSeen = 0;
        int i = 0;
        for (Group.Role r : Group.Role.values()) groups.put(r, new Group(i++, r));
    }

    /** Called every STEP ticks. */
    public void tick(ServerLevel level, MatchManager match) {
        ticks += STEP; opTicks += STEP;

        // Beliefs, refits and movement samples refresh once a second.
        if (ticks % 20 == 0) {
            intel.update(level);
            maps.update(level, intel, level.m_46467_());
            refit(level, match);
            sampleGoing(level);
        }
        alerts(level);
        // The timer is decremented by STEP before the test, so with PLAN_TICKS = 100 and STEP = 10
        // a plan runs every tenth call; a replan sets it to STEP so the plan runs on the very next
        // call.
        if ((planTimer -= STEP) <= 0) {
            planTimer = PLAN_TICKS;
            organize(level);
            Strategist.plan(this, level, match);
        }
        Strategist.signal(this, level);

        // Keep the groups moving and replan from facts: a group finishing its job or a flag
        // changing hands brings the next plan forward.
        boolean replan = false;
        for (Group g : groups.values()) {
            g.tick(level, STEP);
            // Read before checkDone so that only the transition from not done to done triggers a
            // replan, not every step a group stays done.
            boolean was = g.isDone();
            MatchManager.Flag f = g.objectiveFlag() == null ? null : flagNamed(match, g.objectiveFlag());
            Vec3 at = g.objective();
            // A group's objective counts as quiet when no enemy strength is estimated within 45
            // blocks of it; with no objective it is never quiet.
            boolean quiet = at != null && intel.enemyNear(at, 45.0) <= 0f;
            g.checkDone(f != null && f.owner == side && !f.contested, quiet, STEP);
            if (g.isDone() && !was) replan = true;
        }
        int owners = 0;
        // Folds every flag's owner into one rolling hash (owners * 31 + ordinal), so any flag
        // changing hands changes the value and forces a replan. Two different ownership patterns
        // could in principle hash alike and hide a change; the starting value of 0 also means the
        // very first tick always differs unless every owner has ordinal 0.
        for (MatchManager.Flag f : match.flags()) owners = owners * 31 + f.owner.ordinal();
        if (owners != lastOwners) { lastOwners = owners; replan = true; }
        // Only pulls the timer forward, never pushes it back: if the next plan is already due
        // within one step, it is left alone.
        if (replan && planTimer > STEP) planTimer = STEP;

        // Beyond plans: guns shoot, carriers ferry.
        ferry.tick(level, match, STEP);
        fire.tick(level, match);

        // Engineers work on what the strategist already chose
        engineers(level, match);
    }

    /** Counts how many of this side's moving units travel on roads. */
    private void sampleGoing(ServerLevel level) {
        for (Group g : groups.values()) {
            if (g.phase() != Group.Phase.MOVE) continue;
            for (TankEntity t : g.tanks(level)) {
                if (t.getServerSpeed() < 0.05) continue;
                movingSeen++;
                if (AxisPlanner.onRoad(level, t.m_20185_(), t.m_20189_())) onRoadSeen++;
            }
            for (List<SoldierEntity> sq : g.squads(level)) {
                for (SoldierEntity m : sq) {
                    if (m.m_20202_() != null || m.m_21573_().m_26571_()) continue;
                    movingSeen++;
                    if (AxisPlanner.onRoad(level, m.m_20185_(), m.m_20189_())) onRoadSeen++;
                }
            }
        }
    }

    /** Each group's axis of advance, for a spectator board: who, what, where to, and how many
     *  of the plotted points lie on a road. */
    public List<Component> axesReport(ServerLevel level) {
        List<Component> out = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.isEmpty() || g.axis().isEmpty()) continue;
            int road = 0;
            StringBuilder pts = new StringBuilder();
            for (Vec3 p : g.axis()) {
                if (AxisPlanner.onRoad(level, p.f_82479_, p.f_82481_)) road++;
                pts.append(pts.length() == 0 ? "" : " ").append((int) p.f_82479_).append(',').append((int) p.f_82481_);
            }
            out.add(Component.m_237113_(side.id + " " + g.name + " " + g.job()
                    + " -> " + (g.objectiveFlag() == null ? "-" : g.objectiveFlag())
                    + " [" + road + "/" + g.axis().size() + " on road] " + pts).m_130938_(s -> s.m_178520_(g.colour & 0xFFFFFF)));
        }
        return out;
    }

    private boolean inAnyGroup(int tankId) {
        for (Group g : groups.values()) if (g.tanks.contains(tankId)) return true;
        return false;
    }

    private boolean squadInAnyGroup(int squad) {
        for (Group g : groups.values()) if (g.squads.contains(squad)) return true;
        return false;
    }

    /**
     * Allocate freshly-produced units and prune destroyed ones. The groups persist; only the
     * members change. A unit built mid-plan joins whichever group is short, rather than being
     * thrown away and re-planned.
     */
    private void organize(ServerLevel level) {
        for (Group g : groups.values()) g.prune(level);
        Forces f = Forces.of(level);
        // Drop recon and engineer squads that are gone or under orders
        reconSquads.removeIf(sid -> f.squad(sid).isEmpty() || f.squad(sid).get(0).hasOrder());
        engineerSquads.removeIf(sid -> f.squad(sid).isEmpty() || f.squad(sid).get(0).hasOrder());
        works.keySet().retainAll(engineerSquads);

        Group main = group(Group.Role.MAIN), flank = group(Group.Role.FLANK),
              reserve = group(Group.Role.RESERVE), garrison = group(Group.Role.GARRISON),
              support = group(Group.Role.SUPPORT);

        for (TankEntity t : f.tanks(side)) {
            int id = t.m_19879_();
            // Tanks under orders, refitting or already grouped are not free
            if (t.hasOrder() || refitTanks.contains(id) || inAnyGroup(id)) continue;
            // Fills main, flank and reserve to two tanks each in that order, then adds extra tanks
            // to whichever of main or flank is smaller, ties going to main. The reserve never
            // grows past two this way.
            if (main.tanks.size() < 2) main.tanks.add(id);
            else if (flank.tanks.size() < 2) flank.tanks.add(id);
            else if (reserve.tanks.size() < 2) reserve.tanks.add(id);
            else (main.tanks.size() <= flank.tanks.size() ? main : flank).tanks.add(id);
        }
        // If main is empty, take a tank from the reserve, or from the flank if it can spare one
        if (main.tanks.isEmpty()) {
            // The flank only gives up a tank if it keeps at least one, so refilling main never
            // empties the flank; the reserve may be emptied.
            Group donor = !reserve.tanks.isEmpty() ? reserve : (flank.tanks.size() > 1 ? flank : null);
            if (donor != null) main.tanks.add(donor.tanks.remove(0));
        }

        for (int sid : f.squadIds(side)) {
            if (refitSquads.contains(sid) || squadInAnyGroup(sid) || reconSquads.contains(sid)
                    || engineerSquads.contains(sid)) continue;
            List<SoldierEntity> m = f.squad(sid);
            if (m.isEmpty() || m.get(0).hasOrder()) continue;
            SquadType type = m.get(0).getSquadType();
            Group to = switch (type) {
                // The first rifle squad goes to main; later ones go to the group with the fewest
                // squads.
                case RIFLE -> !hasType(level, main, SquadType.RIFLE) ? main : lightest(main, flank, garrison, reserve);
                // The first AT squad goes to the flank, the second to main, and any more are
                // spread like rifle squads.
                case AT -> !hasType(level, flank, SquadType.AT) ? flank : !hasType(level, main, SquadType.AT) ? main : lightest(main, flank, garrison, reserve);
                case MORTAR -> support;
                case RECON -> null;          // scouts do not join groups
                case ENGINEER -> null;       // nor do engineers
            };
            if (to != null) to.squads.add(sid);
            else if (type == SquadType.RECON) reconSquads.add(sid);
            else engineerSquads.add(sid);
        }
    }

    private static Group lightest(Group main, Group flank, Group garrison, Group reserve) {
        Group best = main;
        for (Group g : new Group[]{flank, reserve, garrison}) {
            // The garrison is only considered while it holds fewer than two squads, so it stays a
            // small holding force. Ties keep the earlier group, so main wins over equal groups.
            if (g == garrison && g.squads.size() >= 2) continue;
            if (g.squads.size() < best.squads.size()) best = g;
        }
        return best;
    }

    private static boolean hasType(ServerLevel level, Group g, SquadType type) {
        // Assumes every listed squad has at least one member, since get(0) would throw on an empty
        // list.
        for (List<SoldierEntity> s : g.squads(level)) if (s.get(0).getSquadType() == type) return true;
        return false;
    }

    // ---- Refit -----------------------------------------------------------------------

    /** Pull spent units off the line and send them to resupply. */
    private void refit(ServerLevel level, MatchManager match) {
        // Pull units out of the line as they run dry.
        for (Group g : groups.values()) {
            for (TankEntity t : g.tanks(level)) {
                if (!t.needsResupply()) continue;
                // Cast to Integer so that List.remove removes by value; remove(int) would treat
                // the id as an index.
                g.tanks.remove((Integer) t.m_19879_());
                refitTanks.add(t.m_19879_());
            }
            // A squad is pulled only when all its rockets are spent.
            for (List<SoldierEntity> squad : g.squads(level)) {
                if (!squadSpent(squad)) continue;
                // Same boxing as above: remove the squad id by value, not by index.
                g.squads.remove((Integer) squad.get(0).getSquad());
                refitSquads.add(squad.get(0).getSquad());
            }
        }
        // Send refitting units to the nearest depot; they rejoin the pool once refitted.
        Forces f = Forces.of(level);
        refitTanks.removeIf(id -> {
            Entity e = level.m_6815_(id);
            // Dropped from refit if dead, gone or given a direct order, since a direct order
            // overrides the refit.
            if (!(e instanceof TankEntity t) || !t.m_6084_() || t.hasOrder()) return true;
            // Clearing the task hands the tank back; the next organize finds it free and regroups
            // it.
            if (t.isRefitted()) { t.setTask(null); return true; } // back in strength: rejoin the pool
            Vec3 depot = depot(match, t.m_20182_());
            // The retreat task is re-issued every second, so a refitting tank follows whichever
            // depot is nearest as it moves.
            if (depot != null) t.setTask(new UnitTask(depot, null, UnitTask.Mode.RETREAT, null, 4));
            return false;
        });
        refitSquads.removeIf(sid -> {
            List<SoldierEntity> m = f.squad(sid);
            if (m.isEmpty() || m.get(0).hasOrder()) return true;
            // A squad stops being spent once any rocketeer has rockets again; its tasks are
            // cleared and it rejoins through organize.
            if (!squadSpent(m)) { for (SoldierEntity s : m) s.setTask(null); return true; }
            Vec3 depot = depot(match, m.get(0).m_20182_());
            if (depot != null) for (SoldierEntity s : m) s.setTask(new UnitTask(depot, null, UnitTask.Mode.RETREAT, null, 3));
            return false;
        });
    }

    /** An AT squad whose every rocketeer is dry is a rifle squad carrying tubes. */
    private static boolean squadSpent(List<SoldierEntity> squad) {
        boolean any = false;
        for (SoldierEntity s : squad) {
            if (s.getRole() != SoldierRole.BAZOOKA) continue;
            if (s.getRockets() > 0) return false;
            any = true;
        }
        // False for squads with no bazooka men and for every non-AT squad, so rifle and other
        // squads are never pulled to refit.
        return any && squad.get(0).getSquadType() == SquadType.AT;
    }

    /** Nearest own, uncontested flag that is not being captured by the enemy, or home. */
    @Nullable Vec3 depot(MatchManager match, Vec3 from) {
        Vec3 best = null; double bestD = Double.MAX_VALUE;
        for (MatchManager.Flag fl : match.flags()) {
            // Only own, uncontested flags that the enemy is not capturing count as depots, so
            // spent units are not sent into a fight.
            if (fl.owner != side || fl.contested || fl.capturing == side.enemy()) continue;
            double d = fl.centre().m_82557_(from);
            if (d < bestD) { bestD = d; best = fl.centre(); }
        }
        BlockPos base = match.base(side);
        // Home wins whenever it is strictly closer than the best flag; with no flags and no base
        // the result is null and no retreat is ordered.
        if (base != null && Vec3.m_82539_(base).m_82557_(from) < bestD) best = Vec3.m_82539_(base);
        return best;
    }

    public FireControl fireControl() { return fire; }

    // ---- Alerts to human commanders ------------------------------------------------------------
    // Fresh sightings are reported to this side's players as spot alerts.

    private final List<Intel.Contact> unreported = new ArrayList<>();
    private long lastAlert = -1000;
    private static final int ALERT_GAP = 40;          // never chatter more than once per two seconds
    private static final int ALERT_STALE = 200;       // ten seconds: older than that is not news
    private static final double ALERT_GROUP = 30;

    private void alerts(ServerLevel level) {
        long now = level.m_46467_();
        unreported.addAll(intel.takeFresh());
        // A contact is dropped once it is older than ALERT_STALE ticks or its entity no longer
        // exists, so only live, recent sightings are announced.
        unreported.removeIf(c -> now - c.seenAt > ALERT_STALE || level.m_6815_(c.id) == null);
        if (unreported.isEmpty() || now - lastAlert < ALERT_GAP) return;

        List<ServerPlayer> listeners = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) if (TankTeam.of(p) == side) listeners.add(p);
        // With no listeners on this side, pending contacts are discarded rather than saved up for
        // a later burst.
        if (listeners.isEmpty()) { unreported.clear(); return; } // nobody to tell; stop hoarding

        // One call per cluster of contacts: a line of twenty soldiers is one fact, not twenty lines of chat.
        Intel.Contact seed = unreported.remove(0);
        List<Intel.Contact> knot = new ArrayList<>(List.of(seed));
        var it = unreported.iterator();
        while (it.hasNext()) {
            Intel.Contact c = it.next();
            // Squared distance is compared to 30 * 30 = 900 to avoid a square root.
            if (c.pos.m_82557_(seed.pos) < ALERT_GROUP * ALERT_GROUP) { knot.add(c); it.remove(); }
        }
        int tanks = 0, at = 0; String model = "";
        for (Intel.Contact c : knot) {
            if (c.kind == Intel.Kind.TANK) { tanks++; if (model.isEmpty()
                    && level.m_6815_(c.id) instanceof TankEntity t) model = t.getSpec().id(); }
            else if (c.kind == Intel.Kind.ANTI_TANK) at++;
        }
        // The cluster is labelled by its most dangerous kind. With tanks, count is the number of
        // tanks only; otherwise it is every contact in the cluster.
        String kind = tanks > 0 ? "tank" : at > 0 ? "anti_tank" : "infantry";
        int count = tanks > 0 ? tanks : knot.size();

        // Name whoever of this side can see the target, and the group it belongs to.
        Entity target = level.m_6815_(seed.id);
        Entity spotter = target == null ? null : spotterOf(level, target);
        String who = spotter == null ? "unit"
            : spotter instanceof TankEntity ? "tank"
            : spotter instanceof SoldierEntity s ? (s.getRole() == SoldierRole.SCOUT ? "scout" : "soldier")
            : "player";
        String groupName = "";
        if (spotter != null) {
            for (Group g : groups.values()) {
                if (spotter instanceof TankEntity && g.tanks.contains(spotter.m_19879_())
                    || spotter instanceof SoldierEntity s2 && g.squads.contains(s2.getSquad())) {
                    groupName = g.name; break;
                }
            }
        }
        SpotAlertPacket packet = new SpotAlertPacket(kind, model, count, BlockPos.m_274446_(seed.pos), who, groupName);
        for (ServerPlayer p : listeners) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet);
        lastAlert = now;
    }

    /** The nearest tank, soldier or player of this side (players riding tanks excluded) within
     *  260 blocks that has a clear line to the target, or null. */
    @Nullable
    private Entity spotterOf(ServerLevel level, Entity target) {
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        // Starting at 260 squared caps the search radius; m_20280_ returns a squared distance, so
        // both sides of the comparison are squared.
        Entity best = null; double bestD = 260.0 * 260.0;
        List<Entity> own = new ArrayList<>();
        Forces f = Forces.of(level);
        own.addAll(f.tanks(side)); own.addAll(f.soldiers(side));
        for (ServerPlayer p : level.m_6907_()) if (TankTeam.of(p) == side && !(p.m_20202_() instanceof TankEntity)) own.add(p);
        for (Entity e : own) {
            double d = e.m_20280_(target);
            // The cheap distance test comes before the line-of-sight ray, so rays are only cast
            // for candidates closer than the best so far.
            if (d >= bestD) continue;
            Vec3 eye = e instanceof TankEntity t ? t.hullPoint(0, 2.9, 0) : e.m_146892_();
            if (!VisionSystem.clearLine(level, eye, to)) continue;
            bestD = d; best = e;
        }
        return best;
    }

    // ---- Works ---------------------------------------------------------------------------
    // Fortifications at owned flags, built rung by rung in this order.

    private static final Fortify.Kind[] WORKS_ORDER = {
        Fortify.Kind.TRENCH, Fortify.Kind.MINES, Fortify.Kind.SANDBAGS, Fortify.Kind.BUNKER};

    /** Hand each idle engineer squad its next piece of work, at the owned flag nearest the
     *  threat, placed on the side the threat comes from. */
    void planWorks(ServerLevel level, MatchManager match, Vec3 threat) {
        Forces f = Forces.of(level);
        for (int id : engineerSquads) {
            List<SoldierEntity> squad = f.squad(id);
            if (squad.isEmpty() || works.containsKey(id)) continue;
            // The owned, quiet flag nearest the threat that still has works left to build.
            MatchManager.Flag site = null; double best = Double.MAX_VALUE;
            for (MatchManager.Flag fl : match.flags()) {
                if (fl.owner != side || fl.contested) continue;
                // A flag whose stage has reached the length of WORKS_ORDER has every rung built
                // and is skipped; this also keeps WORKS_ORDER[done] below in range.
                if (fortified.getOrDefault(fl.name, 0) >= WORKS_ORDER.length) continue;
                // Dig only where the ground is quiet.
                if (intel.enemyNear(fl.centre(), 40) > 1.5f) continue;
                double d = fl.centre().m_82557_(threat);
                if (d < best) { best = d; site = fl; }
            }
            if (site == null) {
                // Nothing worth digging: send the men to hold with the main group.
                Vec3 c = group(Group.Role.MAIN).centre(level);
                Vec3 at = c != null ? c : squad.get(0).m_20182_();
                for (SoldierEntity s : squad) s.setTask(new UnitTask(at, null, UnitTask.Mode.HOLD, threat, 10));
                continue;
            }
            int done = fortified.getOrDefault(site.name, 0);
            Fortify.Kind kind = WORKS_ORDER[done];
            // A squad whose next rung is a bunker waits idle, without a job, until supply reaches
            // 150, and is checked again at the next plan.
            if (kind == Fortify.Kind.BUNKER && match.supply(side) < 150) continue;

            // Put the work on the threat side of the flag, offset to alternating sides per rung.
            Vec3 toward = threat.m_82546_(site.centre());
            // If the threat is less than one block from the flag there is no usable direction, so
            // the works face +X.
            Vec3 dir = toward.m_165925_() < 1 ? new Vec3(1, 0, 0)
                : new Vec3(toward.f_82479_, 0, toward.f_82481_).m_82541_();
            // A perpendicular offset that switches side on each rung and grows by 2 per rung: 3
            // blocks for trenches, -5 for mines, 7 for sandbags, -9 for bunkers.
            Vec3 offset = new Vec3(dir.f_82481_, 0, -dir.f_82479_).m_82490_((done % 2 == 0 ? 1 : -1) * (3 + done * 2));
            Vec3 at;
            if (kind == Fortify.Kind.MINES) {
                // Mines go on the nearest road ahead of the flag, where the tanks drive.
                at = roadNear(level, site.centre().m_82549_(dir.m_82490_(30)), 8);
            } else {
                // Other works go on the best infantry ground near the flag's threat side.
                at = TerrainSense.bestPosition(level, site.centre().m_82549_(dir.m_82490_(10)).m_82549_(offset), 4, threat,
                    TerrainSense.Use.INFANTRY, id * 31L + done);
            }

            Fortify.Job job = Fortify.plan(level, kind, at, threat, side, site.name);
            if (job.done() || (kind != Fortify.Kind.MINES && !Fortify.buildable(level, BlockPos.m_274446_(at)))) {
                // When nothing is left to build here, or the ground cannot take it, the rung still
                // counts as done, so the flag moves on instead of retrying the same rung forever.
                fortified.merge(site.name, 1, Integer::sum); // ground took all of it: try the next rung
                continue;
            }
            works.put(id, job);
        }
    }

    /** Drop a mine point onto the nearest road: tanks drive the roads, so a mine anywhere else
     *  is a hole nobody crosses. No road near means wherever it already is. */
    private static Vec3 roadNear(ServerLevel level, Vec3 p, int r) {
        Vec3 best = p; double bestD = Double.MAX_VALUE;
        // Samples every second block in a square of side 2r + 1 (17 by 17 for r = 8), which keeps
        // the cost down.
        for (int dx = -r; dx <= r; dx += 2) {
            for (int dz = -r; dz <= r; dz += 2) {
                Vec3 g = TerrainSense.ground(level, p.f_82479_ + dx, p.f_82481_ + dz);
                BlockPos below = BlockPos.m_274446_(g).m_7495_();
                net.minecraft.world.level.block.state.BlockState st = level.m_8055_(below);
                if (!(st.m_60713_(net.minecraft.world.level.block.Blocks.f_49994_)
                     || st.m_60713_(net.minecraft.world.level.block.Blocks.f_152481_))) continue;
                // Squared offset, used only to rank; the nearest road cell wins.
                double d = dx * dx + dz * dz;
                if (d < bestD) { bestD = d; best = g; }
            }
        }
        return best;
    }

    /** Work every engineer squad on its job; its engineers also lift enemy mines nearby and
     *  field-repair friendly tanks. */
    private void engineers(ServerLevel level, MatchManager match) {
        Forces f = Forces.of(level);
        for (int id : engineerSquads) {
            List<SoldierEntity> squad = f.squad(id);
            if (squad.isEmpty()) continue;

            Fortify.Job job = works.get(id);
            if (job != null) {
                // The work can be lost between sending the squad and finishing: the flag may
                // change hands or the enemy may close in.
                MatchManager.Flag fl = flagNamed(match, job.flag);
                // A job is abandoned if its flag is gone, was lost, or more than 2 enemy strength
                // is estimated within 25 blocks. The stage is not advanced, so a later plan
                // assigns the same rung again.
                boolean lost = fl == null || fl.owner != side || intel.enemyNear(job.site, 25) > 2;
                if (lost) { works.remove(id); }
                else {
                    build(level, match, squad, job);
                    if (job.done()) {
                        works.remove(id);
                        fortified.merge(job.flag, 1, Integer::sum);
                        List<Vec3> here = posts.computeIfAbsent(job.flag, k -> new ArrayList<>());
                        // At most POSTS_PER_FLAG posts are kept per flag; posts from later rungs
                        // are dropped once the list is full.
                        for (Vec3 p : job.posts) if (here.size() < POSTS_PER_FLAG) here.add(p);
                    }
                }
            }

            // Engineers lift enemy mines nearby.
            for (SoldierEntity s : squad) {
                if (s.getRole() != SoldierRole.ENGINEER) continue;
                lift(level, s);

                // Field repair on a friendly tank within working distance.
                if (ticks % 40 != 0) continue;
                for (TankEntity t : level.m_6443_(
                        TankEntity.class, s.m_20191_().m_82400_(6),
                        t -> t.m_6084_() && t.getTeamSide() == side)
                ) {
                    // Each engineer repairs at most one tank per pass; the first that accepts the
                    // repair ends the search.
                    if (t.fieldRepair()) break;
                }
            }
        }
    }

    @Nullable private static MatchManager.Flag flagNamed(MatchManager match, String name) {
        for (MatchManager.Flag f : match.flags()) if (f.name.equals(name)) return f;
        return null;
    }

    /** Work the job's current placement: the nearest engineer builds it while the rest of the
     *  squad stands off. */
    private void build(ServerLevel level, MatchManager match, List<SoldierEntity> squad, Fortify.Job job) {
        Fortify.Placement p = job.current();
        Vec3 at = Vec3.m_82539_(p.pos());

        // The nearest engineer carries the next placement. It is the nearest, not a fixed
        // crew: positions change as the structure is stamped.
        SoldierEntity worker = null; double nearest = Double.MAX_VALUE;
        for (SoldierEntity s : squad) {
            if (s.getRole() != SoldierRole.ENGINEER) continue;
            double d = s.m_20238_(at);
            if (d < nearest) { nearest = d; worker = s; }
        }
        // The worker goes to the work spot, the rest to the stand-off, both dropped to the ground.
        Vec3 spot = job.workSpot(p);
        spot = TerrainSense.ground(level, spot.f_82479_, spot.f_82481_);
        Vec3 stand = job.standOff();
        stand = TerrainSense.ground(level, stand.f_82479_, stand.f_82481_);
        UnitTask wait = new UnitTask(stand, null, UnitTask.Mode.HOLD, job.site, 3);
        for (SoldierEntity s : squad) {
            if (s == worker) { s.setTask(new UnitTask(spot, null, UnitTask.Mode.HOLD, at, 1.5)); continue; }
            s.setTask(wait);
        }
        if (worker == null) return;
        // Work only within reach of the placement.
        if (Math.abs(worker.m_20186_() - at.f_82480_) > 4 || worker.m_20182_().m_82546_(at).m_165925_() > 56.25) return;
        worker.m_21563_().m_24946_(at.f_82479_, at.f_82480_, at.f_82481_);
        worker.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        BlockPos shown = p.dig() ? p.pos() : p.pos().m_7495_();
        level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
            net.minecraft.core.particles.ParticleTypes.f_123794_, level.m_8055_(shown)),
            at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 5, 0.3, 0.1, 0.3, 0.05);
        // The work sound plays at the start and then roughly once every 40 ticks of progress, not
        // on every step.
        if (job.progress == 0 || job.progress % 40 < STEP)
            level.m_5594_(null, p.pos(), p.dig() ? net.minecraft.sounds.SoundEvents.f_11995_
                : net.minecraft.sounds.SoundEvents.f_11997_, net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 0.9f);
        job.progress += STEP;
        // Maps progress onto the 0 to 9 block-cracking stages; Math.max guards against a placement
        // with zero work.
        level.m_6801_(worker.m_19879_(), shown, Math.min(9, job.progress * 10 / Math.max(1, p.work())));
        if (job.progress < p.work()) return;

        // Passing -1 clears the crack overlay shown for this worker.
        level.m_6801_(worker.m_19879_(), shown, -1);
        // Don't place a block onto a living entity.
        if (!p.dig() && !level.m_6443_(net.minecraft.world.entity.LivingEntity.class,
            new net.minecraft.world.phys.AABB(p.pos()).m_82406_(0.02),
            e -> e.m_6084_() && !e.m_5833_()).isEmpty()) {
            // Wait and retry; after 20 blocked tries, skip this placement.
            job.progress = p.work();
            if (++job.blocked > 20) { job.blocked = 0; job.progress = 0; job.next++; }
            return;
        }
        job.blocked = 0;
        // Progress is kept full, so the placement is tried again each step until supply allows it;
        // nothing is spent or placed before then.
        if (!match.spend(side, p.cost())) { job.progress = p.work(); return; } // supply-blocked: try again later
        job.progress = 0;
        if (p.dig()) level.m_46961_(p.pos(), false);
        else if (level.m_8055_(p.pos()).m_247087_())
            level.m_7731_(p.pos(), p.state(), 3);
        NavGrid grid = NavGrid.existing(level);
        // The nav grid is told about the change so that paths see the new block or the dug hole.
        if (grid != null) grid.markChanged(p.pos());
        level.m_5594_(null, p.pos(), p.dig() ? net.minecraft.sounds.SoundEvents.f_11993_
            : net.minecraft.sounds.SoundEvents.f_12447_, net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.0f);
        job.next++;
    }

    /** Find an enemy mine near this engineer and lift it over LIFT_WORK ticks. */
    private void lift(ServerLevel level, SoldierEntity s) {
        BlockPos at = lifting.get(s.m_19879_());
        if (at != null) {
            // Give up if the mine is gone or the engineer has moved away from it.
            boolean still = isEnemyMine(level, at) && s.m_20183_().m_123331_(at) <= 36;
            if (!still) {
                lifting.remove(s.m_19879_()); liftProgress.remove(s.m_19879_());
                level.m_6801_(s.m_19879_(), at, -1);
                return;
            }
            // merge returns the updated total, so a mine takes LIFT_WORK / STEP = 8 calls to lift.
            int done = liftProgress.merge(s.m_19879_(), STEP, Integer::sum);
            s.m_21563_().m_24946_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            s.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            level.m_6801_(s.m_19879_(), at, Math.min(9, done * 10 / LIFT_WORK));
            if (done < LIFT_WORK) return;
            level.m_6801_(s.m_19879_(), at, -1);
            // false drops nothing: the mine is removed without yielding an item.
            level.m_7471_(at, false);
            NavGrid grid = NavGrid.existing(level);
            if (grid != null) grid.markChanged(at);
            level.m_5594_(null, at, net.minecraft.sounds.SoundEvents.f_11794_,
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1.2f);
            lifting.remove(s.m_19879_()); liftProgress.remove(s.m_19879_());
            return;
        }
        // Idle engineers look for mines every two seconds, not every tick.
        if (ticks % 40 != 0) return;
        BlockPos c = s.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(
                c.m_7918_(-6, -2, -6), c.m_7918_(6, 2, 6))) {
            // lifting.containsValue is a linear scan, but it stops two engineers from taking the
            // same mine.
            if (!isEnemyMine(level, p) || lifting.containsValue(p)) continue;
            // m_121940_ reuses one mutable position while iterating, so m_7949_ stores an
            // immutable copy; keeping p itself would leave the stored value changing.
            lifting.put(s.m_19879_(), p.m_7949_()); liftProgress.put(s.m_19879_(), 0);
            return;
        }
    }

    private boolean isEnemyMine(ServerLevel level, BlockPos p) {
        net.minecraft.world.level.block.state.BlockState st = level.m_8055_(p);
        return st.m_60713_(com.c137.mtccraft.registry.ModBlocks.MINE.get())
            && com.c137.mtccraft.block.MineBlock.sideOf(st) != side;
    }

    List<Vec3> postsAt(String flag) {
        return posts.getOrDefault(flag, List.of());
    }

    // ---- Reporting ------------------------------------------------------------------------

    public int refitting() { return refitTanks.size() + refitSquads.size(); }

    /**
     * A player-facing brief, in localized components (sent with the team's colour).
     * Deliberately shows *estimates*: what the commander believes, not the truth.
     */
    public List<Component> report(ServerLevel level, MatchManager match) {
        List<Component> out = new ArrayList<>();
        Component sideName = Component.m_237115_("team.mtccraft." + side.id).m_130940_(side.chat);

        out.add(Component.m_237110_("plan.mtccraft.header",
            sideName,
            Component.m_237115_("op.mtccraft." + op.name().toLowerCase()), (opFlag == null ? "-" : opFlag),
            (opTicks / 20),
            String.format("%.0f", match.supply(side)), String.format("%.1f", match.income(side)),
            String.format("%.1f", intel.ownStrength()), String.format("%.1f", intel.estimatedEnemyStrength()),
            String.format("%.2f", intel.forceRatio())));

        out.add(Component.m_237110_("plan.mtccraft.posture",
            Component.m_237115_("posture.mtccraft." + posture.name().toLowerCase())));

        for (Group g : groups.values()) {
            if (g.isEmpty()) continue;
            StringBuilder kinds = new StringBuilder();
            for (List<SoldierEntity> sq : g.squads(level)) kinds.append(kinds.length() == 0 ? "" : "+").append(sq.get(0).getSquadType().id);
            out.add(Component.m_237110_("plan.mtccraft.group",
                Component.m_237113_(g.name).m_130938_(s -> s.m_178520_(g.colour & 0xFFFFFF)),
                Component.m_237115_("role.mtccraft.group_" + g.role.name().toLowerCase()),
                g.tanks.size(), kinds.length() == 0 ? "-" : kinds.toString(),
                Component.m_237115_("job.mtccraft." + g.job()),
                g.objectiveFlag() == null ? "-" : g.objectiveFlag(),
                Component.m_237115_("phase.mtccraft." + g.phase().name().toLowerCase())));
        }
        Forces f = Forces.of(level);
        for (int sid : reconSquads) out.add(Component.m_237110_("plan.mtccraft.recon", f.squad(sid).size()));
        for (int sid : engineerSquads) {
            Fortify.Job job = works.get(sid);
            out.add(job == null
                ? Component.m_237110_("plan.mtccraft.engineers_idle", f.squad(sid).size())
                : Component.m_237110_("plan.mtccraft.engineers", f.squad(sid).size(),
                    Component.m_237115_("works.mtccraft." + job.kind.name().toLowerCase()),
                    job.flag, job.next, job.blocks.size()));
        }
        {
            int crews = 0;
            for (SoldierEntity s : f.soldiers(side))
                if (s.getRole() == SoldierRole.MORTAR) crews++;
            if (crews > 0 || !fire.targets().isEmpty())
                out.add(Component.m_237110_("plan.mtccraft.mortars", crews, fire.targets().size(), fire.salvosFired()));
        }
        if (movingSeen > 0)
            out.add(Component.m_237110_("plan.mtccraft.going",
                Math.round(100f * onRoadSeen / movingSeen), movingSeen));
        if (refitting() > 0) out.add(Component.m_237110_("plan.mtccraft.refit", refitTanks.size(), refitSquads.size()));
        if (raidFlag != null) out.add(Component.m_237110_("plan.mtccraft.raid", raidFlag));
        if (ferry.carriers() > 0) out.add(Component.m_237110_("plan.mtccraft.ferry", ferry.summary(level)));
        return out;
    }
}
