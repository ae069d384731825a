package com.c137.mtccraft.entity;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.game.ai.AxisPlanner;
import com.c137.mtccraft.game.ai.NavGrid;
import com.c137.mtccraft.game.ai.PathService;
import com.c137.mtccraft.game.ai.UnitTask;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.game.map.MapLayout;
import com.c137.mtccraft.game.weapons.Firearms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side driving and fire control for an AI-crewed tank. A squad order
 * decides where to go when there is one; otherwise the unit's task, or else the
 * nearest flag worth taking or defending. Targets are only engaged when this
 * tank's team can see them. The brain drives through the same forward/turn/aim
 * outputs the tank reads from a player.
 */
public class TankBrain {

    private final TankEntity tank;
    // Control outputs, read by the tank each tick.
    float forward;
    float turn;
    float aimYaw = Float.NaN;
    float aimPitch;

    @Nullable
    private Entity target;
    @Nullable
    private Vec3 goal;
    private int thinkTimer;
    private int reverseTimer;
    private int stuckTimer;
    private Vec3 lastCheck = Vec3.f_82478_;
    /** The current squad order, if any. */
    @Nullable
    private SquadOrder order;

    /** Where the order's target was seen last, so pursuit survives a lost sight line. */
    @Nullable
    private Vec3 lastKnown;

    /** The unit's assigned task, used when there is no squad order. */
    @Nullable
    UnitTask task;
    @Nullable
    private Vec3 detour;
    private int detourTimer;
    private int stuckCount;
    /** Broad route towards the goal. */
    @Nullable
    private List<Vec3> route;
    private int routeAt;
    private int routeAge;
    private boolean straightOpen = true;
    private int straightCheck;
    @Nullable
    private Vec3 straightFor;
    /** The goal the current route was planned for. */
    private Vec3 routeGoal = Vec3.f_82478_;
    private final ArrayDeque<Vec3> track = new ArrayDeque<>();
    @Nullable
    private Entity tracked;
    /** Ticks between two tanks of one side leaving their base. */
    private static final int DEPARTURE_GAP = 25;
    /** Game time at which a tank of each side last left its base. */
    private static final Map<TankTeam, Long> lastDeparture = new EnumMap<>(TankTeam.class);
    private int yieldTimer;
    /** Per-tank weight on the flag tie-break, so tanks spread over different flags. */
    private final double flagBias;
    /** Minimum range of indirect fire. */
    private static final double MIN_INDIRECT = 25.0;
    /** Enemy HQ to lay on when there is nothing else to shoot. */
    @Nullable
    private Vec3 hqAim;
    private int blockedTicks;

    private static final double QUIET_RANGE = 128.0;
    /** Ticks after a downshift before upshifting again. */
    private static final int UPSHIFT_HOLD = 60;

    private static final double ENGAGE_TANK_RANGE = 35.0;
    private static final double HOLD_RADIUS_FRACTION = 0.45;
    private static final double FOLLOW_DISTANCE = 10.0;
    private static final double ROUTE_MIN = 48.0;
    private static final double NODE_REACHED = 7.0;
    private static final double ROUTE_LOST = 60.0;
    private static final double SPACING_LOOK = 14.0;
    private static final double CONVOY_GAP = 10.0;
    private static final double PARK_RING = 5.0;
    private float reverseTurn;
    private float lastSpeed;
    private int upshiftHold;
    /** Ticks this vehicle has spent boxed in by friendlies. */
    private int waitTicks;

    TankBrain(TankEntity tank) {
        this.tank = tank;
        // Bias in [15, 55): the per-flag hash step (0..6) is scaled by this, so tanks disagree on
        // near ties.
        this.flagBias = 15.0 + tank.m_9236_().f_46441_.m_188500_() * 40.0;
    }

    @Nullable
    Entity target() {
        return target;
    }

    void tick(ServerLevel level) {
        // A crew that already climbed in should not be staring at a silent engine.
        if (tank.getEngineState() == 0) tank.aiStartEngine();

        // Re-plan on a stagger; with no player near, think less often.
        if (--thinkTimer <= 0) {
            checkOrder(level);
            target = tank.isArmed() ? orderedTarget(level) : null;
            if (target == null && tank.isArmed()) target = findTarget(level);
            // Thinks every 10 ticks while engaged or with a player within 128 blocks, else every
            // 20 to 24; the id-based offset spreads idle tanks over different ticks.
            thinkTimer = target == null && level.m_45930_(tank, QUIET_RANGE) == null ? 20 + Math.floorMod(tank.m_19879_(), 5) : 10;

            // With nobody to shoot at, a cannon or an indirect weapon lays on the enemy HQ when it can.
            Weapon w = tank.getSpec().weapon();
            // The HQ aim is only recomputed on think ticks and cleared whenever a target exists.
            hqAim = (target == null && (w == Weapon.CANNON || w.indirect)) ? enemyHqInSight(level) : null;

            // Priority: squad order, then task destination, then the commander's own choice; goal
            // may end up null.
            goal = order != null ? orderGoal(level) : (task != null ? task.dest() : chooseGoal(level));
        }
        // Laying on the HQ bypasses aim(), so aimYaw is not reset to NaN while there is no target.
        if (target == null && hqAim != null) shell(hqAim);
        else aim();
        steer(level);
        workGears();
    }

    /** Whether a squad order is active. */
    boolean hasOrder() {
        return order != null;
    }

    /** Issue a squad order. {@link SquadOrder.Type#CLEAR} drops the current one. */
    void setOrder(SquadOrder order) {
        this.order = order.type() == SquadOrder.Type.CLEAR ? null : order;
        lastKnown = null;
        // Zero makes the next tick re-plan at once.
        thinkTimer = 0; // act on it now, not whenever the timer next runs out
        tank.showOrder(this.order);
    }

    /** Drops the order once it is done or its subject is gone. */
    private void checkOrder(ServerLevel level) {
        if (order == null) return;
        boolean done = switch (order.type()) {
            // A capture order ends when the flag is gone or already held by this side.
            case CAPTURE -> { var f = flagAt(level, order.pos()); yield f == null || f.owner == tank.getTeamSide(); }
            // An attack order ends only when its target is gone or dead, not when it is out of
            // sight.
            case ATTACK -> { var e = level.m_6815_(order.target()); yield e == null || !e.m_6084_(); }
            case FOLLOW -> { var p = level.m_46003_(order.issuer()); yield p == null || !p.m_6084_(); }
            default -> false;
        };
        if (done) {
            order = null;
            tank.showOrder(null);
        }
    }

    /** The ATTACK order's target, while the team can see it. */
    private @Nullable Entity orderedTarget(ServerLevel level) {
        if (order == null || order.type() != SquadOrder.Type.ATTACK) return null;
        Entity e = level.m_6815_(order.target());
        // Out of sight returns null but keeps the old lastKnown, so the tank drives to where it
        // was last seen.
        if (e == null || !VisionSystem.get(level).isSeenBy(tank.getTeamSide(), e)) return null;
        lastKnown = e.m_20182_();
        return e;
    }

    /** Where an order wants the vehicle, or null when there is no such place. */
    private @Nullable Vec3 orderGoal(ServerLevel level) {
        // Only called with a non-null order.
        return switch (order.type()) {
            case MOVE -> Vec3.m_82539_(order.pos());
            case CAPTURE -> { var f = flagAt(level, order.pos()); yield f == null ? null : f.centre(); }
            // Drive to where it was last seen.
            case ATTACK -> lastKnown != null ? lastKnown : Vec3.m_82539_(order.pos());
            case FOLLOW -> { var p = level.m_46003_(order.issuer()); yield p == null ? null : p.m_20182_(); }
            default -> null;
        };
    }

    private static @Nullable MatchManager.Flag flagAt(ServerLevel level, BlockPos pos) {
        for (var f : MatchManager.get(level).flags()) if (f.pos.equals(pos)) return f;
        return null;
    }

    private @Nullable Entity findTarget(ServerLevel level) {
        TankTeam side = tank.getTeamSide();
        Weapon weapon = tank.getSpec().weapon();
        // Indirect weapons use their own reach; direct fire is capped at the AI range.
        double range = weapon.indirect ? weapon.reach(Config.AI_RANGE.get()) : Math.min(Config.AI_RANGE.get(), weapon.reach(Config.AI_RANGE.get()));
        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        // Vertical search reach is 64 for indirect fire and 24 otherwise.
        AABB area = tank.m_20191_().m_82377_(range, weapon.indirect ? 64.0 : 24.0, range);
        // Sights are per team; this answers "can OUR team see it", not whether anyone can.
        VisionSystem vision = VisionSystem.get(level);
        for (Entity e : level.m_6249_(tank, area, e -> e.m_6084_() && !e.m_5833_())) {
            if (tank.isSelf(e)) continue;
            if (e instanceof TankHullPart) continue; // hull parts belong to a tank

            TankTeam other;
            boolean isTank = false;
            if (e instanceof TankEntity t) {
                // An empty tank that no AI drives is no threat.
                if (t.m_20197_().isEmpty() && !t.isAi()) continue;
                other = t.getTeamSide();
                isTank = true;
            } else if (e instanceof Player p && !p.m_20159_() && !p.m_7500_()) {
                other = TankTeam.of(p);
            } else if (e instanceof SoldierEntity s && !s.m_20159_()) {
                other = s.getTeamSide();
            } else continue;

            if (!side.isHostileTo(other)) continue;
            // Unaffiliated entities are only targets when the config allows attacking them.
            if (other == TankTeam.NONE && !Config.AI_ATTACK_NO_TEAM.get()) continue;
            double d = e.m_20270_(tank);
            if (d > range) continue;
            if (!vision.isSeenBy(side, e)) continue;
            // Indirect fire needs its minimum range; direct fire needs a line of sight.
            if (weapon.indirect ? (d < MIN_INDIRECT) : !canSee(e)) continue;
            // A heavy MG cannot hurt an MBT, and an ATGM is only for tanks.
            boolean mbt = e instanceof TankEntity t && t.getSpec().category() == UnitCategory.MBT;
            if ((weapon == Weapon.HMG && mbt) || (weapon == Weapon.ATGM && !isTank)) {
                continue;
            }

            // Score is distance, lower wins; anti-personnel weapons make tanks 2.5 times farther,
            // others make them 0.6 times nearer.
            double score = isTank ? d * (weapon.antiPersonnel() ? 2.5 : 0.6) : d;
            // Indirect fire prefers infantry in groups.
            if (weapon.indirect && !isTank) score /= menAround(e);
            // Players first.
            if (e instanceof Player) score *= 0.75;
            // A bazooka close by is the most urgent threat.
            if (e instanceof SoldierEntity s && s.getRole() == SoldierRole.BAZOOKA && d < 30) {
                // A bazooka soldier under 30 blocks scores at 40% of its distance.
                score *= 0.4;
            }
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    private boolean canSee(Entity e) {
        // The sight line starts 2.9 above the hull, so targets the gun could reach over low cover
        // still count as seen.
        Vec3 from = tank.hullPoint(0, 2.9, 0);
        Vec3 to = aimPoint(e);
        // Only block colliders block sight; fluids and entities do not.
        return tank.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank))
                .m_6662_() == HitResult.Type.MISS;
    }

    private static Vec3 aimPoint(Entity e) {
        // Tanks are aimed at a fixed 1.2 above their base; others at 60% of their height.
        return e instanceof TankEntity ? e.m_20182_().m_82520_(0, 1.2, 0) : e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
    }

    /**
     * Lay the main gun on the target and fire when on aim. Indirect weapons and
     * machine guns/missiles have their own paths.
     */
    private void aim() {
        if (target == null || !target.m_6084_()) {
            target = null;
            aimYaw = Float.NaN;
            return;
        }
        Weapon weapon = tank.getSpec().weapon();
        if (weapon.indirect) {
            lob(target);
            return;
        }
        if (weapon != Weapon.CANNON) {
            aimBurst(weapon);
            return;
        }
        boolean armour = target instanceof TankEntity;
        boolean player = target instanceof Player;
        ShellType ammo = armour ? ShellType.AP : ShellType.HE;
        if (tank.getLoadedAmmo() == null) {
            tank.aiSelectAmmo(ammo);
        }
        Vec3 vel = leadVelocity();
        Vec3 muzzle = tank.muzzlePosition();
        // Infantry rate a shell only when they are players, standing still or bunched up.
        boolean worthShell = armour || player || vel.m_165924_() < 0.05 || menAround(target) >= 2;
        // A shell at infantry goes at their feet.
        Vec3 at = !armour && worthShell ? target.m_20182_().m_82520_(0, 0.2, 0) : aimPoint(target);
        double speed = tank.getSelectedAmmo().speed;
        // Lead is one pass: flight time from the straight-line distance, then the target is moved
        // by its per-tick velocity times that time, horizontally only.
        double t = at.m_82554_(muzzle) / speed;
        at = at.m_82520_(vel.f_82479_ * t, 0, vel.f_82481_ * t);
        Vec3 d = at.m_82546_(muzzle);
        double horiz = d.m_165924_();
        t = horiz / speed;
        // Ballistic drop approximated as 0.01 * t² with t the flight time in ticks over the
        // horizontal distance; e.g. 60 blocks at speed 3 gives t = 20 and a 4-block drop added to
        // the aim height.
        double drop = 0.01 * t * t;
        // 57.2957763671875 converts radians to degrees; atan2(-dx, dz) matches the entity yaw
        // convention, where yaw 0 faces +Z.
        aimYaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875);
        // Pitch is negative when aiming up, so the drop raises the aim by making the pitch more
        // negative.
        aimPitch = (float) (-Mth.m_14136_(d.f_82480_ + drop, horiz) * 57.2957763671875);
        // The gun's world yaw is hull yaw plus turret yaw; the wrapped difference keeps the error
        // within -180..180 so 359 vs 1 reads as 2 degrees.
        float yawErr = Math.abs(Mth.m_14177_(tank.m_146908_() + tank.getTurretYaw() - aimYaw));
        float pitchErr = Math.abs(tank.getGunPitch() - clampPitch(aimPitch));
        // Aim angles are still published before this check so the turret keeps tracking a target
        // it may not fire on.
        if (!canSee(target) || friendInTheWay(target)) return;
        if (!armour) {
            // Coax fires even when the target is not worth a shell; players get a wider 15 degree
            // cone than other infantry.
            if (yawErr < (player ? 15f : 6f) && target.m_20270_(tank) < 80f) tank.aiCoax(aimPoint(target), player);
            if (!worthShell) return;
        }
        // Against infantry the tolerance widens at short range.
        float tol = armour ? 1.5f : (float) Math.max(1.5, Math.toDegrees(Math.atan2(2.0, Math.max(1.0, horiz))));
        // Pitch tolerance is 60% of the yaw tolerance but never below 1.5 degrees.
        if (tank.getLoadedAmmo() != null && yawErr < tol && pitchErr < Math.max(1.5f, tol * 0.6f)) tank.aiFire();
    }

    private float clampPitch(float pitch) {
        Weapon w = tank.getSpec().weapon();
        return Mth.m_14036_(pitch, -w.maxUp, w.maxDown);
    }

    /** Aim and fire a machine gun or missile launcher at the target. */
    private void aimBurst(Weapon weapon) {
        boolean armour = target instanceof TankEntity;
        // HEAT missiles are chosen only against tanks and only while HEAT rounds remain.
        boolean missile = tank.getSpec().missileRound(ShellType.HEAT) && armour && tank.getAmmo(ShellType.HEAT) > 0;
        if (tank.getLoadedAmmo() == null) {
            tank.aiSelectAmmo(missile ? ShellType.HEAT : tank.mainAmmo());
        }
        boolean guided = tank.getSpec().missileRound(tank.getSelectedAmmo());
        Vec3 muzzle = tank.muzzlePosition();
        Vec3 at = aimPoint(target);
        // Speed 0 marks hitscan bullets; guided rounds use the ATGM speed only to skip lead and
        // drop below.
        double speed = guided ? Weapon.ATGM.speed : weapon.bullets() ? 0.0 : weapon.speed;
        // No lead for bullets or guided rounds.
        if (speed > 0 && !guided) {
            Vec3 vel = leadVelocity();
            double t = at.m_82554_(muzzle) / speed;
            at = at.m_82520_(vel.f_82479_ * t, 0, vel.f_82481_ * t);
        }
        Vec3 d = at.m_82546_(muzzle);
        double horiz = d.m_165924_();
        // Drop here uses the weapon's own gravity (0.5·g·t²), unlike the fixed 0.01 factor used
        // for cannon shells.
        double drop = speed > 0 && !guided ? 0.5 * weapon.gravity * Math.pow(horiz / speed, 2.0) : 0.0;
        aimYaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875);
        aimPitch = (float) (-Mth.m_14136_(d.f_82480_ + drop, horiz) * 57.2957763671875);
        if (!canSee(target) || friendInTheWay(target)) return;
        float yawErr = Math.abs(Mth.m_14177_(tank.m_146908_() + tank.getTurretYaw() - aimYaw));
        float pitchErr = Math.abs(tank.getGunPitch() - clampPitch(aimPitch));
        float tol = guided ? 1.5f : weapon.bullets() ? 4f : 2.5f;
        if (tank.getLoadedAmmo() != null && yawErr < tol && pitchErr < tol) tank.aiFire();
        if (hasCoax(armour)) tank.aiCoax(aimPoint(target), target instanceof Player);
    }

    private boolean hasCoax(boolean armour) {
        // Coax is used against non-tanks within 80 blocks, only if the tank has one.
        return !armour && tank.hasCoax() && target.m_20270_(tank) < 80f;
    }

    /**
     * Lob a round onto an entity. The first solution gives the flight time for
     * the lead; the second aims at the led point.
     */
    private void lob(Entity e) {
        Weapon w = tank.getSpec().weapon();
        if (tank.getLoadedAmmo() == null) {
            tank.aiSelectAmmo(tank.mainAmmo());
        }
        Vec3 muzzle = tank.muzzlePosition();
        Vec3 at = e.m_20182_();
        boolean high = w == Weapon.MORTAR;
        float[] sol = Firearms.ballisticAim(muzzle, at, w.speed, w.gravity, high);
        // A NaN pitch means the target is out of ballistic reach; clearing aimYaw tells the tank
        // there is no aim.
        if (Float.isNaN(sol[1])) {
            aimYaw = Float.NaN;
            return;
        }
        // Flight time is horizontal distance over the horizontal component of muzzle speed; sol[1]
        // is a pitch with up negative, hence the negation.
        double flight = at.m_82546_(muzzle).m_165924_() / (w.speed * Math.cos(Math.toRadians(-sol[1])));
        Vec3 vel = leadVelocity();
        at = at.m_82520_(vel.f_82479_ * flight, 0, vel.f_82481_ * flight);
        // Second solve at the led point; if it has no solution the previous aimYaw is kept, unlike
        // the first failure, which clears it.
        sol = Firearms.ballisticAim(muzzle, at, w.speed, w.gravity, high);
        if (Float.isNaN(sol[1])) return;
        aimYaw = sol[0];
        aimPitch = sol[1];
        float yawErr = Math.abs(Mth.m_14177_(tank.m_146908_() + tank.getTurretYaw() - aimYaw));
        float pitchErr = Math.abs(tank.getGunPitch() - clampPitch(aimPitch));
        // Fire only when the required pitch is within the gun's limits, otherwise the round would
        // leave at the clamped angle and fall short.
        if (tank.getLoadedAmmo() != null && yawErr < 1.0f && pitchErr < 0.8f && clampPitch(aimPitch) == aimPitch) {
            tank.aiFire();
        }
    }

    /** The enemy HQ, if this tank's weapon can lay on it from here. */
    private @Nullable Vec3 enemyHqInSight(ServerLevel level) {
        BlockPos hq = MatchManager.get(level).hq(tank.getTeamSide().enemy());
        // An unaffiliated tank has no enemy HQ to lay on.
        if (hq == null || tank.getTeamSide() == TankTeam.NONE) return null;
        Vec3 at = Vec3.m_82512_(hq);
        Weapon w = tank.getSpec().weapon();
        if (w.indirect) {
            // Anywhere between the minimum range and the weapon's reach.
            double d = at.m_82554_(tank.m_20182_());
            // HQ is used as an indirect target only between MIN_INDIRECT and the weapon's reach.
            return (d <= w.reach(Config.AI_RANGE.get()) && d >= MIN_INDIRECT) ? at : null;
        }
        if (at.m_82554_(tank.m_20182_()) > Config.AI_RANGE.get()) return null;
        BlockHitResult hit = level.m_45547_(new ClipContext(tank.hullPoint(0, 2.9, 0), at,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank));
        // The ray may stop on the HQ block itself and still count as sighted.
        return (hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(hq)) ? at : null;
    }

    /** Lay on a fixed point and fire when on target. */
    private void shell(Vec3 at) {
        if (tank.getSpec().weapon().indirect) {
            lobAt(at);
            return;
        }
        if (tank.getLoadedAmmo() == null) {
            tank.aiSelectAmmo(ShellType.AP);
        }
        Vec3 muzzle = tank.muzzlePosition();
        Vec3 d = at.m_82546_(muzzle);
        double horiz = d.m_165924_();
        double t = horiz / tank.getSelectedAmmo().speed;
        // Same 0.01·t² shell drop as in aim(), without lead since the point is fixed.
        double drop = 0.01 * t * t;
        aimYaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875);
        aimPitch = (float) (-Mth.m_14136_(d.f_82480_ + drop, horiz) * 57.2957763671875);
        float yawErr = Math.abs(Mth.m_14177_(tank.m_146908_() + tank.getTurretYaw() - aimYaw));
        float pitchErr = Math.abs(tank.getGunPitch() - clampPitch(aimPitch));
        if (tank.getLoadedAmmo() != null && yawErr < 1.5f && pitchErr < 1.5f) tank.aiFire();
    }

    private void lobAt(Vec3 at) {
        Weapon w = tank.getSpec().weapon();
        if (tank.getLoadedAmmo() == null) {
            tank.aiSelectAmmo(tank.mainAmmo());
        }
        float[] sol = Firearms.ballisticAim(tank.muzzlePosition(), at, w.speed, w.gravity, w == Weapon.MORTAR);
        if (Float.isNaN(sol[1])) return;
        aimYaw = sol[0];
        aimPitch = sol[1];
        float yawErr = Math.abs(Mth.m_14177_(tank.m_146908_() + tank.getTurretYaw() - aimYaw));
        float pitchErr = Math.abs(tank.getGunPitch() - clampPitch(aimPitch));
        if (tank.getLoadedAmmo() != null && yawErr < 1.0f && pitchErr < 0.8f) tank.aiFire();
    }

    /** The target's average velocity per tick over the last ten ticks. */
    private Vec3 leadVelocity() {
        // A new target restarts the history so its velocity is not mixed with the previous
        // target's positions.
        if (target != tracked) {
            track.clear();
            tracked = target;
        }
        // The track holds at most 11 positions, so the average spans 10 tick-steps; e.g. a 5-block
        // move over 10 samples gives 0.5 blocks per tick.
        track.addLast(target.m_20182_());
        while (track.size() > 11) track.removeFirst();
        // With a single sample there is no motion yet, so no lead is applied.
        if (track.size() < 2) return Vec3.f_82478_;
        return track.getLast().m_82546_(track.getFirst()).m_82490_(1.0 / (track.size() - 1));
    }

    /** Hostile soldiers and players on foot within five blocks of the entity. */
    private int menAround(Entity e) {
        TankTeam side = tank.getTeamSide();
        return tank.m_9236_().m_6249_(tank, e.m_20191_().m_82400_(5.0),
                o -> o.m_6084_()
                        && (o instanceof SoldierEntity || o instanceof Player)
                        && !(o.m_20202_() instanceof TankEntity)
                        && side.isHostileTo(TankTeam.sideOf(o))).size();
    }

    /**
     * Is a friendly tank close to the line of fire?
     */
    private boolean friendInTheWay(Entity e) {
        Vec3 from = tank.muzzlePosition();
        Vec3 to = aimPoint(e).m_82546_(from);
        // Below one block the direction is too short to normalise meaningfully and nothing can sit
        // between.
        double len = to.m_82553_();
        if (len < 1.0) return false;
        Vec3 dir = to.m_82490_(1.0 / len);
        TankTeam side = tank.getTeamSide();
        // The search box spans the whole line of fire, grown by 4 so hulls beside the ends are
        // caught.
        for (TankEntity t : tank.m_9236_().m_6443_(TankEntity.class,
                new AABB(from, from.m_82549_(to)).m_82400_(4.0),
                t -> t != tank && t != e && t.m_6084_() && t.getTeamSide() == side)) {
            // Friendly tanks are tested at 1.2 above their position, the same height aimPoint uses
            // for tanks.
            Vec3 rel = t.m_20182_().m_82520_(0, 1.2, 0).m_82546_(from);
            double along = rel.m_82526_(dir);
            // Only tanks between the muzzle and the target count; those behind either end are
            // ignored.
            if (along < 0 || along > len) continue;
            // Perpendicular distance from the fire line under 2.6 blocks counts as in the way.
            if (rel.m_82546_(dir.m_82490_(along)).m_82553_() < 2.6) return true;
        }
        return false;
    }

    /**
     * Where the commander wants the tank without an order or task.
     */
    private @Nullable Vec3 chooseGoal(ServerLevel level) {
        MatchManager match = MatchManager.get(level);
        TankTeam side = tank.getTeamSide();

        // Flags not ours, or ours under threat.
        MatchManager.Flag best = null;
        double bestScore = Double.MAX_VALUE;
        for (MatchManager.Flag f : match.flags()) {
            boolean ours = f.owner == side;
            // One of our flags counts only while contested or being captured by the enemy.
            boolean threatened = ours && (f.contested || f.capturing == side.enemy());
            if (ours && !threatened) continue;
            // Nearer wins; a threatened flag of ours counts as closer.
            double score = Math.sqrt(f.centre().m_82557_(tank.m_20182_()));
            if (threatened) {
                score *= 0.7;
            }

            // A per-tank bias spreads tanks over different flags.
            score += Math.floorMod(f.name.hashCode() * 31 + tank.m_19879_(), 7) * flagBias / 7.0;
            if (score < bestScore) {
                bestScore = score;
                best = f;
            }
        }
        if (best != null) {
            // Each tank parks at its own spot on the flag's ring.
            return parkingSpot(best);
        }

        // Nothing to take or hold: go for the target, then the enemy base.
        if (target != null) return target.m_20182_();
        BlockPos enemyBase = match.base(side.enemy());
        return enemyBase != null ? Vec3.m_82539_(enemyBase) : null;
    }

    /**
     * Drive toward the goal.
     */
    private void steer(ServerLevel level) {
        forward = 0f;
        turn = 0f;
        // While reversing, all other steering is skipped until the timer runs out.
        if (reverseTimer > 0) {
            reverseTimer--;
            forward = -1f;
            turn = reverseTurn;
            diag("reverse");
            restartStuckClock(); // backing up is an answer, not a jam
            return;
        }

        // A MOVE order or an assault/retreat task keeps the tank driving even with a target.
        UnitTask.Mode mode = (order == null && task != null) ? task.mode() : null;
        boolean forceMove = (order != null && order.type() == SquadOrder.Type.MOVE)
                || mode == UnitTask.Mode.ASSAULT || mode == UnitTask.Mode.RETREAT;

        // An enemy tank this close is a duel: face it and stop.
        Weapon weapon = tank.getSpec().weapon();
        boolean duels = weapon == Weapon.CANNON || weapon == Weapon.ATGM;
        // Duel stop is only for cannon and ATGM tanks against a tank closer than
        // ENGAGE_TANK_RANGE.
        if (!forceMove && duels && target instanceof TankEntity
                && target.m_20270_(tank) < ENGAGE_TANK_RANGE) {
            turnTowards(target.m_20182_(), 25f);
            diag("duel");
            restartStuckClock();
            return;
        }

        // Indirect and ATGM carriers stop to fire.
        if (!forceMove && target != null && (weapon.indirect || weapon == Weapon.ATGM)) {
            diag("fire_stop");
            restartStuckClock();
            return;
        }

        if (goal == null) {
            diag("no_goal");
            restartStuckClock();
            return;
        }
        Vec3 to = goal.m_82546_(tank.m_20182_());
        double dist = to.m_165924_();
        // A follower stops at a fixed distance, not at the flag radius.
        boolean following = order != null && order.type() == SquadOrder.Type.FOLLOW;
        // Stop radius: fixed for followers, the task's hold for tasks, else 45% of the flag
        // radius.
        double hold = following ? FOLLOW_DISTANCE
                : (mode != null ? task.hold() : Config.FLAG_RADIUS.get() * HOLD_RADIUS_FRACTION);
        if (dist < hold) {
            // Parked: face the task's direction while there is nothing to fight.
            if (mode != null && task.face() != null && target == null) turnTowards(task.face(), 12f);
            diag("at_goal");
            restartStuckClock();
            return;
        }

        // The departure gate is checked only until the tank first leaves its base area.
        if (!departed && waitForGate(level)) {
            diag("gate");
            restartStuckClock(); // idling at your own base is patience, not a jam
            return;
        }

        // Chase the detour, not the goal — otherwise the same wall that made
        // us choose it makes us choose it again.
        Vec3 aimAt = detourTimer > 0 && detour != null ? detour : navPoint(level);
        // The detour is dropped on the tick its timer reaches zero.
        if (detourTimer > 0 && --detourTimer == 0) detour = null;

        float err = turnTowards(aimAt, 4f);
        // Only throttle up when roughly facing the point.
        if (Math.abs(err) < 40f) {
            forward = 1f;
        }

        // Keep a gap to the tank ahead.
        boolean shy = keepSpacing(level);
        // waitTicks counts consecutive ticks of waiting on another tank; any free tick resets it.
        waitTicks = shy ? waitTicks + 1 : 0;

        double v = tank.m_20184_().m_165924_();
        String state = shy ? "spacing"
                : (detourTimer > 0 ? (v < 0.05 ? "detour_slow" : "detour")
                : v < 0.05 ? "drive_slow" : "drive");
        diag(state);
        // Every 20 ticks of slow driving, the cause in front is logged.
        if (state.equals("drive_slow") && tank.f_19797_ % 20 == 0) diag("slow_front:" + front());

        // Steer round a blocked nose, or back away when both sides are blocked too.
        if (forward > 0f && blockedAhead(0f)) {
            boolean leftClear = !blockedAhead(-35f);
            boolean rightClear = !blockedAhead(35f);
            if (!leftClear && !rightClear) {
                startReversing();
            } else {
                // Left is preferred when both sides are clear; half throttle while turning round
                // the obstacle.
                turn = leftClear ? 1f : -1f;
                forward = 0.5f;
            }
        }

        // Waiting behind a friendly is exempt from the jam check until MAX_WAIT ticks.
        boolean patient = shy && waitTicks < MAX_WAIT;
        // Jam detection runs only while trying to drive forward and not mid-shift, or while
        // waiting too long.
        if (!patient && (shy || (forward > 0f && !tank.isShifting()))) {
            if (tank.isBlocked()) {
                blockedTicks++;
            }
            // Every 40 ticks: under 1 block of progress counts as a jam; over 3 blocks clears the
            // jam count.
            if (++stuckTimer >= 40) {
                double moved = tank.m_20182_().m_82554_(lastCheck);
                boolean blocked = blockedTicks > 0;
                restartStuckClock();
                if (moved < 1.0) {
                    diag("unstick_hit:" + (blocked ? "blocked" : "free"));
                    waitTicks = 0; // give up waiting, go around
                    unstick();
                } else if (moved > 3.0) {
                    stuckCount = 0;
                }
            }
        } else {
            restartStuckClock();
        }
    }

    /** Clear the jam counters. */
    private void restartStuckClock() {
        stuckTimer = 0;
        blockedTicks = 0;
        lastCheck = tank.m_20182_();
    }

    private int lastUnstick = -1000;

    /** Longest leg handed to the grid path search. */
    private static final double LEG = 128.0;
    /** Distance at which a nav waypoint counts as reached. */
    private static final double NAV_REACHED = 4.0;
    /** Sideways drift from the path segment that triggers a replan. */
    private static final double NAV_OFF_PATH = 12.0;

    @Nullable
    private CompletableFuture<List<Vec3>> navSearch;
    @Nullable
    private List<Vec3> navPath;
    private int navAt;
    private int navAge;
    private int navRetry;

    /**
     * Get the hull out of a jam.
     */
    private void unstick() {
        diag("unstick:" + (nearestTank(9.0) != null ? "tank" : front()));
        diag("unstick_gear:" + tank.getGear().name());
        diag("unstick_since:" + (tank.f_19797_ - lastUnstick < 200 ? "chain" : "fresh"));
        lastUnstick = tank.f_19797_;
        stuckCount++;
        // Alternate the side-step direction on each jam.
        float side = (stuckCount % 2 == 0) ? 70f : -70f;

        TankEntity blocker = nearestTank(9.0);
        if (blocker != null) {
            float bearing = bearingTo(blocker.m_20182_());
            // Back straight off a tank ahead, then swing away from it.
            boolean ahead = Math.abs(bearing) < 90f;
            if (ahead) {
                // A tank ahead means backing straight off it for 30 ticks.
                reverseTimer = 30;
                reverseTurn = 0f;
            }
            // Side-step away from the blocker, more sharply (70) when it is ahead than when beside
            // or behind (40).
            side = bearing > 0 ? -70f : 70f;
            if (!ahead) side = bearing > 0 ? -40f : 40f;
        } else {
            startReversing();
        }

        // Detour waypoint off to one side.
        float yaw = (tank.m_146908_() + side) * 0.017453292F;
        // Detour point 14 blocks out at the chosen angle from the hull heading, chased for 90
        // ticks.
        detour = tank.m_20182_().m_82520_(-Mth.m_14031_(yaw) * 14.0f, 0.0, Mth.m_14089_(yaw) * 14.0f);
        detourTimer = 90;

        // Force a replan: avoid the blocking tank, or mark the ground ahead as blocked.
        NavGrid grid = NavGrid.of((ServerLevel) tank.m_9236_());
        if (grid != null) {
            if (blocker != null) {
                navWalls = List.of(blocker.m_20182_());
            } else {
                float h = tank.m_146908_() * 0.017453292F;
                // With no tank to blame, the cell 6 blocks ahead is marked blocked for 1200 ticks.
                grid.learnBlocked((ServerLevel) tank.m_9236_(),
                        tank.m_20185_() - Mth.m_14031_(h) * 6.0f, tank.m_20189_() + Mth.m_14089_(h) * 6.0f, 1200);
                navWalls = List.of();
            }
            navReplan = true;
        }

        // Repeated jams drop the broad route so a fresh one is planned.
        if (stuckCount >= 3) {
            route = null;
            stuckCount = 0;
        }
    }

    /** The leg the current path was planned for, and where it was planned from. */
    private Vec3 navFor = Vec3.f_82478_;
    private Vec3 navFrom = Vec3.f_82478_;
    private boolean navReplan;
    private List<Vec3> navWalls = List.of();
    /** Half hull width, for the side rays of the straight-line check. */
    private static final double HULL_HALF_WIDTH = 2.2;

    @Nullable
    public List<Vec3> navPath() {
        return navPath;
    }

    /** Grid path for the next leg, or the broad route while its worker answers. */
    private Vec3 navPoint(ServerLevel level) {
        Vec3 road = routePoint(level);

        NavGrid grid = NavGrid.of(level);
        if (grid == null) return road;

        Vec3 leg = legEnd();
        // The search runs off-thread; pick up its answer once done.
        if (navSearch != null && navSearch.isDone()) {
            // A failed search counts as an empty path, which holds off retries for 100 calls.
            navPath = navSearch.isCompletedExceptionally() ? List.of() : navSearch.join();
            navSearch = null;
            navAt = 0;
            if (navPath.isEmpty()) navRetry = 100;
        }
        if (navRetry > 0) navRetry--;

        // A finished path that was planned for a different leg is not arrival. Replan.
        boolean ended = navPath != null && navAt >= navPath.size() - 1 && !navPath.isEmpty()
                && flat(navPath.get(navPath.size() - 1)) < NAV_REACHED * 2
                && navFor.m_82557_(leg) > 64.0;
        // Replan if there is no path, on request, after 400 calls, when the leg moved over 48
        // blocks (2304 squared), or on drifting off the path.
        boolean stale = navPath == null || navReplan || ended || ++navAge > 400 || navFor.m_82557_(leg) > 2304.0
                || offPath();
        // Only one search runs at a time, and none while the retry hold lasts.
        if (stale && navSearch == null && navRetry == 0) {
            CompletableFuture<List<Vec3>> f = PathService.find(grid, tank.m_20182_(),
                    leg, new PathService.Hull(tank.geo().halfWidth, Config.TANKS_CRUSH_BLOCKS.get(), tank.canFellTrees()), otherTanks(level), navWalls);
            // A null future means no search was started; the stale state stays and is retried next
            // call.
            if (f != null) {
                navSearch = f;
                navFor = leg;
                navFrom = tank.m_20182_();
                navAge = 0;
                navReplan = false;
                navWalls = List.of();
            }
        }

        // Until a usable path exists, drive the broad route.
        if (navPath == null || navPath.isEmpty()) return road;

        // Skip waypoints already reached.
        while (navAt < navPath.size() - 1 && flat(navPath.get(navAt)) < NAV_REACHED) navAt++;
        Vec3 p = navPath.get(navAt);
        // At the end of the path, fall back to the broad route.
        return navAt == navPath.size() - 1 && flat(p) < NAV_REACHED ? road : p;
    }

    /** End of the current leg: the furthest route point within LEG, or the goal once it is that close. */
    private Vec3 legEnd() {
        // Without a route, or past its end, the leg is the goal.
        if (route == null || routeAt >= route.size()) return goal;
        int k = routeAt;
        while (k + 1 < route.size() && flat(route.get(k + 1)) < LEG) k++;
        // When no route point is beyond LEG and the goal is within LEG, the leg is the goal
        // itself.
        return k + 1 >= route.size() && flat(goal) < LEG ? goal : route.get(k);
    }

    /**
     * Has the tank drifted too far from the current path segment?
     */
    private boolean offPath() {
        if (navPath == null || navPath.isEmpty() || navAt >= navPath.size()) return false;
        // The first segment starts where the search was planned from.
        Vec3 a = navAt == 0 ? navFrom : navPath.get(navAt - 1);
        Vec3 b = navPath.get(navAt);
        double ax = b.f_82479_ - a.f_82479_;
        double az = b.f_82481_ - a.f_82481_;
        double len2 = ax * ax + az * az;
        // Projection of the tank onto the segment, clamped to its ends; a zero-length segment uses
        // its start.
        double t = len2 < 1e-6 ? 0
                : Mth.m_14008_(((tank.m_20185_() - a.f_82479_) * ax + (tank.m_20189_() - a.f_82481_) * az) / len2, 0, 1);
        double dx = tank.m_20185_() - (a.f_82479_ + ax * t);
        double dz = tank.m_20189_() - (a.f_82481_ + az * t);
        // Compared squared against 12 blocks, horizontally only.
        return dx * dx + dz * dz > NAV_OFF_PATH * NAV_OFF_PATH;
    }

    /** Other hulls, for the searcher to thread around. */
    private List<Vec3> otherTanks(ServerLevel level) {
        List<Vec3> out = new ArrayList<>();
        for (TankEntity t : level.m_6443_(TankEntity.class,
                tank.m_20191_().m_82377_(48, 8, 48), t -> t != tank && t.m_6084_())) {
            out.add(t.m_20182_());
        }
        return out;
    }

    /**
     * Keep a gap to the tank ahead. Returns whether this tank is waiting on it.
     */
    private boolean keepSpacing(ServerLevel level) {
        // Only matters while driving forward.
        if (forward <= 0f) return false;
        TankEntity ahead = null;
        double best = SPACING_LOOK;
        float bearing = 0f;
        for (TankEntity other : level.m_6443_(TankEntity.class,
                tank.m_20191_().m_82377_(SPACING_LOOK, 4, SPACING_LOOK), t -> t != tank && t.m_6084_())) {
            Vec3 rel = other.m_20182_().m_82546_(tank.m_20182_());
            double d = rel.m_165924_();
            float want = (float) (Mth.m_14136_(-rel.f_82479_, rel.f_82481_) * 57.2957763671875);
            float off = Mth.m_14177_(want - tank.m_146908_());
            // Look wider when nearly stopped.
            float cone = tank.getServerSpeed() < 0.1 ? 70f : 45f;
            if (Math.abs(off) > cone || d >= best) continue;
            best = d;
            ahead = other;
            bearing = off;
        }
        if (ahead == null) {
            yieldTimer = 0;
            return false;
        }

        // Two stalled tanks close together: the one with the higher id waits, for a while.
        boolean crawling = tank.getServerSpeed() < 0.08 && ahead.getServerSpeed() < 0.08;
        // Both nearly stopped and within 10: the higher-id tank waits up to 100 ticks, so exactly
        // one of a pair yields.
        if (crawling && best < CONVOY_GAP && ahead.m_19879_() < tank.m_19879_() && yieldTimer < 100) {
            yieldTimer++;
            forward = 0f;
            return true;
        }
        // After a full yield, the hold resets once the gap opens to 10 or after a further 200
        // ticks.
        if (yieldTimer >= 100 && (best >= CONVOY_GAP || ++yieldTimer > 300)) yieldTimer = 0;

        // Follow a moving tank heading the same way.
        boolean sameWay = ahead.getServerSpeed() > 0.05
                && Math.abs(Mth.m_14177_(ahead.m_146908_() - tank.m_146908_())) < 60f;
        if (sameWay) {
            // Following: stop under 10 blocks, crawl at 40% under 14.
            if (best < CONVOY_GAP) forward = 0f;
            else if (best < SPACING_LOOK) forward = Math.min(forward, 0.4f);
            return forward == 0f;
        }
        // Otherwise steer around it.
        turn = Math.abs(bearing) < 12f ? 1f : (bearing > 0f ? 1f : -1f);
        // Slow to a quarter and report waiting when closer than 7.
        forward = best < 7.0 ? 0.25f : 0.6f;
        return best < 7.0;
    }

    /** Best corridor-following waypoint, with the goal as fallback. */
    private Vec3 routePoint(ServerLevel level) {
        // Follow the task's planned path while the goal is its destination.
        if (order == null && task != null && task.path() != null && !task.path().isEmpty()
                && goal.m_82557_(task.dest()) < 256.0) {
            // Identity comparison: a new path list from the task restarts progress at the nearest
            // point ahead.
            if (route != task.path()) {
                route = task.path();
                routeAt = nearestAhead(route);
                routeGoal = goal;
            }
            while (routeAt < route.size() && flat(route.get(routeAt)) < NODE_REACHED) routeAt++;
            return routeAt < route.size() ? route.get(routeAt) : goal;
        }

        MapLayout map = BattlefieldData.get(level).builtLayout();
        // Off the built map, or without one, drive straight to the goal.
        if (map == null || !map.contains(tank.m_20185_(), tank.m_20189_()) || !map.contains(goal.f_82479_, goal.f_82481_)) {
            route = null;
            return goal;
        }
        // A short, open line that crosses no river: drive straight.
        if (flat(goal) < ROUTE_MIN && !map.graph.crossesRiver(tank.m_20182_(), goal) && straightOpen(level)) {
            route = null;
            return goal;
        }
        boolean lost = route != null && routeAt < route.size() && flat(route.get(routeAt)) > ROUTE_LOST;
        // Replan when lost over 60 blocks from the next node, the goal moved over 16 blocks, or
        // after 400 calls.
        if (route == null || lost || routeGoal.m_82557_(goal) > 256.0 || ++routeAge > 400) {
            List<Vec3> axis = AxisPlanner.route(level, tank.m_20182_(), goal,
                    AxisPlanner.Request.quick(AxisPlanner.Profile.TANK, tank.m_19879_()));
            // The axis planner is tried first; the map graph route is the fallback.
            route = axis != null ? axis : map.graph.route(tank.m_20182_(), goal, tank.m_19879_());
            routeGoal = goal;
            routeAt = 0;
            routeAge = 0;
        }
        while (routeAt < route.size() && flat(route.get(routeAt)) < NODE_REACHED) routeAt++;
        return routeAt < route.size() ? route.get(routeAt) : goal;
    }

    /** Is the straight line to the goal clear for the whole hull? Rechecked every 20 calls or on a new goal. */
    private boolean straightOpen(ServerLevel level) {
        // The cached answer holds for 20 calls unless the goal moves over 4 blocks (16 squared).
        if (straightFor == null || straightFor.m_82557_(goal) > 16 || --straightCheck <= 0) {
            straightCheck = 20;
            straightFor = goal;
            straightOpen = true;
            // Cast from the centre and from both hull sides.
            Vec3 to = goal.m_82546_(tank.m_20182_());
            Vec3 side = new Vec3(-to.f_82481_, 0, to.f_82479_);
            // The side offset is zero when the goal is directly above or below, so all three rays
            // coincide.
            side = side.m_82556_() < 1e-6 ? Vec3.f_82478_ : side.m_82541_().m_82490_(HULL_HALF_WIDTH);
            for (Vec3 off : new Vec3[]{Vec3.f_82478_, side, side.m_82548_()}) {
                Vec3 from = tank.m_20182_().m_82549_(off).m_82520_(0, 1.4, 0);
                Vec3 end = goal.m_82549_(off).m_82520_(0, 1.4, 0);
                if (solidBetween(from, end)) {
                    straightOpen = false;
                    break;
                }
            }
        }
        return straightOpen;
    }

    /** Index of the nearest path point, or the next one if the nearest is already passed. */
    private int nearestAhead(List<Vec3> path) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < path.size(); i++) {
            double d = flat(path.get(i));
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        // Do not chase a point that is already behind you.
        if (best + 1 < path.size()) {
            Vec3 a = path.get(best);
            Vec3 b = path.get(best + 1);
            // A negative dot product means the nearest point lies behind the tank relative to the
            // path direction, so the next one is taken.
            if ((a.f_82479_ - tank.m_20185_()) * (b.f_82479_ - a.f_82479_) + (a.f_82481_ - tank.m_20189_()) * (b.f_82481_ - a.f_82481_) < 0) best++;
        }
        return best;
    }

    private double flat(Vec3 p) {
        double dx = p.f_82479_ - tank.m_20185_();
        double dz = p.f_82481_ - tank.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A distinct point on the flag's ring for this particular tank.
     */
    private Vec3 parkingSpot(MatchManager.Flag f) {
        // The angle comes only from the tank id, so each tank keeps the same spot at every flag, 5
        // blocks from its centre.
        double ang = MapLayout.hash01(31L, tank.m_19879_(), 7L) * Math.PI * 2.0;
        return f.centre().m_82520_(Math.cos(ang) * PARK_RING, 0.0, Math.sin(ang) * PARK_RING);
    }

    /** How long a tank waits behind friendlies before it tries to get unstuck. */
    private static final int MAX_WAIT = 100;

    /** Whether this tank has left its base. */
    private boolean departed;

    /** Near its own base, a tank waits until DEPARTURE_GAP ticks after the last one of its side left. */
    private boolean waitForGate(ServerLevel level) {
        BlockPos base = MatchManager.get(level).base(tank.getTeamSide());
        // More than 28 blocks from its base, or with no base, a tank is out and never gates again.
        if (base == null || flat(Vec3.m_82539_(base)) > 28.0) {
            departed = true;
            return false;
        }
        long now = level.m_46467_();
        Long last = lastDeparture.get(tank.getTeamSide());
        // Tanks of one side leave at least DEPARTURE_GAP ticks apart; a time earlier than the
        // record (clock moved back) lets the tank go.
        if (last != null && now >= last && now - last < DEPARTURE_GAP) return true;
        // The map is shared by all brains of a side, so a leaving tank records the time for the
        // others.
        lastDeparture.put(tank.getTeamSide(), now);
        departed = true;
        return false;
    }

    /** The nearest other tank of any side within the given distance. */
    private @Nullable TankEntity nearestTank(double within) {
        TankEntity best = null;
        double bestD = within;
        for (TankEntity t : tank.m_9236_().m_6443_(TankEntity.class,
                tank.m_20191_().m_82377_(within, 3, within), t -> t != tank && t.m_6084_())) {
            double d = flat(t.m_20182_());
            if (d < bestD) {
                bestD = d;
                best = t;
            }
        }
        return best;
    }

    private float bearingTo(Vec3 p) {
        Vec3 rel = p.m_82546_(tank.m_20182_());
        return Mth.m_14177_((float) (Mth.m_14136_(-rel.f_82479_, rel.f_82481_) * 57.2957763671875) - tank.m_146908_());
    }

    private void startReversing() {
        reverseTimer = 30;
        reverseTurn = tank.m_9236_().f_46441_.m_188499_() ? 1f : -1f;
    }

    /**
     * Steering toward a point.
     *
     * @return the turn error in degrees
     */
    private float turnTowards(Vec3 point, float deadband) {
        Vec3 to = point.m_82546_(tank.m_20182_());
        float want = (float) (Mth.m_14136_(-to.f_82479_, to.f_82481_) * 57.2957763671875);
        float err = Mth.m_14177_(want - tank.m_146908_());
        // Positive error turns with -1: the turn output's sign is opposite to the yaw error.
        if (Math.abs(err) > deadband) turn = err > 0 ? -1f : 1f;
        return err;
    }

    /**
     * Will we drive into something solid in {@code angle} degrees off our nose?
     */
    private boolean blockedAhead(float angle) {
        float yaw = (tank.m_146908_() + angle) * 0.017453292F;
        Vec3 dir = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
        // Probe from five blocks ahead of the centre.
        Vec3 nose = tank.m_20182_().m_82549_(dir.m_82490_(5.0));
        // At two heights.
        for (double h : new double[]{1.4, 2.2}) {
            Vec3 from = nose.m_82520_(0, h, 0);
            Vec3 to = from.m_82549_(dir.m_82490_(4.0));
            if (solidBetween(from, to)) return true;
        }
        // Water, or no ground within three blocks down, also counts as blocked.
        BlockPos ahead = BlockPos.m_274446_(nose.m_82549_(dir.m_82490_(2.0)));
        // Checks down to 3 below; any fluid blocks, the first solid block means ground, and none
        // found means a drop.
        for (int dy = 0; dy >= -3; dy--) {
            BlockPos p = ahead.m_7918_(0, dy, 0);
            BlockState s = tank.m_9236_().m_8055_(p);
            if (!s.m_60819_().m_76178_()) return true;
            // Solid ground found.
            if (!s.m_60812_(tank.m_9236_(), p).m_83281_()) return false;
        }
        return true;
    }

    /**
     * Does anything solid sit on the line? When tanks crush blocks, crushable
     * blocks are looked past.
     */
    private boolean solidBetween(Vec3 from, Vec3 to) {
        boolean crushes = Config.TANKS_CRUSH_BLOCKS.get();
        // At most four crushable blocks are looked past; after that the line counts as clear.
        for (int tries = 0; tries < 4; tries++) {
            BlockHitResult hit = tank.m_9236_().m_45547_(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank));
            if (hit.m_6662_() == HitResult.Type.MISS) return false;
            if (!crushes || !TankEntity.isCrushable(tank.m_9236_().m_8055_(hit.m_82425_()))) return true;
            // Step a block past the crushable one and look again.
            Vec3 dir = to.m_82546_(from);
            double len = dir.m_82553_();
            // Resume one block past the hit point; reaching the end means clear.
            double done = hit.m_82450_().m_82554_(from) + 1.0;
            if (done >= len) return false;
            from = from.m_82549_(dir.m_82490_(done / len));
        }
        return false;
    }

    /**
     * Upshift/downshift based on road speed versus the gear's top speed (same units as {@link TankEntity#getDriveSpeed()}).
     */
    private void workGears() {
        float speed = tank.getDriveSpeed();
        float was = lastSpeed;
        // 'was' must be TICK-over-tick, not climb-over-climb. We therefore store
        // 'speed' each tick and compare.
        lastSpeed = tank.isShifting() ? Float.NEGATIVE_INFINITY : speed;
        if (upshiftHold > 0) {
            upshiftHold--;
        }
        // Gears change only with the engine in state 2 and not mid-shift.
        if (tank.isShifting() || tank.getEngineState() != 2) return;

        Gear gear = tank.getGear();
        if (forward < 0f) {
            if (gear != Gear.REVERSE) tank.aiShift(false);
            return;
        }
        if (forward == 0f) return;
        // Driving forward from neutral or reverse first shifts up.
        if (gear == Gear.REVERSE || gear == Gear.NEUTRAL) {
            tank.aiShift(true);
            return;
        }

        // Upshift near the gear's top speed; downshift when lugging and not speeding up.
        if (gear != Gear.FOURTH && upshiftHold == 0 && speed > tank.gearTop(gear) * 0.8f) {
            tank.aiShift(true);
        } else if (speed < gear.lugSpeed() * tank.getSpec().speedScale() && speed <= was) {
            tank.aiShift(false);
            upshiftHold = UPSHIFT_HOLD;
        }
    }

    /**
     * Counts of driving states and stuck causes, for debugging. Not persisted.
     */
    public static final TreeMap<String, Integer> DIAG = new TreeMap<>();

    private static void diag(String key) {
        // Shared by all brains and never cleared here.
        DIAG.merge(key, 1, Integer::sum);
    }

    /**
     * What the nose is pointed at, for telling a wall from a drop from a slope.
     */
    private String front() {
        float yaw = tank.m_146908_() * 0.017453292F;
        Vec3 dir = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
        for (double h : new double[]{0.6, 1.4, 2.2}) {
            Vec3 from = tank.m_20182_().m_82520_(0, h, 0);
            Vec3 to = from.m_82549_(dir.m_82490_(7.0));
            BlockHitResult hit = tank.m_9236_().m_45547_(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, tank));
            if (hit.m_6662_() == HitResult.Type.MISS) continue;
            BlockState s = tank.m_9236_().m_8055_(hit.m_82425_());
            if (!s.m_60819_().m_76178_()) return "water";
            // Crushable blocks are reported before trees.
            if (TankEntity.isCrushable(s)) return "crushable";
            if (s.m_204336_(BlockTags.f_13106_)) return "tree";
            if (s.m_204336_(BlockTags.f_13035_)) return "leaves";
            // Otherwise classify by how high the ground rises there.
            int top = tank.m_9236_().m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    hit.m_82425_().m_123341_(), hit.m_82425_().m_123343_());
            double rise = top - tank.m_20186_();
            // Rise up to 2 is a step labelled by its rounded-up height, up to 4 a slope, above
            // that a wall.
            return rise <= 2.0 ? "step" + (int) Math.ceil(rise) : rise <= 4.0 ? "slope" : "wall";
        }
        // Nothing hit: either a drop ahead or a clear way.
        return blockedAhead(0f) ? "drop" : "nothing";
    }

    /**
     * One-line summary of this tank's AI state, for debugging.
     */
    String debugLine() {
        UnitTask t = task;
        Vec3 leg = goal == null ? null : legEnd();
        // First block ahead, probed at three heights.
        float yaw = tank.m_146908_() * 0.017453292F;
        Vec3 dir = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
        String ahead = "-";
        for (double h : new double[]{0.6, 1.4, 2.2}) {
            Vec3 from = tank.m_20182_().m_82520_(0, h, 0);
            Vec3 to = from.m_82549_(dir.m_82490_(9.0));
            BlockHitResult hit = tank.m_9236_().m_45547_(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, tank));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                ahead = ForgeRegistries.BLOCKS
                        .getKey(tank.m_9236_().m_8055_(hit.m_82425_()).m_60734_()).m_135815_()
                        + "@" + String.format("%.1f/h%.1f", hit.m_82450_().m_82554_(from), h);
                break;
            }
        }
        // Ground height six blocks ahead, relative to the tank.
        double rise = tank.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(tank.m_20185_() + dir.f_82479_ * 6), (int) Math.floor(tank.m_20189_() + dir.f_82481_ * 6)) - tank.m_20186_();
        return String.format("%s goal=%s d=%.0f fwd=%.1f stuck=%d detour=%d gate=%s wait=%d tgt=%s "
                        + "route=%s nav=%s retry=%d leg=%s ahead=%s rise6=%.0f",
                t == null ? "-" : t.mode().name(),
                goal == null ? "-" : (int) goal.f_82479_ + "," + (int) goal.f_82481_,
                goal == null ? 0 : Math.sqrt(goal.m_82546_(tank.m_20182_()).m_165925_()),
                forward, stuckCount, detourTimer, departed ? "out" : "in", waitTicks,
                target == null ? "-" : target.m_6095_().m_147048_(),
                route == null ? "-" : routeAt + "/" + route.size() + (t != null && route == t.path() ? "ax" : ""),
                navPath == null ? "-" : navAt + "/" + navPath.size(), navRetry,
                leg == null ? "-" : (int) leg.f_82479_ + "," + (int) leg.f_82481_, ahead, rise);
    }

    /**
     * We were hit. Change the target to them, if we can see them.
     */
    void onAttacked(@Nullable Entity attacker) {
        // A rider in a tank is replaced by that tank as the target.
        if (attacker instanceof LivingEntity && attacker.m_20202_() instanceof TankEntity t) {
            attacker = t;
        }
        if (attacker == null || attacker == tank) return;
        if (!canSee(attacker)) return;
        target = attacker;
        // The new target holds for 40 ticks before the next re-plan.
        thinkTimer = 40;
    }
}
