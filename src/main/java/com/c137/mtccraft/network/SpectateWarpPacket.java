package com.c137.mtccraft.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: move a spectator-mode sender's view to a live entity, or, when {@code entity} is
 * {@code -1} or not found, to a spot above {@code pos}. With {@code follow} and a found entity the camera is
 * attached to that entity; otherwise the player is placed behind and above the focus, looking at it. Only
 * honoured for a player in spectator mode; anyone else's packet is ignored.
 */
public record SpectateWarpPacket(int entity, BlockPos pos, boolean follow) {

	public static void encode(SpectateWarpPacket msg, FriendlyByteBuf buf) {
		// Shifting by one makes the "no entity" value -1 encode as 0, and decode subtracts one
		// again.
		buf.m_130130_(msg.entity + 1);  // -1 → 0
		buf.m_130064_(msg.pos);
		buf.writeBoolean(msg.follow);
	}

	public static SpectateWarpPacket decode(FriendlyByteBuf buf) {
		return new SpectateWarpPacket(buf.m_130242_() - 1, buf.m_130135_(), buf.readBoolean());
	}

	/**
	 * Attaches the camera to the found entity when following, otherwise parks the player above the focus
	 * (the entity when found, else {@code pos}).
	 */
	public static void handle(SpectateWarpPacket msg, Supplier<NetworkEvent.Context> ctx) {
		// Ignored unless the sender is in spectator mode.
		ctx.get().enqueueWork(() -> {
			ServerPlayer player = ctx.get().getSender();
			if (player == null || !player.m_5833_()) return;

			// A negative id skips the lookup; an id that is no longer live also gives null and
			// falls back to the position.
			Entity target = msg.entity >= 0 ? player.m_284548_().m_6815_(msg.entity) : null;
			if (target != null && msg.follow) {
				// Spectator camera on the unit itself, so its movement carries the view.
				player.m_9213_(target);
				return;
			}

			// Reset the camera to the player, then park behind and above the focus, looking at it.
			player.m_9213_(player);
			Vec3 look, at;
			if (target != null) {
				look = target.m_20182_().m_82520_(0, 1.5, 0);
				// An offset 14 blocks opposite to the target's facing, so the view sits behind it,
				// 8 blocks up.
				Vec3 back = Vec3.m_82498_(0, target.m_146908_()).m_82490_(-14);
				at = look.m_82520_(back.f_82479_, 8, back.f_82481_);
			} else {
				look = Vec3.m_82512_(msg.pos);
				at = look.m_82520_(-16, 14, -16);  // diagonally above the spot
			}
			Vec3 d = look.m_82546_(at);
			// The constant converts radians to degrees; for example, a focus straight along +z
			// gives a yaw of 0.
			float yaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875); // face the look point
			// The pitch is negated because a focus below the player (negative dy) needs a
			// positive, downward pitch.
			float pitch = (float) (-Mth.m_14136_(d.f_82480_, d.m_165924_()) * 57.2957763671875); // tilt down to it
			player.m_8999_(player.m_284548_(), at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
		});
		ctx.get().setPacketHandled(true);
	}
}
