// Stand-in for net.minecraft.world.phys.shapes.VoxelShape: a block shape as a list of boxes, with move and ray clip.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private static final double FACE_EPSILON = 1.0E-5;

    /** Boxes in the shape's own coordinates (a block's shapes span 0..1). */
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(boxes);
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** toAabbs: the boxes in the shape's coordinates (world coordinates once moved to a block). */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** move(dx, dy, dz) */
    public VoxelShape m_83216_(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB b : boxes) {
            moved.add(b.m_82386_(dx, dy, dz));
        }
        return new VoxelShape(moved);
    }

    /**
     * clip(from, to, pos): the shape placed at pos, hit by the segment. A segment starting inside
     * the shape hits right at its start; null when the segment misses every box.
     */
    @Nullable
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) {
            return null;
        }
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() < 1.0E-7) {
            return null;
        }
        BlockPos at = pos.m_7949_();
        Vec3 probe = from.m_82549_(d.m_82490_(0.001));
        double px = probe.f_82479_ - at.m_123341_();
        double py = probe.f_82480_ - at.m_123342_();
        double pz = probe.f_82481_ - at.m_123343_();
        for (AABB b : boxes) {
            if (px >= b.f_82288_ && px < b.f_82291_ && py >= b.f_82289_ && py < b.f_82292_
                    && pz >= b.f_82290_ && pz < b.f_82293_) {
                Direction facing = Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_).m_122424_();
                return new BlockHitResult(probe, facing, at, true);
            }
        }
        Vec3 best = null;
        AABB bestBox = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB w = b.m_82386_(at.m_123341_(), at.m_123342_(), at.m_123343_());
            Optional<Vec3> hit = w.m_82371_(from, to);
            if (hit.isPresent()) {
                double dist = from.m_82557_(hit.get());
                if (dist < bestDist) {
                    bestDist = dist;
                    best = hit.get();
                    bestBox = w;
                }
            }
        }
        return best == null ? null : new BlockHitResult(best, face(bestBox, best, d), at, false);
    }

    /** The face of box w the point lies on, entered while moving along d. */
    private static Direction face(AABB w, Vec3 p, Vec3 d) {
        if (d.f_82479_ > 0 && Math.abs(p.f_82479_ - w.f_82288_) < FACE_EPSILON) return Direction.WEST;
        if (d.f_82479_ < 0 && Math.abs(p.f_82479_ - w.f_82291_) < FACE_EPSILON) return Direction.EAST;
        if (d.f_82480_ > 0 && Math.abs(p.f_82480_ - w.f_82289_) < FACE_EPSILON) return Direction.DOWN;
        if (d.f_82480_ < 0 && Math.abs(p.f_82480_ - w.f_82292_) < FACE_EPSILON) return Direction.UP;
        if (d.f_82481_ > 0 && Math.abs(p.f_82481_ - w.f_82290_) < FACE_EPSILON) return Direction.NORTH;
        if (d.f_82481_ < 0 && Math.abs(p.f_82481_ - w.f_82293_) < FACE_EPSILON) return Direction.SOUTH;
        return Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_).m_122424_();
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
