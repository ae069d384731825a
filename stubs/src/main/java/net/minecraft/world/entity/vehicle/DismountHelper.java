// Stand-in for net.minecraft.world.entity.vehicle.DismountHelper: finds a free spot to stand on when getting off a vehicle.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DismountHelper {
    /**
     * findSafeDismountLocation: where an entity of the type can stand in the block column at
     * pos (on a partial block there, or on the block below), when its box fits there; null
     * otherwise.
     */
    @Nullable
    public static Vec3 m_38441_(EntityType<?> type, Level level, BlockPos pos, boolean checkDangerous) {
        // checkDangerous is ignored here; Minecraft's version returns null when the block is
        // dangerous to the entity type.
        double floor = floorHeight(level, pos);
        if (!(floor < 1.0) || Double.isInfinite(floor)) {
            return null;
        }
        Vec3 at = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + floor, pos.m_123343_() + 0.5);
        AABB box = type.m_20680_().m_20393_(at);
        for (VoxelShape shape : level.m_186434_(null, box)) {
            for (AABB b : shape.m_83299_()) {
                if (b.m_82381_(box.m_82406_(1.0E-7))) {
                    return null;
                }
            }
        }
        return at;
    }

    /**
     * The standing height in the block at pos, relative to its bottom: the top of its own
     * collision shape when it has one, else the top of the block below minus one; -infinity
     * over nothing.
     */
    private static double floorHeight(Level level, BlockPos pos) {
        double top = shapeTop(level, pos);
        if (top > Double.NEGATIVE_INFINITY) {
            return top;
        }
        double below = shapeTop(level, pos.m_7495_());
        return below > Double.NEGATIVE_INFINITY ? below - 1.0 : Double.NEGATIVE_INFINITY;
    }

    private static double shapeTop(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        VoxelShape shape = state.m_60812_(level, pos);
        double top = Double.NEGATIVE_INFINITY;
        if (!shape.m_83281_()) {
            for (AABB b : shape.m_83299_()) {
                top = Math.max(top, b.f_82292_);
            }
        }
        return top;
    }
}
