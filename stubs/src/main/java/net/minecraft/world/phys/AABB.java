// Stand-in for net.minecraft.world.phys.AABB: an immutable axis-aligned box with the host's box arithmetic.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    private static final double EPSILON = 1.0E-7;

    /** minX */
    public final double f_82288_;
    /** minY */
    public final double f_82289_;
    /** minZ */
    public final double f_82290_;
    /** maxX */
    public final double f_82291_;
    /** maxY */
    public final double f_82292_;
    /** maxZ */
    public final double f_82293_;

    /** Any two corners; the box is ordered min/max per axis. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    /** The unit cube of one block. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** inflate(x, y, z): grows each side by the given amount. */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** inflate(d) */
    public AABB m_82400_(double d) {
        return m_82377_(d, d, d);
    }

    /** deflate(d) */
    public AABB m_82406_(double d) {
        return m_82400_(-d);
    }

    /** deflate(x, y, z) */
    public AABB m_165897_(double x, double y, double z) {
        return m_82377_(-x, -y, -z);
    }

    /** move(dx, dy, dz) */
    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(f_82288_ + dx, f_82289_ + dy, f_82290_ + dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    /** expandTowards(x, y, z): stretches the side the vector points to. */
    public AABB m_82363_(double x, double y, double z) {
        double x0 = f_82288_, y0 = f_82289_, z0 = f_82290_, x1 = f_82291_, y1 = f_82292_, z1 = f_82293_;
        if (x < 0.0) x0 += x; else if (x > 0.0) x1 += x;
        if (y < 0.0) y0 += y; else if (y > 0.0) y1 += y;
        if (z < 0.0) z0 += z; else if (z > 0.0) z1 += z;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    /** expandTowards(Vec3) */
    public AABB m_82369_(Vec3 v) {
        return m_82363_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** intersects: overlap with positive volume (touching faces do not count). */
    public boolean m_82381_(AABB o) {
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_
                && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2.0, (f_82289_ + f_82292_) / 2.0, (f_82290_ + f_82293_) / 2.0);
    }

    /**
     * clip(from, to): the point where the segment first enters the box through one of its faces,
     * or empty when it does not (including when it starts inside).
     */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        double[] best = {1.0};
        boolean hit = false;
        if (dx > EPSILON) hit |= face(best, f_82288_, from.f_82479_, dx, from.f_82480_, dy, from.f_82481_, dz,
                f_82289_, f_82292_, f_82290_, f_82293_);
        else if (dx < -EPSILON) hit |= face(best, f_82291_, from.f_82479_, dx, from.f_82480_, dy, from.f_82481_, dz,
                f_82289_, f_82292_, f_82290_, f_82293_);
        if (dy > EPSILON) hit |= face(best, f_82289_, from.f_82480_, dy, from.f_82479_, dx, from.f_82481_, dz,
                f_82288_, f_82291_, f_82290_, f_82293_);
        else if (dy < -EPSILON) hit |= face(best, f_82292_, from.f_82480_, dy, from.f_82479_, dx, from.f_82481_, dz,
                f_82288_, f_82291_, f_82290_, f_82293_);
        if (dz > EPSILON) hit |= face(best, f_82290_, from.f_82481_, dz, from.f_82479_, dx, from.f_82480_, dy,
                f_82288_, f_82291_, f_82289_, f_82292_);
        else if (dz < -EPSILON) hit |= face(best, f_82293_, from.f_82481_, dz, from.f_82479_, dx, from.f_82480_, dy,
                f_82288_, f_82291_, f_82289_, f_82292_);
        if (!hit) return Optional.empty();
        double t = best[0];
        return Optional.of(from.m_82520_(t * dx, t * dy, t * dz));
    }

    /**
     * Tests the face plane at {@code plane} on the main axis; the two other axes (a, b) must fall
     * inside the face at the crossing. Keeps the earliest crossing in best[0].
     */
    private static boolean face(double[] best, double plane, double start, double delta,
                                double aStart, double aDelta, double bStart, double bDelta,
                                double aMin, double aMax, double bMin, double bMax) {
        double t = (plane - start) / delta;
        if (t <= 0.0 || t >= best[0]) return false;
        double a = aStart + t * aDelta;
        double b = bStart + t * bDelta;
        if (a < aMin - EPSILON || a > aMax + EPSILON || b < bMin - EPSILON || b > bMax + EPSILON) return false;
        best[0] = t;
        return true;
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> ["
                + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
