package com.c137.mtccraft.entity;

import javax.annotation.Nullable;

/**
 * The weaponry of a vehicle — what its shell is and how it is fired. One enum, so a new
 * platform is one enum entry and not a new entity class.
 *
 * <ul>
 *   <li>{@link #CANNON} — one round per pull.</li>
 *   <li>{@link #AUTOCANNON} — AP bursts of 6.</li>
 *   <li>{@link #HMG} — bullet stream ({@code burst 12 / gap 2}).</li>
 *   <li>{@link #ATGM} — guided HEAT missile ({@link #guided}).</li>
 *   <li>{@link #HOWITZER} / {@link #MLRS} / {@link #MORTAR} — indirect HE fire; the MLRS
 *       fires a burst of 20.</li>
 *   <li>{@link #AA_GUN} — HE bursts of 16.</li>
 * </ul>
 */
public enum Weapon {
    /**
     * The arguments run ammo, burst, gap, speed, gravity, maxUp, maxDown, elevateRate, indirect,
     * guided, roundShare.
     */
    NONE(null, 0, 0, 0, 0, 0, 0, 0, false, false, 0f),

    /**
     * Zero speed and gravity with null ammo; the shell figures for this weapon come from outside
     * this table.
     */
    CANNON(null, 1, 0,
            0, 0,
            20, 9, 1.2f, false, false, 0f),

    /**
     * Six shots with three ticks between them means a burst spans 15 ticks.
     */
    AUTOCANNON(ShellType.AP, 6, 3,
            5.5, 0.012,
            60, 9, 2.0f, false, false, 0.28f),

    HMG(null, 12, 2,
            0, 0,
            60, 9, 2.5f, false, false, 0f),

    ATGM(ShellType.HEAT, 1, 0,
            1.7, 0,
            20, 9, 1.0f, false, true, 1.0f),

    HOWITZER(ShellType.HE, 1, 0,
            3.0, 0.03,
            70, 3, 1.0f, true, false, 1.6f),

    /**
     * A negative depression limit means the barrel cannot drop below 45 degrees up, so the mortar
     * only lobs.
     */
    MORTAR(ShellType.HE, 1, 0,
            2.3, 0.03,
            85, -45, 1.5f, true, false, 1.3f),

    /**
     * With a gap of 3, twenty rockets take 57 ticks to leave the launcher.
     */
    MLRS(ShellType.HE, 20, 3,
            3.2, 0.03,
            55, 0, 1.0f, true, false, 0.45f),

    AA_GUN(ShellType.HE, 16, 1,
            5, 0.01,
            85, 9, 3.0f, false, false, 0.16f);

    /** What a shell of this weapon is — null for {@link #NONE}, {@link #CANNON} and {@link #HMG}. */
    public final @Nullable ShellType ammo;
    /** Shots per pull — shells fired together (salvo, burst, autocannon run). */
    public final int burst;
    /** Ticks between shots inside a burst (2 ≈ 10 rounds/s, 3 ≈ 6.7). */
    public final int gap;
    /** Shell speed, blocks/tick, and the gravity acting on it. */
    public final double speed, gravity;
    /** Maximum elevation, degrees up. */
    public final float maxUp;
    /** Maximum depression, degrees down. */
    public final float maxDown;
    /** Barrel slew rate, degrees/tick. */
    public final float elevateRate;
    /** Indirect fire: shells are lobbed on an arc rather than fired along the sight line. */
    public final boolean indirect;
    /** The shell homes on its target. */
    public final boolean guided;
    /** Rounds of this weapon stocked per unit of rack capacity. */
    public final float roundShare;

    Weapon(@Nullable ShellType ammo, int burst, int gap, double speed, double gravity, float maxUp, float maxDown,
           float elevateRate, boolean indirect, boolean guided, float roundShare) {
        this.ammo = ammo;
        this.burst = burst;
        this.gap = gap;
        this.speed = speed;
        this.gravity = gravity;
        this.maxUp = maxUp;
        this.maxDown = maxDown;
        this.elevateRate = elevateRate;
        this.indirect = indirect;
        this.guided = guided;
        this.roundShare = roundShare;
    }

    /**
     * Everything but NONE counts as armed, including the unit's only weapon when it is an HMG.
     */
    public boolean armed() { return this != NONE; }

    /** True for the HMG, which fires bullets rather than shells. */
    public boolean bullets() { return this == HMG; }

    /** True for the rapid-fire weapons: HMG, autocannon and AA gun. */
    public boolean antiPersonnel() { return this == HMG || this == AUTOCANNON || this == AA_GUN; }

    /** Engagement reach in blocks, given the unit's sight range; weapons without a figure
     *  of their own use the sight range, and the ATGM reaches at least 150. */
    public double reach(double sight) {
        return switch (this) {
            case HOWITZER -> 280;
            case MLRS -> 300;
            case MORTAR -> 170;
            // A unit with sight under 150 still engages at 150 with this weapon; a longer sight is
            // kept.
            case ATGM -> Math.max(sight, 150);
            case HMG -> 90;
            case AA_GUN, AUTOCANNON -> 120;
            default -> sight;
        };
    }
}
