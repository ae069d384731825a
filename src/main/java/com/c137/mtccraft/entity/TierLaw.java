package com.c137.mtccraft.entity;

/**
 * The laws that turn a tier into numbers — one definition, so the lineage is consistent
 * everywhere it is computed.
 *
 * <p>Each figure is its tier-1 base times a fixed step for every tier above the first.
 */
public final class TierLaw {

    private TierLaw() {}

    /** Hit points and damage: +45% per tier. */
    public static final float POWER_STEP = 1.45f;
    /** Reach (detection / engagement): +10% per tier. */
    public static final float RANGE_STEP = 1.1f;
    /** Reload: 5% shorter per tier. */
    public static final float RELOAD_STEP = 0.95f;

    /** Hit points, or damage, at {@code tier} given the tier-1 base figure. */
    public static float power(float baseAtTier1, int tier) {
        // Tier 1 gives the base unchanged because step^0 = 1; tier 3 is base × 2.1025.
        return baseAtTier1 * (float) Math.pow(POWER_STEP, tier - 1);
    }

    /** A range (sight, engagement) at {@code tier} given the tier-1 base figure. */
    public static float range(float baseAtTier1, int tier) {
        // Tier 3 sight is 128 × 1.21 ≈ 154.9 blocks.
        return baseAtTier1 * (float) Math.pow(RANGE_STEP, tier - 1);
    }

    /** A reload in ticks at {@code tier} given the tier-1 base figure (tier 1 returns the base). */
    public static int reload(int baseTicksAtTier1, int tier) {
        // The result is rounded to whole ticks, so small bases can lose the step entirely at low
        // tiers.
        return Math.round(baseTicksAtTier1 * (float) Math.pow(RELOAD_STEP, tier - 1));
    }
}
