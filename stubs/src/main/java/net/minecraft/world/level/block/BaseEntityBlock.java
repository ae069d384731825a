// Stand-in for net.minecraft.world.level.block.BaseEntityBlock: a block with a block entity, drawn by its renderer unless it says otherwise.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public abstract BlockEntity m_142194_(BlockPos pos, BlockState state);

    /** getRenderShape: block entities draw themselves, so no block model by default. */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
