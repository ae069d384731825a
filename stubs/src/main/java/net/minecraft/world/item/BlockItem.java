// Stand-in for net.minecraft.world.item.BlockItem: an item that places its block where the player clicks.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        f_41373_.put(block, this);
    }

    /** useOn: places the block. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /**
     * place: puts the block's placement state at the context's position (a replaceable block there),
     * calls the block's setPlacedBy, posts Forge's EntityPlaceEvent (cancelling puts the old block
     * back) and uses up one item unless the player builds in creative.
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) {
            return InteractionResult.FAIL;
        }
        BlockState state = m_5965_(context);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState old = level.m_8055_(pos);
        // No place sound or block-placed game event follows here, unlike Minecraft's
        // BlockItem.place.
        level.m_7731_(pos, state, 11);
        BlockState placed = level.m_8055_(pos);
        if (!placed.m_60713_(block)) {
            return InteractionResult.FAIL;
        }
        placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, player))) {
            level.m_7731_(pos, old, 11);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** getPlacementState: the block's state for this placement, or null if it cannot go there. */
    @Nullable
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = block.m_5573_(context);
        return state != null && m_40610_(context, state) ? state : null;
    }

    /** canPlace: the state can survive at the clicked position. */
    protected boolean m_40610_(BlockPlaceContext context, BlockState state) {
        // Only survival is checked; Minecraft's canPlace also refuses a state whose shape an
        // entity is in.
        return state.m_60734_().m_7898_(state, context.m_43725_(), context.m_8083_());
    }

    /** getDescriptionId: block items are named like their block ("block.namespace.path"). */
    @Override
    public String m_5524_() {
        return descriptionId("block");
    }
}
