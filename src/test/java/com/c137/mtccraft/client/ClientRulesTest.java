/*
 * Drives a flat test world started by Launcher with typed input strings and ticks, then checks the
 * results on both the client copy and the server. Each test makes its own game, and end() stops
 * it, so the game field lives for one test only. The keys helper turns input into presses that
 * each settle for two ticks. hiddenOnClient reads whether a render of a player's client copy would
 * be cancelled. Together they test which keys work in which seat, how client caches expire on
 * wall-clock time, and which order letters the map draws for which tanks.
 */
package com.c137.mtccraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.entity.CrewSeat;
import com.c137.mtccraft.entity.Gear;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModBlocks;
import com.c137.mtccraft.registry.ModEntities;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules under the client jobs: which keys act in which seat, stale caches, order letters. */
class ClientRulesTest {
    /**
     * Assigned by the first line of each test and stopped in end(), so no world carries over
     * between tests.
     */
    private Launcher game;

    @AfterEach
    void end() {
        game.stop();
    }

    /**
     * Each key is followed by two ticks so its effect reaches the side being checked before the
     * next key is pressed. Arguments are pressed in the order given.
     */
    private void keys(String... keys) {
        for (String k : keys) {
            game.input(k);
            game.tick(2);
        }
    }

    /**
     * Finds the player's client-side entity by id, builds a throwaway renderer and posts
     * RenderPlayerEvent.Pre. The Forge bus returns true when a listener cancelled the event, and
     * that true is read as hidden.
     */
    private boolean hiddenOnClient(int id) {
        AbstractClientPlayer copy = (AbstractClientPlayer) game.client.f_91073_.m_6815_(id);
        PlayerRenderer renderer = new PlayerRenderer(new EntityRendererProvider.Context(), false);
        return MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(copy, renderer, 1f, new PoseStack(),
                new MultiBufferSource.BufferSource(), 0xF000F0));
    }

    @Test
    void keysActOnlyWhereTheirDutyIs() {
        game = Launcher.start(Launcher.Settings.flat());
        // On foot and on no team, the map key opens nothing; arrows outside spectating are dropped.
        keys("key m", "key right");
        assertNull(game.client.f_91080_);
        game.run("mtc join red");
        MatchManager.get(game.level).spawnTank(game.level, TankTeam.RED, new BlockPos(20, 64, 20), 0, TankSpecs.M60A1);
        // A second hull is built by hand and placed in front of the player, so the look-and-click
        // below boards this one and not the spawned tank.
        TankEntity tank = new TankEntity(ModEntities.vehicleFor(TankSpecs.M60A1), game.level);
        tank.setSpec(TankSpecs.M60A1);
        tank.setTeamSide(TankTeam.RED);
        tank.m_7678_(0.5, 64, 5.5, 0f, 0f);
        game.level.m_7967_(tank);
        // Dev boards first (commander), another player second (gunner).
        game.input("look 0 30");
        keys("click right");
        ServerPlayer two = new ServerPlayer(game.level, new BlockPos(3, 64, 0), 0f, "Two");
        game.level.addNewPlayer(two);
        // The second player boards through the same interact call that a right click makes, so it
        // takes the next free seat after the commander.
        tank.m_6096_(two, InteractionHand.MAIN_HAND);
        game.tick();
        assertEquals(CrewSeat.COMMANDER, tank.seatOf(game.player));

        // A commander who is not the gunner spots with the left button and zooms with binoculars.
        keys("click left");
        // The list must hold exactly this one line, so boarding and the click sent nothing else.
        assertEquals(List.of("[actionbar] Nothing to spot"), game.player.messages);
        assertEquals(ClientEvents.SightMode.BINOCULARS.fov, fov(), 1e-6);

        // In the loader's seat the driver's, gunner's and commander's keys do nothing.
        keys("key v");
        // A single seat press from commander lands on the loader's seat, because the gunner's seat
        // is held by Two.
        assertEquals(CrewSeat.LOADER, tank.seatOf(game.player));
        // Cleared so that the empty-list check below sees only what the loader's keys produced.
        game.player.messages.clear();
        keys("key b", "key space", "scroll 1", "key j", "click left");
        assertEquals(0, tank.getEngineState());
        assertEquals(Gear.NEUTRAL, tank.getGear());
        assertEquals(List.of(), game.player.messages);
        // A modifier of 1 means the zoom key changed nothing for the loader.
        assertEquals(1f, fov(), 1e-6);
        // The map's order keys are tried from the loader's seat, and the refusal is read from the
        // client player's messages. The second m below closes the map again.
        keys("key m", "key a", "key x");
        assertTrue(game.client.f_91074_.messages.contains("[actionbar] Only a commander can give orders"));
        keys("key m");

        // A crewman shows above an open hatch and is hidden below a shut one.
        assertFalse(hiddenOnClient(game.player.m_19879_()));
        keys("key h");
        assertTrue(hiddenOnClient(game.player.m_19879_()));

        // With no spectating in play, ticking in spectator mode must show no selection, so the
        // right arrow pressed on foot was not queued.
        game.run("gamemode spectator");
        game.tick(40);
        assertEquals(0, ClientSpectator.selected(), "the arrow pressed in play was dropped");
    }

    /** The field of view modifier with the zoom key held. */
    private float fov() {
        // Held for one tick so the modifier is read while zoom applies, then released so later
        // keys run without zoom.
        game.input("hold key z");
        game.tick();
        float fov = game.client.f_91074_.getFieldOfViewModifier();
        game.input("release key z");
        return fov;
    }

    @Test
    void clientCachesGoStaleAndLoggingOutClearsThem() throws InterruptedException {
        game = Launcher.start(Launcher.Settings.flat());
        game.run("mtc join red");
        game.level.m_7731_(new BlockPos(30, 64, 0), ModBlocks.FLAG.get().m_49966_(), 3);
        game.run("mtc start");
        MatchManager match = MatchManager.get(game.level);
        match.spawnTank(game.level, TankTeam.RED, new BlockPos(-10, 64, 20), 0, TankSpecs.M60A1);
        match.spawnTank(game.level, TankTeam.BLUE, new BlockPos(0, 64, 60), 0, TankSpecs.T55);
        // Ticks at most 100 times until a spot alert reaches the client, so every cache checked
        // below has had data delivered.
        for (int i = 0; i < 100 && SpotAlerts.recent().isEmpty(); i++) game.tick();
        assertFalse(SpotAlerts.recent().isEmpty());
        assertEquals(1, ClientMatchState.get().flags().size());
        assertTrue(ClientEconomy.get().running());
        assertNotNull(ClientTeamPlan.get());

        // Nothing new arrives: after five seconds the match and economy read empty, after six the plan.
        Thread.sleep(5100);
        assertTrue(ClientMatchState.get().flags().isEmpty());
        assertFalse(ClientEconomy.get().running());
        assertNotNull(ClientTeamPlan.get());
        Thread.sleep(1000);
        assertNull(ClientTeamPlan.get());

        // Forty ticks resume the flow, and the plan fills again, showing the expiry was staleness
        // and not a lost state.
        game.tick(40);
        assertNotNull(ClientTeamPlan.get());
        // Stopping the game plays the logout, which must empty the plan and alerts at once rather
        // than after the timeout.
        game.stop();
        assertNull(ClientTeamPlan.get());
        assertTrue(SpotAlerts.recent().isEmpty());
    }

    @Test
    void theMapLettersOwnAiTanksByTheirOrder() {
        game = Launcher.start(Launcher.Settings.flat());
        game.run("mtc join red");
        MatchManager match = MatchManager.get(game.level);
        TankEntity own = match.spawnTank(game.level, TankTeam.RED, new BlockPos(0, 64, 20), 0, TankSpecs.M60A1);
        TankEntity enemy = match.spawnTank(game.level, TankTeam.BLUE, new BlockPos(0, 64, -20), 0, TankSpecs.T55);
        game.level.m_7731_(new BlockPos(40, 64, 40), ModBlocks.FLAG.get().m_49966_(), 3);
        // The enemy holds a HOLD order. If its letter were drawn, the ■ check would pass for every
        // type, so the loop below also proves that only own tanks get letters.
        enemy.giveOrder(new SquadOrder(SquadOrder.Type.HOLD, BlockPos.f_121853_, -1, game.player.m_20148_()));
        keys("key m");
        // Six types against five letters: CLEAR has no letter, so on its turn every letter must be
        // absent.
        String[] letters = {"→", "✖", "■", "⚑", "◎"};
        SquadOrder.Type[] types = {SquadOrder.Type.MOVE, SquadOrder.Type.ATTACK, SquadOrder.Type.HOLD,
                SquadOrder.Type.CAPTURE, SquadOrder.Type.FOLLOW, SquadOrder.Type.CLEAR};
        for (int i = 0; i < types.length; i++) {
            // Every order carries both the flag position and the enemy's id, so each type has a
            // target to act on.
            own.giveOrder(new SquadOrder(types[i], new BlockPos(40, 64, 40), enemy.m_19879_(), game.player.m_20148_()));
            game.tick(2);
            for (int j = 0; j < letters.length; j++) {
                // The ": " prefix makes the match the end of a drawn label, not any text that
                // happens to hold the symbol.
                String letter = ": " + letters[j];
                assertEquals(i == j, game.frame.drawn.stream().anyMatch(d -> d.endsWith(letter)), types[i] + letter);
            }
        }
    }
}
