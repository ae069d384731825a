// Stand-in for net.minecraft.server.level.ServerLevel: a server level with generated chunks, saved data and the entity tick.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class ServerLevel extends Level {
    @Nullable
    private final MinecraftServer server;
    @Nullable
    private final ChunkGenerator generator;
    private final long seed;
    private final MinecraftServer.Storage.Dimension saved;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final RandomState randomState;
    private final StructureManager structureManager;
    private final BiomeManager biomeManager;
    /** Particles sent by sendParticles, counted. */
    public long particlesSent;

    /**
     * A level of the server (registered with it); a null generator gives flat ground. Chunks,
     * saved data and game time saved under this dimension by an earlier server sharing the same
     * {@link MinecraftServer.Storage} are picked up again.
     */
    public ServerLevel(@Nullable MinecraftServer server, ResourceKey<Level> dimension,
                       @Nullable ChunkGenerator generator) {
        super(false, dimension);
        this.server = server;
        this.generator = generator;
        this.seed = server == null ? 0L : server.m_129910_().m_246337_().m_245499_();
        this.saved = (server == null ? new MinecraftServer.Storage() : server.storage()).dimension(dimension);
        this.gameTime = saved.gameTime;
        this.dataStorage = new DimensionDataStorage(saved.data);
        this.randomState = RandomState.create(seed);
        this.structureManager = new StructureManager(this);
        this.biomeManager = new BiomeManager(generator == null ? null : generator.getBiomeSource(), seed);
        this.chunkSource = new ServerChunkCache(this, generator, saved.chunks);
        if (server != null) {
            server.addLevel(this);
        }
    }

    @Nullable
    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    /** getChunkSource */
    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    RandomState randomState() {
        return randomState;
    }

    StructureManager structureManager() {
        return structureManager;
    }

    BiomeManager biomeManager() {
        return biomeManager;
    }

    @Override
    public int m_5736_() {
        return generator == null ? super.m_5736_() : generator.m_6337_();
    }

    /** players: the server players in this level. */
    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() {
        return (List<ServerPlayer>) super.m_6907_();
    }

    /** addNewPlayer: a player joining this level (stored like any entity). */
    public void addNewPlayer(ServerPlayer player) {
        m_7967_(player);
    }

    /** getAllEntities: a copy, so callers may remove entities while iterating. */
    public List<Entity> m_8583_() {
        return entities();
    }

    /** getEntity(uuid) */
    @Nullable
    public Entity m_8791_(UUID id) {
        return entityByUuid(id);
    }

    /** areEntitiesLoaded(chunk pos as long): whether that chunk is loaded. */
    public boolean m_143319_(long chunkPos) {
        ChunkPos pos = new ChunkPos(chunkPos);
        return chunkSource.m_5563_(pos.f_45578_, pos.f_45579_);
    }

    /** sendParticles: counted; returns how many players would receive them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                     double dx, double dy, double dz, double speed) {
        // Nothing is sent and distance is not checked. Minecraft sends only to players within 32
        // blocks and returns how many got them.
        particlesSent += count;
        return m_6907_().size();
    }

    /**
     * The level's tick: LevelTickEvent START, the tick of every entity that rides nothing (the
     * vehicle ticks its passengers), removed entities dropped, LevelTickEvent END, time + 1.
     */
    public void tick() {
        // Minecraft's level tick also runs weather, day time, scheduled block ticks and chunk
        // ticks; here only entities tick.
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, this));
        for (Entity e : entities()) {
            if (!e.m_213877_() && !e.m_20159_()) {
                e.tickInLevel();
            }
        }
        for (Entity e : entities()) {
            if (e.m_213877_()) {
                removeEntityInternal(e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, this));
        gameTime++;
    }

    /** Saves the dirty saved data, the loaded chunks and the game time into the server's storage. */
    public void save() {
        dataStorage.save();
        chunkSource.save();
        saved.gameTime = gameTime;
    }
}
