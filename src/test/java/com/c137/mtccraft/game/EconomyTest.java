/*
 * Tests Economy, MatchManager's points, tickets and tiers, and BattleHeat on a flat world with the
 * launcher's player on Red and both sides' AI forces at zero, so only units a test makes exist.
 * Bases are fixed at x -60 for Red and x 60 for Blue. A second player can be added on a chosen
 * team and made to run commands, and a player's score is read by UUID.
 */
package com.c137.mtccraft.game;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under the match economy: tiers, rewards, ticket drain, refusals and battle heat. */
class EconomyTest {
    private static final TankTeam RED = TankTeam.RED, BLUE = TankTeam.BLUE;
    private Launcher game;
    private MatchManager match;
    private ServerPlayer dev;

    @BeforeEach
    void world() {
        game = Launcher.start(Launcher.Settings.flat());
        dev = game.player;
        game.run("mtc join red");
        game.run("mtc forces tanks 0");
        game.run("mtc forces squads 0");
        match = MatchManager.get(game.level);
        match.setBase(RED, new BlockPos(-60, 64, 0));
        match.setBase(BLUE, new BlockPos(60, 64, 0));
    }

    @AfterEach
    void end() {
        game.stop();
    }

    private ServerPlayer foe(String team) {
        // A second player at (3, 64, 3) who joins the given team by command, as a real player
        // would.
        ServerPlayer foe = new ServerPlayer(game.level, new BlockPos(3, 64, 3), 0f, "Foe");
        game.level.addNewPlayer(foe);
        as(foe, "mtc join " + team);
        return foe;
    }

    private void as(ServerPlayer p, String command) {
        // Runs the command as that player with permission level 4.
        game.commands.performPrefixedCommand(new CommandSourceStack(game.level, p.m_20182_(), p, 4), command);
    }

    private int points(ServerPlayer p) {
        return match.points(p.m_20148_());
    }

    @Test
    void upgradesCost600Then1200AndStopAtTier3() {
        assertEquals(600, Economy.upgradeCost(1));
        assertEquals(1200, Economy.upgradeCost(2));
        // From tier 3 there is no next step, so the cost is 0 or less.
        assertTrue(Economy.upgradeCost(3) <= 0);
        game.run("mtc start");
        match.setPoints(dev.m_20148_(), 500);
        // 400 of the player's 500 points move into Red's pool, leaving 100.
        Economy.donate(game.level, match, dev, 400);
        assertEquals(400, match.upgradePool(RED));
        assertEquals(100, points(dev));
        // 200 finishes tier 2, 1200 makes tier 3, and the last 100 has nowhere to go.
        assertEquals(1400, Economy.addToUpgrade(game.level, match, RED, 1500));
        assertEquals(3, match.baseTier(RED));
        assertEquals(0, match.upgradePool(RED));
        // At tier 3 nothing is taken, and the NONE side takes nothing either; Blue stays at tier
        // 1.
        assertEquals(0, Economy.addToUpgrade(game.level, match, RED, 50));
        assertEquals(0, Economy.addToUpgrade(game.level, match, TankTeam.NONE, 50));
        assertEquals(1, match.baseTier(BLUE));
        game.run("mtc stop");
        // After stop the donation is ignored and the player keeps 100.
        Economy.donate(game.level, match, dev, 100);
        assertEquals(100, points(dev), "no donations between matches");
    }

    @Test
    void killsPayOnlyInARunningMatchAndNeverForATeamKill() {
        ServerPlayer foe = foe("blue");
        Economy.onPlayerKilled(game.level, match, dev, foe);
        assertEquals(0, points(foe), "no match, no pay");
        game.run("mtc start");
        game.tick(10);
        // Scores are read 10 ticks into the match, and every later amount is measured from them.
        int start = points(foe), devStart = points(dev);
        // Killing the launcher's player with 1000 damage from the foe pays the foe 30.
        dev.m_6469_(foe.m_269291_().m_269333_(foe), 1000);
        assertEquals(start + 30, points(foe));
        Economy.onManKilled(game.level, match, BLUE, foe, 2);
        assertEquals(start + 30, points(foe), "own soldier");
        // A kill of the other side's man pays 20, raising the foe from 30 to 50 above start.
        Economy.onManKilled(game.level, match, RED, foe, 2);
        assertEquals(start + 50, points(foe));

        // A T-55 owned by the launcher's player, never added to the level, is passed as the
        // killer; the 30 goes to its owner.
        TankEntity mine = new TankEntity(ModEntities.vehicleFor(TankSpecs.T55), game.level);
        mine.setSpec(TankSpecs.T55);
        mine.setTeamSide(RED);
        mine.setOwner(dev.m_20148_());
        Economy.onPlayerKilled(game.level, match, foe, mine);
        assertEquals(devStart + 30, points(dev), "a tank's kill goes to its owner");
        // Once the foe is on Red too, the same kill pays no one.
        as(foe, "mtc join red");
        Economy.onPlayerKilled(game.level, match, foe, mine);
        assertEquals(devStart + 30, points(dev), "team kill");
    }

    @Test
    void theSideHoldingFewerFlagsLosesTheDifferenceEvery100Ticks() {
        for (int x : new int[]{0, 30, 60}) match.registerFlag(new BlockPos(x, 65, 40));
        game.run("mtc start");
        List<MatchManager.Flag> flags = match.flags();
        // Red owns one flag and Blue two, with progress -100 for Red's and 100 for Blue's.
        for (int i = 0; i < 3; i++) {
            flags.get(i).owner = i == 0 ? RED : BLUE;
            flags.get(i).progress = i == 0 ? -100 : 100;
        }
        // After 100 ticks Red, one flag behind, loses the difference of 1: 300 to 299, while Blue
        // stays at 300.
        game.tick(100);
        assertEquals(299, match.tickets(RED));
        assertEquals(300, match.tickets(BLUE));
        // Now Red holds 2 and Blue 1, so the next 100 ticks cost Blue 1.
        flags.get(2).owner = RED;
        flags.get(2).progress = -100;
        game.tick(100);
        assertEquals(299, match.tickets(RED));
        assertEquals(299, match.tickets(BLUE));
    }

    @Test
    void aPurchaseIsRefusedWithoutAMatchOrWhenLockedForeignOrTooDear() {
        Economy.buySquad(game.level, match, dev, SquadType.RIFLE);
        game.run("mtc start");
        game.tick(10);
        int pts = points(dev);
        // Ten ticks in the player's points are below even the T-55's cost, so that buy fails on
        // points.
        assertTrue(pts < TankSpecs.T55.cost());
        // The five refusals come in call order: no match, the T-72 needs tier 2, the M60A1 is not
        // Red's nation, the T-55 costs too much, the mortar squad needs tier 2.
        Economy.buyVehicle(game.level, match, dev, TankSpecs.T72);
        Economy.buyVehicle(game.level, match, dev, TankSpecs.M60A1);
        Economy.buyVehicle(game.level, match, dev, TankSpecs.T55);
        Economy.buySquad(game.level, match, dev, SquadType.MORTAR);
        assertEquals(List.of("[actionbar] No match running", "[actionbar] Needs base tier 2",
                "[actionbar] Not your nation's vehicle", "[actionbar] Not enough points",
                "[actionbar] Needs base tier 2"),
                dev.messages.stream().filter(m -> m.startsWith("[actionbar]")).toList());
        // No refusal charges points, spawns a hull or registers a squad.
        assertEquals(pts, points(dev));
        assertTrue(game.level.entities().stream().noneMatch(e -> e instanceof TankEntity));
        assertTrue(match.squadIds(RED).isEmpty());
    }

    @Test
    void heatRanksTheHottestClashFirstAndCoolsAway() {
        BattleHeat heat = new BattleHeat();
        BlockPos a = new BlockPos(10, 64, 10), b = new BlockPos(200, 64, -90);
        // Five hits at b alternate Red, Blue, Red, Blue, Red, so that zone has both sides.
        for (int i = 0; i < 5; i++) heat.hit(b, i % 2 == 0 ? RED : BLUE, false);
        // The two hits near a, 5 blocks apart on x and z, merge into one zone of heat 6, placed at
        // the later hit.
        heat.hit(a, RED, true);
        heat.hit(a.m_7918_(5, 0, 5), RED, true);
        // A single Blue hit far away forms no zone.
        heat.hit(new BlockPos(-500, 64, 0), BLUE, false);
        List<BattleHeat.Zone> zones = heat.zones();
        assertEquals(2, zones.size(), "a lone hit is no clash");
        assertEquals(6, zones.get(0).heat());
        assertEquals(a.m_7918_(5, 0, 5), zones.get(0).at());
        // sides is a bitmask with one bit per side ordinal: Red only here, Red and Blue in the
        // next zone.
        assertEquals(1 << RED.ordinal(), zones.get(0).sides());
        assertEquals((1 << RED.ordinal()) | (1 << BLUE.ordinal()), zones.get(1).sides());
        // b's key is kept to show it survives cooling and a new hit.
        long key = zones.get(1).key();
        heat.tick();
        assertEquals(List.of(4), heat.zones().stream().map(BattleHeat.Zone::heat).toList(), "the smaller clash cooled off");
        heat.hit(b, RED, false);
        assertTrue(heat.zones().stream().anyMatch(z -> z.key() == key), "the same place keeps its key");
        // Five more ticks cool every zone away.
        for (int i = 0; i < 5; i++) heat.tick();
        assertTrue(heat.zones().isEmpty());
        heat.hit(b, RED, true);
        // clear drops zones at once, without ticking.
        heat.clear();
        assertTrue(heat.zones().isEmpty());
    }
}
