// Stand-in for net.minecraft.core.Holder: a reference to a registry entry (a value, optionally with its key).
package net.minecraft.core;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** The entry's key, when the holder belongs to a registry. */
    Optional<ResourceKey<T>> m_203543_();

    /** A holder of a bare value. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }
    }

    /** A registry entry: its key, and its value once bound. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        @Nullable
        private T value;

        public Reference(ResourceKey<T> key, @Nullable T value) {
            this.key = key;
            this.value = value;
        }

        /** Binds (or rebinds) the value, as a registry does when data loads. */
        public void bindValue(T value) {
            this.value = value;
        }

        @Override
        public T m_203334_() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            }
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
