// Stand-in for net.minecraft.nbt.Tag: the common type of NBT values (compounds, lists and plain values).
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    /** Any numeric type, as accepted by {@code CompoundTag.m_128425_}. */
    int TAG_ANY_NUMERIC = 99;

    /** getId: the NBT type id of this tag. */
    byte m_7060_();

    /** copy: a deep copy of this tag. */
    Tag m_6426_();
}
