/*
 * Carries a sighting report from server to clients: encode writes kind, model, count, position,
 * spotter and group in turn, decode reads them back in the same order, and handle gives the
 * rebuilt record to SpotAlerts.
 */
package com.c137.mtccraft.network;

import com.c137.mtccraft.client.SpotAlerts;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → clients: "{spotter} spotted a {model}" — handed to the client's spot alerts. */
public record SpotAlertPacket(String kind, String model, int count, BlockPos at,
                              String spotter, String group) {

    public static void encode(SpotAlertPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.kind, 16);
        buf.m_130072_(msg.model, 32);
        buf.m_130130_(msg.count);
        buf.m_130064_(msg.at);
        buf.m_130072_(msg.spotter, 16);
        buf.m_130072_(msg.group, 16);
    }

    /**
     * Mirrors encode field for field, including the numeric argument on each string, so the two
     * methods must change together.
     */
    public static SpotAlertPacket decode(FriendlyByteBuf buf) {
        return new SpotAlertPacket(buf.m_130136_(16), buf.m_130136_(32), buf.m_130242_(),
            buf.m_130135_(), buf.m_130136_(16), buf.m_130136_(16));
    }

    /**
     * The work is queued onto the game thread, and the Dist.CLIENT guard means SpotAlerts runs
     * only on a client.
     */
    public static void handle(SpotAlertPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> SpotAlerts.add(msg)));
        ctx.get().setPacketHandled(true);
    }
}
