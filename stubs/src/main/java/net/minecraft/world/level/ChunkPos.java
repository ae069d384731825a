// Stand-in for net.minecraft.world.level.ChunkPos: a chunk's x/z coordinates, its block bounds and long key.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** The chunk holding a block position. */
    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** The chunk of a packed key. */
    public ChunkPos(long key) {
        this((int) key, (int) (key >>> 32));
    }

    /** toLong: x in the low 32 bits, z in the high 32 bits. */
    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    /** asLong */
    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    /** getMinBlockX */
    public int m_45604_() {
        return f_45578_ << 4;
    }

    /** getMinBlockZ */
    public int m_45605_() {
        return f_45579_ << 4;
    }

    /** getMaxBlockX */
    public int m_45608_() {
        return (f_45578_ << 4) + 15;
    }

    /** getMaxBlockZ */
    public int m_45609_() {
        return (f_45579_ << 4) + 15;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // Vanilla mixes x and z with its own hash; this stub hashes the packed long.
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
