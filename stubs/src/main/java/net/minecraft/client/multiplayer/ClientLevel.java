// Stand-in for net.minecraft.client.multiplayer.ClientLevel: the client's level, holding client copies of entities (added and removed by id by the launcher) and reading blocks through the client chunk cache.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;

    /** @param blocks where the client reads chunks (the server level's chunk source) */
    public ClientLevel(ResourceKey<Level> dimension, ChunkSource blocks) {
        super(true, dimension);
        this.chunkSource = new ClientChunkCache(blocks);
    }

    /** getChunkSource */
    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    /** entitiesForRendering: every client entity, in the order added. */
    public List<Entity> entitiesForRendering() {
        return entities();
    }

    /**
     * addEntity: stores a client copy under its id (which the caller sets to the server entity's
     * id); a different entity stored under that id is removed first.
     */
    public void addEntity(Entity entity) {
        Entity old = m_6815_(entity.m_19879_());
        if (old != null && old != entity && old.isAddedToLevel()) {
            old.m_142467_(Entity.RemovalReason.DISCARDED);
        }
        m_7967_(entity);
    }

    /** removeEntity(id, reason): takes the client copy with that id out of the level. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = m_6815_(id);
        if (e != null && e.isAddedToLevel()) {
            e.m_142467_(reason);
        }
    }

    /** tickEntities: ticks every entity that is not riding (riders are ticked by their vehicle). */
    public void tickEntities() {
        for (Entity e : entities()) {
            if (!e.m_213877_() && !e.m_20159_() && e.isAddedToLevel()) {
                e.tickInLevel();
            }
        }
    }

    /** setGameTime: the client follows the server's clock. */
    public void setGameTime(long time) {
        this.gameTime = time;
    }
}
