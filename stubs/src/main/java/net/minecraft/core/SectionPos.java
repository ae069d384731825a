// Stand-in for net.minecraft.core.SectionPos: the 16x16x16 section coordinates of a chunk section.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int sx, int sy, int sz) {
        super(sx, sy, sz);
    }

    /** of(ChunkPos, sectionY) */
    public static SectionPos m_123196_(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_);
    }
}
