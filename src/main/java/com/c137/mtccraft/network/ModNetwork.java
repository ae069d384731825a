/*
 * Creates the mod's one Forge `SimpleChannel` and binds each message class to a numeric id, its
 * encode, decode and handle functions, and the single direction it may travel. The `register`
 * method must run before any of these messages is sent or received, and both ends need the same id
 * for each class.
 */
package com.c137.mtccraft.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Networking entry point: the mod's single {@link SimpleChannel} and its message registrations in
 * {@link #register()}.
 */
public class ModNetwork {

	/**
	 * Sent as this side's protocol version and compared by exact string equality, so a peer
	 * reporting anything else is not accepted on this channel; change it whenever an id or a
	 * message layout changes.
	 */
	private static final String VERSION = "10";

	/**
	 * Channel id `mtccraft:main`; the supplier gives the local version, and the two predicates
	 * check the version reported by the client and by the server.
	 */
	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("mtccraft", "main"),
			() -> VERSION,
			VERSION::equals,
			VERSION::equals
	);

	public static void register() {
		// Ids are given explicitly, not by call order. Each of 0 through 10 is used once, with 2
		// (`VisionPacket`) registered last. The id selects the decoder on the wire, so renumbering
		// needs a new `VERSION`.
		CHANNEL.registerMessage(0, TankActionPacket.class,
				TankActionPacket::encode, TankActionPacket::decode, TankActionPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_SERVER));
		// `PLAY_TO_CLIENT` registrations are only decoded on clients, and `PLAY_TO_SERVER` ones
		// only on the server.
		CHANNEL.registerMessage(1, MatchStatusPacket.class,
				MatchStatusPacket::encode, MatchStatusPacket::decode, MatchStatusPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(3, SquadOrderPacket.class,
				SquadOrderPacket::encode, SquadOrderPacket::decode, SquadOrderPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(4, TeamPlanPacket.class,
				TeamPlanPacket::encode, TeamPlanPacket::decode, TeamPlanPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(5, SoldierLookPacket.class,
				SoldierLookPacket::encode, SoldierLookPacket::decode, SoldierLookPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(6, SpotAlertPacket.class,
				SpotAlertPacket::encode, SpotAlertPacket::decode, SpotAlertPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(7, SpectatorTargetsPacket.class,
				SpectatorTargetsPacket::encode, SpectatorTargetsPacket::decode, SpectatorTargetsPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(8, SpectateWarpPacket.class,
				SpectateWarpPacket::encode, SpectateWarpPacket::decode, SpectateWarpPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(9, EconomyPacket.class,
				EconomyPacket::encode, EconomyPacket::decode, EconomyPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(10, ShopPacket.class,
				ShopPacket::encode, ShopPacket::decode, ShopPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(2, VisionPacket.class,
				VisionPacket::encode, VisionPacket::decode, VisionPacket::handle,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
	}

}
