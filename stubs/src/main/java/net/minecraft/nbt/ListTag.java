// Stand-in for net.minecraft.nbt.ListTag: a list of tags that all share one element type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    /** getElementType: the type id of the elements (0 while empty and never filled). */
    public int m_7264_() {
        return type;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        copy.type = type;
        for (Tag t : list) {
            copy.list.add(t.m_6426_());
        }
        return copy;
    }

    private void accept(Tag tag) {
        Objects.requireNonNull(tag, "tag");
        if (tag.m_7060_() == TAG_END) {
            throw new UnsupportedOperationException("Invalid end tag in list");
        }
        if (type == TAG_END) {
            type = tag.m_7060_();
        } else if (type != tag.m_7060_()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_()
                    + " to list of " + type);
        }
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    /**
     * Replacing the only element resets the element type, so a one-element list may change type
     * here; vanilla ListTag.set keeps the type and throws on a mismatch.
     */
    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (list.size() == 1) {
            type = TAG_END;
        }
        try {
            accept(tag);
        } catch (RuntimeException e) {
            type = old.m_7060_();
            throw e;
        }
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return old;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ListTag l && type == l.type && list.equals(l.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
