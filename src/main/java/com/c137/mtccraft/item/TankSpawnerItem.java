/*
 * Spawns a tank of one fixed spec where a block is right-clicked, and names the item after that
 * spec. On the server the tank is centred in the cell beyond the clicked face and takes the
 * player's yaw. It is added only if its box collides with nothing. Players not in creative lose
 * one item per spawn.
 */
package com.c137.mtccraft.item;

import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * One item per tank spec. Right-clicking a block places the tank against the
 * clicked face, facing the player's direction.
 */
public class TankSpawnerItem extends Item {

    public final TankSpec spec;

    public TankSpawnerItem(TankSpec spec, Properties props) {
        super(props);
        this.spec = spec;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237113_(spec.name() + " (" + spec.nation().name() + " Tier " + spec.tier() + ")");
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        if (level.f_46443_) {
            // The client only reports success; the tank is created on the server.
            return InteractionResult.SUCCESS;
        }
        // Clicking the top of (4,64,7) gives (4,65,7).
        BlockPos pos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        TankEntity tank = new TankEntity(ModEntities.vehicleFor(spec), level);
        tank.setSpec(spec);
        Player player = ctx.m_43723_();
        float yaw = player != null ? player.m_146908_() : 0f;
        tank.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, 0f);
        if (!level.m_45756_(tank, tank.m_20191_())) {
            // A blocked spot returns before spawning, so the stack is left untouched.
            return InteractionResult.FAIL;
        }
        level.m_7967_(tank);
        if (player == null || !player.m_150110_().f_35937_) {
            ctx.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }
}
