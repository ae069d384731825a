package com.c137.mtccraft.network;

import com.c137.mtccraft.entity.SoldierLook;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: set the requesting player's team's soldier look (see {@link SoldierLook}) through
 * {@link MatchManager#setLook}, and confirm it on the action bar.
 */
public record SoldierLookPacket(SoldierLook look) {

	public static void encode(SoldierLookPacket msg, FriendlyByteBuf buf) {
		buf.m_130068_(msg.look);
	}

	public static SoldierLookPacket decode(FriendlyByteBuf buf) {
		return new SoldierLookPacket(buf.m_130066_(SoldierLook.class));
	}

	/**
	 * Runs on the server thread; the look set is the one for the sender's own team.
	 */
	public static void handle(SoldierLookPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer player = ctx.get().getSender();
			if (player == null) return;
			TankTeam side = TankTeam.of(player);
			if (side == TankTeam.NONE) return; // players without a team are ignored

			MatchManager.get(player.m_284548_()).setLook(player.m_284548_(), side, msg.look);
			// The final true sends the confirmation to the action bar rather than chat, and the
			// team name is tinted with the side's chat colour.
			player.m_5661_(Component.m_237110_("command.mtccraft.look_set",
					Component.m_237115_("team.mtccraft." + side.id).m_130940_(side.chat),
					Component.m_237115_("look.mtccraft." + msg.look.id)), true);
		});
		ctx.get().setPacketHandled(true);
	}

}
