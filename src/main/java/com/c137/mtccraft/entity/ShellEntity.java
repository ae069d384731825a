package com.c137.mtccraft.entity;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.block.HqBlock;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.weapons.CombatDamage;
import com.c137.mtccraft.game.weapons.Firearms;
import com.c137.mtccraft.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A gun shell. It flies under gravity and drag and bursts where it hits:
 * explosive types (HE, HEAT) splash every entity in the blast radius.
 * Direct hits on a tank are handed to the tank.
 */
public class ShellEntity extends Projectile implements GeoEntity {
    /**
     * Synced so the client sees the shell type too; it is stored as the ShellType ordinal and read
     * back through ShellType.byId.
     */
    private static final EntityDataAccessor<Integer> TYPE =
            SynchedEntityData.m_135353_(ShellEntity.class, EntityDataSerializers.f_135028_);
    /** The gravity fireFrom sets, synced so the client knows a flat-flying round. */
    private static final EntityDataAccessor<Float> FLIGHT_GRAVITY =
            SynchedEntityData.m_135353_(ShellEntity.class, EntityDataSerializers.f_135029_);
    private static final double GRAVITY = 0.02;
    private static final int MAX_LIFE = 300;
    private static final float INFANTRY_SCALE = 0.25f;
    /** Blast damage fraction at the very edge of the radius. */
    private static final float EDGE_FALLOFF = 0.30f;

    /**
     * Defaults used until fire or fireFrom overwrites them, and kept for a shell loaded from a
     * save without these tags.
     */
    private float gunDamage = TankSpecs.DEFAULT.gunDamage();
    private int tier = TankSpecs.DEFAULT.tier();
    /** The entity the shell hit directly — excluded from the splash so it isn't double-hit. */
    @Nullable private Entity directHit;
    /** Per-tick gravity and velocity drag; fireFrom sets its own gravity and no drag. */
    private double gravity = GRAVITY;
    /**
     * Velocity is multiplied by this each tick before gravity is taken off, so speed falls about
     * 0.5% per tick; fireFrom sets 1.0, which turns drag off.
     */
    private double drag = 0.995;
    /** Entity id of the guiding launcher, or -1 when unguided. */
    private int guide = -1;
    /** Max steering turn per tick (deg). */
    private static final double MISSILE_TURN = 6.0;
    /** How far ahead along the launcher's line of sight steering aims (blocks). */
    private static final double MISSILE_LEAD = 6.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ShellEntity(EntityType<? extends ShellEntity> type, Level level) {
        super(type, level);
        // Turns off the built-in block collision; the tick method does its own ray clip against
        // blocks and entities.
        this.f_19794_ = true;
    }

    /** Fires a tank gun shell along the given direction at the shell type's speed. */
    public static ShellEntity fire(Level level, TankEntity shooter, ShellType type, Vec3 pos, Vec3 dir) {
        ShellEntity shell = new ShellEntity(ModEntities.SHELL.get(), level);
        // The owner must be set before anything reads the shooter's side, since the owner decides
        // friendly fire and credit for damage.
        shell.m_5602_(shooter);
        shell.gunDamage = shooter.getSpec().gunDamage();
        shell.tier = shooter.getSpec().tier();
        shell.setShellType(type);
        shell.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        shell.m_20256_(dir.m_82541_().m_82490_(type.speed));
        shell.alignToMotion();
        // Previous rotation matches the current one so the first rendered frame doesn't swing in
        // from zero.
        shell.f_19860_ = shell.m_146909_();
        shell.f_19859_ = shell.m_146908_();
        level.m_7967_(shell);
        return shell;
    }

    /**
     * Fires a shell from any owner with its own {@code damage}, {@code tier},
     * {@code speed} and {@code gravity}, and no drag.
     */
    public static ShellEntity fireFrom(Level level, Entity owner, ShellType type, float damage,
                                       int tier, Vec3 pos, Vec3 dir, double speed,
                                       double gravity) {
        ShellEntity shell = new ShellEntity(ModEntities.SHELL.get(), level);
        shell.m_5602_(owner);
        shell.gunDamage = damage;
        shell.tier = tier;
        shell.gravity = gravity;
        shell.f_19804_.m_135381_(FLIGHT_GRAVITY, (float) gravity);
        // 1.0 means no drag, so this shell keeps its launch speed and loses height only to the
        // given gravity.
        shell.drag = 1.0;
        shell.setShellType(type);
        shell.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        shell.m_20256_(dir.m_82541_().m_82490_(speed));
        shell.alignToMotion();
        shell.f_19860_ = shell.m_146909_();
        shell.f_19859_ = shell.m_146908_();
        level.m_7967_(shell);
        return shell;
    }

    /** Guides this shell along the launcher's line of sight. */
    public void guideBy(TankEntity launcher) {
        this.guide = launcher.m_19879_();
    }

    /**
     * Turns the velocity toward a point a short way ahead along the launcher's
     * line of sight, capped at {@link #MISSILE_TURN} deg/tick, keeping speed.
     * Losing the launcher ends the guidance.
     */
    private void steer() {
        // Guidance is server-only, so the launcher is found again by id every tick rather than
        // held as a reference.
        Entity found = this.m_9236_().m_6815_(guide);
        if (!(found instanceof TankEntity launcher) || !launcher.m_6084_()) {
            guide = -1;
            return;
        }
        // Aim a short, constant distance ahead along the LOS (from the launcher).
        Vec3 muzzle = launcher.muzzlePosition();
        Vec3 sight = launcher.gunDirection();
        Vec3 pos = this.m_20182_();
        // The shell's distance along the line of sight, clamped at 0 so a shell still behind the
        // muzzle aims ahead of it rather than behind.
        double along = Math.max(0.0, pos.m_82546_(muzzle).m_82526_(sight));
        // Example: 20 blocks down the line of sight, the shell aims at muzzle + sight*26 and
        // chases a point that keeps moving forward.
        Vec3 aim = muzzle.m_82549_(sight.m_82490_(along + MISSILE_LEAD)).m_82546_(pos);
        Vec3 v = this.m_20184_();
        double speed = v.m_82553_();
        // Skip when the aim or the velocity is nearly zero, where normalising and acos would be
        // undefined.
        if (aim.m_82556_() < 1.0e-6 || speed < 1.0e-6) return;
        Vec3 curDir = v.m_82490_(1.0 / speed);
        Vec3 wantDir = aim.m_82541_();
        // Clamped because rounding can push a dot product of unit vectors just past ±1, and acos
        // of that gives NaN.
        double angle = Math.acos(Mth.m_14008_(curDir.m_82526_(wantDir), -1.0, 1.0));
        double maxTurn = Math.toRadians(MISSILE_TURN);
        Vec3 newDir;
        if (angle <= maxTurn) {
            newDir = wantDir;
        } else {
            // Blend toward the wanted heading by the allowed share of the turn.
            newDir = curDir.m_82549_(wantDir.m_82546_(curDir).m_82490_(maxTurn / angle)).m_82541_();
        }
        this.m_20256_(newDir.m_82490_(speed));
        // Only the server steers, so without this flag the client would keep drawing the old
        // straight path.
        this.f_19812_ = true; // ships the new trajectory to the client
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(TYPE, 0);
        this.f_19804_.m_135372_(FLIGHT_GRAVITY, (float) GRAVITY);
    }

    public ShellType getShellType() {
        return ShellType.byId(this.f_19804_.m_135370_(TYPE));
    }

    public void setShellType(ShellType type) {
        this.f_19804_.m_135381_(TYPE, type.ordinal());
    }

    /** Base (unscaled) impact damage for this shell at its gun's power. */
    public float impactDamage() {
        return this.gunDamage * getShellType().damage;
    }

    /** The firing gun's tier. */
    public int getTier() {
        return this.tier;
    }

    private void alignToMotion() {
        Vec3 v = this.m_20184_();
        double horiz = v.m_165924_();
        // 57.295776 converts radians to degrees; yaw comes from the horizontal heading and pitch
        // is negative when climbing.
        this.m_146922_((float) (Mth.m_14136_(-v.f_82479_, v.f_82481_) * 57.295776F));
        this.m_146926_((float) (-Mth.m_14136_(v.f_82480_, horiz) * 57.295776F));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // After 300 ticks the shell is removed without bursting, so no blast or HQ damage happens.
        if (this.f_19797_ > MAX_LIFE) {
            m_146870_(); // expired in mid-air: nothing to splash
            return;
        }
        // Steering runs before the motion is read, so this tick's movement already uses the new
        // heading.
        if (this.guide >= 0 && !this.m_9236_().f_46443_) steer();

        Vec3 start = this.m_20182_();
        Vec3 motion = this.m_20184_();
        Vec3 end = start.m_82549_(motion);

        if (!this.m_9236_().f_46443_) {
            HitResult blockHit = this.m_9236_().m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // The entity sweep is cut short at the block hit, so no entity behind a wall can be
            // struck.
            if (blockHit.m_6662_() != HitResult.Type.MISS) end = blockHit.m_82450_();

            EntityHitResult entityHit = ProjectileUtil.m_37304_(this.m_9236_(), this,
                    start, end, this.m_20191_().m_82369_(motion).m_82400_(1.0), this::m_5603_);
            // An entity hit wins over a block hit; the entity sweep already ends at the block.
            HitResult hit = entityHit != null ? entityHit : blockHit;

            if (hit.m_6662_() != HitResult.Type.MISS) {
                // On a hit the shell is removed in onHit, so the move and drag steps below are
                // skipped.
                m_6532_(hit);
                return;
            }
        } else {
            // Exhaust smoke + subtle motion trail — the shell flies visibly.
            for (int i = 0; i < 3; i++) {
                Vec3 p = start.m_82549_(motion.m_82490_(i / 3.0));
                this.m_9236_().m_7106_(ParticleTypes.f_123762_, p.f_82479_, p.f_82480_, p.f_82481_, 0, 0.01, 0);
            }
            // Every other tick, so the trail stays thin.
            if (this.f_19797_ % 2 == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123744_, start.f_82479_, start.f_82480_, start.f_82481_,
                        0, 0, 0);
            }
            // Flat-flying HEAT rounds (guided missiles) leave a steady wake.
            if (this.f_19804_.m_135370_(FLIGHT_GRAVITY) == 0f && this.getShellType() == ShellType.HEAT) {
                this.m_9236_().m_7106_(ParticleTypes.f_123777_, start.f_82479_, start.f_82480_, start.f_82481_,
                        0, 0.01, 0);
            }
        }

        this.m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
        // Drag first, then gravity. Example with drag 0.995 and gravity 0.02: a vertical speed of
        // 1.0 becomes 0.975.
        this.m_20334_(motion.f_82479_ * drag, motion.f_82480_ * drag - gravity, motion.f_82481_ * drag);
        alignToMotion();
    }

    @Override
    protected boolean m_5603_(Entity target) {
        if (!target.m_6084_() || !target.m_6087_()) return false;
        // Hull parts are judged as their parent tank, so the owner's own tank is never a target.
        if (target instanceof TankHullPart part) target = part.getParent();
        Entity owner = this.m_19749_();
        // Skips the owner, anything riding with the owner, and the vehicle the owner sits in.
        if (owner != null && (target == owner || target.m_20365_(owner) || target == owner.m_20202_())) return false;
        return !friendOfOwner(target);
    }

    /** Side of whoever fired this shell, or none without an owner. */
    private TankTeam shooterSide() {
        Entity owner = this.m_19749_();
        if (owner == null) return TankTeam.NONE;
        // A tank crewman counts as his tank's side rather than his own.
        return TankTeam.sideOf(owner.m_20202_() instanceof TankEntity t ? t : owner);
    }

    /** True when {@code e} is on the shooter's own side. */
    private boolean friendOfOwner(Entity e) {
        Entity owner = this.m_19749_();
        if (owner == null) return false;
        Entity shooter = owner.m_20202_() instanceof TankEntity t ? t : owner;
        return Firearms.friendly(TankTeam.sideOf(shooter), e);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        ShellType type = getShellType();
        // Hitting a tank part hands the shot to the whole tank.
        if (target instanceof TankHullPart part) {
            // Stores the parent tank, not the part, so the splash skip in splash() matches the
            // entity it compares.
            this.directHit = part.getParent();
            part.getParent().takeShellHit(this, type, m_20184_(), part.m_20191_());
        } else if (target instanceof TankEntity tank) {
            this.directHit = tank;
            tank.takeShellHit(this, type, m_20184_(), tank.m_20191_());
        } else {
            this.directHit = target;
            // Non-tank target: scaled-down impact damage.
            target.m_6469_(CombatDamage.shell(this.m_9236_(), this, this.m_19749_()), impactDamage() * INFANTRY_SCALE);
            if (target instanceof LivingEntity living) {
                // The knockback direction is the reverse of the shell's flight, so the target is
                // pushed along the travel path.
                living.m_147240_(1.5, -m_20184_().f_82479_, -m_20184_().f_82481_);
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_() instanceof ServerLevel server) {
            Vec3 at = result.m_82450_();
            ShellType type = getShellType();
            if (type.blast > 0) {
                // Explosive round: a block breach (per config) and the splash
                // on everything caught in the radius.
                Level.ExplosionInteraction mode = Config.SHELLS_BREAK_BLOCKS.get()
                        ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE;
                // The explosion sets terrain damage; entity damage is handled by splash().
                server.m_254849_(this, at.f_82479_, at.f_82480_, at.f_82481_, type.blast, mode);
                splash(server, at, type);
            } else {
                // A kinetic round has no boom: a dull thump and particles at the
                // strike, so a miss still registers.
                server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_,
                        SoundSource.NEUTRAL, 2.0F, 0.6F);
                server.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_,
                        20, 0.3, 0.3, 0.3, 0.4);
            }
            // A shell landing on an HQ damages it; a blast round near one damages it too.
            MatchManager match = MatchManager.get(server);
            TankTeam by = shooterSide();
            // An HQ takes impact damage only from a direct block hit; blast rounds also hurt
            // nearby HQs through blastHqs.
            if (result instanceof BlockHitResult bh
                    && server.m_8055_(bh.m_82425_()).m_60734_() instanceof HqBlock) {
                match.damageHq(server, bh.m_82425_(), impactDamage(), by);
            }
            if (type.blast > 0) match.blastHqs(server, at, type.blast, by);
            // Warhead flash + detonation — a clear "the round went off" read.
            server.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
            server.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_, at.f_82481_, 40, 1.0, 0.8, 1.0, 0.05);
            server.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_, at.f_82481_, 30, 0.8, 0.6, 0.8, 0.08);
        }
        // Runs on both sides, so the shell is removed on the client too.
        m_146870_();
    }

    /**
     * Blast splash on entities around the burst: damage falls off from the
     * centre down to {@link #EDGE_FALLOFF} at the radius. The direct-hit entity
     * is skipped so it isn't double-hit, and each tank is hit once.
     */
    private void splash(ServerLevel server, Vec3 at, ShellType type) {
        float radius = type.blast;
        float centre = impactDamage();
        Set<TankEntity> tanksDone = new HashSet<>(); // one whole-tank hit per vehicle
        // The search box is 3 blocks wider than the radius so a big tank, found by its origin or
        // parts, is still caught; the exact distance test follows.
        for (Entity e : server.m_45933_(this, new AABB(at, at).m_82400_(radius + 3))) {
            Entity target = e instanceof TankHullPart part ? part.getParent() : e;
            // Parts turn into their parent first, so the directHit skip also covers every part of
            // the tank struck directly.
            if (target == directHit || !target.m_6084_() || target.m_5833_()) continue;
            // Distance to the hitbox, or to the nearest part of a tank.
            double dist = nearestDistance(target, at);
            if (dist > radius) continue;
            // A linear falloff from the full amount at the centre down to 0.30 at the edge.
            // Example: with radius 4 and distance 2, the factor is 0.65.
            float falloff = (float) Mth.m_14139_(dist / radius, 1.0, EDGE_FALLOFF);
            if (target instanceof TankEntity tank) {
                // The first part or hull of a tank to pass the test sets its blast damage; later
                // parts of the same tank are ignored.
                if (tanksDone.add(tank)) tank.takeBlast(this, centre * falloff);
                continue;
            }
            if (target instanceof LivingEntity living) {
                // Tanks skip this friendly check and take blast damage whatever their side; only
                // living entities are spared.
                if (friendOfOwner(living)) continue;
                // Crew protected inside a tank aren't hurt by the blast.
                if (living.m_20202_() instanceof TankEntity t && t.isCrewProtected(living)) continue;
                living.m_6469_(CombatDamage.shell(this.m_9236_(), this, this.m_19749_()),
                        centre * falloff * INFANTRY_SCALE);
                Vec3 push = living.m_20182_().m_82546_(at).m_82541_().m_82490_(0.8 * falloff);
                living.m_5997_(push.f_82479_, 0.3 * falloff, push.f_82481_);
            }
        }
    }

    /** Distance from a point to an entity — nearest tank part for a tank, the hitbox else. */
    private static double nearestDistance(Entity e, Vec3 at) {
        if (e instanceof TankEntity tank) {
            double best = Double.MAX_VALUE;
            for (AABB box : tank.solidBoxes()) best = Math.min(best, distance(box, at));
            return best;
        }
        return distance(e.m_20191_(), at);
    }

    private static double distance(AABB box, Vec3 p) {
        // The distance on each axis outside the box is 0 when inside, so a point inside gives 0
        // and full damage.
        double dx = Math.max(0, Math.max(box.f_82288_ - p.f_82479_, p.f_82479_ - box.f_82291_));
        double dy = Math.max(0, Math.max(box.f_82289_ - p.f_82480_, p.f_82480_ - box.f_82292_));
        double dz = Math.max(0, Math.max(box.f_82290_ - p.f_82481_, p.f_82481_ - box.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Visible from far away. */
    @Override
    public boolean m_6783_(double distance) {
        // The parameter is a squared distance, so this is a render range of 256 blocks.
        return distance < 256.0 * 256.0;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("ShellType", this.f_19804_.m_135370_(TYPE));
        tag.m_128350_("GunDamage", this.gunDamage);
        tag.m_128405_("Tier", this.tier);
        tag.m_128347_("Gravity", this.gravity);
        tag.m_128347_("Drag", this.drag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The type tag is read with no presence check, so a missing tag gives ordinal 0, which is
        // AP.
        this.f_19804_.m_135381_(TYPE, tag.m_128451_("ShellType"));
        if (tag.m_128441_("GunDamage")) this.gunDamage = tag.m_128457_("GunDamage");
        if (tag.m_128441_("Tier")) this.tier = tag.m_128451_("Tier");
        if (tag.m_128441_("Gravity")) this.gravity = tag.m_128459_("Gravity");
        if (tag.m_128441_("Drag")) this.drag = tag.m_128459_("Drag");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
