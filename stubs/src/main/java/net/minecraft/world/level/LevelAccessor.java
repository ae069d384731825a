// Stand-in for net.minecraft.world.level.LevelAccessor: block writes on top of level reads.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    /** setBlock(pos, state, flags): true when the block changed. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
}
