// Stand-in for net.minecraftforge.registries.GameData: fills the registries (vanilla first) and posts the RegisterEvents in order.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.eventbus.api.IEventBus;

public class GameData {
    private static boolean vanillaBlocksAdded;
    private static boolean vanillaItemsAdded;

    private GameData() {
    }

    /** Registry order: blocks, items, entity types, block entity types, creative tabs, chunk generator codecs. */
    public static List<ResourceKey<? extends Registry<?>>> registryOrder() {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>();
        order.add(ForgeRegistries.Keys.BLOCKS);
        order.add(ForgeRegistries.Keys.ITEMS);
        order.add(ForgeRegistries.Keys.ENTITY_TYPES);
        order.add(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES);
        order.add(ForgeRegistries.Keys.CREATIVE_MODE_TABS);
        order.add(ForgeRegistries.Keys.CHUNK_GENERATORS);
        return order;
    }

    /**
     * Launcher hook, after the mod was constructed: adds the vanilla blocks and items, then posts one
     * RegisterEvent per registry on {@code modBus} in {@link #registryOrder()} (then any other registry
     * a DeferredRegister was made for), which resolves every RegistryObject.
     */
    public static void postRegisterEvents(IEventBus modBus) {
        Map<ResourceLocation, ResourceKey<? extends Registry<?>>> keys = new LinkedHashMap<>();
        for (ResourceKey<? extends Registry<?>> k : registryOrder()) keys.put(k.m_135782_(), k);
        for (ResourceKey<? extends Registry<?>> k : DeferredRegister.attachedKeys()) keys.putIfAbsent(k.m_135782_(), k);
        // Only these registries get an event here, unlike Forge, which posts one for every
        // registry.
        for (ResourceKey<? extends Registry<?>> k : keys.values()) {
            if (k.m_135782_().equals(ForgeRegistries.Keys.BLOCKS.m_135782_())) addVanillaBlocks();
            if (k.m_135782_().equals(ForgeRegistries.Keys.ITEMS.m_135782_())) addVanillaItems();
            modBus.post(new RegisterEvent(k, RegistryManager.ACTIVE.getRegistry(castKey(k))));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> castKey(ResourceKey<? extends Registry<?>> k) {
        return (ResourceKey<? extends Registry<T>>) k;
    }

    /** Puts the vanilla blocks (Blocks' own table) into ForgeRegistries.BLOCKS (once). */
    public static synchronized void addVanillaBlocks() {
        if (vanillaBlocksAdded) return;
        vanillaBlocksAdded = true;
        ForgeRegistry<Block> blocks = (ForgeRegistry<Block>) ForgeRegistries.BLOCKS;
        for (Map.Entry<ResourceLocation, Block> e : new ArrayList<>(Blocks.BY_ID.entrySet())) {
            if (!blocks.containsKey(e.getKey())) blocks.add(e.getKey(), e.getValue());
        }
    }

    /** Puts the vanilla items (Items' own table) into ForgeRegistries.ITEMS (once). */
    public static synchronized void addVanillaItems() {
        if (vanillaItemsAdded) return;
        vanillaItemsAdded = true;
        ForgeRegistry<Item> items = (ForgeRegistry<Item>) ForgeRegistries.ITEMS;
        for (Map.Entry<ResourceLocation, Item> e : new ArrayList<>(Items.REGISTRY.entrySet())) {
            if (!items.containsKey(e.getKey())) items.add(e.getKey(), e.getValue());
        }
    }
}
