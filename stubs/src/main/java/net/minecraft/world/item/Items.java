// Stand-in for net.minecraft.world.item.Items: the vanilla items the mod names, plus the item registry (name <-> item, in order).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Items {
    /** Every registered item by name, in registration order (vanilla first, then mod items). */
    public static final Map<ResourceLocation, Item> REGISTRY = new LinkedHashMap<>();
    private static final Map<Item, ResourceLocation> KEYS = new IdentityHashMap<>();
    /** The vanilla items of this class, in registration order. */
    public static final List<Item> REGISTRY_ORDER = new ArrayList<>();

    /** AIR: the item of an empty stack. */
    public static final Item f_41852_ = vanilla("air", new Item(new Item.Properties()));
    /** IRON_SHOVEL */
    public static final Item f_42384_ = vanilla("iron_shovel", new Item(new Item.Properties().m_41487_(1)));
    /** SPYGLASS */
    public static final Item f_151059_ = vanilla("spyglass", new Item(new Item.Properties().m_41487_(1)));

    private static Item vanilla(String name, Item item) {
        REGISTRY_ORDER.add(item);
        return register(new ResourceLocation("minecraft", name), item);
    }

    /** Registers an item under a name (the registry calls this for mod items too); names are unique. */
    public static Item register(ResourceLocation key, Item item) {
        if (REGISTRY.containsKey(key)) {
            throw new IllegalStateException("Duplicate item name " + key);
        }
        if (KEYS.containsKey(item)) {
            throw new IllegalStateException("Item registered twice: " + KEYS.get(item) + " and " + key);
        }
        REGISTRY.put(key, item);
        KEYS.put(item, key);
        return item;
    }

    /** The item's registry name, or null if it was never registered. */
    public static ResourceLocation getKey(Item item) {
        // Null for an unregistered item in this stub; the vanilla item registry gives the air key
        // instead.
        return KEYS.get(item);
    }

    /** The item with this name, or null. */
    public static Item byKey(ResourceLocation key) {
        return REGISTRY.get(key);
    }

    /** All registered items in order. */
    public static List<Item> all() {
        return Collections.unmodifiableList(new ArrayList<>(REGISTRY.values()));
    }
}
