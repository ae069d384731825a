// Stand-in for net.minecraft.world.level.block.LadderBlock: a ladder facing away from the wall it hangs on.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike Minecraft's ladder, it has no waterlogged property and never checks for a wall to hang
 * on.
 */
public class LadderBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54337_ = DirectionProperty.horizontal("facing");

    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54337_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54337_);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54337_, rotation.m_55954_(state.m_61143_(f_54337_)));
    }
}
