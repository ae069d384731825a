// Stand-in for net.minecraft.client.OptionInstance: one game option's current value.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    /** get */
    public T m_231551_() {
        return value;
    }

    /** Stand-in helper: changes the value. */
    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption + ": " + value;
    }
}
