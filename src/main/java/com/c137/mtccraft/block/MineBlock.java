/*
 * Defines a landmine block that records a side in SIDE, taken from the placing player or from a
 * SoldierEntity that places it. It needs a supporting block beneath and turns to air when that
 * support goes. On the server, an entity inside the block is resolved to a TankEntity, either
 * directly or through a TankHullPart's parent. A live tank that qualifies makes detonate remove
 * the mine and play the explosion and particles, and then takeMineHit is called on that tank.
 */
package com.c137.mtccraft.block;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankHullPart;
import com.c137.mtccraft.game.TankTeam;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Landmine. Goes off when a tank (or one of its hull parts) of another side touches it;
 * mines without a side go off under any tank.
 */
public class MineBlock extends Block {

    public static final IntegerProperty SIDE = IntegerProperty.m_61631_("side", 0, 2);

    /**
     * An 8x8 pad 2 units high in 1/16-block units, centred in the block; it is the shape m_5940_
     * returns, while collision stays empty.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 2, 12);

    public MineBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(SIDE, 0));
    }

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
        // Takes the side from the placing player's team, stored by ordinal.
        return this.m_49966_().m_61124_(SIDE, TankTeam.of(ctx.m_43723_()).ordinal());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    // No collision: entities pass through the mine.
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Requires the block below to support the centre of its top face.
        return m_49863_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState other, LevelAccessor level,
                              BlockPos pos, BlockPos otherPos) {
        // Only a change from below is checked, and once support is lost the mine becomes air.
        return dir == Direction.DOWN && !this.m_7898_(state, level, pos) ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Client-side levels do nothing here, so detonation and the hit happen only on the server.
        if (!(level instanceof ServerLevel sl)) return;
        TankEntity tank = entity instanceof TankHullPart part ? part.getParent()
                : entity instanceof TankEntity t ? t : null;
        // A tank that is no longer alive does not set the mine off.
        if (tank != null && tank.m_6084_()) {
            TankTeam laidBy = sideOf(state);
            // Mines never trigger under a tank of the side that laid them.
            if (laidBy != TankTeam.NONE && tank.getTeamSide() == laidBy) return;
            // The block is removed before the hit, so later touches at this position find no mine.
            detonate(sl, pos);
            tank.takeMineHit();
        }
    }

    /** Removes the mine and plays an explosion that doesn't break blocks, with particles. */
    public static void detonate(ServerLevel level, BlockPos pos) {
        level.m_7471_(pos, false);
        // Centred on x and z and 0.2 above the block's floor, with power 2.
        level.m_254849_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.2, pos.m_123343_() + 0.5, 2.0F,
                Level.ExplosionInteraction.NONE);
        level.m_8767_(ParticleTypes.f_123812_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 1, 0, 0, 0, 0);
        // Thirty particles spread 0.6 by 1.2 by 0.6 with speed 0.05, following a single particle
        // at the centre.
        level.m_8767_(ParticleTypes.f_123755_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                30, 0.6, 1.2, 0.6, 0.05);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // On the server, a mine placed by a SoldierEntity takes the soldier's side and overwrites
        // whatever placement set. Flag 3 updates neighbours and clients.
        if (by instanceof SoldierEntity s && !level.f_46443_) {
            level.m_7731_(pos, state.m_61124_(SIDE, s.getTeamSide().ordinal()), 3);
        }
    }
}
