// Stand-in for net.minecraftforge.registries.RegistryManager: the active registries, one per registry key, made on first use.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    private RegistryManager() {
    }

    /** The registry named by {@code key} (created empty if new). */
    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        // Creates unknown registries, unlike Forge, which returns null.
        return (ForgeRegistry<V>) registries.computeIfAbsent(key.m_135782_(),
                n -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key));
    }
}
