// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier: base attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class AttributeSupplier {
    /**
     * The attribute sets registered per entity type (the host's DefaultAttributes): the launcher
     * hands this map to EntityAttributeCreationEvent.
     */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> BY_TYPE = new ConcurrentHashMap<>();

    private final Map<Attribute, Double> values;

    public AttributeSupplier(Map<Attribute, Double> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** The set registered for the type, or null. */
    @Nullable
    public static AttributeSupplier forType(EntityType<?> type) {
        return BY_TYPE.get(type);
    }

    /** Every attribute with its base value. */
    public Map<Attribute, Double> values() {
        return values;
    }

    /** builder */
    public static Builder m_22244_() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        /** add(attribute): with its default value. */
        public Builder m_22266_(Attribute attribute) {
            values.put(attribute, attribute.m_22082_());
            return this;
        }

        /** add(attribute, value) */
        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, attribute.m_6740_(value));
            return this;
        }

        /** build */
        public AttributeSupplier m_22265_() {
            // The builder stays usable after this; Minecraft's throws when an attribute is added
            // after build.
            return new AttributeSupplier(values);
        }
    }
}
