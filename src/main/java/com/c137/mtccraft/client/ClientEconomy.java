package com.c137.mtccraft.client;

import com.c137.mtccraft.network.EconomyPacket;

/** Client cache of the latest {@link EconomyPacket}; a snapshot older than five
 *  seconds is treated as empty. */
public final class ClientEconomy {
    private static EconomyPacket state = EconomyPacket.empty();
    private static long receivedAt;

    private ClientEconomy() {}

    public static void apply(EconomyPacket msg) {
        state = msg;
        receivedAt = System.currentTimeMillis();
    }

    public static EconomyPacket get() {
        // receivedAt starts at zero, so before the first packet the gap is huge and get() returns
        // empty.
        if (System.currentTimeMillis() - receivedAt > 5000L) return EconomyPacket.empty();
        return state;
    }
}
