package com.c137.mtccraft.entity;

/**
 * What a unit <i>is</i> — the role it fills, independent of its tier and grade.
 *
 * <p>A <i>tier</i> is a full model step up the lineage of a platform (T-55 → T-72 →
 * T-90); a <i>grade</i> is the step within a tier.
 */
public enum UnitCategory {
    /** Main battle tank. */
    MBT("mbt"),
    /** Scout / light vehicle — fast and thin. */
    LIGHT("light"),
    /** Infantry fighting vehicle — the carrier that still hits back. */
    IFV("ifv"),
    /** Armoured personnel carrier — troops and a token gun. */
    APC("apc"),
    /** Anti-tank missile launcher — the long arm that kills armour at a distance. */
    ATGM("atgm"),
    /** Self-propelled artillery — indirect fire from behind the line. */
    ARTILLERY("artillery"),
    /** Self-propelled air defence. */
    AA("aa");

    /** The category's lowercase id. */
    public final String id;

    UnitCategory(String id) { this.id = id; }

    /** The category for an ordinal, wrapping out-of-range values into the table. */
    public static UnitCategory byId(int id) {
        UnitCategory[] all = values();
        // floorMod wraps negatives upward: −1 maps to the last constant, AA. Because the index is
        // the declaration position, reordering the constants changes what each number decodes to.
        return all[Math.floorMod(id, all.length)];
    }
}
