// Stand-in for net.minecraft.world.level.block.SlabBlock: a half block, bottom, top or doubled.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft's slab, it has no waterlogged property, and nothing here turns two slabs in one
 * place into a double one. The shapes are the same as Minecraft's: bottom is y 0..8, top is y
 * 8..16, and double is a full cube.
 */
public class SlabBlock extends Block {
    /** TYPE */
    public static final EnumProperty<SlabType> f_56353_ = EnumProperty.create("type", SlabType.class);

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_56353_, SlabType.BOTTOM));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56353_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.m_61143_(f_56353_)) {
            case BOTTOM -> bottom();
            case TOP -> top();
            case DOUBLE -> Shapes.m_83144_();
        };
    }

    private static VoxelShape bottomShape;
    private static VoxelShape topShape;

    private static VoxelShape bottom() {
        if (bottomShape == null) bottomShape = m_49796_(0, 0, 0, 16, 8, 16);
        return bottomShape;
    }

    private static VoxelShape top() {
        if (topShape == null) topShape = m_49796_(0, 8, 0, 16, 16, 16);
        return topShape;
    }

    @Override
    public boolean isFullCube(BlockState state) {
        return state.m_61143_(f_56353_) == SlabType.DOUBLE;
    }

    @Override
    public boolean isFaceSturdy(BlockState state, Direction face) {
        return switch (state.m_61143_(f_56353_)) {
            case DOUBLE -> true;
            case BOTTOM -> face == Direction.DOWN;
            case TOP -> face == Direction.UP;
        };
    }
}
