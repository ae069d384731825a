// Stand-in for net.minecraftforge.event.level.ExplosionEvent: events of an explosion; Detonate lets listeners trim what it affects.
package net.minecraftforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /** Posted after the explosion gathered its blocks and entities, before it applies them. */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;

        public Detonate(Level level, Explosion explosion, List<Entity> entityList) {
            super(level, explosion);
            this.entityList = entityList;
        }

        /** The explosion's own block list (getToBlow); removing a position spares that block. */
        public List<BlockPos> getAffectedBlocks() {
            return getExplosion().m_46081_();
        }

        /** The mutable list of entities the explosion will hurt. */
        public List<Entity> getAffectedEntities() {
            return entityList;
        }
    }
}
