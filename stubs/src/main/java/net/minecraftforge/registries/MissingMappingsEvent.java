// Stand-in for net.minecraftforge.registries.MissingMappingsEvent: names found in a save that no registry knows, for mods to remap.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final IForgeRegistry<?> registry;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> key, IForgeRegistry<?> registry,
                                Collection<Mapping<?>> missed) {
        this.key = key;
        this.registry = registry;
        this.mappings = new ArrayList<>(missed);
    }

    /** The missing names of {@code registryKey} in {@code namespace} (empty for another registry). */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        if (!registryKey.m_135782_().equals(key.m_135782_())) return out;
        for (Mapping<?> m : mappings) {
            if (m.getKey().m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        }
        return out;
    }

    public enum Action {
        DEFAULT, IGNORE, WARN, FAIL, REMAP
    }

    /** One missing name and what to do with it. */
    public static class Mapping<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation key;
        private final int id;
        private Action action = Action.DEFAULT;
        @Nullable
        private T target;

        public Mapping(IForgeRegistry<T> registry, ResourceLocation key, int id) {
            this.registry = registry;
            this.key = key;
            this.id = id;
        }

        public ResourceLocation getKey() {
            return key;
        }

        /** Points the missing name at {@code target}, which must be a registered entry. */
        public void remap(T target) {
            if (target == null) throw new NullPointerException("Remap target can not be null");
            if (registry.getKey(target) == null) {
                throw new IllegalArgumentException("Remap target " + target + " is not registered in " + registry.getRegistryName());
            }
            // Only remap sets an action here, unlike Forge's Mapping, which also offers ignore,
            // warn and fail.
            this.action = Action.REMAP;
            this.target = target;
        }

        public Action getAction() {
            return action;
        }

        @Nullable
        public T getTarget() {
            return target;
        }
    }
}
