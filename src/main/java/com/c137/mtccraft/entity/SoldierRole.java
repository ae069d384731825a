package com.c137.mtccraft.entity;

/**
 * A soldier's battlefield role. Each role carries effectiveness scalars against infantry
 * and against tanks, and a sight multiplier.
 */
public enum SoldierRole {
    RIFLEMAN("rifleman", 0.50F, 0.00F, 1.0F),
    BAZOOKA("bazooka", 0.30F, 0.80F, 1.0F),
    ENGINEER("engineer", 0.35F, 0.00F, 1.0F),
    MORTAR("mortar", 0.20F, 0.00F, 1.0F),
    SCOUT("scout", 0.20F, 0.00F, 1.5F);

    public final String id;
    public final float antiInfantry;
    public final float antiTank;
    public final float sight;

    SoldierRole(String id, float antiInfantry, float antiTank, float sight) {
        this.id = id;
        this.antiInfantry = antiInfantry;
        this.antiTank = antiTank;
        this.sight = sight;
    }

    /** Roles that aim and shoot. */
    public boolean shoots() {
        // Only riflemen and engineers count; bazooka, mortar and scout roles do not aim and shoot
        // this way.
        return this == RIFLEMAN || this == ENGINEER;
    }

    public static SoldierRole byId(int ordinal) {
        SoldierRole[] v = values();
        // Wraps out-of-range ids instead of failing. For example, with 5 roles, -1 gives SCOUT and
        // 5 gives RIFLEMAN.
        return v[Math.floorMod(ordinal, v.length)];
    }
}
