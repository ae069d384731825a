package com.c137.mtccraft.item;

import com.c137.mtccraft.game.weapons.Firearms;
import com.c137.mtccraft.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The bazooka: right-click fires one rocket taken from the inventory (free in
 * creative), then the item cools down for the reload.
 */
public class BazookaItem extends Item {

    public BazookaItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Riders are refused on both sides, so no rocket is used and no recoil applies.
        if (player.m_20159_()) {
            return InteractionResultHolder.m_19098_(stack); // no firing while riding
        }
        // The client refuses too without a rocket, so it shows no recoil for a shot the server won't fire.
        if (!(level instanceof ServerLevel) && !player.m_150110_().f_35937_ && !takeRocket(player, false)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (level instanceof ServerLevel server) {
            // Creative players fire without consuming a rocket.
            if (!player.m_150110_().f_35937_ && !takeRocket(player, true)) {
                player.m_5661_(Component.m_237115_("hud.mtccraft.no_rockets"), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            Vec3 eye = player.m_146892_();
            Vec3 look = player.m_20252_(1.0F);
            Firearms.fireRocket(server, player, eye, look, player.m_6047_() ? 0.4f : 1.0f);
            // The reload is set as an item cooldown, which blocks firing again for 80 ticks.
            player.m_36335_().m_41524_(this, Firearms.ROCKET_RELOAD);
        }
        // Recoil runs on client and server alike so the local view kicks without waiting for sync.
        player.m_146926_(player.m_146909_() - 4); // recoil kick
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Whether a rocket is carried; with {@code take}, one is used up. */
    private static boolean takeRocket(Player player, boolean take) {
        // Only the main inventory list is searched, taking the first stack that holds a rocket.
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (s.m_150930_(ModItems.ROCKET.get())) {
                if (take) s.m_41774_(1);
                return true;
            }
        }
        return false;
    }

}
