// Stand-in for net.minecraft.world.level.ClipContext: the segment, shape mode and fluid mode of a block ray cast.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    final Vec3 from;
    final Vec3 to;
    final Block block;
    final Fluid fluid;
    @Nullable
    final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /** Which block shape the ray tests: the collision shape or the outline. */
    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** Whether fluids stop the ray. */
    public enum Fluid {
        /**
         * Vanilla also offers SOURCE_ONLY and WATER.
         */
        NONE,
        ANY
    }
}
