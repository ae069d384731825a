package com.c137.mtccraft.entity;

/**
 * Gun shell types. Each has its own damage, blast, speed, and how it performs
 * against each armour face ({@link #armourFactor}).
 */
public enum ShellType {
    /** Armour-piercing: full damage, no blast, fastest. */
    AP("ap", 1.0F, 0.0F, 7.0F),
    /** High explosive: light damage, the largest blast. */
    HE("he", 0.4F, 4.0F, 5.0F),
    /** HEAT: shaped charge, modest blast. */
    HEAT("heat", 0.9F, 1.5F, 6.0F);

    public final String id;
    public final float damage;
    public final float blast;
    public final float speed;

    ShellType(String id, float damage, float blast, float speed) {
        this.id = id;
        this.damage = damage;
        this.blast = blast;
        this.speed = speed;
    }

    /**
     * floorMod wraps any int, even a negative or stale ordinal, onto a valid type instead of
     * throwing.
     */
    public static ShellType byId(int ordinal) {
        ShellType[] v = values();
        return v[Math.floorMod(ordinal, v.length)];
    }

    /** Multiplier for a hit on the given armour face. */
    public float armourFactor(ArmourFace face) {
        // Final damage is the gun's damage times the type's damage times this factor. Example: AP
        // on the rear gives 1.0 × 1.5 = 1.5× gun damage.
        return switch (this) {
            case AP -> switch (face) {
                case FRONT -> 0.85F;
                case SIDE -> 1.15F;
                case REAR -> 1.5F;
            };
            case HEAT -> switch (face) {
                case FRONT -> 0.80F;
                case SIDE -> 1.10F;
                case REAR -> 1.30F;
            };
            case HE -> switch (face) {
                // HE is weak against armour on every face; its strength is the splash.
                case FRONT -> 0.3F;
                case SIDE -> 0.5F;
                case REAR -> 0.7F;
            };
        };
    }

    /** Armour face a shot lands on. */
    public enum ArmourFace {
        FRONT, SIDE, REAR
    }
}
