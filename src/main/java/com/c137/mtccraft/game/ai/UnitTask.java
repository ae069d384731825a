package com.c137.mtccraft.game.ai;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * One bot's current job.
 */
public record UnitTask(
        Vec3 dest,
        @Nullable List<Vec3> path,
        Mode mode,
        /** Where the unit should face; null for no particular facing. */
        @Nullable Vec3 face,
        double hold,
        /** Posts around {@link #dest} the unit should spread across; may be null. */
        @Nullable List<Vec3> posts) {

    /**
     * Shorthand for a task with no spread posts.
     */
    public UnitTask(Vec3 dest, @Nullable List<Vec3> path, Mode mode, @Nullable Vec3 face,
                    double hold) {
        this(dest, path, mode, face, hold, null);
    }

    public enum Mode {
        MOVE,
        HOLD,
        ASSAULT,
        RETREAT
    }
}
