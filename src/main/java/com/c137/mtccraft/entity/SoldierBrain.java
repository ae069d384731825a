package com.c137.mtccraft.entity;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.game.ai.AxisPlanner;
import com.c137.mtccraft.game.ai.Forces;
import com.c137.mtccraft.game.ai.NavGrid;
import com.c137.mtccraft.game.ai.UnitTask;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.game.map.MapLayout;
import com.c137.mtccraft.game.weapons.Firearms;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Everything a soldier decides, in one place: what to shoot, where to go,
 * when to take cover and how to walk there. Kept out of the entity so the
 * entity stays a body.
 *
 * <p>Off the map (no {@link MapLayout}) the soldier walks straight at his goal.
 */
public class SoldierBrain {

    // --- tuning ---------------------------------------------------------
    private static final double HOP = 28.0;
    private static final double ROUTE_MIN = 40.0;
    private static final double NODE_REACHED = 5.0;
    private static final double ROUTE_LOST = 50.0;
    private static final double STRAGGLE = 12.0;
    private static final double COVER_SEARCH = 10.0;
    /** How close a seen enemy tank must be before a soldier looks for cover. */
    private static final double TANK_SCARE = 35.0;

    private final SoldierEntity soldier;

    /** Someone a soldier is fighting right now. */
    @Nullable
    private Entity target;
    /** Somewhere the squad wants the soldier to be. */
    @Nullable
    private Vec3 goal;
    /** The squad verb that currently overrides normal squad behaviour. */
    @Nullable
    private SquadOrder order;
    /** The last place the soldier's side saw the ordered attack target. */
    @Nullable
    private Vec3 lastKnown;
    /** Where the soldier stood when the current order was given. */
    @Nullable
    private Vec3 holdAt;
    /** The squad task currently assigned by the force commander. */
    @Nullable
    UnitTask task;
    /** The chosen cover position. */
    @Nullable
    private Vec3 cover;
    /** How long the cover spot remains valid before the soldier picks again. */
    private int coverTimer;
    /** Ticks until the soldier runs expensive target/goal evaluation again. */
    private int thinkTimer;
    /** Ticks until it recomputes the local waypoint toward the goal. */
    private int hopTimer;
    /** Ticks since the last check whether the soldier has moved. */
    private int stuckTimer;
    /** Temporary straight-line movement used after getting stuck. */
    private int sidestepTimer;
    /** Ticks until the scout may request fire support again. */
    private int callTimer;
    /** A temporary position chosen to get out of a friendly tank's line of fire. */
    @Nullable
    private Vec3 dodge;
    /** Ticks remaining before the soldier returns to normal goal movement. */
    private int dodgeTimer;
    /** Position sample used by checkStuck to detect no meaningful progress. */
    private Vec3 lastCheck = Vec3.f_82478_;

    // --- route following ------------------------------------------------

    /** The route being followed toward {@link #routeGoal}. */
    @Nullable
    private List<Vec3> route;
    /** Index of the waypoint being steered toward. */
    private int routeAt;
    /** The goal {@link #route} was planned to. */
    private Vec3 routeGoal = Vec3.f_82478_;

    // --- formation ------------------------------------------------------

    /** Ticks a soldier ahead of his squad waits for the others. */
    private static final int STRAGGLE_PATIENCE = 200;
    private int straggleWait;
    private int stuckChecks;

    SoldierBrain(SoldierEntity soldier) {
        this.soldier = soldier;
        // Let soldiers path through doors.
        soldier.m_21573_().m_7008_(true);
    }

    /** One tick: think every few ticks, then fight and move every tick. */
    void tick(ServerLevel level) {
        if (--thinkTimer <= 0) {
            // The 0..2 offset by entity id staggers soldiers so a squad does not all think on the
            // same tick; the base cadence is 10 to 12 ticks.
            thinkTimer = 10 + Math.floorMod(soldier.m_19879_(), 3);
            checkOrder(level);
            target = orderedTarget(level);
            if (target == null) target = findTarget(level);
            goal = computeGoal(level);
            watchForTanks(level);
            keepOutOfLineOfFire(level);

            if (soldier.getRole() == SoldierRole.SCOUT) {
                // Counts down by 10 because this block runs about once per 10 ticks, so 60 means
                // roughly three seconds between calls.
                callTimer -= 10;
                if (callTimer <= 0) callForFire(level);
            }
            // Nothing to do and nobody close: think less often.
            if (target == null && soldier.getRole() != SoldierRole.SCOUT
                    && level.m_45930_(soldier, 128.0) == null)
                thinkTimer += 10;
        }

        fight(level);
        move(level);
    }

    // --- orders ---------------------------------------------------------

    boolean hasOrder() { return order != null; }

    void setOrder(SquadOrder o) {
        // A CLEAR order leaves the soldier with no order, so his task or the nearest flag drives
        // him again.
        order = o.type() == SquadOrder.Type.CLEAR ? null : o;
        lastKnown = null;
        // Remembered so an order with no destination of its own keeps him where he stood when it
        // was given.
        holdAt = soldier.m_20182_();
        // Replan next tick, and don't reuse the route planned for the old goal.
        thinkTimer = 0;
        route = null;
        soldier.showOrder(order);
    }

    private void checkOrder(ServerLevel level) {
        if (order == null) return;
        boolean done = switch (order.type()) {
            case CAPTURE -> {
                MatchManager.Flag f = MatchManager.get(level).flagAt(order.pos());
                yield f == null || f.owner == soldier.getTeamSide();
            }
            case ATTACK -> {
                Entity e = level.m_6815_(order.target());
                yield e == null || !e.m_6084_();
            }
            case FOLLOW -> {
                Player p = level.m_46003_(order.issuer());
                yield p == null || !p.m_6084_();
            }
            default -> false;
        };
        // A finished order is dropped at once; the goal computed later in the same think already
        // falls back to task or flag.
        if (done) { order = null; soldier.showOrder(null); }
    }

    /**
     * A squad in {@link SquadOrder.Type#ATTACK} shoots exactly what it is told
     * to, and only while its side can see it.
     */
    @Nullable
    private Entity orderedTarget(ServerLevel level) {
        if (order == null || order.type() != SquadOrder.Type.ATTACK) return null;
        Entity e = level.m_6815_(order.target());
        if (e == null || !VisionSystem.get(level).isSeenBy(soldier.getTeamSide(), e))
            return null;
        // Recorded before the engage and clear-shot checks, so a bazooka-less or blocked soldier
        // still walks toward where the target was seen.
        lastKnown = e.m_20182_();
        // An order names a target, not a weapon: only engage what this role can hurt.
        return canEngage(e) && clearShot(e) ? e : null;
    }

    /**
     * Where this soldier is trying to stand. A squad order beats a
     * force-commander task beats "walk towards the nearest flag".
     */
    @Nullable
    private Vec3 computeGoal(ServerLevel level) {
        if (order != null) return switch (order.type()) {
            case CAPTURE -> {
                MatchManager.Flag f = MatchManager.get(level).flagAt(order.pos());
                yield f == null ? null : f.centre();
            }
            // Go to the last place the target was seen, not to the target itself.
            case ATTACK -> lastKnown != null ? lastKnown : Vec3.m_82539_(order.pos());
            case FOLLOW -> {
                Player p = level.m_46003_(order.issuer());
                yield p == null ? null : p.m_20182_();
            }
            case MOVE -> Vec3.m_82539_(order.pos());
            // Any other order type holds at holdAt, which setOrder always fills in.
            default -> holdAt;
        };

        // Assigned by our commander.
        if (task != null) return task.dest();

        // No instructions: push on to the nearest flag worth taking.
        return nearestFlag(level);
    }

    @Nullable
    private Vec3 nearestFlag(ServerLevel level) {
        TankTeam side = soldier.getTeamSide();
        MatchManager.Flag best = null;
        double bestD = Double.MAX_VALUE;
        for (MatchManager.Flag f : MatchManager.get(level).flags()) {
            // Skip flags we hold safely; go to those we don't hold or that are under threat.
            boolean ours = f.owner == side;
            // An owned flag is still a candidate while it is contested or the enemy is capturing
            // it.
            if (ours && !f.contested && f.capturing != side.enemy()) continue;
            // Squared distance is enough here because it is only compared, never used as a length.
            double d = f.centre().m_82557_(soldier.m_20182_());
            if (d < bestD) { bestD = d; best = f; }
        }
        return best == null ? null : best.centre();
    }

    private double holdRadius() {
        if (task != null) return task.hold();
        // Following a player needs a wider radius so the squad does not crowd onto him.
        if (order != null && order.type() == SquadOrder.Type.FOLLOW) return 6.0;
        return 2.0;
    }

    /**
     * Where THIS soldier should be: the goal offset by his slot and hashed by
     * his squad, so a squad given a position spreads out.
     */
    private Vec3 spot(Vec3 at) {
        int slot = soldier.getSlot();
        if (slot == 0) return at; // someone has to go to the actual spot
        // The angle depends only on squad and slot, so each soldier keeps the same place around a
        // goal from tick to tick.
        double ang = MapLayout.hash01(soldier.getSquad(), slot, 11) * Math.PI * 2;
        // The radius grows with slot: slot 1 stands 3.8 blocks out, slot 5 stands 7 blocks out.
        double r = 3 + slot * 0.8;
        return at.m_82520_(Math.cos(ang) * r, 0, Math.sin(ang) * r);
    }

    // --- fighting -------------------------------------------------------

    private boolean canEngage(Entity e) {
        SoldierRole role = soldier.getRole();
        // A bazooka with no rockets left can engage nothing, not even a tank.
        if (role == SoldierRole.BAZOOKA) return e instanceof TankEntity && soldier.getRockets() > 0;
        if (!role.shoots()) return false;
        // Small arms are not used against tanks.
        return !(e instanceof TankEntity);
    }

    private double range() {
        return switch (soldier.getRole()) {
            case BAZOOKA -> 55;
            case RIFLEMAN -> 48;
            case ENGINEER -> 32;
            default -> 0; // other roles don't pick targets
        };
    }

    @Nullable
    private Entity findTarget(ServerLevel level) {
        double range = range();
        if (range <= 0) return null;
        TankTeam side = soldier.getTeamSide();
        VisionSystem vision = VisionSystem.get(level);

        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entity e : level.m_6249_(soldier,
                soldier.m_20191_().m_82377_(range, 16, range), Entity::m_6084_)) {
            // Hull parts belong to a tank; they are not targets of their own.
            if (e instanceof TankHullPart) continue;
            if (e.m_5833_()) continue;
            // A tank counts only when AI-driven or crewed; a mounted player or soldier counts as
            // nothing, so a crew is attacked through its tank.
            TankTeam other = e instanceof TankEntity t
                    ? (t.isAi() || !t.m_20197_().isEmpty() ? t.getTeamSide() : null)
                    : e instanceof Player p ? (p.m_20159_() || p.m_7500_() ? null : TankTeam.of(p))
                    : e instanceof SoldierEntity s ? (s.m_20159_() ? null : s.getTeamSide())
                    : null;
            if (other == null || !side.isHostileTo(other)) continue;
            // Unteamed players are only attacked when the config allows it.
            if (other == TankTeam.NONE && !Config.AI_ATTACK_NO_TEAM.get()) continue;
            if (!canEngage(e)) continue;

            double d = e.m_20270_(soldier);
            // The search box is square, so the real distance is checked again to keep the range
            // circular.
            if (d > range) continue;
            if (!vision.isSeenBy(side, e)) continue;
            if (!clearShot(e)) continue;

            // Nearest wins; a tank facing away counts as closer.
            double score = d;
            // A tank facing away scores 0.6 of its distance: one 50 blocks off ranks with one 30
            // blocks off facing the soldier.
            if (e instanceof TankEntity tank && facingAway(tank)) score *= 0.6;
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** True when the tank's hull points away from this soldier. */
    private boolean facingAway(TankEntity t) {
        Vec3 to = soldier.m_20182_().m_82546_(t.m_20182_());
        // Converts the bearing from the tank to the soldier into degrees on the same yaw scale as
        // the tank's heading.
        float bearing = (float) (Mth.m_14136_(-to.f_82479_, to.f_82481_) * 57.2957763671875);
        // More than 50 degrees off the hull heading counts as facing away; the angle is wrapped
        // first so 350 and -10 agree.
        return Math.abs(Mth.m_14177_(bearing - t.m_146908_())) > 50f;
    }

    /** Whether nothing blocks the line from this soldier's eyes to the aim point. */
    private boolean clearShot(Entity e) {
        return VisionSystem.clearLine(soldier.m_9236_(), soldier.m_146892_(), aimPoint(e));
    }

    private static Vec3 aimPoint(Entity e) {
        // Tanks are aimed at a fixed 1.2 above their base, other entities at 60% of their height.
        return e instanceof TankEntity
                ? e.m_20182_().m_82520_(0, 1.2, 0)
                : e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
    }

    private void fight(ServerLevel level) {
        // A dead or removed target is dropped here every tick, not only when thinking.
        if (target != null && (!target.m_6084_() || target.m_213877_())) target = null;
        soldier.setAiming(target != null);
        if (target == null) return;

        soldier.m_21563_().m_24960_(target, 40, 40);
        // weaponTimer is shared by reloading and firing cooldown; nothing fires until it reaches
        // zero.
        if (soldier.weaponTimer > 0) return;
        RandomSource r = soldier.m_217043_();
        Vec3 eye = soldier.m_146892_();

        if (soldier.getRole() == SoldierRole.BAZOOKA) {
            if (soldier.rockets <= 0 || !clearShot(target)) return;
            // Lead the target: aim where it will be when the rocket arrives.
            Vec3 at = aimPoint(target);
            // Velocity is the movement since the previous tick, in blocks per tick.
            Vec3 vel = target.m_20182_().m_82492_(target.f_19854_, target.f_19855_, target.f_19856_);
            // Flight time is taken as distance over 2.5, the same speed given to ballisticAim; at
            // 25 blocks the lead is ten ticks of movement.
            at = at.m_82549_(vel.m_82490_(at.m_82554_(eye) / 2.5));
            float[] aim = Firearms.ballisticAim(eye, at, 2.5,
                    0.03, false);
            // Out of reach: hold fire.
            if (Float.isNaN(aim[1])) return;
            float spread = soldier.m_6047_() ? 0.8f : 1.4f;
            Firearms.fireRocket(level, soldier, eye,
                    Firearms.direction(aim[0], aim[1]), spread);
            soldier.rockets--;
            soldier.weaponTimer = 80;
        } else {
            // An empty magazine refills to 8 but the soldier then waits 40 ticks before his next
            // shot.
            if (soldier.mag <= 0) { soldier.mag = 8; soldier.weaponTimer = 40; return; }
            if (!clearShot(target)) return;
            // Spread grows with distance and with moving; crouching steadies it.
            double d = target.m_20270_(soldier);
            // Spread rises by 1 per 40 blocks: 1.6 at point blank, 2.8 at 48 blocks.
            float spread = 1.6f + (float) (d / 40);
            // Horizontal speed squared above 0.002, about 0.045 blocks per tick, counts as moving.
            if (soldier.m_20184_().m_165925_() > 0.002) spread += 2f;
            if (soldier.m_6047_()) spread *= 0.6f;
            Firearms.fireRifle(level, soldier, eye, aimPoint(target).m_82546_(eye), spread);
            soldier.mag--;
            // Engineers fire slower; each shot adds 0 to 9 random ticks so a squad does not fire
            // in volleys.
            soldier.weaponTimer = (soldier.getRole() == SoldierRole.ENGINEER ? 30 : 20)
                    + r.m_188503_(10);
        }
    }

    // --- calling for fire -----------------------------------------------

    /**
     * A scout asks his commander's fire control for fire on the thickest
     * cluster of enemies he can see.
     */
    private void callForFire(ServerLevel level) {
        // Set first so every way out of this method, including finding nothing, waits 60 before
        // asking again.
        callTimer = 60;
        TankTeam side = soldier.getTeamSide();
        VisionSystem vision = VisionSystem.get(level);
        Vec3 eye = soldier.m_146892_();

        // Enemy soldiers, tanks and players that this side sees and the scout has a line to.
        List<Entity> seen = new ArrayList<>();
        for (Entity e : level.m_6249_(soldier,
                soldier.m_20191_().m_82377_(150, 40, 150), Entity::m_6084_)) {
            if (!(e instanceof SoldierEntity) && !(e instanceof TankEntity) && !(e instanceof Player)) continue;
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_() || p.m_20159_())) continue;
            TankTeam other = TankTeam.sideOf(e);
            if (other == side || other == TankTeam.NONE) continue;
            if (!vision.isSeenBy(side, e)) continue;
            if (!VisionSystem.clearLine(level, eye, aimPoint(e))) continue;
            seen.add(e);
        }

        // Pick the sighting with the most others within 12 blocks.
        Entity best = null;
        // Starting at 0 means any sighting wins, since each one scores itself.
        double bestScore = 0;
        for (Entity e : seen) {
            double score = 0;
            for (Entity o : seen) {
                // 144 is 12 squared, so these are the sightings within 12 blocks, the entity
                // itself included.
                if (o.m_20280_(e) >= 144) continue;
                // Moving tanks count for less.
                score += o instanceof TankEntity t && t.getServerSpeed() > 0.05 ? 0.3 : 1;
            }
            if (score > bestScore) { bestScore = score; best = e; }
        }
        if (best == null) return;

        String answer = MatchManager.get(level).commander(side).fireControl()
                .request(level, best.m_20182_(), null);
        // Accepted: wait longer before asking again.
        if (answer.endsWith("accepted")) callTimer = 300;
    }

    // --- reacting to being hurt -----------------------------------------

    void onAttacked(@Nullable Entity by) {
        if (by == null) return;
        // A shot from someone riding a tank counts as a shot from the tank.
        Entity root = by.m_20202_() instanceof TankEntity t ? t : by;
        // Being hit only sets a target when the soldier has none, so he does not switch off a
        // fight in progress.
        if (target == null && canEngage(root) && clearShot(root)) target = root;
        // 70% of hits send him to cover unless he already holds one.
        if (coverTimer <= 0 && soldier.m_217043_().m_188501_() < 0.7f)
            seekCover(root.m_20182_());
    }

    @Nullable
    Vec3 coverSpot() { return coverTimer > 0 ? cover : null; }

    // --- cover and positioning ------------------------------------------

    /** Where this soldier stands while his task is HOLD, by his slot; null otherwise. */
    @Nullable
    private Vec3 post() {
        // Posts apply only to a HOLD task with no squad order, and slots beyond the posts list get
        // none.
        if (task == null || order != null || task.mode() != UnitTask.Mode.HOLD || task.posts() == null) return null;
        int slot = soldier.getSlot();
        return slot < task.posts().size() ? task.posts().get(slot) : null;
    }

    /**
     * Steps a soldier sideways out of the line of fire of a friendly tank that
     * is engaging.
     */
    private void keepOutOfLineOfFire(ServerLevel level) {
        // Only one dodge is planned at a time; a new one can start once the 40 ticks run out.
        if (dodgeTimer > 0) return; // already moving - do not replan every 10 ticks
        TankTeam side = soldier.getTeamSide();
        for (TankEntity t : level.m_6443_(TankEntity.class,
                soldier.m_20191_().m_82377_(25, 6, 25),
                tank -> tank.m_6084_() && tank.getTeamSide() == side && tank.isEngaging())) {
            Vec3 muzzle = t.muzzlePosition();
            Vec3 dir = t.gunDirection();
            Vec3 rel = soldier.m_20182_().m_82520_(0, 1, 0).m_82546_(muzzle);
            double along = rel.m_82526_(dir);
            // Distance along the barrel; points up to a block behind the muzzle still count.
            if (along < -1 || along > 25) continue; // behind the gun, or too far to matter
            Vec3 across = rel.m_82546_(dir.m_82490_(along));
            // Outside a cone widening by 0.21 per block is clear.
            if (across.m_82553_() > 1.5 + Math.max(0, along) * 0.21) continue;
            // Step out perpendicular to the line of fire, toward the nearer side.
            Vec3 flat = new Vec3(across.f_82479_, 0, across.f_82481_);
            // Standing exactly on the line gives no side to step to, so he steps to the gun's left
            // instead.
            if (flat.m_82556_() < 1.0E-4) flat = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            // The dodge point is four blocks out and is kept until dodgeTimer runs out or he
            // reaches it.
            dodge = soldier.m_20182_().m_82549_(flat.m_82541_().m_82490_(4));
            dodgeTimer = 40;
            return;
        }
    }

    /**
     * Non-bazooka soldiers take cover from an enemy tank their side can see
     * nearby.
     */
    private void watchForTanks(ServerLevel level) {
        if (coverTimer > 0 || soldier.getRole() == SoldierRole.BAZOOKA) return;
        TankTeam side = soldier.getTeamSide();
        VisionSystem vision = VisionSystem.get(level);
        for (TankEntity t : level.m_6443_(TankEntity.class,
                soldier.m_20191_().m_82377_(TANK_SCARE, 12, TANK_SCARE),
                tank -> tank.m_6084_() && tank.getTeamSide() != side
                        && tank.getTeamSide() != TankTeam.NONE)) {
            if (!vision.isSeenBy(side, t)) continue;
            seekCover(t.m_20182_());
            return;
        }
    }

    /**
     * Picks a nearby spot to hide from {@code threat}: out of its sight, with a
     * wall towards it or among leaves, not already taken by a squadmate and
     * not much closer to the threat.
     */
    private void seekCover(Vec3 threat) {
        ServerLevel level = (ServerLevel) soldier.m_9236_();
        RandomSource r = soldier.m_217043_();
        // A soldier at his post stays there.
        Vec3 post = post();
        // Only a soldier already within 1.5 blocks of his post treats it as cover.
        if (post != null && flat(post) < 1.5) {
            cover = post;
            coverTimer = 100 + r.m_188503_(60);
            return;
        }
        Vec3 threatEye = threat.m_82520_(0, 1.6, 0);
        Vec3 toThreat = new Vec3(threat.f_82479_ - soldier.m_20185_(), 0, threat.f_82481_ - soldier.m_20189_());
        // Zero when the threat is straight above him; wallTowards then reports no wall.
        toThreat = toThreat.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : toThreat.m_82541_();
        // Spots held by squadmates, so a squad doesn't pile into one spot.
        List<Vec3> taken = new ArrayList<>();
        for (SoldierEntity s : level.m_6443_(SoldierEntity.class,
                soldier.m_20191_().m_82400_(13), ally -> ally != soldier
                        && ally.getTeamSide() == soldier.getTeamSide())) {
            Vec3 c = s.coverSpot();
            // A squadmate without cover blocks the spot he is standing on.
            taken.add(c != null ? c : s.m_20182_());
        }
        Vec3 best = null;
        // A spot must score above 0.8 to be taken; otherwise he takes cover where he stands.
        double bestScore = 0.8;
        for (int i = 0; i < 20; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            double dist = 2 + r.m_188500_() * 8;
            int x = Mth.m_14107_(soldier.m_20185_() + Math.cos(ang) * dist);
            int z = Mth.m_14107_(soldier.m_20189_() + Math.sin(ang) * dist);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - soldier.m_20186_()) > 4) continue; // too far up or down
            BlockPos feet = new BlockPos(x, y, z);
            // Both the spot and the block under it must be dry.
            if (!level.m_6425_(feet.m_7495_()).m_76178_() || !level.m_6425_(feet).m_76178_()) continue;
            if (!standable(level, feet)) continue;
            Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
            boolean free = true;
            // 2.25 is 1.5 squared, the least spacing between two soldiers' cover.
            for (Vec3 t : taken) if (t.m_82557_(spot) < 2.25) free = false; // 1.5 blocks
            if (!free) continue;
            Vec3 eye = spot.m_82520_(0, 1.2, 0);
            double score = 0;
            if (!VisionSystem.clearLine(level, eye, threatEye)) score += 3;
            if (wallTowards(level, feet, toThreat)) score += 1.5;
            score += foliage(level, feet) * 2.5;
            score -= dist * 0.12; // the walk there is itself exposure
            // A spot closer to the threat than he is now costs half a point.
            if (threat.m_82557_(eye) < threat.m_82557_(soldier.m_20182_())) score -= 0.5;
            // The eye is stored lowered by 1.2, which puts the cover back at ground level.
            if (score > bestScore) { bestScore = score; best = eye.m_82492_(0, 1.2, 0); }
        }
        cover = best != null ? best : soldier.m_20182_();
        coverTimer = 100 + r.m_188503_(60);
    }

    /** Feet and head space are free of collision, and the ground around
     *  doesn't drop away by more than a block on two or more sides. */
    private static boolean standable(ServerLevel level, BlockPos feet) {
        if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) return false;
        if (!level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_())
            return false;
        int lower = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = feet.m_121945_(d);
            if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    n.m_123341_(), n.m_123343_()) < feet.m_123342_() - 1) lower++;
        }
        // Dropping more than a block on two or more sides counts as a ledge or pillar and is
        // refused.
        return lower < 2;
    }

    /** Whether a solid block stands next to {@code feet}, at feet or head
     *  height, on the side facing the threat. */
    private static boolean wallTowards(ServerLevel level, BlockPos feet, Vec3 toThreat) {
        if (toThreat == Vec3.f_82478_) return false;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Only neighbours whose offset points at least 0.5 toward the threat count, which
            // rules out side and rear blocks.
            if ((dx == 0 && dz == 0) || dx * toThreat.f_82479_ + dz * toThreat.f_82481_ < 0.5) continue;
            for (int h = 0; h <= 1; h++) {
                BlockPos p = feet.m_7918_(dx, h, dz);
                if (level.m_8055_(p).m_60838_(level, p)) return true;
            }
        }
        return false;
    }

    /** Share of tagged plant blocks in the 3x3x3 box around {@code at}, 0..1. */
    private static float foliage(ServerLevel level, BlockPos at) {
        int leafy = 0, n = 0;
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-1, 0, -1), at.m_7918_(1, 2, 1))) {
            n++;
            BlockState s = level.m_8055_(p);
            if (s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_) || s.m_204336_(BlockTags.f_13073_)
                    || s.m_204336_(BlockTags.f_13041_)) leafy++;
        }
        // 35% plant blocks of the 27 (about 10) already gives the full score of 1.
        return Math.min(1f, leafy / (n * 0.35f));
    }

    private void move(ServerLevel level) {
        // The stance is applied once in the finally block, whichever way this returns.
        boolean crouch = false;
        try {
        // Dodging a friendly tank's fire comes first.
        if (dodgeTimer > 0 && dodge != null) {
            dodgeTimer--;
            // Once within a block of the dodge point he stops dodging for the rest of the timer
            // and carries on below.
            if (flat(dodge) > 1) { walkTo(level, dodge, 1.3); return; }
        }
        // Run to cover, then crouch there.
        if (coverTimer > 0 && cover != null) {
            coverTimer--;
            if (flat(cover) > 1.2) { walkTo(level, cover, 1.3); return; }
            stop();
            crouch = true;
            return;
        }

        // A squad order hides the task's mode; everything without a task moves in plain MOVE mode.
        UnitTask.Mode mode = task != null && order == null ? task.mode() : UnitTask.Mode.MOVE;
        boolean pushing = mode == UnitTask.Mode.ASSAULT || mode == UnitTask.Mode.RETREAT
                || order != null && order.type() == SquadOrder.Type.MOVE;

        // With a target and no push on, stop and fight.
        if (target != null && !pushing) {
            // A bazooka closes in on a tank that is too far away.
            if (soldier.getRole() == SoldierRole.BAZOOKA && target.m_20270_(soldier) > 40)
                { walkTo(level, target.m_20182_(), 1.1); return; }
            stop();
            crouch = true;
            return;
        }
        if (goal == null) { stop(); return; }

        Vec3 post = post();
        Vec3 dest = post != null ? post : spot(goal);
        double stand = flat(dest);
        // Close enough is holding.
        if (stand < (post != null ? 0.7 : holdRadius())) {
            stop();
            crouch = true;
            if (task != null && task.face() != null)
                soldier.m_21563_().m_24964_(task.face().m_82520_(0, 1.5, 0));
            return;
        }

        // A soldier ahead of his squad waits for a while, then carries on.
        if (straggling(level, dest) && mode != UnitTask.Mode.RETREAT) {
            // He waits up to 200 ticks, then walks another 200 before the counter resets and he
            // may wait again.
            if (straggleWait < STRAGGLE_PATIENCE) { straggleWait++; stop(); return; }
            if (++straggleWait > STRAGGLE_PATIENCE * 2) straggleWait = 0;
        } else straggleWait = 0;

        walkTo(level, dest, switch (mode) {
            case RETREAT -> 1.35;
            case ASSAULT -> 1.2;
            default -> 1.0;
        });
        } finally {
            soldier.setCrouching(crouch);
        }
    }

    /** True when this soldier is more than {@link #STRAGGLE} blocks closer to
     *  {@code dest} than his squad's average. */
    private boolean straggling(ServerLevel level, Vec3 dest) {
        List<SoldierEntity> squad = Forces.of(level).squad(soldier.getSquad());
        if (squad.size() < 2) return false;
        double sum = 0;
        for (SoldierEntity s : squad) sum += Math.sqrt(s.m_20182_().m_82557_(dest));
        double mean = sum / squad.size();
        // Distances are real lengths, so the squad mean is in blocks and comparable to STRAGGLE.
        return Math.sqrt(soldier.m_20182_().m_82557_(dest)) < mean - STRAGGLE;
    }

    private void stop() {
        if (!soldier.m_21573_().m_26571_()) soldier.m_21573_().m_26573_();
        hopTimer = 0;
        stuckTimer = 0;
        // Resetting the sample stops time spent standing still from counting as being stuck.
        lastCheck = soldier.m_20182_();
    }

    /**
     * One leg of the walk. Goals beyond HOP are walked in stages so each path
     * search stays short.
     */
    private void walkTo(ServerLevel level, Vec3 dest, double speed) {
        checkStuck(level);
        // Replans every 20 ticks while a path is running, and about 10 ticks sooner once the
        // navigator is idle.
        if (--hopTimer > (soldier.m_21573_().m_26571_() ? 10 : 0)) return;
        hopTimer = 20;

        // Right after getting stuck, head straight for the destination.
        Vec3 way = sidestepTimer > 0 ? dest : waypoint(level, dest);
        // sidestepTimer drops by 20 per replan, so 40 means two straight-line legs.
        if (sidestepTimer > 0) sidestepTimer -= 20;

        Vec3 to = way.m_82546_(soldier.m_20182_());
        double d = to.m_165924_();
        // Only the first 28 blocks toward the waypoint are pathed; at 100 blocks away the hop
        // lands 28 blocks along the line.
        Vec3 hop = d > HOP ? soldier.m_20182_().m_82520_(to.f_82479_ / d * HOP, 0, to.f_82481_ / d * HOP) : way;

        int x = Mth.m_14107_(hop.f_82479_), z = Mth.m_14107_(hop.f_82481_);
        // Put the target on the surface, or there may be no path at all.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        Path path = soldier.m_21573_().m_26524_(x, y, z, 1);
        // No path: try a random point nearby instead.
        if (path == null) {
            double ang = soldier.m_217043_().m_188500_() * Math.PI * 2;
            int nx = Mth.m_14107_(hop.f_82479_ + Math.cos(ang) * 6);
            int nz = Mth.m_14107_(hop.f_82481_ + Math.sin(ang) * 6);
            // The fallback lands 6 blocks away at the original height and accepts ending within 2
            // blocks.
            path = soldier.m_21573_().m_26524_(nx, y, nz, 2);
        }
        if (path != null) soldier.m_21573_().m_26536_(path, speed);
    }

    /**
     * Every 60 ticks of walking, checks whether the soldier moved at least a
     * block. If not, he first tries to cut through what is in his way, then
     * walks to open ground or a random nearby point, and after five failures
     * is moved onto open ground.
     */
    private void checkStuck(ServerLevel level) {
        if (++stuckTimer < 60) return;
        stuckTimer = 0;
        double moved = soldier.m_20182_().m_82554_(lastCheck);
        lastCheck = soldier.m_20182_();
        if (moved < 1) {
            if (cutThrough(level)) {
                hopTimer = 0; // the way is open now
                return;
            }
            route = null; // replan from scratch
            hopTimer = 30;
            stuckChecks++;
            BlockPos out = stuckChecks >= 3 ? openGround(level) : null;
            // From the third failure he walks to open ground; at the fifth he is teleported there.
            if (out != null && stuckChecks >= 5) {
                soldier.m_6021_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5);
                soldier.m_21573_().m_26573_();
                stuckChecks = 0;
            } else if (out != null) {
                soldier.m_21573_().m_26519_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5, 1.1);
            } else {
                RandomSource r = soldier.m_217043_();
                soldier.m_21573_().m_26519_(
                        soldier.m_20185_() + r.m_188503_(11) - 5.0, soldier.m_20186_(), soldier.m_20189_() + r.m_188503_(11) - 5.0, 1.1);
            }
            sidestepTimer = 40;
        } else stuckChecks = 0;
    }

    /** Breaks tagged blocks directly ahead on the way to the next waypoint. */
    private boolean cutThrough(ServerLevel level) {
        Vec3 way = goal == null ? null : waypoint(level, goal);
        if (way == null) return false;
        Vec3 dir = way.m_82546_(soldier.m_20182_());
        double len = dir.m_165924_();
        if (len < 1) return false;
        dir = new Vec3(dir.f_82479_ / len, 0, dir.f_82481_ / len);
        boolean cut = false;
        // Checks at 1, 1.75 and 2.5 blocks ahead and stops after the first distance where anything
        // was cut.
        for (double ahead = 1; ahead <= 2.5 && !cut; ahead += 0.75) {
            BlockPos feet = BlockPos.m_274561_(soldier.m_20185_() + dir.f_82479_ * ahead,
                    soldier.m_20186_() + 0.2, soldier.m_20189_() + dir.f_82481_ * ahead);
            for (BlockPos p : new BlockPos[]{feet, feet.m_7494_(), feet.m_6630_(2)}) {
                if (level.m_8055_(p).m_204336_(BlockTags.f_13035_)) {
                    level.m_46953_(p, false, soldier);
                    cut = true;
                }
            }
            // Tell the nav grid the terrain here changed.
            if (cut) {
                NavGrid grid = NavGrid.existing(level);
                if (grid != null) grid.markChanged(feet);
            }
        }
        if (cut) soldier.m_6674_(InteractionHand.MAIN_HAND);
        return cut;
    }

    /** A dry, free spot on natural ground in rings of 3 to 12 blocks around the soldier, or null. */
    @Nullable
    private BlockPos openGround(ServerLevel level) {
        BlockPos at = soldier.m_20183_();
        for (int r = 3; r <= 12; r += 3) for (int i = 0; i < 12; i++) {
            // Adding r turns each ring so rings do not line up on the same twelve bearings.
            double a = i * Math.PI / 6 + r; // different ring for every r
            int x = at.m_123341_() + (int) Math.round(Math.cos(a) * r);
            int z = at.m_123343_() + (int) Math.round(Math.sin(a) * r);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            BlockState ground = level.m_8055_(feet.m_7495_());
            boolean natural = ground.m_204336_(BlockTags.f_144274_) || ground.m_204336_(BlockTags.f_13029_)
                    || ground.m_60713_(Blocks.f_49994_) || ground.m_60713_(Blocks.f_152481_)
                    || ground.m_60713_(Blocks.f_50440_);
            if (natural && level.m_6425_(feet).m_76178_()
                    && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_())
                return feet;
        }
        return null;
    }

    /**
     * The point to actually walk to: the next node of the task's path, or of a
     * route planned across the map when the destination is far or across a
     * river.
     */
    private Vec3 waypoint(ServerLevel level, Vec3 dest) {
        // The task's own path, joined at its nearest node.
        if (task != null && order == null && task.path() != null && !task.path().isEmpty()) {
            // Identity comparison: the route is rejoined only when the task hands over a different
            // path list.
            if (route != task.path()) { route = task.path(); routeAt = nearestAhead(route); }
            return follow(dest);
        }
        MapLayout map = BattlefieldData.get(level).builtLayout();
        // Off the map, or the goal is: don't invent a route.
        if (map == null || !map.contains(soldier.m_20185_(), soldier.m_20189_())
                || !map.contains(dest.f_82479_, dest.f_82481_)) return dest;
        // Goals under 40 blocks are walked to directly unless a river lies between.
        if (flat(dest) < ROUTE_MIN && !map.graph.crossesRiver(soldier.m_20182_(), dest))
            return dest;
        // Replan when there is no route, the next node is far off, or the goal moved.
        boolean lost = route != null && routeAt < route.size()
                && flat(route.get(routeAt)) > ROUTE_LOST;
        // 256 is 16 squared, so a goal moving more than 16 blocks from the planned one forces a
        // replan.
        if (route == null || lost || routeGoal.m_82557_(dest) > 256) {
            List<Vec3> axis = AxisPlanner.route(level, soldier.m_20182_(), dest,
                    AxisPlanner.Request.quick(AxisPlanner.Profile.FOOT, soldier.getSquad()));
            // The map graph is used only when the axis planner finds no route.
            route = axis != null ? axis : map.graph.route(soldier.m_20182_(), dest, soldier.getSquad());
            routeGoal = dest;
            routeAt = 0;
        }
        return follow(dest);
    }

    private Vec3 follow(Vec3 dest) {
        while (routeAt < route.size() && flat(route.get(routeAt)) < NODE_REACHED) routeAt++;
        return routeAt < route.size() ? route.get(routeAt) : dest;
    }

    /**
     * Join a path at the node closest to this soldier rather than the first
     * node, so he doesn't retrace nodes already behind him.
     */
    private int nearestAhead(List<Vec3> path) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < path.size(); i++) {
            double d = flat(path.get(i));
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    private double flat(Vec3 p) {
        double dx = p.f_82479_ - soldier.m_20185_(), dz = p.f_82481_ - soldier.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The enemy this soldier is currently fighting, or null. */
    @Nullable
    Entity target() { return target; }
}
