// Stand-in for net.minecraft.network.syncher.SynchedEntityData: an entity's synched values by accessor id.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** Per entity class, the last id handed out (ids continue from the superclass's). */
    private static final Map<Class<? extends Entity>, Integer> ENTITY_ID_POOL = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new TreeMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: a new accessor for the class, numbered after every accessor of its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(clazz)) {
            id = ENTITY_ID_POOL.get(clazz) + 1;
        } else {
            id = 0;
            Class<?> c = clazz;
            while (c != Entity.class && c != null) {
                c = c.getSuperclass();
                if (ENTITY_ID_POOL.containsKey(c)) {
                    id = ENTITY_ID_POOL.get(c) + 1;
                    break;
                }
            }
        }
        ENTITY_ID_POOL.put(clazz, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** define: the field's starting value; each id may be defined once. */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        if (items.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        items.put(id, new DataItem<>(key, value));
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    /** set: stores a changed value and tells the entity (onSyncedDataUpdated). */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.m_7350_(key);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<?> item = items.get(key.m_135015_());
        if (item == null) {
            throw new IllegalArgumentException("Unknown data id " + key.m_135015_() + " for " + entity);
        }
        return (DataItem<T>) item;
    }

    /** hasItem: the id is defined for this entity. */
    public boolean hasItem(EntityDataAccessor<?> key) {
        return items.containsKey(key.m_135015_());
    }

    /** isDirty: some value changed since the last packDirty. */
    public boolean isDirty() {
        return dirty;
    }

    /** packDirty: the changed values (copies), clearing the changed marks; null when none changed. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) {
            return null;
        }
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) {
                item.dirty = false;
                out.add(item.pack());
            }
        }
        dirty = false;
        return out;
    }

    /** Every value (copies), as a newly tracking client receives them. */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            out.add(item.pack());
        }
        return out;
    }

    /** assignValues: takes values from the other side; each changed one is reported to the entity. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem<?> item = items.get(v.id());
            if (item != null) {
                assign(item, v);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataItem<T> item, DataValue<?> v) {
        T value = (T) v.value();
        if (!Objects.equals(item.value, value)) {
            item.value = item.accessor.m_135016_().m_7020_(value);
            entity.m_7350_(item.accessor);
        }
    }

    /** One value on the wire: accessor id and value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty = true;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        DataValue<T> pack() {
            return new DataValue<>(accessor.m_135015_(), accessor.m_135016_(), accessor.m_135016_().m_7020_(value));
        }
    }
}
