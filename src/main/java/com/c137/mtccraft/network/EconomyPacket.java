/*
 * Carries one player's economy view from server to client. The `of` method builds it from the
 * server's match state for a given player, and `encode` and `decode` move the seven fields through
 * the buffer in declaration order. The `handle` method passes the decoded copy to the client-side
 * economy store on the client thread.
 */
package com.c137.mtccraft.network;

import com.c137.mtccraft.client.ClientEconomy;
import com.c137.mtccraft.entity.Nation;
import com.c137.mtccraft.game.Economy;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: player economy state for the buy / donate screen. {@link #empty} is the fallback used
 * before any sync.
 */
public record EconomyPacket(boolean running,
                            TankTeam side,
                            Nation nation,
                            int points,        // spendable points
                            int baseTier,      // team's current tank base tier
                            int pool,          // side's upgrade pool
                            int nextCost       // cost of the next base-tier upgrade
) {

    /**
     * The side is resolved once and reused for tier, nation and pool; `nextCost` is derived from
     * that same tier, so it always prices the step after the tier sent in this packet.
     */
    public static EconomyPacket of(MatchManager match, ServerPlayer p) {
        TankTeam side = TankTeam.of(p);
        int tier = match.baseTier(side);
        return new EconomyPacket(match.isRunning(), side, match.nation(side),
                match.points(p.m_20148_()), tier, match.upgradePool(side), Economy.upgradeCost(tier));
    }

    public static EconomyPacket empty() {
        // With base tier 1, `nextCost` is the price of the first upgrade, so the shown tier and
        // price stay consistent before real data arrives.
        return new EconomyPacket(false, TankTeam.NONE, Nation.USA, 0, 1, 0, Economy.upgradeCost(1));
    }

    public static void encode(EconomyPacket msg, FriendlyByteBuf buf) {
        // Write order must match `decode` field by field, since the buffer carries no field tags;
        // reordering either side misreads every later field.
        buf.writeBoolean(msg.running);
        buf.m_130068_(msg.side);
        buf.m_130068_(msg.nation);
        buf.m_130130_(msg.points);
        buf.m_130130_(msg.baseTier);
        buf.m_130130_(msg.pool);
        buf.m_130130_(msg.nextCost);
    }

    public static EconomyPacket decode(FriendlyByteBuf buf) {
        return new EconomyPacket(buf.readBoolean(), buf.m_130066_(TankTeam.class), buf.m_130066_(Nation.class),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(EconomyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued onto the main thread; the client-only call is wrapped so `ClientEconomy` is
        // touched only on a client dist. The packet is marked handled at once, before the queued
        // work runs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientEconomy.apply(msg)));
        ctx.get().setPacketHandled(true);
    }
}
