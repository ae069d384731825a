// Stand-in for net.minecraft.core.Registry: a registry of entries of one type, looked up by key.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** getHolderOrThrow: the entry of this key; throws when the registry has no such entry. */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    /** getHolder: the entry of this key, if present. */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** keySet: the locations of every entry. */
    Set<ResourceLocation> m_6566_();

    /** key: the key naming this registry. */
    ResourceKey<? extends Registry<T>> m_123023_();
}
