// Stand-in for net.minecraft.world.level.block.WallBlock: a wall with its centre post and its joins on four sides.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;

public class WallBlock extends Block {
    /** UP: the centre post */
    public static final BooleanProperty f_57949_ = BooleanProperty.create("up");
    /** EAST_WALL */
    public static final EnumProperty<WallSide> f_57950_ = EnumProperty.create("east", WallSide.class);
    /** NORTH_WALL */
    public static final EnumProperty<WallSide> f_57951_ = EnumProperty.create("north", WallSide.class);
    /** SOUTH_WALL */
    public static final EnumProperty<WallSide> f_57952_ = EnumProperty.create("south", WallSide.class);
    /** WEST_WALL */
    public static final EnumProperty<WallSide> f_57953_ = EnumProperty.create("west", WallSide.class);

    public WallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_57949_, true).m_61124_(f_57950_, WallSide.NONE)
                .m_61124_(f_57951_, WallSide.NONE).m_61124_(f_57952_, WallSide.NONE).m_61124_(f_57953_, WallSide.NONE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // No waterlogged property here, unlike Minecraft's wall.
        builder.m_61104_(f_57949_, f_57950_, f_57951_, f_57952_, f_57953_);
    }

    /** Turning moves each side's join to the side it turns onto. */
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // North, east, south, west: clockwise seen from above.
        List<EnumProperty<WallSide>> ring = List.of(f_57951_, f_57950_, f_57952_, f_57953_);
        BlockState out = state;
        for (int i = 0; i < 4; i++) {
            out = out.m_61124_(ring.get((i + rotation.quarters()) % 4), state.m_61143_(ring.get(i)));
        }
        return out;
    }
}
