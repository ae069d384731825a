// Stand-in for net.minecraft.world.item.CreativeModeTab: a creative-menu tab with title, icon and a generator that lists its items on demand.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    /** builder */
    public static Builder builder() {
        return new Builder();
    }

    /** The tab's items, in the order the generator lists them (runs the generator each call). */
    public List<ItemStack> displayItems() {
        // The generator runs on every call here; Minecraft's tab keeps the items from its last
        // build.
        return displayItems(new ItemDisplayParameters(false));
    }

    /** The tab's items for the given parameters. */
    public List<ItemStack> displayItems(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.m_257865_(parameters, stack -> {
            if (stack.m_41613_() != 1) {
                throw new IllegalArgumentException("Stack size must be exactly 1");
            }
            // Duplicates are kept here; Minecraft's tab throws when the same stack is listed
            // twice.
            items.add(stack);
        });
        return Collections.unmodifiableList(items);
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        Builder() {
        }

        /** title */
        public Builder m_257941_(Component title) {
            this.displayName = title;
            return this;
        }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }

    /** Lists a tab's items into an Output. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    /** What a display-items generator is given (whether the viewer has operator rights). */
    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    /** Receives the stacks a generator lists. */
    @FunctionalInterface
    public interface Output {
        /** accept(ItemStack) */
        void m_246342_(ItemStack stack);

        /** accept(Item): one stack of the item. */
        default void m_246326_(Item item) {
            m_246342_(new ItemStack(item));
        }
    }
}
