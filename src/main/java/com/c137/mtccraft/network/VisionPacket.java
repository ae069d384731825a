/*
 * Sends a side's fog-of-war state to a client: a fog flag and the set of entity ids that side
 * sees. The ids are written as a count followed by each id, rebuilt into a HashSet on decode, and
 * then applied by ClientVision on the client.
 */
package com.c137.mtccraft.network;

import com.c137.mtccraft.client.ClientVision;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: your side's fog of war — fog on/off plus the entity ids of the
 *  contacts your side currently sees. */
public record VisionPacket(boolean fog, Set<Integer> seen) {

    public static void encode(VisionPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.fog);
        buf.m_130130_(msg.seen.size());
        for (int id : msg.seen) buf.m_130130_(id);
    }

    /**
     * Reads the flag first, then the count, mirroring encode, and the count also presizes the set.
     */
    public static VisionPacket decode(FriendlyByteBuf buf) {
        boolean fog = buf.readBoolean();
        int n = buf.m_130242_();
        Set<Integer> seen = new HashSet<>(n);
        for (int i = 0; i < n; i++) seen.add(buf.m_130242_());
        return new VisionPacket(fog, seen);
    }

    public static void handle(VisionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientVision.apply(msg)));
        ctx.get().setPacketHandled(true);
    }
}
