// Stand-in for net.minecraft.server.MinecraftServer: the seed, game rules, levels and the in-memory save of one run.
package net.minecraft.server;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    private final WorldData worldData;
    private final Storage storage;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    /** A fresh world with this seed. */
    public MinecraftServer(long seed) {
        this(seed, new Storage());
        // A fresh world starts with no teams.
        Scoreboard.forLevel(null).clear();
    }

    /** A server on an earlier server's storage: a restart in the same run finds its data and chunks. */
    public MinecraftServer(long seed, Storage storage) {
        this.worldData = new WorldData(new WorldOptions(seed));
        this.storage = storage;
    }

    /** Adds (or replaces) the level of its dimension; ServerLevel's constructor calls this. */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableCollection(levels.values());
    }

    /** getGameRules */
    public GameRules m_129900_() {
        return storage.gameRules;
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    /** Every player on the server, level by level. */
    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerLevel level : levels.values()) {
            out.addAll(level.m_6907_());
        }
        return out;
    }

    /** One server tick: every level ticks. */
    public void tick() {
        // Only the levels tick here. Minecraft's server tick also handles connections, the player
        // list, autosave and more.
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick();
        }
    }

    /** The in-memory save this server writes to. */
    public Storage storage() {
        return storage;
    }

    /** The run's "disk": game rules, and per dimension the saved data tags, chunks and game time. */
    public static final class Storage {
        final GameRules gameRules = new GameRules();
        private final Map<ResourceKey<Level>, Dimension> dimensions = new HashMap<>();

        public Dimension dimension(ResourceKey<Level> key) {
            return dimensions.computeIfAbsent(key, k -> new Dimension());
        }

        /** What one dimension saved. */
        public static final class Dimension {
            public final Map<String, CompoundTag> data = new HashMap<>();
            public final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
            public long gameTime;
        }
    }
}
