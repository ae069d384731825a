package com.c137.mtccraft.game.weapons;

import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.ShellType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankHullPart;
import com.c137.mtccraft.game.TankTeam;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Infantry weapons: rifle shots are instant traces, rockets are ballistic
 * projectiles.
 *
 * <p>Pure logic only: the items call in, this raycasts and fires. The rules that
 * decide whether a shot counts live in {@link #friendly} and the constants below.
 */
public final class Firearms {

    /** Rifle reach in blocks. */
    public static final double RIFLE_RANGE = 96.0;
    /** Damage of one rifle hit. */
    public static final float RIFLE_DAMAGE = 5.0f;
    /** Rounds the grip holds before a reload is due. */
    public static final int RIFLE_MAG = 8;
    /** Reload time in ticks (~2 s). */
    public static final int RIFLE_RELOAD = 40;

    /** Damage of one rocket. */
    public static final float ROCKET_DAMAGE = 310.0f;
    /** Tier handed to the rocket's shell. */
    public static final int ROCKET_TIER = 2;
    /** Reload time in ticks (~4 s). */
    public static final int ROCKET_RELOAD = 80;
    /** Rockets a load-out carries. */
    public static final int ROCKETS_CARRIED = 3;
    /** Launch speed in blocks per tick. */
    public static final double ROCKET_SPEED = 2.5;
    /** Downward acceleration per tick. */
    public static final double ROCKET_GRAVITY = 0.03;

    private Firearms() {
    }

    /**
     * Is {@code e} on the given side? Hull parts and riders are resolved to their
     * vehicle first; {@link TankTeam#NONE} is friendly to nobody.
     */
    public static boolean friendly(TankTeam side, Entity e) {
        // A hit box part stands for its tank, and a rider stands for the tank it is mounted on, so
        // both share the tank's team.
        var root = e instanceof TankHullPart part ? part.getParent() : e;
        if (root.m_20202_() instanceof TankEntity tank) {
            root = tank;
        }
        // NONE is checked first, so two unaffiliated entities are never treated as allies.
        return side != TankTeam.NONE && TankTeam.sideOf(root) == side;
    }

    /**
     * One rifle shot: the crack, then {@link #traceShot}. Returns what was hit.
     */
    public static Entity fireRifle(ServerLevel level, LivingEntity shooter, Vec3 from, Vec3 dir,
                                   float spreadDeg) {
        level.m_6263_(null, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 2.5f, 1.8f + shooter.m_217043_().m_188501_() * 0.3f);
        return traceShot(level, shooter, shooter, from, dir, spreadDeg, RIFLE_RANGE, RIFLE_DAMAGE);
    }

    /**
     * A hitscan shot: block clip, then the first entity along the ray, with cone spread
     * from the server {@link RandomSource} and team/self friendly-fire immunity.
     * {@code cause} is who the kill credits.
     */
    public static Entity traceShot(ServerLevel level, Entity shooter, Entity cause, Vec3 from, Vec3 dir,
                                   float spreadDeg, double range, float damage) {
        // Spread uses the level's random rather than the shooter's, so rifle scatter stays on the
        // server's random stream.
        dir = scatter(dir.m_82541_(), spreadDeg, level.f_46441_);

        Vec3 end = from.m_82549_(dir.m_82490_(range));
        // Blocks are clipped first so the entity search stops at walls; end is pulled back to the
        // block hit.
        var block = level.m_45547_(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        if (block.m_6662_() != HitResult.Type.MISS) {
            end = block.m_82450_();
        }
        var mount = shooter.m_20202_();
        // A mounted shooter takes the tank's side, so a crew member never hits allies of the tank.
        var side = TankTeam.sideOf(mount instanceof TankEntity t ? t : shooter);
        // The search box is the segment's bounds grown by one block so entities whose boxes only
        // graze the ray are still tested.
        var hit = ProjectileUtil.m_37304_(level, shooter, from, end, new AABB(from, end).m_82400_(1.0),
                e -> e != shooter && e != cause && e.m_6084_() && e.m_6087_() && !e.m_5833_()
                        && e != mount
                        && !(shooter instanceof TankEntity tank && tank.isSelf(e))
                        && !friendly(side, e));
        var hitPos = hit != null ? hit.m_82450_() : end;

        level.m_8767_(ParticleTypes.f_123762_, from.f_82479_ + dir.f_82479_, from.f_82480_ + dir.f_82480_,
                from.f_82481_ + dir.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
        // Tracer dots start three blocks out and step at least three blocks, at most six dots per
        // shot; a 60-block shot gives steps of 10.
        for (double d = 3; d < hitPos.m_82554_(from); d += Math.max(3, hitPos.m_82554_(from) / 6)) {
            var p = from.m_82549_(dir.m_82490_(d));
            level.m_8767_(ParticleTypes.f_123797_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }

        var struck = hit == null ? null : hit.m_82443_();
        if (struck instanceof TankHullPart part) {
            struck = part.getParent(); // hull parts count as the tank
        }
        if (struck instanceof TankEntity) {
            // Rifle rounds do no damage to tanks: only sparks and a sound.
            level.m_8767_(ParticleTypes.f_123797_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 6, 0.1, 0.1, 0.1, 0.3);
            level.m_6263_(null, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, SoundEvents.f_11669_, SoundSource.HOSTILE, 0.4f, 2.0f);
        } else if (struck instanceof LivingEntity living) {
            // Clear the hurt cooldown so rapid hits are not swallowed by invulnerability frames.
            if (living.m_6469_(CombatDamage.bullet(level, shooter, cause), damage)) {
                living.f_19802_ = 0;
            }
            level.m_8767_(ParticleTypes.f_123798_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 2, 0.1, 0.1, 0.1, 0.1);
        } else if (block.m_6662_() != HitResult.Type.MISS) {
            level.m_8767_(ParticleTypes.f_123762_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 4, 0.1, 0.1, 0.1, 0.02);
        }
        return struck;
    }

    /**
     * The bazooka: a HEAT {@link ShellEntity} launched from just ahead of {@code from}.
     */
    public static ShellEntity fireRocket(ServerLevel level, LivingEntity shooter, Vec3 from, Vec3 dir, float spreadDeg) {
        // Rocket scatter uses the shooter's own random, unlike rifle shots.
        dir = scatter(dir.m_82541_(), spreadDeg, shooter.m_217043_());
        level.m_6263_(null, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(),
                SoundEvents.f_11932_, SoundSource.HOSTILE, 3.0f, 0.6f);
        level.m_8767_(ParticleTypes.f_123755_, from.f_82479_ - dir.f_82479_ * 1.5, from.f_82480_ - dir.f_82480_ * 1.5,
                from.f_82481_ - dir.f_82481_ * 1.5, 8, 0.2, 0.2, 0.2, 0.02);
        // The shell starts one block along the aim so it does not spawn inside the shooter.
        return ShellEntity.fireFrom(level, shooter, ShellType.HEAT, ROCKET_DAMAGE, ROCKET_TIER,
                from.m_82549_(dir), dir, ROCKET_SPEED, ROCKET_GRAVITY);
    }

    /** Perturbs a direction by Gaussian noise scaled to the spread angle (degrees). */
    public static Vec3 scatter(Vec3 dir, float spreadDeg, RandomSource r) {
        // Zero or negative spread returns the direction unchanged.
        if (spreadDeg <= 0) {
            return dir;
        }
        // Noise per axis is Gaussian scaled by 0.6 times tan(spread), e.g. 1 degree gives a
        // standard deviation of about 0.0105 before renormalising.
        double s = Math.tan(spreadDeg * 0.017453292F); // degrees to radians
        return dir.m_82520_(r.m_188583_() * s * 0.6, r.m_188583_() * s * 0.6, r.m_188583_() * s * 0.6)
                .m_82541_();
    }

    /**
     * The yaw and pitch that land a projectile of the given speed and gravity on
     * {@code to}; {@code highArc} picks the lofted solution over the flat one. Returns
     * {yaw, pitch} in {@link #direction} convention; pitch is NaN when the target is out
     * of range.
     */
    public static float[] ballisticAim(Vec3 from, Vec3 to, double speed, double gravity, boolean highArc) {
        // x is the horizontal distance and y the height difference; the pitch comes from the
        // standard drag-free projectile formula.
        var d = to.m_82546_(from);
        double x = d.m_165924_();
        double y = d.f_82480_;
        double v2 = speed * speed;
        float yaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875);

        // A negative discriminant means no launch angle reaches the target at this speed.
        double disc = v2 * v2 - gravity * (gravity * x * x + 2 * y * v2);
        if (disc < 0) {
            return new float[] {yaw, Float.NaN}; // out of range
        }
        double root = Math.sqrt(disc);
        // Pitch is negated because upward aim has negative pitch in the direction() convention.
        double angle = Math.atan2(highArc ? v2 + root : v2 - root, gravity * x);
        return new float[] {yaw, (float) (-angle * 57.2957763671875)};
    }

    /** A look vector from yaw/pitch degrees. */
    public static Vec3 direction(float yaw, float pitch) {
        return Vec3.m_82498_(pitch, yaw);
    }
}
