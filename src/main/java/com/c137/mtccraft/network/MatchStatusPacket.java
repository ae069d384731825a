/*
 * Snapshots the match scoreboard on the server and rebuilds it on the client. The `of` method
 * copies each match flag into a `FlagInfo` and reads tickets, supply, income and HQ health for red
 * and blue. The `encode` method writes a flag count, then the flags, then the side totals, and
 * `decode` reads them back in that same order. The `supply`, `hq` and `income` methods look a
 * value up by `TankTeam`, with a fixed default for any other side.
 */
package com.c137.mtccraft.network;

import com.c137.mtccraft.client.ClientMatchState;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: ticket counts, the flag state (owner / capture progress / contested), and each side's
 * supply, income and HQ health.
 */
public record MatchStatusPacket(boolean running, int redTickets, int blueTickets, List<FlagInfo> flags,
                                int redSupply, int blueSupply, float redIncome, float blueIncome,
                                float redHq, float blueHq) {

    /**
     * Holds one `MatchManager.Flag`'s values at snapshot time, with fields in the order they are
     * encoded and decoded.
     */
    public record FlagInfo(String name, BlockPos pos, TankTeam owner, float progress, TankTeam capturing,
                           boolean contested) {
    }

    /**
     * Snapshot of the match: tickets, flags, and supply, income and HQ health for red and blue.
     */
    public static MatchStatusPacket of(MatchManager match) {
        // A fresh list per snapshot, so the packet does not hold the match's own flag collection.
        List<FlagInfo> flags = new ArrayList<>();
        for (MatchManager.Flag f : match.flags()) {
            flags.add(new FlagInfo(f.name, f.pos, f.owner, f.progress, f.capturing, f.contested));
        }
        // Supply is cast to int, truncating toward zero (12.9 becomes 12); income and HQ health
        // stay float.
        return new MatchStatusPacket(match.isRunning(), match.tickets(TankTeam.RED),
                match.tickets(TankTeam.BLUE), flags,
                (int) match.supply(TankTeam.RED), (int) match.supply(TankTeam.BLUE),
                match.income(TankTeam.RED), match.income(TankTeam.BLUE),
                match.hqHealth(TankTeam.RED), match.hqHealth(TankTeam.BLUE));
    }

    /**
     * A no-match state, used before the first real sync.
     */
    public static MatchStatusPacket empty() {
        // HQ health uses the same -1 that `hq` returns for a non-playing side, so before a real
        // sync red and blue both read as that non-playing value.
        return new MatchStatusPacket(false, 0, 0, List.of(), 0, 0, 0f, 0f, -1f, -1f);
    }

    /**
     * Accumulated supply for a side (0 for a non-playing side).
     */
    public int supply(TankTeam side) {
        // Any side other than `RED` or `BLUE`, `NONE` included, falls through to the final
        // default.
        return side == TankTeam.RED ? redSupply : side == TankTeam.BLUE ? blueSupply : 0;
    }

    /**
     * A side's HQ health, or -1 for a non-playing side.
     */
    public float hq(TankTeam side) {
        return side == TankTeam.RED ? redHq : side == TankTeam.BLUE ? blueHq : -1f;
    }

    /**
     * A side's supply income (0 for a non-playing side).
     */
    public float income(TankTeam side) {
        return side == TankTeam.RED ? redIncome : side == TankTeam.BLUE ? blueIncome : 0f;
    }

    public static void encode(MatchStatusPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.running);
        buf.m_130130_(msg.redTickets);
        buf.m_130130_(msg.blueTickets);
        // The count goes first so `decode` knows how many flag records precede the side totals;
        // each record's field order must match the `FlagInfo` constructor call in `decode`.
        buf.m_130130_(msg.flags.size());
        for (FlagInfo f : msg.flags) {
            // The same 8 is passed when reading the name in `decode`, so the two values must
            // change together.
            buf.m_130072_(f.name, 8);   // flag names are short
            buf.m_130064_(f.pos);
            buf.m_130068_(f.owner);
            buf.writeFloat(f.progress);
            buf.m_130068_(f.capturing);
            buf.writeBoolean(f.contested);
        }
        buf.m_130130_(msg.redSupply);
        buf.m_130130_(msg.blueSupply);
        buf.writeFloat(msg.redIncome);
        buf.writeFloat(msg.blueIncome);
        buf.writeFloat(msg.redHq);
        buf.writeFloat(msg.blueHq);
    }

    public static MatchStatusPacket decode(FriendlyByteBuf buf) {
        boolean running = buf.readBoolean();
        int red = buf.m_130242_(), blue = buf.m_130242_();
        int n = buf.m_130242_();
        // Flags are read back in wire order, so the client list keeps the server's flag order.
        List<FlagInfo> flags = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            flags.add(new FlagInfo(buf.m_130136_(8), buf.m_130135_(), buf.m_130066_(TankTeam.class),
                    buf.readFloat(), buf.m_130066_(TankTeam.class), buf.readBoolean()));
        }
        // Java evaluates arguments left to right, so these reads consume supply, then income, then
        // HQ values, exactly as `encode` wrote them.
        return new MatchStatusPacket(running, red, blue, flags, buf.m_130242_(), buf.m_130242_(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(MatchStatusPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The client-only update is queued to the main thread and runs only on a client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMatchState.apply(msg)));
        ctx.get().setPacketHandled(true);
    }
}
