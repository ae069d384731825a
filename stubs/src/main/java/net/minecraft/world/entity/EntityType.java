// Stand-in for net.minecraft.world.entity.EntityType: a kind of entity, its factory and default hitbox.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    /** EXPERIENCE_ORB */
    public static final EntityType<ExperienceOrb> f_20570_ = Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20702_(6).m_20717_(20).m_20712_("experience_orb");
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(20).m_20712_("item");
    /** PLAYER: made by the server for a joining player, never by the factory. */
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20710_(MobCategory.MISC)
            .m_20699_(0.6F, 1.8F).m_20702_(32).m_20717_(2).m_20712_("player");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String name;
    @Nullable
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      int clientTrackingRange, int updateInterval, String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    /** create(Level): a new entity of this type, or null for a type that cannot be made so. */
    @Nullable
    public T m_20615_(Level level) {
        // No feature-flag check here: the factory always runs, while the game returns null for a
        // type disabled in the level.
        return factory.create(this, level);
    }

    /** getDimensions */
    public EntityDimensions m_20680_() {
        return dimensions;
    }

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    /** The registry name: from the Forge registry, else minecraft:name. */
    public ResourceLocation key() {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        // An unregistered type gets minecraft:name, where the game's defaulted entity registry
        // gives its default key.
        return key != null ? key : new ResourceLocation("minecraft", name);
    }

    /** toShortString: the path of the registry name. */
    public String m_147048_() {
        return key().m_135815_();
    }

    /** getDescriptionId: entity.namespace.path */
    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = key();
            descriptionId = "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDescription: the translated name. */
    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    @Override
    public String toString() {
        return "EntityType[" + name + "]";
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** createNothing: a type whose entities are made some other way. */
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval */
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, updateInterval, name);
        }
    }
}
