// Stand-in for net.minecraft.world.level.BlockGetter: block, block entity and fluid reads, voxel traversal and ray clipping.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    /** getBlockState */
    BlockState m_8055_(BlockPos pos);

    /** getBlockEntity */
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    /** getFluidState: the fluid of the block there. */
    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /**
     * clip: walks the voxels along the segment and returns the first block shape hit (collision
     * shape for COLLIDER, outline for OUTLINE; for Fluid.ANY also any fluid cell, as a full cube);
     * a miss ends at the segment's end.
     */
    default BlockHitResult m_45547_(ClipContext ctx) {
        return m_151361_(ctx.from, ctx.to, ctx, (c, pos) -> {
            BlockState state = m_8055_(pos);
            // Vanilla passes the entity's collision context for COLLIDER; this stub ignores the
            // context's entity.
            VoxelShape shape = c.block == ClipContext.Block.OUTLINE
                    ? state.m_60808_(this, pos) : state.m_60812_(this, pos);
            BlockHitResult hit = shape.m_83220_(c.from, c.to, pos);
            if (c.fluid == ClipContext.Fluid.ANY && !m_6425_(pos).m_76178_()) {
                // Vanilla clips against the fluid's own shape, its height; this stub uses a full
                // cube for any fluid.
                BlockHitResult wet = Shapes.m_83144_().m_83220_(c.from, c.to, pos);
                if (wet != null && (hit == null
                        || c.from.m_82557_(wet.m_82450_()) < c.from.m_82557_(hit.m_82450_()))) {
                    hit = wet;
                }
            }
            return hit;
        }, c -> {
            Vec3 back = c.from.m_82546_(c.to);
            return BlockHitResult.miss(c.to, Direction.m_122366_(back.f_82479_, back.f_82480_, back.f_82481_),
                    BlockPos.m_274446_(c.to));
        });
    }

    /**
     * traverseBlocks: visits every block cell the segment passes through, in order, starting with
     * the cell of {@code from}; the first non-null visitor answer is returned, else onMiss's.
     * The position handed to the visitor is reused between cells.
     */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C ctx, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        if (from.equals(to)) {
            return onMiss.apply(ctx);
        }
        // Nudge both ends a hair outward so a segment ending exactly on a face still reaches it.
        double dx0 = to.f_82479_ - from.f_82479_;
        double dy0 = to.f_82480_ - from.f_82480_;
        double dz0 = to.f_82481_ - from.f_82481_;
        double sx = from.f_82479_ - dx0 * 1.0E-7;
        double sy = from.f_82480_ - dy0 * 1.0E-7;
        double sz = from.f_82481_ - dz0 * 1.0E-7;
        double dx = dx0 * (1 + 2.0E-7);
        double dy = dy0 * (1 + 2.0E-7);
        double dz = dz0 * (1 + 2.0E-7);
        int x = (int) Math.floor(sx);
        int y = (int) Math.floor(sy);
        int z = (int) Math.floor(sz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        T result = visitor.apply(ctx, pos);
        if (result != null) {
            return result;
        }
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // Segment fraction per whole block along each axis, and to the first boundary crossing.
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1 - (sx - x) : sx - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1 - (sy - y) : sy - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1 - (sz - z) : sz - z);
        while (tMaxX <= 1.0 || tMaxY <= 1.0 || tMaxZ <= 1.0) {
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    x += stepX;
                    tMaxX += tDeltaX;
                } else {
                    z += stepZ;
                    tMaxZ += tDeltaZ;
                }
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
            result = visitor.apply(ctx, pos.m_122178_(x, y, z));
            if (result != null) {
                return result;
            }
        }
        return onMiss.apply(ctx);
    }
}
