// Stand-in for net.minecraft.server.level.ChunkMap: which players track a chunk (those within view distance).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** View distance in chunks. */
    public static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** getPlayers(pos, onlyOnEdge): players whose chunk is within view distance (or exactly on its edge). */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            ChunkPos at = p.m_146902_();
            int d = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
            // The distance is fixed here, whereas Minecraft uses the configured view distance.
            if (onlyOnEdge ? d == VIEW_DISTANCE : d <= VIEW_DISTANCE) {
                out.add(p);
            }
        }
        return out;
    }
}
