// Stand-in for net.minecraft.world.level.block.state.StateDefinition: the properties of an owner and all its states, one per combination of values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        // Cartesian product in property order; the first property varies slowest, so the first
        // state holds every property at its first value.
        for (Property<?> p : this.properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        List<S> all = new ArrayList<>(combos.size());
        Map<Map<Property<?>, Comparable<?>>, S> index = new HashMap<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(c);
            S state = factory.create(owner, values);
            all.add(state);
            index.put(values, state);
        }
        this.states = Collections.unmodifiableList(all);
        this.byValues = index;
    }

    /** any: the first state (every property at its first value). */
    public S m_61090_() {
        return states.get(0);
    }

    /** getPossibleStates */
    public List<S> m_61056_() {
        return states;
    }

    /** The interned state holding exactly these values, or null if there is none. */
    public S stateFor(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }

    /** Makes one state of an owner from its property values. */
    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... props) {
            // Only duplicate names are rejected here. Minecraft also rejects a property with fewer
            // than two values or with names that break its naming pattern.
            for (Property<?> p : props) {
                if (properties.containsKey(p.m_61708_())) {
                    throw new IllegalArgumentException(owner + " has property " + p.m_61708_() + " twice");
                }
                properties.put(p.m_61708_(), p);
            }
            return this;
        }

        /** create */
        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
