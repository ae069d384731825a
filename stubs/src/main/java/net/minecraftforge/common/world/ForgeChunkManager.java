// Stand-in for net.minecraftforge.common.world.ForgeChunkManager: records mods' forced chunks per dimension (tickets are no-ops) and runs their validation callbacks.
package net.minecraftforge.common.world;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();
    /** dimension -> mod id -> owner -> (normal chunks, ticking chunks); kept for the run, like the save would. */
    private static final Map<ResourceLocation, Map<String, Tickets>> FORCED = new HashMap<>();

    private ForgeChunkManager() {
    }

    private static final class Tickets {
        final Map<BlockPos, Pair<LongSet, LongSet>> blocks = new LinkedHashMap<>();
        final Map<UUID, Pair<LongSet, LongSet>> entities = new LinkedHashMap<>();
    }

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    /** Adds or removes a block-owned forced chunk; returns whether anything changed. */
    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        // This stub only records the chunk; Forge also adds a ticket that keeps it loaded, and
        // ticking when asked.
        return change(tickets(level, modId).blocks, owner.m_7949_(), chunkX, chunkZ, add, ticking);
    }

    private static synchronized Tickets tickets(ServerLevel level, String modId) {
        return FORCED.computeIfAbsent(level.m_46472_().m_135782_(), d -> new HashMap<>())
                .computeIfAbsent(modId, m -> new Tickets());
    }

    private static synchronized <K> boolean change(Map<K, Pair<LongSet, LongSet>> map, K owner, int chunkX, int chunkZ,
                                                   boolean add, boolean ticking) {
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        if (add) {
            Pair<LongSet, LongSet> sets = map.computeIfAbsent(owner, o -> Pair.of(new LongOpenHashSet(), new LongOpenHashSet()));
            return (ticking ? sets.getSecond() : sets.getFirst()).add(chunk);
        }
        Pair<LongSet, LongSet> sets = map.get(owner);
        if (sets == null) return false;
        boolean changed = (ticking ? sets.getSecond() : sets.getFirst()).remove(chunk);
        if (sets.getFirst().isEmpty() && sets.getSecond().isEmpty()) map.remove(owner);
        return changed;
    }

    /** The chunks currently forced in the level (both kinds, all mods and owners). */
    public static synchronized LongSet getForcedChunks(ServerLevel level) {
        LongSet out = new LongOpenHashSet();
        Map<String, Tickets> byMod = FORCED.get(level.m_46472_().m_135782_());
        if (byMod == null) return out;
        for (Tickets t : byMod.values()) {
            for (Pair<LongSet, LongSet> p : t.blocks.values()) { out.addAll(p.getFirst()); out.addAll(p.getSecond()); }
            for (Pair<LongSet, LongSet> p : t.entities.values()) { out.addAll(p.getFirst()); out.addAll(p.getSecond()); }
        }
        return out;
    }

    /** Launcher hook, when a level loads: each mod's callback sees (and may drop) the tickets it left in that level. */
    public static void validateTickets(ServerLevel level) {
        for (Map.Entry<String, LoadingValidationCallback> e : new HashMap<>(CALLBACKS).entrySet()) {
            Tickets t = tickets(level, e.getKey());
            e.getValue().validateTickets(level, new TicketHelper(t));
        }
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** One mod's saved tickets of one level, as its validation callback sees them. */
    public static class TicketHelper {
        private final Tickets tickets;

        private TicketHelper(Tickets tickets) {
            this.tickets = tickets;
        }

        /** owner -> (normal chunks, ticking chunks); a copy, so removing while iterating is safe. */
        public Map<BlockPos, Pair<LongSet, LongSet>> getBlockTickets() {
            return new LinkedHashMap<>(tickets.blocks);
        }

        public Map<UUID, Pair<LongSet, LongSet>> getEntityTickets() {
            return new LinkedHashMap<>(tickets.entities);
        }

        public void removeAllTickets(BlockPos owner) {
            synchronized (ForgeChunkManager.class) {
                tickets.blocks.remove(owner);
            }
        }

        public void removeAllTickets(UUID owner) {
            synchronized (ForgeChunkManager.class) {
                tickets.entities.remove(owner);
            }
        }
    }
}
