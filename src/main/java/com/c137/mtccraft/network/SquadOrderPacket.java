package com.c137.mtccraft.network;

import com.c137.mtccraft.entity.CrewSeat;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankHullPart;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: order a set of AI tanks and soldiers, or request an artillery
 *  fire mission. Only a player who commands a side may issue orders. */
public record SquadOrderPacket(List<Integer> units, SquadOrder.Type type,
                               BlockPos pos, int target) {

    /** Units farther than this from the issuer don't receive the order; fire missions
     *  are not range-limited. */
    private static final double RADIO_RANGE = 1536;

    /** Which side this player commands — the commander seat of a tank, or the player's
     *  own team when on foot. Derived server-side, so a forged payload can't command
     *  the enemy. */
    public static TankTeam commandSide(Player p) {
        // A tank passenger without the commander duty commands nothing, even if their team would
        // otherwise allow it.
        if (p.m_20202_() instanceof TankEntity own) {
            return own.hasDuty(p, CrewSeat.COMMANDER) ? own.getTeamSide() : TankTeam.NONE;
        }
        // Checked after the tank case, so only non-tank vehicles land here.
        if (p.m_20159_()) return TankTeam.NONE; // riding something other than a tank
        return TankTeam.of(p);
    }

    public static void encode(SquadOrderPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.units.size());
        for (int id : msg.units) buf.m_130130_(id);
        buf.m_130068_(msg.type);
        buf.m_130064_(msg.pos);
        // Varints are meant for non-negative values, so the id is shifted by one; decode subtracts
        // it back, turning 0 into -1.
        buf.m_130130_(msg.target + 1); // shift so -1 (no target) is sent as 0
    }

    public static SquadOrderPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // Client-controlled count — cap it so a forged payload can't force a huge allocation.
        if (n < 0 || n > 128) throw new IllegalArgumentException("Too many tanks in one order: " + n);
        List<Integer> units = new ArrayList<>(n);
        for (int i = 0; i < n; i++) units.add(buf.m_130242_());
        // Reads type, position and target in the order encode wrote them; the target comes back
        // unshifted.
        return new SquadOrderPacket(units, buf.m_130066_(SquadOrder.Type.class), buf.m_130135_(),
            buf.m_130242_() - 1);
    }

    /**
     * All lookups run on the server thread via enqueueWork, since entities and levels must not be
     * touched from the network thread.
     */
    public static void handle(SquadOrderPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            var p = ctx.get().getSender();
            if (p == null) return;
            // The commanded side is computed server-side from the player, never from the packet.
            TankTeam side = commandSide(p);
            if (side == TankTeam.NONE) return; // not a commander
            ServerLevel level = p.m_284548_();

            // ARTILLERY FIRE MISSION — fire control, not a group order.
            if (msg.type == SquadOrder.Type.FIRE_MISSION) {
                // The target column is snapped to its top surface, so a requested height below or
                // above ground is ignored.
                BlockPos safe = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, msg.pos);
                String result = MatchManager.get(level).commander(side).fireControl()
                    .request(level, Vec3.m_82539_(safe), p.m_20148_());
                // The result string is used as a translation key and shown on the action bar.
                p.m_5661_(Component.m_237115_(result), true);
                return;
            }

            // Move orders snap to the ground surface.
            BlockPos dest = msg.pos;
            if (msg.type == SquadOrder.Type.MOVE)
                dest = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dest);

            // Server-authoritative targeting: only an enemy this side can see may be
            // named, or the order is refused — packet forging can't make a squad shoot
            // a fogged hull.
            if (msg.type == SquadOrder.Type.ATTACK) {
                // An unknown id gives null, which fails the enemy check below and drops the order.
                Entity tgt = level.m_6815_(msg.target);
                // Clicking any hull part resolves to the tank that owns it, so visibility and side
                // are judged on the whole tank.
                if (tgt instanceof TankHullPart part) tgt = part.getParent();
                TankTeam theirs = TankTeam.sideOf(tgt);
                boolean enemy = (tgt instanceof TankEntity || tgt instanceof Player
                        || tgt instanceof SoldierEntity)
                    && side.isHostileTo(theirs);
                if (!enemy || !VisionSystem.get(level).isSeenBy(side, tgt)) return;
            }

            int obeyed = 0;
            // Stamp the issuer's UUID on the order.
            SquadOrder order = new SquadOrder(msg.type, dest, msg.target, p.m_20148_());
            // Ids are checked one by one; units that are missing, out of range, on another side,
            // or player-driven tanks are skipped silently.
            for (int id : msg.units) {
                Entity e = level.m_6815_(id);
                if (e == null) continue;
                if (e.m_20270_(p) > RADIO_RANGE) continue; // out of radio range
                // Only AI tanks take orders; a crewed tank of the same side is left alone.
                if (e instanceof TankEntity tank && tank.isAi() && tank.getTeamSide() == side) {
                    if (tank.giveOrder(order)) obeyed++;
                } else if (e instanceof SoldierEntity soldier && soldier.getTeamSide() == side) {
                    if (soldier.giveOrder(order)) obeyed++;
                }
            }
            // No feedback when nobody obeyed, e.g. all units out of radio range.
            if (obeyed > 0) {
                p.m_5661_(Component.m_237110_("hud.mtccraft.order_given",
                    obeyed, Component.m_237115_("order.mtccraft." + msg.type.name().toLowerCase())), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
