// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation: walks a mob in a straight line to its path's target.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    private boolean canFloat;
    private int tick;
    private int lastProgressTick;
    private Vec3 lastProgressPos = Vec3.f_82478_;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** createPath(x, y, z, accuracy): a straight path to the block, or null when out of range. */
    @Nullable
    public Path m_26524_(double x, double y, double z, int accuracy) {
        BlockPos target = BlockPos.m_274561_(x, y, z);
        double range = Math.max(16.0, mob.m_21133_(Attributes.f_22277_)) * 4.0;
        if (mob.m_20238_(Vec3.m_82512_(target)) > range * range) {
            return null;
        }
        return new Path(target, accuracy);
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    /** moveTo(path, speed): follows the path; false for none. */
    public boolean m_26536_(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        this.lastProgressTick = tick;
        this.lastProgressPos = mob.m_20182_();
        return true;
    }

    /** isDone */
    public boolean m_26571_() {
        return path == null || path.m_77392_();
    }

    /** stop */
    public void m_26573_() {
        this.path = null;
        // Minecraft's stop only drops the path; this also zeroes the forward input.
        mob.m_21564_(0.0F);
    }

    /** setCanFloat (the straight walker ignores it, water is crossed the same way) */
    public void m_7008_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    /**
     * tick: faces the target and walks at speedModifier x movement speed, jumping when blocked
     * or when the target is above; arrives within the path's accuracy; gives up after 100
     * ticks without a block of progress.
     */
    public void m_7638_() {
        ++tick;
        if (m_26571_()) {
            return;
        }
        Vec3 target = Vec3.m_82539_(path.m_77406_());
        double dx = target.f_82479_ - mob.m_20185_();
        double dz = target.f_82481_ - mob.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double reach = Math.max(mob.m_20205_() > 0.75F ? mob.m_20205_() / 2.0F : 0.75F - mob.m_20205_() / 2.0F,
                path.accuracy() - 0.5);
        if (dist <= reach && Math.abs(target.f_82480_ - mob.m_20186_()) < 1.5 + path.accuracy()) {
            path.finish();
            mob.m_21564_(0.0F);
            return;
        }
        if (mob.m_20182_().m_82557_(lastProgressPos) >= 1.0) {
            lastProgressPos = mob.m_20182_();
            lastProgressTick = tick;
        } else if (tick - lastProgressTick > 100) {
            m_26573_();
            return;
        }
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / Math.PI)) - 90.0F;
        float turned = mob.m_146908_() + Mth.m_14036_(Mth.m_14177_(yaw - mob.m_146908_()), -90.0F, 90.0F);
        mob.m_146922_(turned);
        // Minecraft hands a wanted position to the move control instead; here yaw, speed and jumps
        // are set directly.
        mob.m_7910_((float) (speedModifier * mob.m_21133_(Attributes.f_22279_)));
        if (mob.m_20096_() && (mob.f_19862_ || target.f_82480_ > mob.m_20186_() + 0.6 && dist < 1.5)) {
            mob.m_6862_(true);
        }
    }
}
