// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty: a block-state property over constants of an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;

/**
 * Equality is identity here; Minecraft compares name, value class and values.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type);
        if (values.isEmpty()) throw new IllegalArgumentException("No values for property " + name);
        this.values = List.copyOf(values);
    }

    /** All constants of {@code type}. */
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @Override
    public List<T> m_6908_() {
        return values;
    }
}
