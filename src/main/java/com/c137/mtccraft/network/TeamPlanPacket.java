/*
 * Snapshots one side's AI plan on the server and ships it to clients for display. of() walks the
 * commander's groups, skips empty ones, trims each group's route and turns vectors into block
 * positions. encode writes the side, operation, groups, fire targets and look in a fixed order,
 * and decode reads them back in that order, clamping each list count before allocating. handle
 * passes the rebuilt plan to ClientTeamPlan on the client.
 */
package com.c137.mtccraft.network;

import com.c137.mtccraft.client.ClientTeamPlan;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.ai.Group;
import com.c137.mtccraft.game.ai.TeamCommander;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → clients: one side's structured plan — the operation, its task-force
 *  groups (with live members), the artillery targets and the side's look. */
public record TeamPlanPacket(TankTeam side, String op, String opFlag, int opSeconds,
                             List<GroupInfo> groups, List<BlockPos> fireTargets, int look) {

    /** Most axis waypoints sent per group. */
    private static final int MAX_AXIS = 10;

    /**
     * Per-group payload: role and phase are lower-cased enum names, flag is empty when the group
     * has none, and members holds the integer ids of the group's live entities.
     */
    public record GroupInfo(String name, int colour, String role, String job, String phase,
                            String flag, List<BlockPos> axis, @Nullable BlockPos staging,
                            @Nullable BlockPos objective, List<Integer> members) {}

    /** Snapshot a team's structured plan; axis waypoints are sent only while a group
     *  moves, starting from the previous waypoint (passed ones dropped). */
    public static TeamPlanPacket of(ServerLevel level, TeamCommander cmd) {
        List<GroupInfo> groups = new ArrayList<>();
        for (Group g : cmd.groups()) {
            if (g.isEmpty()) continue;
            List<BlockPos> axis = new ArrayList<>();
            List<Vec3> pts = g.axis();
            // Only a moving group sends a route, starting one waypoint behind its current one so
            // the segment into that waypoint is kept. Any other phase starts at pts.size(), which
            // yields an empty axis. Example: waypoint 3 of 15 points gives indices 2 to 11, ten
            // points; waypoint 0 gives a start of 0.
            int from = g.phase() == Group.Phase.MOVE ? Math.max(0, g.waypoint() - 1) : pts.size();
            for (int i = from; i < pts.size() && axis.size() < MAX_AXIS; i++)
                axis.add(BlockPos.m_274446_(pts.get(i)));
            List<Integer> members = new ArrayList<>();
            for (Entity e : g.members(level)) members.add(e.m_19879_());
            groups.add(new GroupInfo(g.name, g.colour, g.role.name().toLowerCase(), g.job(),
                g.phase().name().toLowerCase(), g.objectiveFlag() == null ? "" : g.objectiveFlag(),
                axis, g.staging() == null ? null : BlockPos.m_274446_(g.staging()),
                g.objective() == null ? null : BlockPos.m_274446_(g.objective()), members));
        }
        List<BlockPos> fire = new ArrayList<>();
        for (Vec3 v : cmd.fireControl().targets()) fire.add(BlockPos.m_274446_(v));
        // A null operation flag is sent as an empty string, and look travels as the ordinal of the
        // side's look, so that enum's order is part of the wire format.
        return new TeamPlanPacket(cmd.side, cmd.operation().name().toLowerCase(),
            cmd.operationFlag() == null ? "" : cmd.operationFlag(), cmd.operationSeconds(),
            groups, fire, MatchManager.get(level).look(cmd.side).ordinal());
    }

    /**
     * Every write here has a matching read in decode, in the same order and with the same numeric
     * argument on each string; adding, removing or reordering a field on one side only shifts
     * every later read.
     */
    public static void encode(TeamPlanPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.side);
        buf.m_130072_(msg.op, 32); buf.m_130072_(msg.opFlag, 8); buf.m_130130_(msg.opSeconds);
        buf.m_130130_(msg.groups.size());
        for (GroupInfo g : msg.groups) {
            buf.m_130072_(g.name, 16); buf.writeInt(g.colour); buf.m_130072_(g.role, 16);
            buf.m_130072_(g.job, 32); buf.m_130072_(g.phase, 16); buf.m_130072_(g.flag, 8);
            buf.m_130130_(g.axis.size());
            for (BlockPos p : g.axis) buf.m_130064_(p);
            // Explicit parameter types so the writer lambda's type is inferred.
            buf.m_236821_(g.staging, (FriendlyByteBuf b, BlockPos p) -> b.m_130064_(p));
            buf.m_236821_(g.objective, (FriendlyByteBuf b, BlockPos p) -> b.m_130064_(p));
            buf.m_130130_(g.members.size());
            for (int id : g.members) buf.m_130130_(id);
        }
        buf.m_130130_(msg.fireTargets.size());
        for (BlockPos p : msg.fireTargets) buf.m_130064_(p);
        buf.m_130130_(msg.look);
    }

    public static TeamPlanPacket decode(FriendlyByteBuf buf) {
        TankTeam side = buf.m_130066_(TankTeam.class);
        String op = buf.m_130136_(32), flag = buf.m_130136_(8);
        int secs = buf.m_130242_();
        // Counts are clamped with Math.min before lists are sized: at most 16 groups, MAX_AXIS
        // waypoints, 128 members and 32 fire targets. A count under its cap is read in full, so a
        // sent count of 4 groups builds 4.
        int n = Math.min(buf.m_130242_(), 16);
        List<GroupInfo> groups = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String name = buf.m_130136_(16); int colour = buf.readInt(); String role = buf.m_130136_(16);
            String job = buf.m_130136_(32), phase = buf.m_130136_(16), gflag = buf.m_130136_(8);
            // This cap matches the MAX_AXIS limit in of(), which never builds a longer route.
            int a = Math.min(buf.m_130242_(), MAX_AXIS);
            List<BlockPos> axis = new ArrayList<>(a);
            for (int k = 0; k < a; k++) axis.add(buf.m_130135_());
            BlockPos staging = buf.m_236868_(b -> b.m_130135_());
            BlockPos objective = buf.m_236868_(b -> b.m_130135_());
            int m = Math.min(buf.m_130242_(), 128);
            List<Integer> members = new ArrayList<>(m);
            for (int k = 0; k < m; k++) members.add(buf.m_130242_());
            groups.add(new GroupInfo(name, colour, role, job, phase, gflag, axis, staging, objective, members));
        }
        int f = Math.min(buf.m_130242_(), 32);
        List<BlockPos> fire = new ArrayList<>(f);
        for (int k = 0; k < f; k++) fire.add(buf.m_130135_());
        // The final read is the look ordinal, kept as a raw int rather than mapped back to the
        // enum.
        return new TeamPlanPacket(side, op, flag, secs, groups, fire, buf.m_130242_());
    }

    /**
     * The plan is applied on the game thread and only on a client, while the packet is marked
     * handled on every side.
     */
    public static void handle(TeamPlanPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientTeamPlan.apply(msg)));
        ctx.get().setPacketHandled(true);
    }
}
