/*
 * Places a mine block only after a held use rather than on a single click. Clicking a block starts
 * using the item. On the server, every eighth remaining tick re-traces the player's look and shows
 * dig dust and sound, or ends the use if the look hits no block. When the held use completes, the
 * server places the block at whatever the trace hits at that moment. A sneaking creative player,
 * or a use with no player, skips the wait and places the block through the normal block-item path.
 */
package com.c137.mtccraft.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A mine placed by digging: holding use on a block for {@link #DIG_TICKS} places
 * the mine where the player is looking.
 */
public class MineItem extends BlockItem {

    /** Digging time in ticks (3 s). */
    public static final int DIG_TICKS = 60;

    public MineItem(Block block, Properties props) {
        super(block, props);
    }

    /**
     * Returning CONSUME after starting the use keeps the block item's own placement from running
     * on this click.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        // Right-clicking starts digging; only a sneaking creative player places the mine directly.
        Player player = ctx.m_43723_();
        if (player == null || (player.m_7500_() && player.m_6144_())) {
            return super.m_6225_(ctx);
        }
        player.m_6672_(ctx.m_43724_());
        return InteractionResult.CONSUME;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The use counts down from this value; the finishing callback runs when it runs out.
        return DIG_TICKS;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BRUSH; // the animation reads as digging
    }

    /**
     * The remaining-tick count drops from 60, so the check fires at 56, 48, 40 and so on, roughly
     * every 0.4 s.
     */
    @Override
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int left) {
        if (!(level instanceof ServerLevel server) || !(user instanceof Player player)) {
            return;
        }
        if (left % 8 == 0) {
            BlockHitResult hit = lookedAt(player);
            if (hit == null) {
                // Ending the use early means the finishing placement never runs for this hold.
                player.m_5810_(); // looked away from the block: stop digging
                return;
            }
            BlockPos p = hit.m_82425_();
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, level.m_8055_(p)),
                    p.m_123341_() + 0.5, p.m_123342_() + 1.0, p.m_123343_() + 0.5, 6, 0.3, 0.1, 0.3, 0.05);
            level.m_5594_(null, p, SoundEvents.f_11995_, SoundSource.PLAYERS, 0.6f, 0.8f);
        }
    }

    /**
     * The target is traced again here, so the mine lands on the block seen at the end of the hold,
     * not the one first clicked. The stack is returned as is; using up the item is left to the
     * placement call.
     */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        if (!level.f_46443_ && user instanceof Player player) {
            BlockHitResult hit = lookedAt(player);
            InteractionHand hand = player.m_7655_();
            if (hit != null) {
                m_40576_(new BlockPlaceContext(new UseOnContext(player, hand, hit)));
            }
        }
        return stack;
    }

    /**
     * Traces 4.5 blocks from the eye along the look against outline shapes, ignoring fluids, and
     * returns null on a miss.
     */
    private static BlockHitResult lookedAt(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(4.5));
        var hit = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS ? null : hit;
    }
}
