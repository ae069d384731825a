// Stand-in for net.minecraft.world.phys.Vec3: an immutable double vector with the host's arithmetic.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

/**
 * Unlike the game's Vec3, which implements the Position interface with x(), y() and z(), this stub
 * implements no interface.
 */
public class Vec3 {
    /** ZERO */
    public static final Vec3 f_82478_ = new Vec3(0.0, 0.0, 0.0);

    /** x */
    public final double f_82479_;
    /** y */
    public final double f_82480_;
    /** z */
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    /** atCenterOf: the middle of a block. */
    public static Vec3 m_82512_(Vec3i p) {
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
    }

    /** atLowerCornerOf */
    public static Vec3 m_82528_(Vec3i p) {
        return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_());
    }

    /** atBottomCenterOf: centre of a block's bottom face. */
    public static Vec3 m_82539_(Vec3i p) {
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
    }

    /** directionFromRotation(pitch, yaw) in degrees: the unit look vector. */
    public static Vec3 m_82498_(float pitch, float yaw) {
        float cy = Mth.m_14089_(-yaw * Mth.DEG_TO_RAD - (float) Math.PI);
        float sy = Mth.m_14031_(-yaw * Mth.DEG_TO_RAD - (float) Math.PI);
        float cp = -Mth.m_14089_(-pitch * Mth.DEG_TO_RAD);
        float sp = Mth.m_14031_(-pitch * Mth.DEG_TO_RAD);
        return new Vec3(sy * cp, sp, cy * cp);
    }

    /** add(Vec3) */
    public Vec3 m_82549_(Vec3 v) {
        return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** add(x, y, z) */
    public Vec3 m_82520_(double dx, double dy, double dz) {
        return new Vec3(f_82479_ + dx, f_82480_ + dy, f_82481_ + dz);
    }

    /** subtract(Vec3) */
    public Vec3 m_82546_(Vec3 v) {
        return m_82492_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** subtract(x, y, z) */
    public Vec3 m_82492_(double dx, double dy, double dz) {
        return m_82520_(-dx, -dy, -dz);
    }

    /** scale */
    public Vec3 m_82490_(double f) {
        return new Vec3(f_82479_ * f, f_82480_ * f, f_82481_ * f);
    }

    /** multiply(x, y, z), component-wise */
    public Vec3 m_82542_(double fx, double fy, double fz) {
        return new Vec3(f_82479_ * fx, f_82480_ * fy, f_82481_ * fz);
    }

    /** reverse */
    public Vec3 m_82548_() {
        return m_82490_(-1.0);
    }

    /** normalize: unit vector, or ZERO for a (near) zero vector. */
    public Vec3 m_82541_() {
        double len = Math.sqrt(f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_);
        return len < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / len, f_82480_ / len, f_82481_ / len);
    }

    /** dot */
    public double m_82526_(Vec3 v) {
        return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_;
    }

    /** length */
    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    /** lengthSqr */
    public double m_82556_() {
        return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_;
    }

    /** horizontalDistance */
    public double m_165924_() {
        return Math.sqrt(m_165925_());
    }

    /** horizontalDistanceSqr */
    public double m_165925_() {
        return f_82479_ * f_82479_ + f_82481_ * f_82481_;
    }

    /** distanceTo */
    public double m_82554_(Vec3 v) {
        return Math.sqrt(m_82557_(v));
    }

    /** distanceToSqr(Vec3) */
    public double m_82557_(Vec3 v) {
        return m_82531_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** distanceToSqr(x, y, z) */
    public double m_82531_(double px, double py, double pz) {
        double dx = px - f_82479_;
        double dy = py - f_82480_;
        double dz = pz - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** lerp(to, delta) */
    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(Mth.m_14139_(delta, f_82479_, to.f_82479_), Mth.m_14139_(delta, f_82480_, to.f_82480_),
                Mth.m_14139_(delta, f_82481_, to.f_82481_));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0
                && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(f_82479_);
        int r = (int) (h ^ (h >>> 32));
        h = Double.doubleToLongBits(f_82480_);
        r = 31 * r + (int) (h ^ (h >>> 32));
        h = Double.doubleToLongBits(f_82481_);
        return 31 * r + (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }
}
