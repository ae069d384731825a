package com.c137.mtccraft.game.map;

import com.c137.mtccraft.game.WorldRules;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent battlefield state: which map is being built (or is live), where,
 * and how far the build has progressed.
 *
 * <p>A world with no record here has no map; {@link #isBuilding()} is false
 * and {@link #builtLayout()} is null.
 */
public class BattlefieldData extends SavedData {
    private static final String NAME = "mtccraft_battlefield";

    /** Phase value meaning "fully built". */
    public static final int DONE = 99;

    @Nullable BlockPos origin;
    @Nullable MapDef def;
    long seed;
    /** Build phase: 99 done, -1 idle. */
    int phase = -1;
    /** Resume cursor within the current phase. */
    int index;
    boolean rulesSet;

    @Nullable private transient MapLayout layout;

    public static BattlefieldData get(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(BattlefieldData::load, BattlefieldData::new, NAME);
    }

    /** The map selected for this world, or null when none is set. */
    @Nullable
    public MapDef mapDef() {
        return def;
    }

    public boolean isBuilding() {
        return origin != null && def != null && phase >= 0 && phase < DONE;
    }

    /** The finished layout, or null while absent or still being built. */
    @Nullable
    public MapLayout builtLayout() {
        return phase == DONE ? layout() : null;
    }

    /** Live layout (null if unset). */
    @Nullable
    MapLayout layout() {
        // With no origin or map there is nothing to lay out, so no layout is cached either.
        if (origin == null || def == null) return null;
        // The cached layout is reused only while it still matches the current map, origin and
        // seed; any change to one of them makes a new one.
        if (layout == null
                || layout.def != def
                || !layout.origin.equals(origin)
                || layout.seed != seed) {
            layout = new MapLayout(def, origin, seed);
        }
        return layout;
    }

    /** Apply the world rules exactly once per world. */
    void applyRulesOnce(ServerLevel level) {
        // The flag is set before the rules are applied and is saved with the data, so a later
        // call, even after a reload, does nothing.
        if (rulesSet) return;
        rulesSet = true;
        WorldRules.apply(level.m_7654_());
        m_77762_();
    }

    /** Begin a fresh build. */
    void start(BlockPos origin, long seed, MapDef def) {
        // The stored origin is kept apart from the caller's position, so a later change to that
        // position does not move the map.
        this.origin = origin.m_7949_();
        this.def = def;
        this.seed = seed;
        this.phase = 0;
        this.index = 0;
        // Drops the cached layout so that the next call to layout() builds one for the new origin,
        // map and seed.
        this.layout = null;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (origin != null) tag.m_128356_("Origin", origin.m_121878_());
        if (def != null) tag.m_128359_("Map", def.id);
        tag.m_128356_("Seed", seed);
        tag.m_128405_("Phase", phase);
        tag.m_128405_("Index", index);
        tag.m_128379_("RulesSet", rulesSet);
        return tag;
    }

    private static BattlefieldData load(CompoundTag tag) {
        BattlefieldData d = new BattlefieldData();
        if (tag.m_128441_("Origin")) {
            d.origin = BlockPos.m_122022_(tag.m_128454_("Origin"));
        }
        if (tag.m_128441_("Map")) {
            // An id with no matching map leaves def null, so the world reads as having no map.
            d.def = MapDef.byId(tag.m_128461_("Map"));
        }
        d.seed = tag.m_128454_("Seed");
        // A missing Phase loads as -1 (idle), not 0, so a world without a record does not count as
        // building.
        d.phase = tag.m_128441_("Phase") ? tag.m_128451_("Phase") : -1;
        d.index = tag.m_128451_("Index");
        d.rulesSet = tag.m_128471_("RulesSet");
        return d;
    }
}
