// Stand-in for net.minecraft.world.level.block.RotatedPillarBlock: a log-like block lying along one axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RotatedPillarBlock extends Block {
    /** AXIS */
    public static final EnumProperty<Direction.Axis> f_55923_ = EnumProperty.create("axis", Direction.Axis.class);

    public RotatedPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_55923_, Direction.Axis.Y));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_55923_);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        if (rotation.quarters() % 2 == 0) return state;
        Direction.Axis axis = state.m_61143_(f_55923_);
        return switch (axis) {
            case X -> state.m_61124_(f_55923_, Direction.Axis.Z);
            case Z -> state.m_61124_(f_55923_, Direction.Axis.X);
            default -> state;
        };
    }
}
