package com.c137.mtccraft.item;

import com.c137.mtccraft.game.weapons.Firearms;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The rifle: one shot per click from a magazine. Crouching tightens the spread,
 * moving widens it; an empty magazine locks the item out for a visible reload.
 */
public class RifleItem extends Item {

    /** Cooldown between shots in ticks. */
    private static final int SHOT_COOLDOWN = 8; // ~0.4 s

    public RifleItem(Properties props) {
        super(props);
    }

    /** Rounds left in the magazine, stored in the stack's tag; a fresh rifle is full. */
    public static int rounds(ItemStack stack) {
        var tag = stack.m_41784_();
        // A missing tag means the rifle was never fired, so it reports a full magazine.
        return tag.m_128441_("Mag") ? tag.m_128451_("Mag") : Firearms.RIFLE_MAG;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player.m_20159_()) {
            return InteractionResultHolder.m_19098_(stack); // no firing while riding
        }
        if (level instanceof ServerLevel server) {
            int mag = rounds(stack);
            // base spread, widened while moving
            float spread = player.m_6047_() ? 0.3f : 0.8f;
            // Horizontal speed squared above 0.003 counts as moving and widens the spread by 1.5
            // degrees.
            if (player.m_20184_().m_165925_() > 0.003) {
                spread += 1.5f;
            }
            Firearms.fireRifle(server, player, player.m_146892_(), player.m_20252_(1.0F), spread);
            // The last round triggers the long reload and refills the magazine at once; the
            // cooldown stops firing until it ends.
            if (--mag <= 0) {
                mag = Firearms.RIFLE_MAG;
                player.m_36335_().m_41524_(this, Firearms.RIFLE_RELOAD);
                player.m_5661_(Component.m_237115_("hud.mtccraft.reloading"), true);
            } else {
                player.m_36335_().m_41524_(this, SHOT_COOLDOWN);
                player.m_5661_(Component.m_237110_("hud.mtccraft.rifle_ammo",
                        mag, Firearms.RIFLE_MAG), true);
            }
            // The count is written back to the stack after every shot, full again after a reload.
            stack.m_41784_().m_128405_("Mag", mag);
        }
        player.m_146926_(player.m_146909_() - 1.5f); // recoil
        return InteractionResultHolder.m_19096_(stack);
    }
}
