// Stand-in for net.minecraft.world.entity.player.Inventory: a player's 36 main slots (0-8 hotbar), 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int MAIN_SIZE = 36;
    public static final int HOTBAR_SIZE = 9;
    public static final int ARMOR_SIZE = 4;
    /** Slot index of the offhand in the combined numbering (main 0-35, armour 36-39, offhand 40). */
    public static final int SLOT_OFFHAND = 40;

    /** items: the main slots, 0-8 being the hotbar. */
    public final List<ItemStack> f_35974_ = emptyList(MAIN_SIZE);
    /** armor: feet, legs, chest, head. */
    public final List<ItemStack> f_35975_ = emptyList(ARMOR_SIZE);
    /** offhand */
    public final List<ItemStack> f_35976_ = emptyList(1);
    /** selected hotbar slot */
    public int f_35977_;
    /** player */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> emptyList(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    /** getSelected: the stack in the selected hotbar slot. */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < HOTBAR_SIZE ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    /** getContainerSize */
    public int m_6643_() {
        return MAIN_SIZE + ARMOR_SIZE + 1;
    }

    /** getItem by combined slot index. */
    public ItemStack m_8020_(int slot) {
        List<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    /** setItem by combined slot index. */
    public void m_6836_(int slot, ItemStack stack) {
        List<ItemStack> list = listFor(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
        }
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 0) {
            return null;
        }
        if (slot < MAIN_SIZE) {
            return f_35974_;
        }
        if (slot < MAIN_SIZE + ARMOR_SIZE) {
            return f_35975_;
        }
        return slot == SLOT_OFFHAND ? f_35976_ : null;
    }

    private static int indexIn(int slot) {
        if (slot < MAIN_SIZE) {
            return slot;
        }
        return slot < MAIN_SIZE + ARMOR_SIZE ? slot - MAIN_SIZE : 0;
    }

    /** getFreeSlot: the first empty main slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    /** A slot already holding this item (same tag) with room left: selected, offhand, then main. */
    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRoomFor(m_36056_(), stack)) {
            return f_35977_;
        }
        if (hasRoomFor(f_35976_.get(0), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRoomFor(f_35974_.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the stack's own maximum limits room here; Minecraft's Inventory also caps every slot at
     * the container limit of 64.
     */
    private static boolean hasRoomFor(ItemStack slot, ItemStack stack) {
        return !slot.m_41619_() && ItemStack.m_150942_(slot, stack) && slot.m_41753_()
                && slot.m_41613_() < slot.m_41741_();
    }

    /**
     * add: moves the stack into the inventory, topping up matching stacks first, then free main
     * slots; the given stack shrinks by what was taken. True if anything was taken (a creative
     * player takes everything).
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        while (!stack.m_41619_()) {
            int slot = stack.m_41753_() ? slotWithRemainingSpace(stack) : -1;
            if (slot >= 0) {
                ItemStack there = m_8020_(slot);
                int moved = Math.min(stack.m_41613_(), there.m_41741_() - there.m_41613_());
                there.m_41769_(moved);
                stack.m_41774_(moved);
                continue;
            }
            slot = m_36062_();
            if (slot < 0) {
                break;
            }
            m_6836_(slot, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
        }
        if (!stack.m_41619_() && f_35978_ != null && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    /** contains: some slot holds the same item with the same tag. */
    public boolean m_36063_(ItemStack stack) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                return true;
            }
        }
        return false;
    }

    /** countItem: the total count of this item over all slots. */
    public int m_18947_(Item item) {
        int total = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_150930_(item)) {
                total += s.m_41613_();
            }
        }
        return total;
    }
}
