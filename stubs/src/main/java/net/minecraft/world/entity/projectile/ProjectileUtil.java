// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil: picks the nearest entity box a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /**
     * getEntityHitResult: among the entities in the search box that pass the filter, the one
     * whose box (grown by 0.3) the segment from..to enters first; null when none.
     */
    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB searchBox,
                                           Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, searchBox, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to,
                                                     AABB searchBox, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.m_6249_(projectile, searchBox, filter)) {
            AABB box = e.m_20191_().m_82400_(margin);
            Optional<Vec3> clip = box.m_82371_(from, to);
            if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) {
                    best = d;
                    hit = e;
                    at = clip.get();
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
