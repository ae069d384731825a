package com.c137.mtccraft.network;

import com.c137.mtccraft.entity.TankEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a crew input. Every action acts on the tank the player is
 *  actually riding — the server re-resolves that from the player, so the packet
 *  carries no entity id and can't target someone else's tank. */
public record TankActionPacket(Action action) {

    /**
     * Sent by ordinal, so reordering or inserting constants changes the meaning of packets between
     * mismatched builds.
     */
    public enum Action { FIRE, TOGGLE_ENGINE, GEAR_UP, GEAR_DOWN, LOAD_HELD, CYCLE_AMMO, TOGGLE_HATCH, SWITCH_SEAT, SPOT, COAX_HELD }

    public static void encode(TankActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
    }

    public static TankActionPacket decode(FriendlyByteBuf buf) {
        return new TankActionPacket(buf.m_130066_(Action.class));
    }

    /**
     * Returns silently when the sender is not riding a tank; the tank decides per seat what each
     * action does.
     */
    public static void handle(TankActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            var p = ctx.get().getSender();
            if (p == null) return;
            // Resolve from the player's vehicle, never the packet: whatever tank the
            // player is riding, if any.
            if (p.m_20202_() instanceof TankEntity tank) tank.handleAction(p, msg.action);
        });
        ctx.get().setPacketHandled(true);
    }
}
