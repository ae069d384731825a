// Stand-in for net.minecraft.nbt.CompoundTag: an ordered string-keyed map of tags with vanilla's typed getters and empty defaults.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * This map keeps insertion order; CompoundTag stores its tags in a HashMap, so key order is
     * not kept there.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    // ---- writing ----

    /** put: stores a tag, returning the one it replaced (or null). */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, Objects.requireNonNull(tag, "tag"));
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, new Value(TAG_INT, value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, new Value(TAG_LONG, value));
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        tags.put(key, new Value(TAG_FLOAT, value));
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        tags.put(key, new Value(TAG_DOUBLE, value));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, new Value(TAG_STRING, Objects.requireNonNull(value, "value")));
    }

    /** putBoolean: stored as a byte 1 or 0. */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new Value(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    /** putUUID: stored as an int array of four, most significant first. */
    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        int[] parts = {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
        tags.put(key, new Value(TAG_INT_ARRAY, parts));
    }

    // ---- reading ----

    private byte typeOf(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }

    /** contains(key) */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, type): type 99 accepts any number. */
    public boolean m_128425_(String key, int type) {
        int actual = typeOf(key);
        if (actual == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    /** getAllKeys, in insertion order. */
    public Set<String> m_128431_() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    /**
     * Callers convert with Number's intValue, longValue or byteValue, which cut a stored float or
     * double toward zero (-1.5 gives -1). CompoundTag floors instead (-1.5 gives -2).
     */
    private Number number(String key) {
        if (m_128425_(key, TAG_ANY_NUMERIC)) {
            return (Number) ((Value) tags.get(key)).value;
        }
        return null;
    }

    private byte byteValue(String key) {
        Number n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    /** getInt */
    public int m_128451_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    /** getLong */
    public long m_128454_(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    /** getFloat */
    public float m_128457_(String key) {
        Number n = number(key);
        return n == null ? 0f : n.floatValue();
    }

    /** getDouble */
    public double m_128459_(String key) {
        Number n = number(key);
        return n == null ? 0d : n.doubleValue();
    }

    /** getBoolean: a non-zero byte. */
    public boolean m_128471_(String key) {
        return byteValue(key) != 0;
    }

    /** getString: the string, or "" when absent or not a string. */
    public String m_128461_(String key) {
        if (m_128425_(key, TAG_STRING)) {
            return (String) ((Value) tags.get(key)).value;
        }
        return "";
    }

    /** getCompound: the stored compound, or a new empty one. */
    public CompoundTag m_128469_(String key) {
        if (m_128425_(key, TAG_COMPOUND)) {
            return (CompoundTag) tags.get(key);
        }
        return new CompoundTag();
    }

    /** getList: the stored list if its elements are of the given type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (m_128425_(key, TAG_LIST)) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.m_7264_() == type) {
                return list;
            }
        }
        return new ListTag();
    }

    /** hasUUID: an int array of four under the key. */
    public boolean m_128403_(String key) {
        Tag tag = tags.get(key);
        return tag instanceof Value v && v.type == TAG_INT_ARRAY && ((int[]) v.value).length == 4;
    }

    /** getUUID: reads the four ints written by putUUID. */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type int array of 4, but found "
                    + tags.get(key));
        }
        int[] p = (int[]) ((Value) tags.get(key)).value;
        long most = ((long) p[0] << 32) | (p[1] & 0xFFFFFFFFL);
        long least = ((long) p[2] << 32) | (p[3] & 0xFFFFFFFFL);
        return new UUID(most, least);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }

    /** A plain value (number, string or array) with its NBT type id. */
    private static final class Value implements Tag {
        final byte type;
        final Object value;

        Value(byte type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public byte m_7060_() {
            return type;
        }

        @Override
        public Tag m_6426_() {
            if (value instanceof int[] a) {
                return new Value(type, a.clone());
            }
            return this; // numbers and strings are immutable
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Value v && v.type == type && Objects.deepEquals(v.value, value);
        }

        @Override
        public int hashCode() {
            return type * 31 + (value instanceof int[] a ? Arrays.hashCode(a) : value.hashCode());
        }

        @Override
        public String toString() {
            return switch (type) {
                case TAG_BYTE -> value + "b";
                case TAG_LONG -> value + "L";
                case TAG_FLOAT -> value + "f";
                case TAG_DOUBLE -> value + "d";
                case TAG_STRING -> '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
                case TAG_INT_ARRAY -> "[I;" + Arrays.toString((int[]) value).replaceAll("[\\[\\] ]", "") + "]";
                default -> String.valueOf(value);
            };
        }
    }
}
