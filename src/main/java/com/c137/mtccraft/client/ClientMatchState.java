package com.c137.mtccraft.client;

import com.c137.mtccraft.network.MatchStatusPacket;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Client cache of the latest {@link MatchStatusPacket}, plus safe queries that
 *  tolerate a missing/stale snapshot (spawn on a server with no match running). */
public final class ClientMatchState {
    private static MatchStatusPacket status = MatchStatusPacket.empty();
    /**
     * Zero until the first packet arrives, so get() reports empty until then.
     */
    private static long receivedAt;

    private ClientMatchState() {}

    public static void apply(MatchStatusPacket msg) {
        status = msg;
        receivedAt = System.currentTimeMillis();
    }

    public static MatchStatusPacket get() {
        // Drop a snapshot that hasn't been refreshed for five seconds.
        if (System.currentTimeMillis() - receivedAt > 5000) return MatchStatusPacket.empty();
        return status;
    }

    @Nullable
    public static MatchStatusPacket.FlagInfo flagAt(BlockPos pos) {
        for (MatchStatusPacket.FlagInfo f : get().flags()) {
            if (f.pos().equals(pos)) return f;
        }
        return null;
    }
}
