// Stand-in for net.minecraft.world.level.GameRules: the game rules the mod reads and sets, as boolean and integer values.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

/**
 * Holds one value per rule key, and each new instance is filled from every key's default in
 * declaration order.
 */
public class GameRules {
    private static final List<Key<?>> KEYS = new ArrayList<>();

    /** RULE_DOFIRETICK */
    public static final Key<BooleanValue> f_46131_ = bool("doFireTick", true);
    /** RULE_DOMOBSPAWNING */
    public static final Key<BooleanValue> f_46134_ = bool("doMobSpawning", true);
    /** RULE_DOBLOCKDROPS */
    public static final Key<BooleanValue> f_46136_ = bool("doTileDrops", true);
    /** RULE_DOENTITYDROPS */
    public static final Key<BooleanValue> f_46137_ = bool("doEntityDrops", true);
    /** RULE_RANDOMTICKING */
    public static final Key<IntegerValue> f_46143_ = integer("randomTickSpeed", 3);
    /** RULE_WEATHER_CYCLE */
    public static final Key<BooleanValue> f_46150_ = bool("doWeatherCycle", true);
    /** RULE_DOINSOMNIA */
    public static final Key<BooleanValue> f_46155_ = bool("doInsomnia", true);
    /** RULE_DO_PATROL_SPAWNING */
    public static final Key<BooleanValue> f_46124_ = bool("doPatrolSpawning", true);
    /** RULE_DO_TRADER_SPAWNING */
    public static final Key<BooleanValue> f_46125_ = bool("doTraderSpawning", true);
    /** RULE_DO_WARDEN_SPAWNING */
    public static final Key<BooleanValue> f_220347_ = bool("doWardenSpawning", true);

    private final Map<Key<?>, Value<?>> values = new LinkedHashMap<>();

    public GameRules() {
        for (Key<?> key : KEYS) {
            values.put(key, key.factory.get());
        }
    }

    private static Key<BooleanValue> bool(String id, boolean def) {
        Key<BooleanValue> key = new Key<>(id, () -> new BooleanValue(def));
        KEYS.add(key);
        return key;
    }

    private static Key<IntegerValue> integer(String id, int def) {
        Key<IntegerValue> key = new Key<>(id, () -> new IntegerValue(def));
        KEYS.add(key);
        return key;
    }

    /** Every rule key, in declaration order. */
    public static List<Key<?>> keys() {
        return Collections.unmodifiableList(KEYS);
    }

    /** getRule */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) values.get(key);
    }

    /** A rule's name and how its value starts. */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        /** getId */
        public String m_46328_() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** A rule's current value. */
    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        /** get */
        public boolean m_46223_() {
            return value;
        }

        /** set(value, server) */
        public void m_46246_(boolean value, @Nullable MinecraftServer server) {
            // The server argument is ignored in this stub, so no change callback runs; in
            // Minecraft, set also notifies the rule's change listener through the server.
            this.value = value;
        }

        @Override
        public String toString() {
            return Boolean.toString(value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        /** get */
        public int m_46288_() {
            return value;
        }

        /** set(value, server) */
        public void m_151489_(int value, @Nullable MinecraftServer server) {
            // As with the boolean rule, the server is ignored here; Minecraft's set also fires the
            // rule's change callback.
            this.value = value;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }
}
