// Stand-in for net.minecraft.world.item.Item: an item type with its stack size and the use hooks the mod overrides.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item {
    /** BY_BLOCK: the block item of each block (filled by BlockItem). */
    public static final Map<Block, Item> f_41373_ = new HashMap<>();

    private final int maxStackSize;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    /** byBlock: the block's item, air if it has none. */
    public static Item m_41439_(Block block) {
        return f_41373_.getOrDefault(block, Items.f_41852_);
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** use: right-click in the air; by default nothing happens. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** useOn: right-click on a block; by default nothing happens. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** finishUsingItem: called when the use duration ran out; returns the stack left in hand. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        return stack;
    }

    /** getUseDuration in ticks; 0 means the item is not held in use. */
    public int m_8105_(ItemStack stack) {
        // Always 0 in this stub; vanilla gives edible items a positive use duration.
        return 0;
    }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** onUseTick: each tick while held in use, with the ticks left. */
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
    }

    /** releaseUsing: use stopped before the duration ran out. */
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
    }

    /** getDescriptionId: "item.namespace.path" from the registry name. */
    public String m_5524_() {
        return descriptionId("item");
    }

    /** getDescriptionId(stack) */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getName: the stack's shown name, translated from the description id. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    /** "kind.namespace.path" for this item's registry name. */
    protected String descriptionId(String kind) {
        ResourceLocation key = Items.getKey(this);
        if (key == null) {
            return kind + ".unregistered";
        }
        return kind + "." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    @Override
    public String toString() {
        ResourceLocation key = Items.getKey(this);
        return key != null ? key.toString() : getClass().getSimpleName();
    }

    /** Item settings given at construction. */
    public static class Properties {
        int maxStackSize = 64;

        public Properties() {
        }

        /** stacksTo */
        public Properties m_41487_(int max) {
            // This stub rejects sizes outside 1..64; vanilla stacksTo has no such range check.
            if (max < 1 || max > 64) {
                throw new IllegalArgumentException("Stack size out of range: " + max);
            }
            this.maxStackSize = max;
            return this;
        }
    }
}
