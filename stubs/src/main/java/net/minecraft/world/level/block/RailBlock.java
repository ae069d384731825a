// Stand-in for net.minecraft.world.level.block.RailBlock: a plain rail with its shape.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RailShape;

/**
 * Unlike Minecraft's rail, it never changes its shape to join the rails next to it and has no
 * waterlogged property.
 */
public class RailBlock extends Block {
    /** SHAPE */
    public static final EnumProperty<RailShape> f_55392_ = EnumProperty.create("shape", RailShape.class);

    public RailBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_55392_, RailShape.NORTH_SOUTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_55392_);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        RailShape shape = state.m_61143_(f_55392_);
        for (int i = 0; i < rotation.quarters(); i++) shape = shape.turnedClockwise();
        return state.m_61124_(f_55392_, shape);
    }
}
