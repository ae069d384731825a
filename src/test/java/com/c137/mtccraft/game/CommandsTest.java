/*
 * Runs /mtc and /mtccraft as the launcher's operator player on a flat world and compares the text
 * the commands send back. Setup swaps CommandSourceStack's static feedbackSink for one that
 * collects each line into out, marking failures with a leading "!", and teardown puts the previous
 * sink back before stopping, so later tests see the normal sink. say() clears the buffer, runs one
 * command and joins its lines with newlines, so each assertion sees only that command's feedback.
 * Most tests also read MatchManager state to confirm the command took effect.
 */
package com.c137.mtccraft.game;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.BuildInfo;
import com.c137.mtccraft.block.HqBlockEntity;
import com.c137.mtccraft.entity.Nation;
import com.c137.mtccraft.entity.SoldierLook;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.game.map.MapBuilder;
import com.c137.mtccraft.game.map.MapDef;
import com.c137.mtccraft.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** {@code /mtc} and {@code /mtccraft} typed by the launcher's player (an operator) on a flat world. */
class CommandsTest {
    private Launcher game;
    private MatchManager match;
    /**
     * The sink found at start-up, kept so teardown can restore this static field.
     */
    private BiConsumer<String, Boolean> sink;
    private final List<String> out = new ArrayList<>();

    @BeforeEach
    void world() {
        game = Launcher.start(Launcher.Settings.flat());
        match = MatchManager.get(game.level);
        sink = CommandSourceStack.feedbackSink;
        CommandSourceStack.feedbackSink = (text, failure) -> out.add((failure ? "!" : "") + text);
    }

    @AfterEach
    void end() {
        CommandSourceStack.feedbackSink = sink;
        game.stop();
    }

    /** Runs a command; its feedback, failures marked with "!". */
    private String say(String cmd) {
        // Cleared first so feedback from commands run directly through game.run does not mix into
        // this command's result.
        out.clear();
        game.run(cmd);
        return String.join("\n", out);
    }

    private void place(Item item, int x, int z) {
        // One block below the player's position, offset by (x, z), so the item is used on the top
        // face of a ground block.
        BlockPos ground = game.player.m_20183_().m_7918_(x, -1, z);
        // The item goes into the main hand because the use context below names that hand.
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        item.m_6225_(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false)));
    }

    @Test
    void joinLeaveStartAndStop() {
        assertEquals("You joined Red", say("mtc join red"));
        PlayerTeam team = game.level.m_6188_().m_83500_(game.player.m_6302_());
        assertEquals("mtc_red", team.m_5758_());
        assertEquals(ChatFormatting.RED, team.m_7414_());
        assertFalse(team.m_6260_(), "no friendly fire");
        assertEquals("!Unknown team: green", say("mtc join green"));
        assertEquals(TankTeam.RED, TankTeam.of(game.player));
        assertEquals("You left your team", say("mtc leave"));
        assertEquals(TankTeam.NONE, TankTeam.of(game.player));

        // Without operator rights only joining and leaving are open.
        CommandSourceStack guest = new CommandSourceStack(game.level, game.player.m_20182_(), game.player, 0);
        assertEquals(0, game.commands.performPrefixedCommand(guest, "mtc start"));
        assertFalse(match.isRunning());
        assertEquals(1, game.commands.performPrefixedCommand(guest, "mtc join blue"));
        assertEquals(TankTeam.BLUE, TankTeam.of(game.player));

        assertEquals("Match started", say("mtc start"));
        assertTrue(match.isRunning());
        assertEquals("Match stopped", say("mtc stop"));
        assertFalse(match.isRunning());
        // A second stop with no match running gives plain feedback, not a failure.
        assertEquals("No match running", say("mtc stop"));
    }

    @Test
    void adminCommandsSetTheMatchAndRejectBadInput() {
        assertEquals("Red tickets set to 50", say("mtc tickets red 50"));
        assertEquals(50, match.tickets(TankTeam.RED));
        assertEquals("!Unknown team: none", say("mtc tickets none 50"));
        // The range check fails with the argument parser's message, and the earlier 50 stays.
        assertTrue(say("mtc tickets red -3").startsWith("!Integer must not be less than 0"));
        assertEquals(50, match.tickets(TankTeam.RED));

        say("mtc forces tanks 3");
        // Setting a count by hand switches forces to manual and keeps the other count: tanks 3
        // from above, squads 2 here.
        assertEquals("AI forces per team: 3 tanks, 2 squads (manual)", say("mtc forces squads 2"));
        assertTrue(say("mtc forces tanks 21").startsWith("!Integer must not be more than 20"));
        assertEquals("AI forces per team: 4 tanks, 8 squads (auto)", say("mtc forces auto"));
        assertTrue(match.forcesAuto());

        assertEquals("Blue supply set to 1200", say("mtc supply blue 1200"));
        assertEquals(1200f, match.supply(TankTeam.BLUE));
        assertEquals("Red base tier set to 2", say("mtc tier red 2"));
        assertEquals("Red upgrade pool set to 40", say("mtc pool red 40"));
        assertEquals(40, match.upgradePool(TankTeam.RED));
        // The parser limits tier to 3, so the earlier 2 stays.
        assertTrue(say("mtc tier red 4").startsWith("!Integer must not be more than 3"));
        assertEquals(2, match.baseTier(TankTeam.RED));

        assertEquals("Red now fights as USA", say("mtc nation red usa"));
        assertEquals(Nation.USA, match.nation(TankTeam.RED));
        assertEquals("!Unknown: martian", say("mtc nation red martian"));
        assertEquals("Blue soldiers now look like: Husk", say("mtc look blue husk"));
        assertEquals(SoldierLook.HUSK, match.look(TankTeam.BLUE));
        assertEquals("!Unknown: desert", say("mtc look blue desert"));

        // The player is found by name; an unknown name fails.
        assertEquals("Dev has 300 points", say("mtc points Dev 300"));
        assertEquals(300, match.points(game.player.m_20148_()));
        assertEquals("!Unknown: Nobody", say("mtc points Nobody"));
    }

    @Test
    void basesFlagsHqAndMapBuild() {
        BlockPos at = game.player.m_20183_();
        // The base is the block the player stands in, reported as x y z.
        assertEquals("Blue base set to " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_(),
                say("mtc base blue"));
        assertEquals(at, match.base(TankTeam.BLUE));

        // Joining Red first makes the HQ placed 30 blocks away Red's; the flag 4 blocks away puts
        // the player inside its area.
        say("mtc join red");
        place(ModItems.HQ.get(), 30, 0);
        place(ModItems.FLAG.get(), 4, 0);
        assertEquals("Inside flag A: owner No Team, progress 0", say("mtc flags here"));
        assertEquals("All flags removed", say("mtc flags clear"));
        assertTrue(match.flags().isEmpty());
        assertEquals("!No flag here", say("mtc flags here"));

        // 1000 HQ damage credited to Blue leaves Red's HQ below full; hqHealth is a fraction where
        // 1 is full, and repair restores both it and the block entity's hp to maxHp().
        match.damageHq(game.level, match.hq(TankTeam.RED), 1000, TankTeam.BLUE);
        assertTrue(match.hqHealth(TankTeam.RED) < 1f);
        assertEquals("Red HQ repaired", say("mtc hq repair red"));
        assertEquals(1f, match.hqHealth(TankTeam.RED));
        assertEquals(HqBlockEntity.maxHp(), ((HqBlockEntity) game.level.m_7702_(match.hq(TankTeam.RED))).hp());

        assertEquals("Building map normandy (seed 42)", say("mtc map build normandy 42"));
        assertEquals(MapDef.NORMANDY, BattlefieldData.get(game.level).mapDef());
        assertEquals("Map normandy: building 0%, not built", say("mtc map status"));
        // map build takes a name or an index: 1 selects eastern, with seed 7.
        assertEquals("Building map eastern (seed 7)", say("mtc map build 1 7"));
        assertEquals("Map build cancelled", say("mtc map cancel"));
        // After cancel progress is -1, and a second cancel only reports the status.
        assertEquals(-1, MapBuilder.progress(game.level));
        assertEquals("Map eastern: no build running, not built", say("mtc map status"));
        assertEquals("Map eastern: no build running, not built", say("mtc map cancel"));
        assertEquals("!Unknown: nowhere", say("mtc map build nowhere"));
    }

    @Test
    void reportsDebugAndAbout() {
        say("mtc join red");
        say("mtc base red");
        // One AI tank and no squads per side; after 40 ticks Red's roster counts 1 tank and 1
        // carrier.
        say("mtc forces tanks 1");
        say("mtc forces squads 0");
        say("mtc start");
        game.tick(40);
        assertEquals("Red roster: 1 tanks, 1 carriers, 0 soldiers\nBlue roster: 0 tanks, 0 carriers, 0 soldiers",
                say("mtc roster"));
        assertTrue(say("mtc plan red").startsWith("Red: "));
        assertTrue(say("mtc intel blue").contains("own tanks=0"));
        say("mtc axes");
        // With the match running an AI tank is near enough for debug tank to succeed; after stop
        // the same command fails.
        String tank = say("mtc debug tank");
        assertFalse(tank.startsWith("!"), tank);
        assertEquals("!Unknown team: none", say("mtc plan none"));

        // debug paths toggles on each call, and debug map off also reports Debug off.
        assertEquals("Debug on", say("mtc debug paths"));
        assertEquals("Debug off", say("mtc debug paths"));
        assertEquals("Showing Red THREAT map", say("mtc debug map red threat"));
        assertEquals("!Unknown: nothing", say("mtc debug map red nothing"));
        assertEquals("Debug off", say("mtc debug map off"));
        say("mtc stop");
        assertEquals("!No AI tank nearby", say("mtc debug tank"));

        // The about text must contain each build-info constant.
        String about = say("mtccraft");
        for (String v : List.of(BuildInfo.VERSION, BuildInfo.COMMIT, BuildInfo.BUILD_TIME, BuildInfo.TAG,
                BuildInfo.RECIPIENT, BuildInfo.URL, BuildInfo.DISCORD)) {
            assertTrue(about.contains(v), v);
        }
    }
}
