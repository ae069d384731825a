// Stand-in for net.minecraftforge.eventbus.api.IEventBus: where listeners are registered and events posted.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * A class registers its static @SubscribeEvent methods, any other object its instance ones;
     * each is called with every posted event of its parameter type (or a subclass).
     */
    void register(Object target);

    /** A listener whose event type is its lambda's parameter type. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                       Consumer<T> consumer);

    void unregister(Object target);

    /** Calls every listener that accepts the event; returns whether it ended cancelled. */
    boolean post(Event event);
}
