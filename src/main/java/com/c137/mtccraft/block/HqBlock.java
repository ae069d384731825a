/*
 * Placement returns no state, which refuses the block, when the player has no team or their side
 * already has a live HQ at another position. On the server, registerHq is reached from first
 * placement with a last argument of true and from block-entity load with false. removeHq runs only
 * when a different block replaces the HQ.
 */
package com.c137.mtccraft.block;

import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Team Headquarters. Must be placed by a player; the side comes from their team.
 * Each side's HQ position is tracked in MatchManager; its health lives in HqBlockEntity.
 */
public class HqBlock extends BaseEntityBlock {

    /**
     * Values 0 to 2 hold TankTeam ordinals, which TankTeam.byId reads back; the default state uses
     * 0.
     */
    public static final IntegerProperty SIDE = IntegerProperty.m_61631_("side", 0, 2);

    public HqBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(SIDE, 0));
    }

    /**
     * Builds a state directly, without the team and uniqueness checks that run at placement.
     */
    public static BlockState of(Block block, TankTeam side) {
        return block.m_49966_().m_61124_(SIDE, side.ordinal());
    }

    public static TankTeam sideOf(BlockState state) {
        return TankTeam.byId(state.m_61143_(SIDE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(SIDE);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // A null player counts as no team, so past the NONE check the player is known to be
        // non-null.
        TankTeam side = ctx.m_43723_() == null ? TankTeam.NONE : TankTeam.of(ctx.m_43723_());
        if (side == TankTeam.NONE) {
            if (ctx.m_43723_() != null && !ctx.m_43725_().f_46443_) {
                ctx.m_43723_().m_5661_(Component
                        .m_237115_("block.mtccraft.hq.need_team"), true);
            }
            return null;
        }
        // On the server only, an existing entry blocks placement only when it points at another
        // position that still holds an HqBlock. A stale entry whose block is gone is ignored, and
        // the new HQ goes ahead.
        if (ctx.m_43725_() instanceof ServerLevel sl) {
            BlockPos have = MatchManager.get(sl).hq(side);
            if (have != null && !have.equals(ctx.m_8083_()) && sl.m_8055_(have).m_60734_() instanceof HqBlock) {
                ctx.m_43723_().m_5661_(Component.m_237110_(
                        "block.mtccraft.hq.already", have.m_123341_(), have.m_123342_(), have.m_123343_()), true);
                return null;
            }
        }
        return this.m_49966_().m_61124_(SIDE, side.ordinal());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HqBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // Skips when the old state was already an HqBlock, so changing SIDE on the same block does
        // not register it again.
        if (level instanceof ServerLevel sl && !old.m_60713_(this)) {
            MatchManager.get(sl).registerHq(sideOf(state), pos, true);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        // Only unregister when the HQ is replaced by a different block, not on a state change.
        if (level instanceof ServerLevel sl && !now.m_60713_(this)) {
            MatchManager.get(sl).removeHq(pos);
        }
        super.m_6810_(state, level, pos, now, moving);
    }
}
