/*
 * Defines the four crew positions, each with an id, a turret flag, model coordinates, a hatch top
 * height, a hatch bone and a hatch open angle in degrees. GUNNER has no hatch bone, so hasHatch is
 * false for it. standIns gives a fallback order of the other seats, and byId maps any integer onto
 * a seat by wrapping.
 */
package com.c137.mtccraft.entity;

import javax.annotation.Nullable;

/**
 * A crew position and the hatch bone over it.
 */
public enum CrewSeat {

    COMMANDER("commander", true, -5.5, -2.5, 27.6, "hatch_commander", 110f),
    GUNNER("gunner", true, 5.5, -13.5, 26.0, null, 0f),
    LOADER("loader", true, 6.0, 5.0, 24.5, "hatch_loader", 110f),
    /**
     * The driver's negative angle opens its hatch the other way.
     */
    DRIVER("driver", false, 0.0, -34.0, 13.6, "hatch_driver", -110f);

    public final String id;
    public final boolean onTurret;
    /** Model coordinates. */
    public final double modelX;
    public final double modelZ;
    /** Height of the hatch top in model units. */
    public final double hatchTop;
    @Nullable
    public final String hatchBone;
    public final float openAngle;

    CrewSeat(String id, boolean onTurret, double modelX, double modelZ, double hatchTop,
             @Nullable String hatchBone, float openAngle) {
        this.id = id;
        this.onTurret = onTurret;
        this.modelX = modelX;
        this.modelZ = modelZ;
        this.hatchTop = hatchTop;
        this.hatchBone = hatchBone;
        this.openAngle = openAngle;
    }

    public boolean hasHatch() {
        return hatchBone != null;
    }

    /**
     * Seats that take over when this one is empty, in order of preference.
     */
    public CrewSeat[] standIns() {
        // Each list holds the other three seats and never the seat itself, and a new array is
        // built on every call.
        return switch (this) {
            case COMMANDER -> new CrewSeat[]{GUNNER, DRIVER, LOADER};
            case GUNNER -> new CrewSeat[]{COMMANDER, DRIVER, LOADER};
            case LOADER -> new CrewSeat[]{GUNNER, COMMANDER, DRIVER};
            case DRIVER -> new CrewSeat[]{COMMANDER, GUNNER, LOADER};
        };
    }

    public static CrewSeat byId(int id) {
        CrewSeat[] all = values();
        // floorMod wraps any integer, so -1 gives DRIVER and 5 gives GUNNER.
        return all[Math.floorMod(id, all.length)];
    }
}
