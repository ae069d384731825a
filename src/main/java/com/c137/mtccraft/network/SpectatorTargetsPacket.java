package com.c137.mtccraft.network;

import com.c137.mtccraft.client.ClientSpectator;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.BattleHeat;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.ai.Forces;
import com.c137.mtccraft.game.ai.Group;
import com.c137.mtccraft.game.ai.TeamCommander;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.game.map.MapLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → spectating clients: the spectatable targets for the map HUD (an HQ per side that has one, plus
 * one per commanded group with a live lead entity, with that entity's id), the built battlefield's centre
 * and half-size, the live unit dots, and the battle heat zones. Each list is capped ({@link #MAX_TARGETS},
 * {@link #MAX_UNITS}, {@link #MAX_ZONES}) so the packet stays bounded.
 */
public record SpectatorTargetsPacket(List<Target> targets, int cx, int cz, int half, List<Dot> units,
                                     List<BattleHeat.Zone> zones) {

	/**
	 * One clickable spectate button on the map HUD.
	 */
	public record Target(TankTeam side, int role, String name, int colour, int tanks, int men, int entity,
						 BlockPos pos) {
	}

	/**
	 * A single live unit on the spectator map: {@code side} is the {@link TankTeam} ordinal, {@code tank}
	 * marks a fighting tank and {@code carrier} a carrier vehicle.
	 */
	public record Dot(int side, boolean tank, int x, int z, boolean carrier) {
		/**
		 * A non-carrier unit (a fighting tank or a soldier).
		 */
		public Dot(int side, boolean tank, int x, int z) {
			this(side, tank, x, z, false);
		}
	}

	private static final int MAX_TARGETS = 64;   // most targets per packet
	private static final int MAX_UNITS = 600; // most unit dots per packet

	private static final int MAX_ZONES = 8;   // most heat zones per packet

	/**
	 * The current targets for both sides, the live units and the heat zones.
	 */
	public static SpectatorTargetsPacket of(ServerLevel level, MatchManager match) {
		List<Target> out = new ArrayList<>();
		for (TankTeam side : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
			BlockPos hq = match.hq(side);
			// A null HQ falls back to the base; a side with neither gets no HQ target.
			if (hq == null) hq = match.base(side);
			if (hq != null) {
				// Role and entity are -1 for an HQ, which encode shifts to 0.
				out.add(new Target(side, -1, "HQ", side == TankTeam.RED ? 0xFFFF5555 : 0xFF5599FF, 0, 0, -1, hq));
			}
			TeamCommander cmd = match.commander(side);
			if (cmd == null) continue;
			for (Group g : cmd.groups()) {
				List<TankEntity> tanks = g.tanks(level);
				List<List<SoldierEntity>> squads = g.squads(level);
				int men = 0;
				for (List<SoldierEntity> s : squads) men += s.size();
				// Lead with the first tank, else the first soldier of the first squad.
				Entity lead = !tanks.isEmpty() ? tanks.get(0)
						: !squads.isEmpty() ? squads.get(0).get(0) : null;
				if (lead == null) continue; // nothing alive to follow
				out.add(new Target(side, g.role.ordinal(), g.name, g.colour, tanks.size(), men, lead.m_19879_(),
						lead.m_20183_()));
			}
		}
		// Battlefield centre + half-size (0 when nothing is built), then the live unit dots.
		MapLayout built = BattlefieldData.get(level).builtLayout();
		int cx = built == null ? 0 : built.origin.m_123341_(), cz = built == null ? 0 : built.origin.m_123343_();
		int half = built == null ? 0 : built.half;
		List<Dot> units = new ArrayList<>();
		Forces forces = Forces.of(level);
		for (TankTeam side : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
			for (TankEntity t : forces.tanks(side))
				units.add(new Dot(side.ordinal(), true, t.m_146903_(), t.m_146907_()));
			for (TankEntity t : forces.carriers(side))
				units.add(new Dot(side.ordinal(), false, t.m_146903_(), t.m_146907_(), true));
			for (SoldierEntity s : forces.soldiers(side)) { // soldiers riding a carrier are shown by the carrier's dot
				if (!s.isRidingCarrier())
					units.add(new Dot(side.ordinal(), false, s.m_146903_(), s.m_146907_()));
			}
		}
		// Players are added as ordinary soldier dots; spectators, team-less players and tank
		// riders are skipped, the last because their tank has its own dot.
		for (ServerPlayer p : level.m_6907_()) { // team players not spectating and not in a tank
			TankTeam side = TankTeam.of(p);
			if (side == TankTeam.NONE || p.m_5833_() || p.m_20202_() instanceof TankEntity) continue;
			units.add(new Dot(side.ordinal(), false, p.m_146903_(), p.m_146907_()));
		}
		List<BattleHeat.Zone> zones = match.heat().zones();
		return new SpectatorTargetsPacket(cap(out, MAX_TARGETS), cx, cz, half, cap(units, MAX_UNITS),
				cap(zones, MAX_ZONES));
	}

	/**
	 * subList is a view of the original list, not a copy.
	 */
	private static <T> List<T> cap(List<T> list, int max) {
		return list.size() > max ? list.subList(0, max) : list;
	}

	public static void encode(SpectatorTargetsPacket msg, FriendlyByteBuf buf) {
		// Field order is the wire format shared with decode.
		buf.m_130130_(msg.targets.size());
		for (Target t : msg.targets) {
			buf.m_130068_(t.side);
			// Role and entity are both shifted by one so the HQ's -1 becomes 0.
			buf.m_130130_(t.role + 1); // -1 (HQ) -> 0
			buf.m_130072_(t.name, 32);
			buf.writeInt(t.colour);
			buf.m_130130_(t.tanks);
			buf.m_130130_(t.men);
			buf.m_130130_(t.entity + 1); // -1 (HQ) -> 0
			buf.m_130064_(t.pos);
		}
		buf.writeInt(msg.cx);
		buf.writeInt(msg.cz);
		buf.m_130130_(msg.half);
		// Units: side packed in the low nibble, unit-kind flags above it, coords as centre-relative shorts —
		// 5 bytes a dot, and the variable-length packet is bounded by MAX_UNITS regardless.
		buf.m_130130_(msg.units.size());
		for (Dot d : msg.units) {
			// The side must fit the low 4 bits and the flags sit at 0x10 (tank) and 0x20
			// (carrier); decode masks with the same bits.
			buf.writeByte(d.side | (d.tank ? 0x10 : 0) | (d.carrier ? 0x20 : 0));
			// Coordinates go as signed 16-bit offsets from the centre, for example x 1200 with cx
			// 1000 is sent as 200; an offset outside the short range would not come back as the
			// same value.
			buf.writeShort(d.x - msg.cx);
			buf.writeShort(d.z - msg.cz);
		}
		buf.m_130130_(msg.zones.size());
		for (BattleHeat.Zone z : msg.zones) {
			buf.writeLong(z.key());
			buf.m_130064_(z.at());
			buf.m_130130_(z.heat());
			// Sides are sent as one byte and read back unsigned, so only values from 0 to 255
			// survive.
			buf.writeByte(z.sides());
		}
	}

	/**
	 * Counts are checked against the same caps used when building, so an oversized or negative
	 * count fails before any list is allocated.
	 */
	public static SpectatorTargetsPacket decode(FriendlyByteBuf buf) {
		int n = buf.m_130242_();
		if (n < 0 || n > MAX_TARGETS) throw new IllegalArgumentException("Too many spectator targets: " + n);
		List<Target> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(new Target(buf.m_130066_(TankTeam.class), buf.m_130242_() - 1, buf.m_130136_(32), buf.readInt(),
					buf.m_130242_(), buf.m_130242_(), buf.m_130242_() - 1, buf.m_130135_()));
		int cx = buf.readInt(), cz = buf.readInt(), half = buf.m_130242_();
		int u = buf.m_130242_();
		if (u < 0 || u > MAX_UNITS) throw new IllegalArgumentException("Too many units: " + u);
		List<Dot> units = new ArrayList<>(u);
		for (int i = 0; i < u; i++) {
			// Read unsigned so a byte with the high bit set is not taken as negative.
			int b = buf.readUnsignedByte();
			// Offsets are added back to the centre read earlier, which is why cx and cz come
			// before the units on the wire.
			units.add(new Dot(b & 0x0F, (b & 0x10) != 0, cx + buf.readShort(), cz + buf.readShort(),
					(b & 0x20) != 0));
		}
		int zn = buf.m_130242_();
		if (zn < 0 || zn > MAX_ZONES) throw new IllegalArgumentException("Too many clashes: " + zn);
		List<BattleHeat.Zone> zones = new ArrayList<>(zn);
		for (int i = 0; i < zn; i++)
			zones.add(new BattleHeat.Zone(buf.readLong(), buf.m_130135_(), buf.m_130242_(),
					buf.readUnsignedByte()));
		return new SpectatorTargetsPacket(out, cx, cz, half, units, zones);
	}

	/**
	 * Applied on the main thread and only on the client distribution.
	 */
	public static void handle(SpectatorTargetsPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientSpectator.apply(msg)));
		ctx.get().setPacketHandled(true);
	}
}
