package com.c137.mtccraft.entity;

/**
 * The four tank subsystems, each with its own HP.
 */
public enum TankPart {
    ENGINE("engine"),
    TRACKS("tracks"),
    TURRET("turret"),
    BARREL("barrel");

    public static final int MAX_HP = 100;
    public static final int DAMAGED_HP = 60;

    public final String id;

    TankPart(String id) {
        this.id = id;
    }

    public enum State { OK, DAMAGED, DESTROYED }

    /** State for a part's remaining HP: above 60 OK, 1..60 DAMAGED, 0 or less DESTROYED. */
    public static State stateOf(int hp) {
        // For example, 61 gives OK, 60 gives DAMAGED and -5 gives DESTROYED.
        return hp <= 0 ? State.DESTROYED : hp <= DAMAGED_HP ? State.DAMAGED : State.OK;
    }
}
