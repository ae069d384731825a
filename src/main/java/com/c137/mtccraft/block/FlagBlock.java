/*
 * Makes a flag block that keeps the per-level MatchManager told where flags stand. On the server,
 * m_6807_ registers the position and m_6810_ removes it. FlagBlockEntity draws the flag and
 * registers the position again when it loads, so the same position can reach registerFlag from
 * both paths.
 */
package com.c137.mtccraft.block;

import com.c137.mtccraft.game.MatchManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FlagBlock extends BaseEntityBlock {

    /**
     * Outline in 1/16-block units: a full-width base 4 units tall, joined with a centred 2x2 pole
     * that runs from the top of the base to full block height.
     */
    private static final VoxelShape SHAPE = Shapes.m_83110_(
            Block.m_49796_(0, 0, 0, 16, 4, 16),
            Block.m_49796_(7, 4, 7, 9, 16, 9));

    public FlagBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FlagBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Animated entity-block rendering hands drawing to the block entity's animated model
        // instead of a static block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        if (level instanceof ServerLevel sl) MatchManager.get(sl).registerFlag(pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        // Compares blocks, not states, so a property change on the same flag leaves it registered.
        if (!state.m_60713_(now.m_60734_()) && level instanceof ServerLevel sl) MatchManager.get(sl).removeFlag(pos);
        super.m_6810_(state, level, pos, now, moving);
    }
}
