// Stand-in for net.minecraft.core.RegistryAccess: the data-driven registries of a server, by registry key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class RegistryAccess {
    /** One set of registries for the whole run, shared by every level (as the server's are). */
    private static final RegistryAccess SHARED = new RegistryAccess();

    private final Map<ResourceKey<?>, SimpleRegistry<?>> registries = new LinkedHashMap<>();

    public RegistryAccess() {
        // Damage types come from data files; a type no file defines yet is bound on first use
        // with its path as message id, so every key the mod names resolves.
        add(Registries.f_268580_, key -> new DamageType(key.m_135782_().m_135815_(), 0.1F));
    }

    /** The registries shared by the run's levels. */
    public static RegistryAccess shared() {
        return SHARED;
    }

    private <T> void add(ResourceKey<? extends Registry<T>> key, @Nullable Function<ResourceKey<T>, T> defaults) {
        registries.put(key, new SimpleRegistry<>(key, defaults));
    }

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // An unknown registry key gives a new empty registry here, while the game's
        // registryOrThrow throws.
        return (Registry<E>) registries.computeIfAbsent(key, k -> new SimpleRegistry<>((ResourceKey) k, null));
    }

    /** Registers (or replaces) an entry, as data loading does. */
    public <T> Holder.Reference<T> register(ResourceKey<? extends Registry<T>> registry, ResourceKey<T> key, T value) {
        SimpleRegistry<T> r = (SimpleRegistry<T>) this.<T>m_175515_(registry);
        return r.register(key, value);
    }

    /** A plain registry: entries by key, in registration order. */
    static final class SimpleRegistry<T> implements Registry<T> {
        private final ResourceKey<? extends Registry<T>> key;
        @Nullable
        private final Function<ResourceKey<T>, T> defaults;
        private final Map<ResourceKey<T>, Holder.Reference<T>> entries = new LinkedHashMap<>();

        SimpleRegistry(ResourceKey<? extends Registry<T>> key, @Nullable Function<ResourceKey<T>, T> defaults) {
            this.key = key;
            this.defaults = defaults;
        }

        synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
            Holder.Reference<T> ref = entries.computeIfAbsent(entryKey, k -> new Holder.Reference<>(k, null));
            ref.bindValue(value);
            return ref;
        }

        @Override
        public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> entryKey) {
            return m_203636_(entryKey).orElseThrow(
                    () -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
        }

        @Override
        public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
            Holder.Reference<T> ref = entries.get(entryKey);
            // Damage-type lookups bind a default entry and never come back empty, while the game's
            // getHolder gives empty for an unknown key.
            if (ref == null && defaults != null) {
                ref = register(entryKey, defaults.apply(entryKey));
            }
            return Optional.ofNullable(ref);
        }

        @Override
        public synchronized Set<ResourceLocation> m_6566_() {
            Set<ResourceLocation> out = new java.util.LinkedHashSet<>();
            for (ResourceKey<T> k : entries.keySet()) {
                out.add(k.m_135782_());
            }
            return out;
        }

        @Override
        public ResourceKey<? extends Registry<T>> m_123023_() {
            return key;
        }
    }
}
