// Stand-in for net.minecraftforge.registries.RegistryObject: a named handle to a registry entry, filled when its registry is populated.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    @Nullable
    private T value;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        this.name = name;
        this.key = ResourceKey.m_135785_(registryKey, name);
    }

    /** The entry; throws before its registry has been populated, as Forge does. */
    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    public ResourceLocation getId() {
        return name;
    }

    void updateReference(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + (value == null ? ", unresolved]" : "]");
    }
}
