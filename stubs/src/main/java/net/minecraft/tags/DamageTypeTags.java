// Stand-in for net.minecraft.tags.DamageTypeTags: damage type tags, with a plain membership table.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

/**
 * Membership is a fixed table holding only the few entries the static block adds, whereas the game
 * fills its tags from data pack tag files with many more damage types.
 */
public class DamageTypeTags {
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> MEMBERS = new HashMap<>();

    /** IS_EXPLOSION */
    public static final TagKey<DamageType> f_268415_ = tag("is_explosion");
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = tag("bypasses_invulnerability");
    public static final TagKey<DamageType> IS_EXPLOSION = f_268415_;
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = f_268738_;
    public static final TagKey<DamageType> BYPASSES_ARMOR = tag("bypasses_armor");
    public static final TagKey<DamageType> BYPASSES_COOLDOWN = tag("bypasses_cooldown");
    public static final TagKey<DamageType> IS_FALL = tag("is_fall");

    static {
        add(f_268738_, DamageTypes.GENERIC_KILL);
        add(f_268738_, DamageTypes.OUT_OF_WORLD);
        add(f_268415_, DamageTypes.EXPLOSION);
        add(f_268415_, DamageTypes.PLAYER_EXPLOSION);
        add(BYPASSES_ARMOR, DamageTypes.IN_WALL);
        add(BYPASSES_ARMOR, DamageTypes.FALL);
        add(BYPASSES_ARMOR, DamageTypes.DROWN);
        add(BYPASSES_ARMOR, DamageTypes.GENERIC_KILL);
        add(BYPASSES_ARMOR, DamageTypes.OUT_OF_WORLD);
        add(IS_FALL, DamageTypes.FALL);
    }

    private static TagKey<DamageType> tag(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }

    /** Puts a damage type into a tag (as a data pack's tag file does). */
    public static synchronized void add(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        MEMBERS.computeIfAbsent(tag, t -> new HashSet<>()).add(type);
    }

    /** Whether the damage type is in the tag. */
    public static synchronized boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        Set<ResourceKey<DamageType>> members = MEMBERS.get(tag);
        return members != null && members.contains(type);
    }
}
