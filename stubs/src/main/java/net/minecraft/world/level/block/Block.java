// Stand-in for net.minecraft.world.level.block.Block: a block type with its interned states, default state and placement hooks.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    /** stateDefinition: every state of this block, built from the properties createBlockStateDefinition adds. */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        for (BlockState s : f_49792_.m_61056_()) s.initNeighbours(f_49792_);
        this.defaultState = f_49792_.m_61090_();
    }

    /** box: a shape from pixel coordinates (0..16) inside the block. */
    public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.m_83048_(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    /** canSupportCenter: the block at {@code pos} has a full face toward {@code face}. */
    public static boolean m_49863_(LevelReader level, BlockPos pos, Direction face) {
        return level.m_8055_(pos).m_60783_(level, pos, face);
    }

    /** createBlockStateDefinition: subclasses add their properties here. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        // A state of another block throws here; Minecraft stores whatever state it is given.
        if (state.m_60734_() != this) throw new IllegalArgumentException(state + " is not a state of " + this);
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** getStateForPlacement: the state to place, or null to refuse the placement. */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** setPlacedBy: called after a player or mob placed this block. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** stepOn: an entity moved onto the top of this block. */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** Whether the block is a member of {@code tag} (vanilla block tags and Forge tags). */
    public boolean isInTag(TagKey<Block> tag) {
        return BlockTags.contains(tag, this);
    }

    @Override
    public String toString() {
        // Blocks not registered in Blocks print their class name in this stub, where Minecraft
        // prints the registry id of every block.
        ResourceLocation id = Blocks.idOf(this);
        return "Block{" + (id != null ? id.toString() : getClass().getSimpleName()) + "}";
    }
}
