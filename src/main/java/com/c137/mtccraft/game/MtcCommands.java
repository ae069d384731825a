package com.c137.mtccraft.game;

import com.c137.mtccraft.entity.Nation;
import com.c137.mtccraft.entity.SoldierLook;
import com.c137.mtccraft.entity.TankBrain;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.ai.BattleMaps;
import com.c137.mtccraft.game.ai.Intel;
import com.c137.mtccraft.game.ai.TeamCommander;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.game.map.MapBuilder;
import com.c137.mtccraft.game.map.MapDef;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The operator commands under {@code /mtc}: the match, forces, sides, supply, points, bases, flags and
 * HQs, the map build, the AI reports and the debug overlays. Joining and leaving a side needs no
 * permission.
 */
public final class MtcCommands {
    private MtcCommands() {}

    /** Builds the whole tree afresh on every call. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only join and leave are built without op(), so anyone may run them. Every other node
        // carries the op requirement.
        dispatcher.register(Commands.m_82127_("mtc")
                .then(Commands.m_82127_("join").then(Commands.m_82129_("team", StringArgumentType.word())
                        .executes(c -> join(c, StringArgumentType.getString(c, "team")))))
                .then(Commands.m_82127_("leave").executes(c -> join(c, TankTeam.NONE.id)))
                .then(op("start").executes(c -> {
                    match(c).start(level(c));
                    return reply(c, Component.m_237115_("command.mtccraft.started"));
                }))
                .then(op("stop").executes(c -> {
                    // This is read before stop, so the reply tells whether a match was actually
                    // stopped.
                    boolean running = match(c).isRunning();
                    match(c).stop(level(c));
                    return reply(c, Component.m_237115_(running ? "command.mtccraft.stopped" : "shop.mtccraft.no_match"));
                }))
                .then(op("tickets").then(team().then(Commands.m_82129_("n", IntegerArgumentType.integer(0))
                        .executes(c -> withSide(c, side -> {
                            // The argument bound keeps n at 0 or more; there is no upper limit.
                            int n = IntegerArgumentType.getInteger(c, "n");
                            match(c).setTickets(level(c), side, n);
                            return reply(c, Component.m_237110_("command.mtccraft.tickets_set", teamName(side), n));
                        })))))
                .then(op("forces").executes(MtcCommands::forces)
                        .then(Commands.m_82127_("auto").executes(c -> {
                            // auto puts both counts back to AUTO together, and forces() then
                            // reports what MatchManager now holds.
                            match(c).setAiPerTeam(MatchManager.AUTO);
                            match(c).setSquadsPerTeam(MatchManager.AUTO);
                            return forces(c);
                        }))
                        .then(Commands.m_82127_("tanks")
                                .then(Commands.m_82127_("auto").executes(c -> tanks(c, MatchManager.AUTO)))
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 20))
                                        .executes(c -> tanks(c, IntegerArgumentType.getInteger(c, "n")))))
                        .then(Commands.m_82127_("squads")
                                .then(Commands.m_82127_("auto").executes(c -> squads(c, MatchManager.AUTO)))
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, MatchManager.MAX_SQUADS))
                                        .executes(c -> squads(c, IntegerArgumentType.getInteger(c, "n"))))))
                .then(op("nation").then(team().then(Commands.m_82129_("nation", StringArgumentType.word())
                        .executes(c -> withSide(c, side -> {
                            String name = StringArgumentType.getString(c, "nation");
                            Nation nation = Nation.byName(name);
                            // An unknown nation fails with result 0 and changes nothing.
                            if (nation == null) return fail(c, Component.m_237110_("command.mtccraft.unknown", name));
                            match(c).setNation(side, nation);
                            return reply(c, Component.m_237110_("command.mtccraft.nation_set", teamName(side),
                                    nation.name()));
                        })))))
                .then(op("look").then(team().then(Commands.m_82129_("look", StringArgumentType.word())
                        .executes(c -> withSide(c, side -> {
                            String name = StringArgumentType.getString(c, "look");
                            SoldierLook look = SoldierLook.byName(name);
                            if (look == null) return fail(c, Component.m_237110_("command.mtccraft.unknown", name));
                            match(c).setLook(level(c), side, look);
                            return reply(c, Component.m_237110_("command.mtccraft.look_set", teamName(side),
                                    Component.m_237115_("look.mtccraft." + look.id)));
                        })))))
                .then(op("tier").then(team().then(Commands.m_82129_("tier", IntegerArgumentType.integer(1, 3))
                        .executes(c -> withSide(c, side -> {
                            // The reply reads the tier back after setting it, so it shows what
                            // MatchManager stored. The supply and pool replies do the same.
                            match(c).setBaseTier(side, IntegerArgumentType.getInteger(c, "tier"));
                            return reply(c, Component.m_237110_("command.mtccraft.tier_set", teamName(side),
                                    match(c).baseTier(side)));
                        })))))
                .then(op("supply").then(team().then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 2000))
                        .executes(c -> withSide(c, side -> {
                            match(c).setSupply(side, IntegerArgumentType.getInteger(c, "n"));
                            return reply(c, Component.m_237110_("command.mtccraft.supply_set", teamName(side),
                                    Math.round(match(c).supply(side))));
                        })))))
                .then(op("pool").then(team().then(Commands.m_82129_("n", IntegerArgumentType.integer(0))
                        .executes(c -> withSide(c, side -> {
                            match(c).setUpgradePool(side, IntegerArgumentType.getInteger(c, "n"));
                            return reply(c, Component.m_237110_("command.mtccraft.pool_set", teamName(side),
                                    match(c).upgradePool(side)));
                        })))))
                .then(op("points").then(Commands.m_82129_("player", StringArgumentType.word())
                        .executes(c -> points(c, -1))
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                                .executes(c -> points(c, IntegerArgumentType.getInteger(c, "amount"))))))
                .then(op("hq").then(Commands.m_82127_("repair").then(team().executes(c -> withSide(c, side -> {
                    match(c).repairHq(level(c), side);
                    return reply(c, Component.m_237110_("command.mtccraft.hq_repaired", teamName(side)));
                })))))
                .then(op("base").then(team().executes(c -> withSide(c, side -> {
                    // The base goes at the command source's own position; no coordinate argument
                    // is taken.
                    BlockPos pos = BlockPos.m_274446_(c.getSource().m_81371_());
                    match(c).setBase(side, pos);
                    return reply(c, Component.m_237110_("command.mtccraft.base_set", teamName(side),
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
                }))))
                .then(op("flags")
                        .then(Commands.m_82127_("clear").executes(c -> {
                            match(c).clearFlags();
                            return reply(c, Component.m_237115_("command.mtccraft.flags_cleared"));
                        }))
                        .then(Commands.m_82127_("here").executes(MtcCommands::flagHere)))
                .then(op("map")
                        .then(Commands.m_82127_("build").then(Commands.m_82129_("map", StringArgumentType.word())
                                .executes(c -> build(c, level(c).f_46441_.m_188505_()))
                                .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                                        .executes(c -> build(c, LongArgumentType.getLong(c, "seed"))))))
                        .then(Commands.m_82127_("cancel").executes(c -> {
                            // This is read before cancel. Progress of 0 or more means a build was
                            // running; otherwise the status is shown instead.
                            boolean building = MapBuilder.progress(level(c)) >= 0;
                            MapBuilder.cancel(level(c));
                            return building ? reply(c, Component.m_237115_("command.mtccraft.map_cancelled")) : mapStatus(c);
                        }))
                        .then(Commands.m_82127_("status").executes(MtcCommands::mapStatus)))
                .then(op("plan").then(team().executes(c -> withSide(c, side ->
                        lines(c, match(c).commander(side).report(level(c), match(c)))))))
                .then(op("intel").then(team().executes(c -> withSide(c, side -> intel(c, side)))))
                .then(op("roster").executes(MtcCommands::roster))
                .then(op("axes").executes(c -> {
                    // Both sides' lines are sent, but the result counts only BLUE's.
                    lines(c, match(c).commander(TankTeam.RED).axesReport(level(c)));
                    return lines(c, match(c).commander(TankTeam.BLUE).axesReport(level(c)));
                }))
                .then(op("debug")
                        .then(Commands.m_82127_("paths").executes(c -> toggled(c, MatchManager.togglePathDebug())))
                        .then(Commands.m_82127_("axes").executes(c -> toggled(c, MatchManager.toggleAxisDebug())))
                        .then(Commands.m_82127_("map")
                                .then(Commands.m_82127_("off").executes(c -> {
                                    // A null side and layer turn the overlay off.
                                    MatchManager.showMap(null, null);
                                    return reply(c, Component.m_237115_("command.mtccraft.debug_off"));
                                }))
                                .then(team().then(Commands.m_82129_("layer", StringArgumentType.word())
                                        .executes(c -> withSide(c, side -> showMap(c, side))))))
                        .then(Commands.m_82127_("tank").executes(MtcCommands::debugTank))));
    }

    @FunctionalInterface
    private interface SideCommand {
        /**
         * Lets a side command throw CommandSyntaxException, which the JDK's functional interfaces
         * do not allow.
         */
        int run(TankTeam side) throws CommandSyntaxException;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> op(String name) {
        // Every op node gets the same requires predicate.
        return Commands.m_82127_(name).requires(s -> s.m_6761_(2));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> team() {
        return Commands.m_82129_("team", StringArgumentType.word());
    }

    /** Runs {@code cmd} for the side named by the "team" argument; RED or BLUE only. */
    private static int withSide(CommandContext<CommandSourceStack> c, SideCommand cmd) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "team");
        TankTeam side = TankTeam.byName(name);
        // byName accepts NONE so that join and leave work. Side commands reject it.
        if (side == null || side == TankTeam.NONE)
            return fail(c, Component.m_237110_("command.mtccraft.unknown_team", name));
        return cmd.run(side);
    }

    /**
     * leave arrives here with NONE's id and relies on byName resolving it to NONE for the removal
     * branch.
     */
    private static int join(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        TankTeam side = TankTeam.byName(name);
        if (side == null) return fail(c, Component.m_237110_("command.mtccraft.unknown_team", name));
        var scoreboard = level(c).m_6188_();
        if (side == TankTeam.NONE) {
            scoreboard.m_83495_(player.m_6302_());
            return reply(c, Component.m_237115_("command.mtccraft.team_left"));
        }
        scoreboard.m_6546_(player.m_6302_(), side.ensureTeam(scoreboard));
        return reply(c, Component.m_237110_("command.mtccraft.team_joined", teamName(side)));
    }

    private static int forces(CommandContext<CommandSourceStack> c) {
        MatchManager m = match(c);
        return reply(c, Component.m_237110_("command.mtccraft.forces", m.aiPerTeam(), m.squadsPerTeam(),
                m.forcesAuto() ? "auto" : "manual"));
    }

    private static int tanks(CommandContext<CommandSourceStack> c, int n) {
        match(c).setAiPerTeam(n);
        return forces(c);
    }

    private static int squads(CommandContext<CommandSourceStack> c, int n) {
        match(c).setSquadsPerTeam(n);
        return forces(c);
    }

    /**
     * amount -1 comes from the one-argument form, which only reads the points. The argument bound
     * keeps a given amount at 0 or more.
     */
    private static int points(CommandContext<CommandSourceStack> c, int amount) {
        String name = StringArgumentType.getString(c, "player");
        ServerPlayer player = null;
        // The name must match exactly, case included, among players in this level. If several
        // match, the last one wins.
        for (ServerPlayer p : level(c).m_6907_()) if (p.m_6302_().equals(name)) player = p;
        if (player == null) return fail(c, Component.m_237110_("command.mtccraft.unknown", name));
        if (amount >= 0) match(c).setPoints(player.m_20148_(), amount);
        return reply(c, Component.m_237110_("command.mtccraft.points", name, match(c).points(player.m_20148_())));
    }

    /**
     * The seed is echoed in the reply, so a build started without one can be repeated with the
     * same seed.
     */
    private static int build(CommandContext<CommandSourceStack> c, long seed) {
        String name = StringArgumentType.getString(c, "map");
        MapDef def = MapDef.byId(name);
        // An id is tried first. A name made only of digits, with an optional leading minus, is
        // then tried as an ordinal.
        if (def == null && name.matches("-?\\d+")) def = MapDef.byOrdinal(Integer.parseInt(name));
        if (def == null) return fail(c, Component.m_237110_("command.mtccraft.unknown", name));
        MapBuilder.start(level(c), BlockPos.m_274446_(c.getSource().m_81371_()), seed, def);
        return reply(c, Component.m_237110_("command.mtccraft.map_started", def.id, seed));
    }

    private static int flagHere(CommandContext<CommandSourceStack> c) {
        MatchManager.Flag f = match(c).flagAround(c.getSource().m_81371_());
        if (f == null) return fail(c, Component.m_237115_("command.mtccraft.no_flag"));
        return reply(c, Component.m_237110_("command.mtccraft.flag_here", f.name, teamName(f.owner),
                Math.round(f.progress)));
    }

    /** The AI units on the roster, loaded or not, per side. */
    private static int roster(CommandContext<CommandSourceStack> c) {
        // Counts come from the roster, not from loaded entities. Tank is tested before carrier, so
        // a unit that is both counts as a tank.
        for (TankTeam side : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
            int tanks = 0, carriers = 0, men = 0;
            for (MatchManager.Unit u : match(c).roster()) {
                if (u.side() != side) continue;
                if (u.isTank()) tanks++;
                else if (u.isCarrier()) carriers++;
                else men++;
            }
            reply(c, Component.m_237110_("command.mtccraft.roster", teamName(side), tanks, carriers, men));
        }
        return 1;
    }

    private static int mapStatus(CommandContext<CommandSourceStack> c) {
        BattlefieldData data = BattlefieldData.get(level(c));
        MapDef def = data.mapDef();
        int progress = MapBuilder.progress(level(c));
        return reply(c, Component.m_237110_("command.mtccraft.map_status", def == null ? "-" : def.id,
                progress < 0 ? "no build running" : "building " + progress + "%",
                data.builtLayout() != null ? "built" : "not built"));
    }

    private static int intel(CommandContext<CommandSourceStack> c, TankTeam side) {
        TeamCommander cmd = match(c).commander(side);
        lines(c, cmd.intelReport(level(c), match(c).commander(side.enemy())));
        Intel intel = cmd.intel();
        int contacts = 0;
        // Contacts are counted by walking them; no size is read.
        for (Intel.Contact ignored : intel.contacts()) contacts++;
        return reply(c, Component.m_237113_(String.format("  own tanks=%d squads=%d anti-tank=%.1f contacts=%d",
                intel.ownTanks(), intel.ownSquads(), intel.ownAntiTank(), contacts)));
    }

    private static int showMap(CommandContext<CommandSourceStack> c, TankTeam side) {
        String name = StringArgumentType.getString(c, "layer");
        BattleMaps.Layer layer = null;
        // Layer names match case-insensitively.
        for (BattleMaps.Layer l : BattleMaps.Layer.values()) if (l.name().equalsIgnoreCase(name)) layer = l;
        if (layer == null) return fail(c, Component.m_237110_("command.mtccraft.unknown", name));
        MatchManager.showMap(side, layer);
        return reply(c, Component.m_237110_("command.mtccraft.debug_map", teamName(side), layer.name()));
    }

    /** The AI tank nearest the source: its debug line and the shared drive counters. */
    private static int debugTank(CommandContext<CommandSourceStack> c) {
        Vec3 at = c.getSource().m_81371_();
        TankEntity best = null;
        // The search box reaches 128 blocks each way from the source. Only AI tanks count, and the
        // nearest is chosen by squared distance.
        for (TankEntity t : level(c).m_45976_(TankEntity.class, new AABB(at, at).m_82400_(128))) {
            if (t.isAi() && (best == null || t.m_20182_().m_82557_(at) < best.m_20182_().m_82557_(at))) best = t;
        }
        if (best == null) return fail(c, Component.m_237115_("command.mtccraft.no_tank"));
        reply(c, Component.m_237113_(best.aiDebug()));
        // DIAG is shared by every tank and is not specific to the one found.
        return reply(c, Component.m_237113_(TankBrain.DIAG.toString()));
    }

    private static int toggled(CommandContext<CommandSourceStack> c, boolean on) {
        return reply(c, Component.m_237115_(on ? "command.mtccraft.debug_on" : "command.mtccraft.debug_off"));
    }

    /**
     * Returns how many lines were sent.
     */
    private static int lines(CommandContext<CommandSourceStack> c, List<Component> lines) {
        for (Component line : lines) reply(c, line);
        return lines.size();
    }

    private static ServerLevel level(CommandContext<CommandSourceStack> c) {
        return c.getSource().m_81372_();
    }

    private static MatchManager match(CommandContext<CommandSourceStack> c) {
        return MatchManager.get(level(c));
    }

    private static Component teamName(TankTeam side) {
        return Component.m_237115_("team.mtccraft." + side.id).m_130940_(side.chat);
    }

    /**
     * 1 marks success; fail returns 0.
     */
    private static int reply(CommandContext<CommandSourceStack> c, Component msg) {
        c.getSource().m_288197_(() -> msg, true);
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> c, Component msg) {
        c.getSource().m_81352_(msg);
        return 0;
    }
}
