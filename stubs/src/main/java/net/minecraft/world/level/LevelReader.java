// Stand-in for net.minecraft.world.level.LevelReader: heightmap reads on top of block reads.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** getHeight(type, x, z): the first free y above the column's top block of that heightmap. */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** getHeightmapPos: the position at that height in the column of pos. */
    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }
}
