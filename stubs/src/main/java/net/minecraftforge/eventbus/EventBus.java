// Stand-in for net.minecraftforge.eventbus.EventBus: a plain synchronous bus dispatching events by type and priority.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /**
     * One listener. {@code type} null means "typed only by its lambda": the bus calls it and reads a
     * ClassCastException from the lambda's own argument cast as "not my event type".
     */
    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> call, Set<Class<?>> rejected) {
    }

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
                if (ann == null) continue;
                if (isClass != Modifier.isStatic(m.getModifiers())) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must be "
                            + (isClass ? "static (a class was registered)" : "an instance method (an object was registered)"));
                }
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
                }
                m.setAccessible(true);
                Object receiver = isClass ? null : target;
                add(new Listener(target, params[0], ann.priority(), ann.receiveCanceled(),
                        e -> invoke(m, receiver, e), Set.of()));
            }
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge reads this listener's event type from the lambda's generic parameter when it is
        // added; this stub stores no type and instead tries each posted event on the lambda. It
        // treats a ClassCastException from the lambda's own argument cast as a mismatch, and
        // caches that event class in the rejected set so later posts of that class skip the call.
        add(new Listener(consumer, null, EventPriority.NORMAL, false, (Consumer<Event>) consumer,
                ConcurrentHashMap.newKeySet()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                              Consumer<T> consumer) {
        add(new Listener(consumer, eventType, priority, receiveCanceled, (Consumer<Event>) consumer, Set.of()));
    }

    /** Keeps the list ordered by priority, in registration order within one priority. */
    private synchronized void add(Listener l) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority().ordinal() <= l.priority().ordinal()) i++;
        listeners.add(i, l);
    }

    @Override
    public synchronized void unregister(Object target) {
        List<Listener> gone = new ArrayList<>();
        for (Listener l : listeners) if (l.owner() == target) gone.add(l);
        listeners.removeAll(gone);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            if (l.type() != null) {
                if (l.type().isInstance(event)) l.call().accept(event);
                continue;
            }
            if (l.rejected().contains(event.getClass())) continue;
            try {
                callTyped(l.call(), event);
            } catch (ClassCastException ex) {
                if (!fromLambdaCast(ex, l.call())) throw ex;
                l.rejected().add(event.getClass());
            }
        }
        return event.isCanceled();
    }

    /** Calls a lambda listener; kept as its own frame so a failed argument cast is recognisable. */
    private static void callTyped(Consumer<Event> call, Event event) {
        call.accept(event);
    }

    /**
     * True when the ClassCastException came from the lambda's cast of its argument: the top frame is
     * the lambda class itself, or (lambda frames being hidden) callTyped here.
     */
    private static boolean fromLambdaCast(ClassCastException ex, Object lambda) {
        StackTraceElement[] trace = ex.getStackTrace();
        if (trace.length == 0) return false;
        StackTraceElement top = trace[0];
        if (top.getClassName().equals(lambda.getClass().getName())) return true;
        return top.getClassName().equals(EventBus.class.getName()) && top.getMethodName().equals("callTyped");
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
