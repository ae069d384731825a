package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.game.map.MapLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The long-range planner. It reads the board and rewrites the orders of the
 * {@link TeamCommander}'s groups.
 *
 * <ul>
 *   <li><b>Defence first.</b> The HQ and any threatened own flag are answered
 *       before new ground is taken.</li>
 *   <li><b>Commitment.</b> The current operation's flag scores higher, and a
 *       pin or encirclement is kept on the same flag for a while.</li>
 *   <li><b>Concentrate, then split.</b> One target gets the main effort; the
 *       flank is split onto a second target, preferably one far from the
 *       first.</li>
 *   <li><b>Odds before action.</b> The chance of winning an assault is scored
 *       through {@link Combat#pWin}.</li>
 * </ul>
 */
final class Strategist {
    private static final int OPENING_TICKS = 1200;
    private static final int PIN_PATIENCE = 600;
    private static final int RING_PATIENCE = 800;
    private static final int OP_LIMIT = 1800;
    private static final double FIRE_LINE = 35.0;
    private static final double RING = 45.0;
    private static final double SPLIT_APART = 150.0;
    static final int ALL_OUT_TICKETS = 60;
    private static final double REAR_ODDS = 0.85;
    private static final double REAR_DIST = 45.0;
    private static final double WALKOVER = 0.9;
    private static final double FAIR = 0.5;
    private static final double POOR = 0.7;
    private static final double SPARE = 0.96;
    private static final double STEALTH_MOVE = 0.4;
    private static final double STEALTH_HIDDEN = 1.0;

    /** The commander whose plan is being made, for route requests. */
    @Nullable
    private static TeamCommander planning;

    enum Posture {
        PUSH,
        BALANCED,
        HOLD_LEAD
    }

    private Strategist() {
    }

    /** Re-plan and re-assign. */
    static void plan(TeamCommander cmd, ServerLevel level, MatchManager match) {
        // route() reads the commander from this static field to build its seed and avoid list. The
        // finally block clears it even if planning throws, so no later route call sees a stale
        // commander.
        planning = cmd;
        AxisPlanner.beginPlan(cmd.side);
        try {
            makePlan(cmd, level, match);
        } finally {
            planning = null;
        }
    }

    private static void makePlan(TeamCommander cmd, ServerLevel level, MatchManager match) {
        List<MatchManager.Flag> flags = match.flags();
        TankTeam side = cmd.side;
        Intel intel = cmd.intel;

        Vec3 home = home(match, side, level, cmd);
        BlockPos eb = match.base(side.enemy());
        Vec3 enemyHome = eb != null ? Vec3.m_82539_(eb) : null;

        Group main = cmd.group(Group.Role.MAIN);
        Group flank = cmd.group(Group.Role.FLANK);
        Group reserve = cmd.group(Group.Role.RESERVE);
        Group garrison = cmd.group(Group.Role.GARRISON);
        Group support = cmd.group(Group.Role.SUPPORT);

        // Anything promised this cycle must only be promised once.
        Set<Group> busy = new HashSet<>();
        // This holds flag names already given to a holder or defender, so that later passes pick
        // different flags.
        Set<String> claimed = new HashSet<>();

        // No flags: everything hunts the last known mass.
        if (flags.isEmpty()) {
            Vec3 at = !intel.clusters().isEmpty() ? intel.clusters().get(0).centre() : home;
            for (Group g : List.of(main, flank, reserve, garrison)) {
                if (g.isEmpty()) continue;
                // Support stays at home, facing the hunt point.
                g.assign("hunt", null, at, null, route(level, g, at, List.of()), false);
            }
            if (!support.isEmpty()) {
                support.hold("hold_support", null, home, at, route(level, support, home, List.of()));
            }
            cmd.op = TeamCommander.Operation.NONE;
            return;
        }

        // Worth of every flag to us (high = worth fighting for).
        Map<MatchManager.Flag, Double> worth = new HashMap<>();
        for (MatchManager.Flag f : flags) {
            worth.put(f, worth(f, side, home, enemyHome));
        }

        boolean anyNeutral = flags.stream().anyMatch(flag -> flag.owner == TankTeam.NONE);
        if (cmd.ticks < OPENING_TICKS && anyNeutral) {
            setOp(cmd, TeamCommander.Operation.OPENING, null);
            // Each group in turn takes the best remaining flag we don't own,
            // scored by worth and travel distance.
            List<MatchManager.Flag> free = new ArrayList<>(flags.stream().filter(flag -> flag.owner != side).toList());
            // The order sets who picks first: main, then flank, then garrison, then reserve. Each
            // pick is removed from free, so no two groups take the same flag.
            for (Group g : List.of(main, flank, garrison, reserve)) {     // main picks first
                if (g.isEmpty() || free.isEmpty()) continue;
                Vec3 c = g.centre(level);
                boolean armoured = !g.tanks.isEmpty();
                MatchManager.Flag pick = null;
                double best = -Double.MAX_VALUE;
                for (MatchManager.Flag f : free) {
                    double fromHome = Math.sqrt(f.centre().m_82557_(home));
                    // Armour gets a bonus for distance from home and pays less
                    // for travel; infantry favour flags close to them.
                    double s = worth.get(f) + (armoured ? fromHome / 8.0 + fromHome / 30.0 : 0.0)
                            - Math.sqrt(f.centre().m_82557_(c)) / (armoured ? 8.0 : 2.5);
                    if (s > best) {
                        best = s;
                        pick = f;
                    }
                }
                // Infantry more than 200 blocks from their pick sit the opening out.
                if (!armoured && Math.sqrt(pick.centre().m_82557_(c)) > 200.0) continue;
                free.remove(pick);
                g.assign("capture", pick.name, pick.centre(), null, route(level, g, pick.centre(), List.of()), false);
                busy.add(g);
            }
            Vec3 focus = main.objective() != null ? main.objective() : home;
            supportBehind(level, support, focus, home);
            specialists(cmd, level, match, focus, home, enemyHome);
            return;
        }

        // -------- defence first --------
        BlockPos ownHq = match.hq(side);
        // The HQ defender is the nearer of reserve and garrison; a group with no position is
        // skipped.
        if (ownHq != null && match.hqUnderAttack(side, level.m_46467_())) {
            Vec3 at = Vec3.m_82539_(ownHq);
            Group responder = nearest(level, at, reserve, garrison);
            if (responder != null) {
                responder.assign("defend_hq", null, at, null, route(level, responder, at, List.of()), false);
                busy.add(responder);
            }
        }

        // -------- decisive: every unit commits when tickets run low --------
        if (match.tickets(side) < ALL_OUT_TICKETS
                && allOut(cmd, level, flags, worth, enemyHome, busy)) {
            Vec3 focus = main.objective() != null ? main.objective() : home;
            supportBehind(level, support, focus, home);
            specialists(cmd, level, match, focus, home, enemyHome);
            return;
        }

        // Our own flag under attack pulls the nearest reacting group back to it.
        MatchManager.Flag threatened = null;
        double threatD = Double.MAX_VALUE;
        for (MatchManager.Flag f : flags) {
            if (f.owner != side) continue;
            if (f.contested || f.capturing == side.enemy()) {
                double d = f.centre().m_82557_(home);
                if (d < threatD) {
                    threatD = d;
                    threatened = f;
                }
            }
        }
        if (threatened != null) {
            Group responder = nearest(level, threatened.centre(), reserve, garrison);
            if (responder != null) {
                responder.assign("counter", threatened.name, threatened.centre(), null,
                        route(level, responder, threatened.centre(), List.of()), false);
                busy.add(responder);
                claimed.add(threatened.name);
            }
        }

        // -------- posture, with hysteresis --------
        // A new posture must be seen on two plans in a row before it is adopted.
        Posture now = posture(match, side);
        // A posture that matches the current one clears any pending votes, and a different new
        // posture starts its own count, so the same result must come on consecutive plans.
        // Alternating results never switch the posture.
        if (now == cmd.posture) {
            cmd.postureVotes = 0;
        } else if (now != cmd.postureSeen) {
            cmd.postureVotes = 1;
        } else if (++cmd.postureVotes >= 2) {
            cmd.posture = now;
            cmd.postureVotes = 0;
        }
        cmd.postureSeen = now;
        Posture posture = cmd.posture;

        // -------- offensive target choice --------
        List<MatchManager.Flag> targets = new ArrayList<>();
        Map<MatchManager.Flag, Double> score = new HashMap<>();
        for (MatchManager.Flag f : flags) {
            if (f.owner == side) continue;
            // Worth, discounted by the enemy strength seen near the flag.
            double s = worth.get(f) / (1.0 + intel.enemyNear(f.centre(), 45.0) * 0.7);
            if (f.name.equals(cmd.opFlag)) s *= 1.5;             // commitment
            // Flags the main or flank group already head for get a smaller bonus.
            else if (f.name.equals(main.objectiveFlag()) || f.name.equals(flank.objectiveFlag())) s *= 1.3;
            score.put(f, s);
            targets.add(f);
        }
        targets.sort((a, b) -> Double.compare(score.get(b), score.get(a)));

        MatchManager.Flag obj = targets.isEmpty() ? null : targets.get(0);
        // Second-best far enough away to split onto.
        MatchManager.Flag obj2 = null;
        for (int i = 1; i < targets.size() && obj != null; i++) {
            // Distances are compared squared, so this test means the flags are at least 150 blocks
            // apart.
            if (targets.get(i).centre().m_82557_(obj.centre()) >= SPLIT_APART * SPLIT_APART) {
                obj2 = targets.get(i);
                break;
            }
        }
        // With no target far enough away, the second best is used anyway.
        if (obj2 == null && targets.size() > 1) obj2 = targets.get(1);

        // Keep main on the flag it is already heading for, and the flank on its own.
        if (obj != null && obj2 != null && (obj2.name.equals(main.objectiveFlag()) || obj.name.equals(flank.objectiveFlag())) && !obj.name.equals(main.objectiveFlag())) {
            MatchManager.Flag t = obj; obj = obj2; obj2 = t;
        }

        // Do we have the strength to attack, and what are the odds?
        float ratio = intel.forceRatio();
        float attackers = main.strength(level) + flank.strength(level);
        float defenders = obj == null ? 0 : defendersAt(intel, flags, side, obj);
        // When there is no target, the odds count as certain.
        double odds = obj == null ? 1.0 : odds(level, attackers, defenders, obj.centre());
        cmd.odds = odds;

        // -------- endgame assault --------
        // Every flag is ours: go for the enemy HQ when the force ratio allows.
        BlockPos enemyHq = match.hq(side.enemy());
        // The HQ assault starts only when there are no target flags left and the force ratio is at
        // least 0.8.
        if (obj == null && enemyHq != null && ratio >= 0.8F) {
            setOp(cmd, TeamCommander.Operation.ASSAULT, null);
            Vec3 at = Vec3.m_82539_(enemyHq);
            List<Vec3> mainRoute = route(level, main, at, List.of());
            if (!busy.contains(main) && !main.isEmpty()) {
                main.assign("assault_hq", null, at, null, mainRoute, false);
                busy.add(main);
            }
            if (!busy.contains(flank) && !flank.isEmpty()) {
                // Route points within 50 blocks of the HQ on main's route are dropped; the rest
                // are passed as points for the flank to avoid, so it takes a different approach.
                flank.assign("assault_hq", null, at, null, route(level, flank, at, trim(mainRoute, at, 50)), false);
                busy.add(flank);
            }
        }

        // Choose the operation from posture, force ratio and odds.
        TeamCommander.Operation want;
        // main is busy here only if it was sent to defend the HQ or assault it just above.
        if (obj == null && busy.contains(main)) want = TeamCommander.Operation.ASSAULT;   // HQ hunt
        else if (obj == null) want = TeamCommander.Operation.DEFEND;
        else if (posture == Posture.HOLD_LEAD && odds < WALKOVER) want = TeamCommander.Operation.DEFEND;
        else if (posture != Posture.PUSH && ratio < FAIR && odds < POOR) want = TeamCommander.Operation.DEFEND;
        else if (odds >= WALKOVER
                // Or nothing is defending it.
                || defenders == 0.0
                // A pushing side takes any fight with even odds.
                || (posture == Posture.PUSH && odds >= FAIR)) {
            want = TeamCommander.Operation.ASSAULT;
        } else if (ringGroups(cmd, busy) >= 3 && isolated(intel, obj.centre())) {
            want = TeamCommander.Operation.ENCIRCLE;
        } else {
            want = TeamCommander.Operation.PIN_FLANK;
        }

        // Commit: don't flip between PIN and ENCIRCLE every re-plan.
        boolean keep = cmd.op == TeamCommander.Operation.PIN_FLANK || cmd.op == TeamCommander.Operation.ENCIRCLE;
        // A running pin or encirclement on the same flag is kept until OP_LIMIT ticks have passed.
        // The exception is when defence is wanted, which always overrides it.
        if (keep && obj != null && obj.name.equals(cmd.opFlag) && cmd.opTicks < OP_LIMIT && want != TeamCommander.Operation.DEFEND) {
            want = cmd.op;
        }
        setOp(cmd, want, obj == null ? null : obj.name);

        // -------- deploy the main effort --------
        boolean split = obj2 != null && !flank.isEmpty() && !busy.contains(flank)
                && want != TeamCommander.Operation.ENCIRCLE && want != TeamCommander.Operation.DEFEND
                && (posture == Posture.PUSH
                        || want == TeamCommander.Operation.ASSAULT && odds >= SPARE);
        if (split) {
            Vec3 at = obj2.centre();
            flank.assign("assault", obj2.name, at, null, route(level, flank, at, List.of()), false);
            busy.add(flank);
        }

        switch (want) {
            case ASSAULT -> {
                if (obj == null) break;
                Vec3 at = obj.centre();
                List<Vec3> mainRoute = route(level, main, at, List.of());
                if (!busy.contains(main) && !main.isEmpty()) {
                    main.assign("assault", obj.name, at, null, mainRoute, false);
                    busy.add(main);
                }
                if (!busy.contains(flank) && !flank.isEmpty()) {
                    flank.assign("assault", obj.name, at, null, route(level, flank, at, trim(mainRoute, at, 50)), false);
                    busy.add(flank);
                }
            }
            case PIN_FLANK -> pinAndFlank(cmd, level, obj, main, flank, busy);
            case ENCIRCLE -> encircle(cmd, level, obj, enemyHome, busy);
            case DEFEND -> defend(cmd, level, match, home, enemyHome, busy, claimed);
            default -> {
            }
        }

        // -------- raids, for the force that would otherwise do nothing --------
        // An idle reserve may take an unguarded flag away from the enemy mass.
        raid(cmd, level, flags, posture, busy, obj, split ? obj2 : null);

        // -------- garrison and support --------
        if (!busy.contains(garrison) && !garrison.isEmpty()) {
            Vec3 front = obj != null ? obj.centre() : (enemyHome != null ? enemyHome : home);
            MatchManager.Flag hold = mostThreatened(flags, side, intel, claimed);
            if (hold == null && posture != Posture.PUSH) hold = nearestOwn(flags, side, front, claimed);
            // The garrison takes infantry cover at the flag it holds.
            if (hold != null) {
                claimed.add(hold.name);
                // Seeding from the flag name keeps the garrison spot stable from plan to plan.
                Vec3 spot = TerrainSense.bestPosition(level, hold.centre(), 7.0, front, TerrainSense.Use.INFANTRY, hold.name.hashCode());
                garrison.posts = cmd.postsAt(hold.name);
                garrison.hold("hold_garrison", hold.name, spot, front, route(level, garrison, spot, List.of()));
            } else {
                // An idle garrison with capturable flags around it goes and
                // takes one rather than watching an empty point.
                MatchManager.Flag take = nearestTarget(level, garrison, targets, obj, split ? obj2 : null);
                if (take == null) take = obj;
                if (take != null) {
                    garrison.assign("capture", take.name, take.centre(), null, route(level, garrison, take.centre(), List.of()), false);
                }
            }
        }

        // An unassigned reserve holds our flag nearest the main effort, or joins the assault.
        if (!busy.contains(reserve) && !reserve.isEmpty()) {
            Vec3 toward = main.objective() != null ? main.objective() : home;
            // A pushing reserve never holds a flag; it joins the assault instead.
            MatchManager.Flag mid = posture == Posture.PUSH ? null : nearestOwn(flags, side, toward, claimed);
            if (mid != null) {
                claimed.add(mid.name);
                Vec3 spot = TerrainSense.bestPosition(level, mid.centre(), 14.0, obj != null ? obj.centre() : mid.centre(), TerrainSense.Use.TANK_HIDE, 77L);
                // The reserve waits in a hidden tank position near the flag.
                reserve.hold("hold_reserve", mid.name, spot, obj != null ? obj.centre() : mid.centre(), route(level, reserve, spot, List.of()));
            } else if (obj != null) {
                reserve.assign("assault", obj.name, obj.centre(), null, route(level, reserve, obj.centre(), List.of()), false);
            } else {
                // Nothing to hold or attack: wait in cover near home.
                Vec3 spot = TerrainSense.bestPosition(level, home, 14.0, toward, TerrainSense.Use.TANK_HIDE, 77L);
                reserve.hold("hold_reserve", null, spot, toward, route(level, reserve, spot, List.of()));
            }
        }

        // -------- support and specialists --------
        // Support holds behind the focus; recon squads and field works are
        // placed around it.
        Vec3 focus = obj != null ? obj.centre()
                : (main.objective() != null ? main.objective() : home);
        supportBehind(level, support, focus, home);
        specialists(cmd, level, match, focus, home, enemyHome);
    }

    /**
     * The specialist pass: recon squads are posted directly to observation
     * points around the focus, and the team's field works are planned against
     * the heaviest known enemy mass.
     */
    private static void specialists(TeamCommander cmd, ServerLevel level, MatchManager match,
                                    Vec3 focus, Vec3 home, @Nullable Vec3 enemyHome) {
        Forces forces = Forces.of(level);

        // Each recon squad watches the focus from its own bearing, swung off
        // the line from the focus toward home.
        Vec3 back = home.m_82546_(focus);
        double len = Math.sqrt(back.m_165925_());
        // When home and focus coincide, the bearing is taken toward +Z.
        float base = Group.bearing(focus, len < 1.0 ? focus.m_82520_(0, 0, 1) : home);
        for (int i = 0; i < cmd.reconSquads.size(); i++) {
            List<SoldierEntity> squad = forces.squad(cmd.reconSquads.get(i));
            if (squad.isEmpty()) continue;
            // Distance is 60% of the home-to-focus gap, kept between 70 and 95 blocks.
            float swing = i == 0 ? 25 : (i % 2 == 1 ? -35 : 50);
            // Example: a gap of 100 gives 60, clamped up to 70; a gap of 200 gives 120, clamped
            // down to 95.
            Vec3 want = onBearing(focus, base + swing, Math.min(95, Math.max(70, len * 0.6)));
            Vec3 post = TerrainSense.bestPosition(level, want, 24.0, focus, TerrainSense.Use.OBSERVE,
                    cmd.reconSquads.get(i) * 13L);
            UnitTask task = new UnitTask(post, null, UnitTask.Mode.HOLD, focus, 3.0);
            for (SoldierEntity s : squad) s.setTask(task);
        }

        Vec3 threat = !cmd.intel.clusters().isEmpty()
                ? cmd.intel.clusters().get(0).centre()
                : (enemyHome != null ? enemyHome : focus);
        cmd.planWorks(level, match, threat);
    }

    private static void pinAndFlank(TeamCommander cmd, ServerLevel level, MatchManager.Flag obj,
                                    Group main, Group flank, Set<Group> busy) {
        Vec3 at = obj.centre();
        List<Vec3> mainRoute = route(level, main, at, List.of());

        // The main group pins from a fire position on its own route, short of the flag.
        Vec3 mainFrom = main.centre(level) != null ? main.centre(level) : at;
        Vec3 line = pointBack(mainRoute, at, FIRE_LINE, mainFrom);
        // A seed from the flag name keeps the fire position stable between plans.
        Vec3 fire = TerrainSense.bestPosition(level, line, 18.0, at, TerrainSense.Use.TANK_FIRE, obj.name.hashCode() * 31L);

        if (!main.isEmpty() && !busy.contains(main)) {
            // The groups wait for the signal only while it has not been given for this operation.
            main.assign("pin", obj.name, at, fire, cut(mainRoute, fire), !cmd.signalled);
            busy.add(main);
        }
        if (!flank.isEmpty() && !busy.contains(flank)) {
            Vec3 flankFrom = flank.centre(level) != null ? flank.centre(level) : at;
            List<Vec3> alt = route(level, flank, at, trim(mainRoute, at, 50));
            Vec3 stage = pointBack(alt, at, 50.0, flankFrom);

            // A flank that stages on the same side as the pin is not a flank.
            float off = Math.abs(Mth.m_14177_(Group.bearing(at, stage) - Group.bearing(at, fire)));
            // Example: if the stage and fire bearings differ by 30°, the stage is moved to 80°
            // either side of the pin.
            if (off < 55) {
                float base = Group.bearing(at, fire);
                Vec3 a = onBearing(at, base + 80, 50.0);
                Vec3 b = onBearing(at, base - 80, 50.0);
                // The staging side nearer the flank's current position is taken.
                stage = a.m_82557_(flankFrom) < b.m_82557_(flankFrom) ? a : b;
                alt = route(level, flank, stage, trim(mainRoute, at, 50));
            }
            stage = TerrainSense.bestPosition(level, stage, 16.0, at, TerrainSense.Use.TANK_HIDE, obj.name.hashCode() * 17L);
            flank.assign("flank", obj.name, at, stage, cut(alt, stage), !cmd.signalled);
            busy.add(flank);
        }
    }

    private static void encircle(TeamCommander cmd, ServerLevel level, MatchManager.Flag obj,
                                 @Nullable Vec3 enemyHome, Set<Group> busy) {
        Vec3 at = obj.centre();
        // Up to three groups ring the flag 120° apart; any further group cuts
        // the way toward the enemy base.
        List<Group> ring = new ArrayList<>();
        for (Group.Role r : new Group.Role[]{Group.Role.MAIN, Group.Role.FLANK, Group.Role.RESERVE, Group.Role.GARRISON}) {
            Group g = cmd.group(r);
            if (!g.isEmpty() && !busy.contains(g)) ring.add(g);
        }
        if (ring.isEmpty()) return;

        // Bearings are taken from the side the first group arrives from.
        Vec3 from = ring.get(0).centre(level) != null ? ring.get(0).centre(level) : at;
        float base = Group.bearing(at, from);
        // The first group takes the bearing it arrives from; the next two go 120° to either side.
        float[] arcs = {0f, 120f, -120f};

        for (int i = 0; i < ring.size(); i++) {
            Group g = ring.get(i);
            Vec3 stage;
            String job;
            // Only the first three groups ring the flag; any further group becomes a cut-off.
            if (i < 3) {
                stage = onBearing(at, base + arcs[i], RING);
                job = i == 0 ? "ring_front" : "ring_side";
            } else {
                // With no enemy base, the cut-off faces directly away from the first group's
                // approach.
                Vec3 toward = enemyHome != null ? enemyHome : onBearing(at, base + 180, 100.0);
                Vec3 d = toward.m_82546_(at);
                // The direction is flattened to the horizontal and the stage placed RING + 25 = 70
                // blocks out.
                stage = at.m_82549_(new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_().m_82490_(RING + 25));
                job = "cut_off";
            }
            stage = TerrainSense.bestPosition(level, stage, 16.0, at, g.tanks.isEmpty() ? TerrainSense.Use.INFANTRY : TerrainSense.Use.TANK_HIDE, obj.name.hashCode() + i * 101L);
            // The route ends at the stage point, not at the flag.
            List<Vec3> r = cut(route(level, g, stage, List.of()), stage);
            // The cut-off group holds its blocking position; the ring groups
            // wait for the signal and then close on the flag.
            if (job.equals("cut_off")) {
                g.hold(job, obj.name, stage, at, r);
            } else {
                // Ring groups head for the flag but stop at their stage until the signal.
                g.assign(job, obj.name, at, stage, r, !cmd.signalled);
            }
            busy.add(g);
        }
    }

    private static void defend(TeamCommander cmd, ServerLevel level, MatchManager match, Vec3 home,
                               @Nullable Vec3 enemyHome, Set<Group> busy, Set<String> claimed) {
        // Main and flank take the unclaimed own flags closest to the threat.
        List<MatchManager.Flag> ours = new ArrayList<>(match.flags().stream()
                .filter(flag -> flag.owner == cmd.side && !claimed.contains(flag.name)).toList());
        if (ours.isEmpty()) {
            // Everything is claimed elsewhere; fall back to any of our flags.
            ours = new ArrayList<>(match.flags().stream().filter(flag -> flag.owner == cmd.side).toList());
        }
        Vec3 threat = !cmd.intel.clusters().isEmpty() ? cmd.intel.clusters().get(0).centre()
                : (enemyHome != null ? enemyHome : home);
        // Nearest to the threat first, so main takes the closest and the flank the next.
        ours.sort((a, b) -> Double.compare(a.centre().m_82557_(threat), b.centre().m_82557_(threat)));

        int k = 0;
        for (Group.Role r : new Group.Role[]{Group.Role.MAIN, Group.Role.FLANK}) {
            Group g = cmd.group(r);
            if (g.isEmpty() || busy.contains(g)) continue;
            if (ours.isEmpty()) {
                // No flags left at all: fight from home, facing the threat.
                Vec3 spot = TerrainSense.bestPosition(level, home, 20.0, threat, TerrainSense.Use.TANK_FIRE, 5 + k);
                g.hold("hold_defend", null, spot, threat, route(level, g, spot, List.of()));
            } else {
                // With only one flag, both groups share it.
                MatchManager.Flag f = ours.get(Math.min(k, ours.size() - 1));
                // Hold just in front of our own flag, toward the threat, on
                // ground with a field of fire.
                Vec3 toward = threat.m_82546_(f.centre());
                // This puts the spot 12 blocks in front of the flag, horizontally toward the
                // threat.
                Vec3 ahead = f.centre().m_82549_(new Vec3(toward.f_82479_, 0, toward.f_82481_).m_82541_().m_82490_(12.0));
                Vec3 spot = TerrainSense.bestPosition(level, ahead, 16.0, threat, TerrainSense.Use.TANK_FIRE, f.name.hashCode() + k);
                g.hold("hold_defend", f.name, spot, threat, route(level, g, spot, List.of()));
                claimed.add(f.name);
            }
            busy.add(g);
            k++;
        }
    }

    /**
     * Every unassigned group committed at once, nothing left back. Used when
     * our tickets are low.
     *
     * <p>Groups pick strongest first; each takes the target with the best
     * worth minus distance, and no flag gets more than an even share of the
     * groups.
     *
     * @return whether a decisive effort was posted
     */
    private static boolean allOut(TeamCommander cmd, ServerLevel level, List<MatchManager.Flag> flags,
                                  Map<MatchManager.Flag, Double> worth, @Nullable Vec3 enemyHome, Set<Group> busy) {
        TankTeam side = cmd.side;
        List<MatchManager.Flag> targets = flags.stream()
                .filter(flag -> flag.owner != side || flag.contested || flag.capturing == side.enemy()).toList();
        // Returning false lets the normal plan run.
        if (targets.isEmpty()) return false;      // every flag ours and safe

        List<Group> army = new ArrayList<>();
        for (Group.Role r : new Group.Role[]{Group.Role.MAIN, Group.Role.FLANK,
                Group.Role.RESERVE, Group.Role.GARRISON}) {
            Group g = cmd.group(r);
            if (!g.isEmpty() && !busy.contains(g)) army.add(g);
        }
        if (army.isEmpty()) return false;

        setOp(cmd, TeamCommander.Operation.ALL_OUT, null);
        // The all-out push cancels any raid target.
        cmd.raidFlag = null;

        // Strongest groups pick first.
        Map<Group, Float> strength = new HashMap<>();
        for (Group g : army) strength.put(g, g.strength(level));
        army.sort((a, b) -> Float.compare(strength.get(b), strength.get(a)));
        // Ceiling division gives the most groups one flag may take. For example, 5 groups and 2
        // targets give (5 + 2 - 1) / 2 = 3.
        int cap = (army.size() + targets.size() - 1) / targets.size();

        Map<MatchManager.Flag, Integer> sent = new HashMap<>();
        for (Group g : army) {
            Vec3 c = g.centre(level);
            MatchManager.Flag pick = null;
            double best = -Double.MAX_VALUE;
            for (MatchManager.Flag f : targets) {
                if (sent.getOrDefault(f, 0) >= cap) continue;
                // A group with no position pays nothing for distance.
                double s = worth.get(f) - (c == null ? 0 : Math.sqrt(f.centre().m_82557_(c)) / 12.0);
                if (f.name.equals(g.objectiveFlag())) s += 25.0;   // stays committed to the fight it's in
                if (s > best) {
                    best = s;
                    pick = f;
                }
            }
            if (pick == null) continue;
            sent.merge(pick, 1, Integer::sum);
            busy.add(g);

            // Never pull a group out of an assault it is already making on this flag.
            if (pick.name.equals(g.objectiveFlag()) && g.phase() == Group.Phase.ASSAULT) continue;

            Vec3 at = pick.centre();
            // Against a defence it is unlikely to beat, come in from behind the flag.
            float defenders = defendersAt(cmd.intel, flags, side, pick);
            Vec3 rear = defenders > 0
                    && odds(level, strength.get(g), defenders, at) < REAR_ODDS
                    ? rearStage(level, g, pick, c, enemyHome) : null;
            if (rear == null) {
                g.assign("assault", pick.name, at, null, route(level, g, at, List.of()), false);
            } else {
                List<Vec3> avoid = new ArrayList<>(List.of(at));
                for (Intel.Cluster k : cmd.intel.clusters()) {
                    // Enemy masses within 90 blocks of the flag are avoided on the way to the rear
                    // stage.
                    if (k.centre().m_82557_(at) < 90 * 90) avoid.add(k.centre());
                }
                g.assign("rear_assault", pick.name, at, rear,
                        cut(route(level, g, rear, avoid, 60.0), rear), false);
            }
        }
        return true;
    }

    /**
     * A stage point behind {@code f}, toward the enemy base, for a group that
     * would otherwise approach from the front. {@code null} when the group
     * already comes from the enemy side, or there is no enemy base or group
     * position to orient on.
     */
    @Nullable
    private static Vec3 rearStage(ServerLevel level, Group g, MatchManager.Flag f,
                                  @Nullable Vec3 from, @Nullable Vec3 enemyHome) {
        Vec3 at = f.centre();
        // A base closer than 1 block to the flag gives no usable direction.
        if (enemyHome == null || from == null || enemyHome.m_82557_(at) < 1.0) return null;
        float back = Group.bearing(at, enemyHome);
        // A group already within 60° of the enemy-side bearing is treated as coming from the rear.
        if (Math.abs(Mth.m_14177_(Group.bearing(at, from) - back)) < 60) return null;
        Vec3 want = onBearing(at, back, REAR_DIST);
        return TerrainSense.bestPosition(level, want, 16.0, at,
                g.tanks.isEmpty() ? TerrainSense.Use.INFANTRY : TerrainSense.Use.TANK_HIDE,
                f.name.hashCode() * 29L + g.index);
    }

    /**
     * Send an idle reserve at a flag we don't own that has no enemy near it
     * and lies away from the main enemy mass. Runs when pushing, or when the
     * reserve has tanks, we are not defending and an enemy mass is known.
     */
    private static void raid(TeamCommander cmd, ServerLevel level, List<MatchManager.Flag> flags,
                             Posture posture, Set<Group> busy, @Nullable MatchManager.Flag obj,
                             @Nullable MatchManager.Flag obj2) {
        Group reserve = cmd.group(Group.Role.RESERVE);
        boolean push = posture == Posture.PUSH;
        if (busy.contains(reserve) || reserve.isEmpty()
                || (!push && (reserve.tanks.isEmpty() || cmd.op == TeamCommander.Operation.DEFEND
                        || cmd.intel.clusters().isEmpty()))) {
            cmd.raidFlag = null;
            return;
        }
        Vec3 enemyMass = cmd.intel.clusters().isEmpty() ? null : cmd.intel.clusters().get(0).centre();
        Vec3 from = reserve.centre(level);

        MatchManager.Flag pick = null;
        double best = -Double.MAX_VALUE;
        for (MatchManager.Flag f : flags) {
            if (f.owner == cmd.side || f == obj || f == obj2) continue;
            // Any enemy seen within 60 blocks rules the flag out.
            if (cmd.intel.enemyNear(f.centre(), 60) > 0) continue;   // guarded
            // Far from the enemy mass, or the raid walks into their guns.
            double away = enemyMass == null ? 200 : Math.sqrt(f.centre().m_82557_(enemyMass));
            if (away < 120) continue;
            // Tanks pay a quarter of the trip length; infantry pay two thirds of it.
            double trip = from == null ? 0 : Math.sqrt(f.centre().m_82557_(from)) / (reserve.tanks.isEmpty() ? 1.5 : 4.0);
            // Prefer flags far from the enemy mass and close to the reserve.
            double s = Math.min(away, 400) - trip;
            if (s > best) {
                best = s;
                pick = f;
            }
        }
        if (pick == null) {
            cmd.raidFlag = null;
            return;
        }
        cmd.raidFlag = pick.name;
        // Route around the enemy mass.
        List<Vec3> avoid = enemyMass == null ? List.of() : List.of(enemyMass);
        reserve.assign("raid", pick.name, pick.centre(), null,
                route(level, reserve, pick.centre(), avoid, FIRE_LINE * 2), false);
        busy.add(reserve);
    }

    // ---- posture ----

    /**
     * PUSH when not ahead on flags or more than 20 tickets behind; HOLD_LEAD
     * with a lead of two or more flags and no ticket deficit; otherwise
     * BALANCED.
     */
    static Posture posture(MatchManager match, TankTeam side) {
        int ours = 0, theirs = 0;
        for (MatchManager.Flag f : match.flags()) {
            if (f.owner == side) ours++;
            else if (f.owner == side.enemy()) theirs++;
        }
        int lead = ours - theirs;
        int swing = match.tickets(side) - match.tickets(side.enemy());
        // Not ahead on flags, or clearly behind on tickets: keep attacking.
        if (lead <= 0 || swing < -20) return Posture.PUSH;
        // A clear lead on flags and tickets holds the ground.
        if (lead >= 2 && swing >= 0) return Posture.HOLD_LEAD;
        return Posture.BALANCED;
    }

    // ---- adjudication ----

    /**
     * Expected defending strength at {@code f}: what is seen near it, or for
     * an enemy-held flag, at least an even share of the enemy strength that
     * has not been seen.
     */
    private static float defendersAt(Intel intel, List<MatchManager.Flag> flags, TankTeam side, MatchManager.Flag f) {
        float seen = intel.enemyNear(f.centre(), 50.0);
        if (f.owner != side.enemy()) return seen;
        long held = flags.stream().filter(flag -> flag.owner == side.enemy()).count();
        float unseen = Math.max(0f, intel.estimatedEnemyStrength() - intel.knownEnemyStrength());
        // Example: unseen strength 6 spread over 2 held flags gives 6 / 3 = 2 per flag. The +1
        // share accounts for the enemy force outside its flags.
        return Math.max(seen, unseen / (held + 1L));
    }

    /**
     * Chance the attackers win, with the defence bonus taken from the
     * concealment of the sector at {@code at}.
     */
    private static double odds(ServerLevel level, double attackers, double defenders, Vec3 at) {
        // With no defenders, the attack counts as won.
        if (defenders <= 0) return 1.0;
        AxisPlanner.Sectors s = AxisPlanner.sectors(level);
        // A missing sector map or a point outside every sector uses concealment 0.
        int k = s == null ? -1 : s.sectorAt(at.f_82479_, at.f_82481_);
        return Combat.pWin(attackers, defenders, Combat.defence(k < 0 ? 0 : s.conceal[k]));
    }

    @Nullable
    private static MatchManager.Flag mostThreatened(List<MatchManager.Flag> flags, TankTeam side,
                                                    Intel intel, Set<String> claimed) {
        MatchManager.Flag pick = null;
        // Starting at zero means a flag with no enemy near it and no capture going on is never
        // picked.
        double worst = 0;
        for (MatchManager.Flag f : flags) {
            if (f.owner != side || claimed.contains(f.name)) continue;
            // A contested flag, or one being captured, adds 3 to the seen enemy strength.
            double t = intel.enemyNear(f.centre(), 80.0)
                    + (f.contested || f.capturing == side.enemy() ? 3 : 0);
            if (t > worst) {
                worst = t;
                pick = f;
            }
        }
        return pick;
    }

    @Nullable
    private static MatchManager.Flag nearestOwn(List<MatchManager.Flag> flags, TankTeam side,
                                                Vec3 to, Set<String> claimed) {
        MatchManager.Flag pick = null;
        double d = Double.MAX_VALUE;
        for (MatchManager.Flag f : flags) {
            if (f.owner != side || claimed.contains(f.name)) continue;
            double fd = f.centre().m_82557_(to);
            if (fd < d) {
                d = fd;
                pick = f;
            }
        }
        return pick;
    }

    @Nullable
    private static MatchManager.Flag nearestTarget(ServerLevel level, Group g,
                                                   List<MatchManager.Flag> targets,
                                                   @Nullable MatchManager.Flag skip1,
                                                   @Nullable MatchManager.Flag skip2) {
        Vec3 c = g.centre(level);
        if (c == null) return null;
        MatchManager.Flag pick = null;
        double d = Double.MAX_VALUE;
        for (MatchManager.Flag f : targets) {
            if (f == skip1 || f == skip2) continue;
            double fd = f.centre().m_82557_(c);
            if (fd < d) {
                d = fd;
                pick = f;
            }
        }
        return pick;
    }

    /** Hold the support group up to 85 blocks behind the front, toward home. */
    private static void supportBehind(ServerLevel level, Group support, Vec3 front, Vec3 home) {
        if (support.isEmpty()) return;
        Vec3 back = home.m_82546_(front);
        double len = Math.sqrt(back.m_165925_());
        // Example: with the front 200 blocks from home, support stands 85 blocks back; at 50
        // blocks, it stands at home. Under 1 block apart, home is used directly.
        Vec3 at = len < 1.0 ? home : front.m_82520_(back.f_82479_ / len * Math.min(85, len), 0,
                back.f_82481_ / len * Math.min(85, len));
        Vec3 spot = TerrainSense.bestPosition(level, at, 14.0, front, TerrainSense.Use.INFANTRY, 4242L);
        support.hold("hold_support", null, spot, front, route(level, support, spot, List.of()));
    }

    // --------------------------------------------------------------------
    // Signals
    // --------------------------------------------------------------------

    /**
     * Releases the groups waiting for the signal once all of them are in
     * position, or once the operation has run out of patience.
     */
    static void signal(TeamCommander cmd, ServerLevel level) {
        // A signal is given at most once per operation; setOp clears it when the operation
        // changes.
        if (cmd.signalled) return;
        int patience;
        if (cmd.op == TeamCommander.Operation.PIN_FLANK) {
            patience = PIN_PATIENCE;
        } else if (cmd.op == TeamCommander.Operation.ENCIRCLE) {
            patience = RING_PATIENCE;
        } else {
            return;
        }
        boolean allReady = true;
        boolean anyWaiting = false;
        for (Group g : cmd.groups()) {
            if (g.isEmpty() || !g.waitForSignal) continue;
            anyWaiting = true;
            if (g.phase() != Group.Phase.WAIT) allReady = false;
        }
        if (!anyWaiting) return;
        // Patience is measured in opTicks, which setOp resets when the operation or flag changes.
        if (allReady || cmd.opTicks > patience) {
            cmd.signalled = true;
            // go() is called on every group, not only on the waiting ones.
            for (Group g : cmd.groups()) g.go();
        }
    }

    // --------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------

    private static void setOp(TeamCommander cmd, TeamCommander.Operation op, @Nullable String flag) {
        // Re-posting the same operation on the same flag changes nothing. opTicks keeps counting
        // toward OP_LIMIT and the patience limits, and the signal is not reset.
        boolean same = cmd.op == op && (flag == null ? cmd.opFlag == null : flag.equals(cmd.opFlag));
        if (same) return;              // keep the commitment timer running
        cmd.op = op;
        cmd.opFlag = flag;
        cmd.opTicks = 0;
        cmd.signalled = false;
    }

    /**
     * What a flag is worth to us: a threatened own flag first, then neutral
     * flags, then enemy flags, then our own safe flags. Flags farther from our
     * base are worth less.
     */
    static double worth(MatchManager.Flag f, TankTeam side, Vec3 home, @Nullable Vec3 enemyHome) {
        boolean ours = f.owner == side;
        boolean threatened = ours && (f.contested || f.capturing == side.enemy());
        // Example: a neutral flag 160 blocks from home is worth 100 - 20 = 80, or 125 if it also
        // lies within 60 blocks of being as far from the enemy base.
        double w = threatened ? 130.0
                : (ours ? 40.0 : (f.owner == TankTeam.NONE ? 100.0 : 85.0));
        double fromHome = Math.sqrt(f.centre().m_82557_(home));
        w -= fromHome / 8.0;
        // Flags about as far from both bases are on the front line.
        if (enemyHome != null) {
            double fromEnemy = Math.sqrt(f.centre().m_82557_(enemyHome));
            if (Math.abs(fromHome - fromEnemy) < 60) w += 45.0;
        }
        return w;
    }

    private static Vec3 home(MatchManager match, TankTeam side, ServerLevel level, TeamCommander cmd) {
        BlockPos b = match.base(side);
        if (b != null) return Vec3.m_82539_(b);
        Vec3 c = cmd.group(Group.Role.MAIN).centre(level);
        // With no base and no main position, home becomes the world origin.
        return c != null ? c : Vec3.f_82478_;
    }

    private static int ringGroups(TeamCommander cmd, Set<Group> busy) {
        int n = 0;
        for (Group.Role r : new Group.Role[]{Group.Role.MAIN, Group.Role.FLANK, Group.Role.RESERVE, Group.Role.GARRISON}) {
            if (!cmd.group(r).isEmpty() && !busy.contains(cmd.group(r))) n++;
        }
        return n;
    }

    private static boolean isolated(Intel intel, Vec3 at) {
        for (Intel.Cluster c : intel.clusters()) {
            double d = Math.sqrt(c.centre().m_82557_(at));
            // Only a mass of strength above 1.5 that lies between 50 and 120 blocks away counts as
            // able to relieve the flag.
            if (d > 50 && d < 120 && c.strength() > 1.5f) return false;   // someone close enough to come
        }
        return true;
    }

    @Nullable
    private static Group nearest(ServerLevel level, Vec3 to, Group... options) {
        Group best = null;
        double bestD = Double.MAX_VALUE;
        for (Group g : options) {
            Vec3 c = g.centre(level);
            if (c == null) continue;
            double d = c.m_82557_(to);
            if (d < bestD) {
                bestD = d;
                best = g;
            }
        }
        return best;
    }

    private static List<Vec3> route(ServerLevel level, Group g, Vec3 to, List<Vec3> avoid) {
        // Without points to avoid, the route uses the lower stealth weight; with any, it uses full
        // stealth.
        return route(level, g, to, avoid, 40.0, avoid.isEmpty() ? STEALTH_MOVE : STEALTH_HIDDEN);
    }

    /** As {@link #route}, avoiding the given points within {@code threatR}. */
    private static List<Vec3> route(ServerLevel level, Group g, Vec3 to, List<Vec3> avoid, double threatR) {
        return route(level, g, to, avoid, threatR, 1.0);
    }

    /**
     * Route for a group's leg: the axis planner's route when it finds one,
     * else the map graph's. Empty when there is no map or group position,
     * either end lies off the map, or the leg is short and crosses no river.
     */
    private static List<Vec3> route(ServerLevel level, Group g, Vec3 to, List<Vec3> avoid, double threatR, double stealth) {
        MapLayout map = BattlefieldData.get(level).builtLayout();
        Vec3 from = g.centre(level);
        if (map == null || from == null) return List.of();
        if (!map.contains(from.f_82479_, from.f_82481_)
                || !map.contains(to.f_82479_, to.f_82481_)) return List.of();
        // Short legs that cross no river need no route.
        if (Math.sqrt(from.m_82557_(to)) < 40.0 && !map.graph.crossesRiver(from, to)) return List.of();
        TeamCommander cmd = planning;
        // The seed differs per group and per side so routes spread out.
        AxisPlanner.Request req = new AxisPlanner.Request(g.tanks.isEmpty()
                        ? AxisPlanner.Profile.FOOT : AxisPlanner.Profile.TANK,
                g.index * 7919 + (cmd == null ? 0 : cmd.side.ordinal() * 104729),
                stealth,
                avoid,
                threatR,
                cmd == null ? List.of() : cmd.intel.clusters(), cmd == null ? null : cmd.side, cmd == null ? null : cmd.maps);
        List<Vec3> axis = AxisPlanner.route(level, from, to, req);
        if (axis != null) return axis;
        // This is used when the axis planner returns null. It uses the same group-based seed but
        // no side term.
        return map.graph.route(from, to, g.index * 7919, avoid, threatR);
    }

    /** Drops every route point within {@code keep} of {@code end}. */
    private static List<Vec3> trim(List<Vec3> route, Vec3 end, double keep) {
        List<Vec3> out = new ArrayList<>();
        for (Vec3 p : route) {
            // Squared distances are compared, so keep is in blocks.
            if (p.m_82557_(end) > keep * keep) out.add(p);
        }
        return out;
    }

    /**
     * The head of a route up to its first point within 20 blocks of
     * {@code stage}; if no point comes that close, up to the point closest
     * to it.
     */
    private static List<Vec3> cut(List<Vec3> route, Vec3 stage) {
        List<Vec3> out = new ArrayList<>();
        Vec3 closest = null;
        for (Vec3 p : route) {
            out.add(p);
            if (p.m_82557_(stage) < 20 * 20) {   // 20 blocks
                closest = p;
                break;
            }
        }
        if (closest == null) {
            // Keep up to the route's closest approach to the stage.
            int bestI = -1;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < route.size(); i++) {
                double d = route.get(i).m_82557_(stage);
                if (d < bestD) {
                    bestD = d;
                    bestI = i;
                }
            }
            // An empty route gives an empty list. Otherwise the list keeps everything up to and
            // including the closest point.
            return bestI < 0 ? List.of() : new ArrayList<>(route.subList(0, bestI + 1));
        }
        return out;
    }

    /**
     * Walk backward along a route from the objective, returning the first point
     * at least {@code dist} from it — a stand-off point on the route, not a
     * chord through the hill.
     */
    private static Vec3 pointBack(List<Vec3> route, Vec3 obj, double dist, Vec3 from) {
        for (int i = route.size() - 1; i >= 0; i--) {
            // The scan runs from the route's end, the objective side, so the result is the
            // stand-off point nearest the objective that is still at least dist from it.
            if (route.get(i).m_82557_(obj) >= dist * dist) return route.get(i);
        }
        // No point far enough: stand off toward the given side.
        Vec3 d = from.m_82546_(obj);
        double len = Math.sqrt(d.m_165925_());
        // When from sits on the objective, there is no direction to use, so the point is set dist
        // along +X.
        if (len < 1) return obj.m_82520_(dist, 0, 0);
        return obj.m_82520_(d.f_82479_ / len * Math.min(dist, len), 0, d.f_82481_ / len * Math.min(dist, len));
    }

    /**
     * A point a given distance from {@code from}, ALONG a bearing. Bearing is
     * compass degrees (0 = +Z), so {@code yaw} and {@code Group.bearing} agree:
     * dx = -sinθ, dz = +cosθ.
     */
    private static Vec3 onBearing(Vec3 from, float yaw, double dist) {
        double r = Math.toRadians(yaw);
        // Example: yaw 90 with dist 10 gives an offset of (-10, 0, 0); yaw 0 gives (0, 0, +10).
        return from.m_82520_(-Math.sin(r) * dist, 0, Math.cos(r) * dist);
    }
}
