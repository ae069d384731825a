/*
 * Carries one shop request from client to server as an action, a string id and an amount. The
 * factories fill only the fields their action uses, and `encode` and `decode` pass the three
 * fields in that order. On the server thread, `handle` looks up the sender's match and dispatches
 * by action to the matching `Economy` call.
 */
package com.c137.mtccraft.network;

import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.Economy;
import com.c137.mtccraft.game.MatchManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: a buy / donate request from the shop screen, applied by
 * {@link com.c137.mtccraft.game.Economy} on the server.
 */
public record ShopPacket(Action action, String id, int amount) {

	public enum Action {
		VEHICLE, SQUAD, DONATE
	}

	/**
	 * Buy a vehicle by {@link TankSpecs} id.
	 */
	public static ShopPacket vehicle(String specId) {
		// A vehicle purchase has no amount, so 0 fills that slot.
		return new ShopPacket(Action.VEHICLE, specId, 0);
	}

	/**
	 * Buy a squad.
	 */
	public static ShopPacket squad(SquadType type) {
		return new ShopPacket(Action.SQUAD, type.id, 0);
	}

	/**
	 * Donate {@code amount} points.
	 */
	public static ShopPacket donate(int amount) {
		// `DONATE` carries no id, so an empty string fills that slot.
		return new ShopPacket(Action.DONATE, "", amount);
	}

	public static void encode(ShopPacket msg, FriendlyByteBuf buf) {
		buf.m_130068_(msg.action);
		// The limit 64 is repeated when reading the id in `decode`, and the two values must stay
		// equal.
		buf.m_130072_(msg.id, 64);
		buf.m_130130_(msg.amount);
	}

	public static ShopPacket decode(FriendlyByteBuf buf) {
		return new ShopPacket(buf.m_130066_(Action.class), buf.m_130136_(64), buf.m_130242_());
	}

	public static void handle(ShopPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer p = ctx.get().getSender();
			// A packet with no sending player is dropped before any match lookup.
			if (p == null) return;
			MatchManager match = MatchManager.get(p.m_284548_());
			switch (msg.action) {
			case VEHICLE -> {
				// An unknown spec id is filtered out before `byId`, so `buyVehicle` only receives
				// specs `TankSpecs` knows.
				if (TankSpecs.exists(msg.id))
					Economy.buyVehicle(p.m_284548_(), match, p, TankSpecs.byId(msg.id));
			}
			case SQUAD -> {
				SquadType type = SquadType.byName(msg.id);
				// A squad name `byName` does not recognise gives null and the request is skipped.
				if (type != null) Economy.buySquad(p.m_284548_(), match, p, type);
			}
			// `DONATE` ignores the id and forwards the decoded amount unchanged.
			case DONATE -> Economy.donate(p.m_284548_(), match, p, msg.amount);
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
