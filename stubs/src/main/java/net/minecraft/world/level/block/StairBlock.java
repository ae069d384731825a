// Stand-in for net.minecraft.world.level.block.StairBlock: a stair block with its facing.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike Minecraft's stairs, there is no half, shape or waterlogged property, so every stair here
 * is a straight stair on the bottom half.
 */
public class StairBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_56841_ = DirectionProperty.horizontal("facing");

    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_56841_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56841_);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_56841_, rotation.m_55954_(state.m_61143_(f_56841_)));
    }

    /** The bottom half is solid, so a stair rests on its bottom face. */
    @Override
    public boolean isFaceSturdy(BlockState state, Direction face) {
        return face == Direction.DOWN || face == state.m_61143_(f_56841_);
    }
}
