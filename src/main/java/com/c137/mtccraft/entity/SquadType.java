/*
 * Defines the buyable squads, each with a string id, a cost, a tech tier and its member roles in
 * slot order. A squad is looked up either by its exact id string or by ordinal, and the ordinal
 * lookup wraps any integer so a stored value always yields a squad.
 */
package com.c137.mtccraft.entity;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A purchasable squad with a fixed loadout.
 */
public enum SquadType {
    RIFLE("rifle", 60, 1, List.of(SoldierRole.RIFLEMAN, SoldierRole.RIFLEMAN,
            SoldierRole.RIFLEMAN, SoldierRole.BAZOOKA)),
    AT("at", 80, 1, List.of(SoldierRole.BAZOOKA, SoldierRole.BAZOOKA,
            SoldierRole.RIFLEMAN, SoldierRole.RIFLEMAN)),
    ENGINEER("engineer", 70, 1, List.of(SoldierRole.ENGINEER, SoldierRole.ENGINEER,
            SoldierRole.RIFLEMAN)),
    RECON("recon", 40, 1, List.of(SoldierRole.SCOUT, SoldierRole.SCOUT)),
    // Tier-2 unit: two mortars beside a rifle escort.
    MORTAR("mortar", 90, 2, List.of(SoldierRole.MORTAR, SoldierRole.MORTAR,
            SoldierRole.RIFLEMAN));

    public final String id;
    public final int cost;
    /** Tech tier of the squad. */
    public final int tier;
    /** Member roles, in slot order. */
    public final List<SoldierRole> roles;

    SquadType(String id, int cost, int tier, List<SoldierRole> roles) {
        this.id = id;
        this.cost = cost;
        this.tier = tier;
        this.roles = roles;
    }

    @Nullable
    public static SquadType byName(String name) {
        // The match is exact and case-sensitive, so an unknown or differently cased name gives
        // null.
        for (SquadType t : values()) if (t.id.equals(name)) return t;
        return null;
    }

    /**
     * With five constants, 7 wraps to ENGINEER and -1 to MORTAR instead of throwing.
     */
    public static SquadType byId(int ordinal) {
        SquadType[] v = values();
        return v[Math.floorMod(ordinal, v.length)];
    }
}
