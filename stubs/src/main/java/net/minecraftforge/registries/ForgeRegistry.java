// Stand-in for net.minecraftforge.registries.ForgeRegistry: an ordered name <-> value table; names and values are unique.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * An ordered name-to-value table whose value side compares by identity; unlike Forge's registry it
 * keeps no numeric ids, aliases or default entry and is never locked, so register is accepted at
 * any time.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    /** Told of every entry registered here, so a host-side table (e.g. Items') names it too. */
    private BiConsumer<ResourceLocation, V> mirror = (k, v) -> { };

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    void setMirror(BiConsumer<ResourceLocation, V> mirror) {
        this.mirror = mirror;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        ResourceLocation rl = name.indexOf(':') >= 0 ? new ResourceLocation(name)
                : new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), name);
        register(rl, value);
    }

    @Override
    public synchronized void register(ResourceLocation name, V value) {
        add(name, value);
        mirror.accept(name, value);
    }

    /** Adds an entry the host already knows by this name (vanilla content), without mirroring it. */
    synchronized void add(ResourceLocation name, V value) {
        if (value == null) throw new NullPointerException("Null value for " + name + " in " + getRegistryName());
        if (byName.containsKey(name)) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + getRegistryName());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in " + getRegistryName() + ": "
                    + byValue.get(value) + " and " + name);
        }
        byName.put(name, value);
        byValue.put(value, name);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return byName.containsKey(name);
    }

    @Override
    public boolean containsValue(V value) {
        return byValue.containsKey(value);
    }

    @Override
    public boolean isEmpty() {
        return byName.isEmpty();
    }

    @Override
    @Nullable
    public V getValue(ResourceLocation name) {
        return byName.get(name);
    }

    @Override
    @Nullable
    public ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public Collection<V> getValues() {
        return Collections.unmodifiableCollection(byName.values());
    }

    @Override
    public Set<Map.Entry<ResourceLocation, V>> getEntries() {
        return Collections.unmodifiableMap(byName).entrySet();
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + ", " + byName.size() + " entries]";
    }
}
