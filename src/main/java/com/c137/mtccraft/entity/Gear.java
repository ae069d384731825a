/*
 * Six gears in ordinal order from REVERSE to FOURTH, each with a label, a top speed and a pull. up
 * and down step one gear and stop at the ends, and byId falls back to NEUTRAL for any id outside 0
 * to 5.
 */
package com.c137.mtccraft.entity;

/**
 * Reverse, neutral and four forward gears.
 */
public enum Gear {
    REVERSE("R", -0.15f, 0.009f),
    NEUTRAL("N", 0.0f, 0.0f),
    FIRST("1", 0.13f, 0.012f),
    SECOND("2", 0.23f, 0.008f),
    THIRD("3", 0.33f, 0.006f),
    FOURTH("4", 0.42f, 0.0045f);

    public final String label;
    public final float topSpeed;
    public final float pull;

    Gear(String label, float topSpeed, float pull) {
        this.label = label;
        this.topSpeed = topSpeed;
        this.pull = pull;
    }

    public boolean isForward() {
        // False for both NEUTRAL and REVERSE.
        return topSpeed > 0f;
    }

    /**
     * Half the top speed of the gear below; zero for first gear and below.
     */
    public float lugSpeed() {
        // THIRD gives 0.23 * 0.5 = 0.115 and SECOND gives 0.13 * 0.5 = 0.065.
        return ordinal() > FIRST.ordinal() ? values()[ordinal() - 1].topSpeed * 0.5f : 0f;
    }

    public Gear up() {
        return this == FOURTH ? this : values()[ordinal() + 1];
    }

    public Gear down() {
        return this == REVERSE ? this : values()[ordinal() - 1];
    }

    public static Gear byId(int id) {
        Gear[] all = values();
        // Out-of-range ids give NEUTRAL rather than wrapping around.
        return id >= 0 && id < all.length ? all[id] : NEUTRAL;
    }
}
