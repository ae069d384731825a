// Stand-in for net.minecraftforge.registries.DeferredRegister: a mod's list of entries for one registry, created and registered on RegisterEvent.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Keeps named suppliers for one registry and, on that registry's RegisterEvent, runs each,
 * registers the value and resolves its RegistryObject; unlike Forge, this stub cannot create a new
 * registry, and it records every attached register for GameData.
 */
public class DeferredRegister<T> {
    /** Every deferred register attached to a bus, so GameData also posts registries outside its fixed order. */
    private static final List<DeferredRegister<?>> ATTACHED = new CopyOnWriteArrayList<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    /** Adds an entry named {@code modid:name}; the supplier runs when the registry's RegisterEvent is posted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> ret = new RegistryObject<>(id, (ResourceKey) registryKey);
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + name);
        }
        entries.put((RegistryObject<T>) (RegistryObject) ret, sup);
        return ret;
    }

    /** Listens on the (mod) bus for this registry's RegisterEvent. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        ATTACHED.add(this);
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private synchronized void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().m_135782_().equals(registryKey.m_135782_())) return;
        seenRegisterEvent = true;
        ForgeRegistry<T> registry = event.getForgeRegistry() instanceof ForgeRegistry<?> r
                ? castRegistry(r) : RegistryManager.ACTIVE.getRegistry(registryKey);
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            if (value == null) throw new NullPointerException("Supplier for " + e.getKey().getId() + " returned null");
            registry.register(e.getKey().getId(), value);
            e.getKey().updateReference(value);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ForgeRegistry<T> castRegistry(ForgeRegistry<?> r) {
        return (ForgeRegistry<T>) r;
    }

    public Collection<RegistryObject<T>> getEntries() {
        // Returns a snapshot copy, so later registrations are not seen, unlike Forge, whose
        // getEntries is a live unmodifiable view of the entries.
        return Collections.unmodifiableCollection(new ArrayList<>(entries.keySet()));
    }

    /** Registry keys of the attached deferred registers, in attach order. */
    static List<ResourceKey<? extends Registry<?>>> attachedKeys() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        for (DeferredRegister<?> d : ATTACHED) keys.add(d.registryKey);
        return keys;
    }
}
