// Stand-in for net.minecraft.world.phys.shapes.CollisionContext: who asks for a block shape (an entity, or nobody).
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** The entity asking, or null. */
    @Nullable
    Entity entity();
}
