package com.c137.mtccraft.entity;

/**
 * The body a spawned infantryman wears. {@code HUMAN} is the default, also used for
 * out-of-range ids.
 */
public enum SoldierLook {
    HUMAN("human"), ZOMBIE("zombie"), HUSK("husk"), DROWNED("drowned"),
    SKELETON("skeleton"), STRAY("stray"), WITHER_SKELETON("wither_skeleton"),
    PILLAGER("pillager"), VINDICATOR("vindicator"),
    PIGLIN("piglin"), ZOMBIFIED_PIGLIN("zombified_piglin");

    public final String id;

    SoldierLook(String id) { this.id = id; }

    /**
     * Any out-of-range ordinal, negative included, falls back to HUMAN instead of throwing.
     */
    public static SoldierLook byId(int ordinal) {
        SoldierLook[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : HUMAN;
    }

    /** Inverse of {@link #id}, ignoring case; {@code null} when unknown. */
    public static SoldierLook byName(String name) {
        for (SoldierLook l : values()) if (l.id.equalsIgnoreCase(name)) return l;
        return null;
    }

    /**
     * Cycles through all looks and wraps from the last back to HUMAN.
     */
    public SoldierLook next() { return byId((ordinal() + 1) % values().length); }
}
