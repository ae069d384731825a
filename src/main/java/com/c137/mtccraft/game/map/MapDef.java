package com.c137.mtccraft.game.map;

import javax.annotation.Nullable;

/**
 * The selectable battlefields, each with an id, a size ({@link #half}) and a climate ({@link #winter}).
 */
public enum MapDef {
    NORMANDY("normandy", 1024, false),
    /**
     * Both maps share half 1024, which gives a 2048-block-wide square.
     */
    EASTERN("eastern", 1024,  true);

    public final String id;
    /** Half the build span — the battlefield's square footprint's radius. */
    public final int half;
    public final boolean winter;

    MapDef(String id, int half, boolean winter) {
        this.id = id;
        this.half = half;
        this.winter = winter;
    }

    /** The def with this id, or null. */
    @Nullable
    public static MapDef byId(String id) {
        for (MapDef d : values()) {
            if (d.id.equals(id)) return d;
        }
        return null;
    }

    /** Wraps an arbitrary index onto a def. */
    public static MapDef byOrdinal(int n) {
        MapDef[] all = values();
        // floorMod keeps negative n in range: with two defs, -1 maps to EASTERN.
        return all[Math.floorMod(n, all.length)];
    }
}
