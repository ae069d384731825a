// Stand-in for net.minecraft.network.syncher.EntityDataSerializer: a kind of synched value and how to copy it.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

/**
 * Unlike vanilla, this stub has no network read or write.
 */
public interface EntityDataSerializer<T> {
    /** copy: an independent copy of a value (values of the kinds used here are immutable). */
    T m_7020_(T value);

    /** A serializer for an immutable value kind. */
    static <T> EntityDataSerializer<T> immutable(String name) {
        return of(name, UnaryOperator.identity());
    }

    static <T> EntityDataSerializer<T> of(String name, UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override
            public T m_7020_(T value) {
                return copier.apply(value);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
