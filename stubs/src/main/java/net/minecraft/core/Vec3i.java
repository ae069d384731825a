// Stand-in for net.minecraft.core.Vec3i: an integer x/y/z triple with value equality.
package net.minecraft.core;

public class Vec3i {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() {
        return x;
    }

    /** getY */
    public int m_123342_() {
        return y;
    }

    /** getZ */
    public int m_123343_() {
        return z;
    }

    /** Setters used by BlockPos.MutableBlockPos only. */
    protected void setXyz(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** distSqr: squared distance between the two integer corners. */
    public double m_123331_(Vec3i other) {
        // Each difference is taken in int, so it wraps once it passes the int range; Vec3i
        // subtracts as doubles.
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
