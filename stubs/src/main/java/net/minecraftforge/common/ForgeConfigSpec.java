// Stand-in for net.minecraftforge.common.ForgeConfigSpec: typed config values with defaults, ranges and comments, loaded from a night-config toml.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import net.minecraftforge.fml.config.IConfigSpec;

/**
 * Keeps the values in the order the builder defined them. Its load reads each value from a
 * night-config table, puts defaults and clamped numbers back into the table, and adds comments.
 * Its save copies the current values back and saves the table when it is a file config.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public List<ConfigValue<?>> getValues() {
        return Collections.unmodifiableList(values);
    }

    /**
     * Takes every value from {@code config}: a missing or wrongly typed entry becomes its default,
     * an out-of-range number is clamped into its range; corrections and comments are written into
     * {@code config}. Returns whether anything was corrected.
     */
    @Override
    public boolean load(CommentedConfig config) {
        boolean corrected = false;
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            Object fixed = v.correct(raw);
            if (!Objects.equals(raw, fixed)) {
                config.set(v.path, fixed);
                corrected = true;
            }
            v.accept(fixed);
            String comment = v.fullComment();
            if (comment != null) config.setComment(v.path, comment);
        }
        this.config = config;
        return corrected;
    }

    /** Writes the current values to the loaded config's file (nothing before a load, or for an in-memory config). */
    @Override
    public void save() {
        if (config == null) return;
        for (ConfigValue<?> v : values) config.set(v.path, v.value);
        if (config instanceof FileConfig file) file.save();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment;

        public Builder() {
        }

        /** The comment lines of the next value defined. */
        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }
    }

    /** One config entry; {@link #get()} hands back the loaded (or set, or default) value. */
    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        final String path;
        private final T defaultValue;
        private final Function<Object, T> corrector;
        String[] comment;
        ForgeConfigSpec spec;
        T value;

        ConfigValue(String path, T defaultValue, Function<Object, T> corrector) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.corrector = corrector;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        @Override
        public T get() {
            // Before any load this returns the default, unlike Forge, whose get throws
            // IllegalStateException while the config is not loaded.
            return value;
        }

        /** Changes the value (and the loaded config's entry); {@link #save()} writes it to the file. */
        public void set(T newValue) {
            // This runs the corrector, so with a range from 1 to 10 a set of 15 stores 10, and a
            // wrongly typed value becomes the default. Forge's set stores the value as given.
            this.value = corrector.apply(newValue);
            if (spec != null && spec.config != null) spec.config.set(path, this.value);
        }

        T correct(Object raw) {
            return corrector.apply(raw);
        }

        @SuppressWarnings("unchecked")
        void accept(Object fixed) {
            this.value = (T) fixed;
        }

        String rangeComment() {
            return null;
        }

        /** Comment lines, each with Forge's leading space, plus the range line. */
        String fullComment() {
            List<String> lines = new ArrayList<>();
            if (comment != null) for (String c : comment) lines.add(" " + c);
            String range = rangeComment();
            if (range != null) lines.add(" " + range);
            return lines.isEmpty() ? null : String.join("\n", lines);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, raw -> {
                if (raw instanceof Boolean b) return b;
                if ("true".equals(raw)) return true;
                if ("false".equals(raw)) return false;
                return defaultValue;
            });
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> {
                if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)) {
                    return defaultValue;
                }
                long v = ((Number) raw).longValue();
                return (int) Math.max(min, Math.min(max, v));
            });
            this.min = min;
            this.max = max;
        }

        @Override
        String rangeComment() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> {
                if (!(raw instanceof Number n) || Double.isNaN(n.doubleValue())) return defaultValue;
                return Math.max(min, Math.min(max, n.doubleValue()));
            });
            this.min = min;
            this.max = max;
        }

        @Override
        String rangeComment() {
            return "Range: " + min + " ~ " + max;
        }
    }
}
