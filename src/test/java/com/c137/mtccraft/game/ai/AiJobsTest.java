/*
 * Drives the mod's AI through whole-game scenarios on a flat world and checks what it produces.
 * Each game test builds its world with arena(), then spawns units through MatchManager, advances
 * time with tick, and reads results back through Forces, VisionSystem, the Red commander and
 * client-side state. Some tests count shots and hits with temporary event-bus listeners from
 * listen. The running Launcher sits in the game field and end stops it after each test. The last
 * test checks the combat odds directly, with no game at all.
 */
package com.c137.mtccraft.game.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.block.MineBlock;
import com.c137.mtccraft.client.ClientSpectator;
import com.c137.mtccraft.client.ClientTeamPlan;
import com.c137.mtccraft.client.ClientVision;
import com.c137.mtccraft.client.SpotAlerts;
import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierRole;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankPart;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.network.TeamPlanPacket;
import com.c137.mtccraft.registry.ModBlocks;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The AI's jobs on a flat world set up as a player would: the HQs and flags placed from their
 * items (which sets the bases), the player on Red, then the AI left to run.
 */
class AiJobsTest {
    static final TankTeam RED = TankTeam.RED, BLUE = TankTeam.BLUE;
    /**
     * The current test's running game. It stays null in a test that never starts one, such as the
     * combat-odds test, which is why end checks it before stopping.
     */
    private Launcher game;

    @AfterEach
    void end() {
        if (game != null) game.stop();
    }

    /** Red's HQ at (redX, 0), Blue's at (blueX, 0), a flag at (0, z) for each z; the player joins Red. */
    static Launcher arena(int redX, int blueX, int... flagZ) {
        Launcher g = Launcher.start(Launcher.Settings.flat());
        // Joining Blue before placing Blue's HQ, and Red before placing Red's, ties each HQ to
        // that side. The last join also leaves the player on Red for the rest of the test.
        g.run("mtc join blue");
        place(g, ModItems.HQ.get(), blueX, 0);
        g.run("mtc join red");
        place(g, ModItems.HQ.get(), redX, 0);
        // Every flag goes on the x = 0 centre line. For example, arena(-200, 100, -40, 0, 40) puts
        // three flags between the HQs.
        for (int z : flagZ) place(g, ModItems.FLAG.get(), 0, z);
        return g;
    }

    static void place(Launcher g, Item item, int x, int z) {
        // The item is used on the top face of the ground block at (x, z), as if the player had
        // clicked it with that stack in the main hand.
        BlockPos ground = new BlockPos(x, ground(g), z);
        g.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        item.m_6225_(new UseOnContext(g.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false)));
    }

    /** Y of the flat ground's top block (read where no test builds). */
    static int ground(Launcher g) {
        // The heightmap gives the first free Y above the blocks at the sampled column, so
        // subtracting 1 gives the top ground block itself. Sampling at (8, -8) keeps test builds
        // from changing the answer.
        return g.level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 8, -8) - 1;
    }

    /** An AI tank of {@code side} at (x, z), held in place by a HOLD order. */
    static TankEntity heldTank(Launcher g, TankTeam side, int x, int z) {
        // The tank spawns one block above the ground.
        TankEntity t = MatchManager.get(g.level).spawnTank(g.level, side, new BlockPos(x, ground(g) + 1, z), 1,
                TankSpecs.DEFAULT);
        assertNotNull(t, "no room for a tank at " + x + "," + z);
        // A HOLD order on the tank's own position stops the AI from moving it.
        t.giveOrder(new SquadOrder(SquadOrder.Type.HOLD, t.m_20183_(), -1, g.player.m_20148_()));
        return t;
    }

    /** A listener on the game bus for one event type, removed by the returned action. */
    static <T extends Event> Runnable listen(Class<T> type, Consumer<T> l) {
        // LOWEST priority runs the consumer after other listeners. Passing false means cancelled
        // events are skipped.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, type, l);
        // The bus is static and shared by every test, so callers must run this action, as the
        // first test does in its finally block. Otherwise the consumer keeps counting into later
        // tests.
        return () -> MinecraftForge.EVENT_BUS.unregister(l);
    }

    @Test
    void aMatchRunsItsCommandersGroupsAndUnits() {
        // Red's HQ is 300 blocks from Blue's, with flags at z = -40, 0 and 40.
        game = arena(-200, 100, -40, 0, 40);
        MatchManager m = MatchManager.get(game.level);
        TeamCommander red = m.commander(RED);
        game.run("mtc forces tanks 2");
        game.run("mtc forces squads 6");
        // Single-element arrays let the listener lambdas increment counters that must be
        // effectively final.
        int[] tankShells = {0}, mortarRounds = {0}, rifleHits = {0};
        Runnable stopShots = listen(EntityJoinLevelEvent.class, e -> {
            if (!(e.getEntity() instanceof ShellEntity s)) return;
            // Each new shell is sorted by its owner: tank fire goes to one counter and a MORTAR
            // soldier's round to the other.
            if (s.m_19749_() instanceof TankEntity) tankShells[0]++;
            if (s.m_19749_() instanceof SoldierEntity c && c.getRole() == SoldierRole.MORTAR) mortarRounds[0]++;
        });
        Runnable stopHits = listen(LivingAttackEvent.class, e -> {
            // A hit counts as rifle fire only when a soldier caused it and the direct source is
            // not a shell. This keeps mortar hits out of the rifle count.
            if (e.getSource().m_7639_() instanceof SoldierEntity && !(e.getSource().m_7640_() instanceof ShellEntity))
                rifleHits[0]++;
        });
        game.run("mtc start");
        // plans and alerts store the tick at which each new packet or alert first appeared. plan
        // and alert hold the last object seen, so identity tells a new one from a repeat.
        List<Integer> plans = new ArrayList<>(), alerts = new ArrayList<>();
        Object plan = null, alert = null;
        // tasked counts tank-ticks, not tanks. One tank out on assault for 10 ticks adds 10.
        int tasked = 0;
        boolean grouped = false;
        Vec3 base = Vec3.m_82539_(m.base(RED));
        try {
            // 1800 ticks is 90 seconds at 20 ticks per second.
            for (int t = 0; t < 1800; t++) {
                game.tick();
                TeamPlanPacket p = ClientTeamPlan.get();
                // grouped latches true once any plan carries a group, even if later plans have
                // none.
                if (p != null && p != plan) { plans.add(t); plan = p; grouped |= !p.groups().isEmpty(); }
                var a = SpotAlerts.recent();
                if (!a.isEmpty() && a.get(0) != alert) { alerts.add(t); alert = a.get(0); }
                for (TankEntity k : Forces.of(game.level).tanks(RED))
                    if (k.getTask() != null && k.getTask().mode() == UnitTask.Mode.ASSAULT
                            && k.m_20182_().m_82554_(base) > 60) tasked++;
            }
        } finally {
            // Running these in finally removes the listeners even when a tick throws.
            stopShots.run();
            stopHits.run();
        }
        // #44/#45 commander loop and strategy: an operation, groups with tanks, learned maps
        assertNotEquals(TeamCommander.Operation.NONE, red.operation());
        assertTrue(red.maps().ready(), red.maps().summary());
        // Either Red logged a contact or Blue's tickets fell below 300. Both show the sides
        // fought.
        assertTrue(red.intel().contacts().iterator().hasNext() || m.tickets(BLUE) < 300, "red never met blue");
        // #46 group execution: tanks carried their group's assault task out of the base
        assertTrue(tasked > 0, "no tank went out on an assault");
        // #47, #48, #50: tanks fired, soldiers hit something, mortars fired salvos of three
        assertTrue(tankShells[0] > 0, "no tank fired");
        assertTrue(rifleHits[0] > 0, "no soldier hit anything");
        assertTrue(red.fire.salvosFired() > 0 && mortarRounds[0] >= 3, "mortar rounds " + mortarRounds[0]);
        // #54 spot alerts at most one per 2 s; #55 a plan every 40 ticks
        assertFalse(alerts.isEmpty(), "no spot alert");
        // Consecutive alerts must be at least 40 ticks apart. At 20 ticks per second that is the 2
        // s limit.
        for (int i = 1; i < alerts.size(); i++) assertTrue(alerts.get(i) - alerts.get(i - 1) >= 40, "alerts " + alerts);
        // At one plan per 40 ticks, 1800 ticks yields 45 plans. The check allows some slack by
        // requiring 40.
        assertTrue(plans.size() >= 40, "plans " + plans.size());
        assertEquals(RED, ClientTeamPlan.get().side());
        assertTrue(grouped, "no plan had a group");
        // #56 spectator feed: nothing came while the player played; it comes once they spectate
        game.run("gamemode spectator");
        game.tick();
        // Only one tick has passed since the switch, so an empty feed here means nothing arrived
        // while the player was still playing.
        assertTrue(ClientSpectator.targets().isEmpty(), "a player got the spectator feed");
        game.tick(40);
        assertFalse(ClientSpectator.targets().isEmpty(), "a spectator got no targets");
    }

    @Test
    void theFerryCarriesASquadTowardItsFarObjective() {
        // The HQs are 500 blocks apart, so the objective is far enough away for ferrying to
        // matter.
        game = arena(-250, 250, 0);
        MatchManager m = MatchManager.get(game.level);
        Vec3 base = Vec3.m_82539_(m.base(RED));
        TankEntity carrier = m.spawnTank(game.level, RED, m.base(RED), 14, TankSpecs.M113);
        m.spawnSquad(game.level, RED, SquadType.RIFLE, m.squadYard(RED, 0));
        Set<SoldierEntity> rode = new HashSet<>();
        boolean rampDown = false, buttoned = false;
        // The loop ends early once someone has boarded and the carrier is empty again, that is,
        // after unloading. Otherwise it runs for 2400 ticks.
        for (int t = 0; t < 2400 && (rode.isEmpty() || !carrier.riders().isEmpty()); t++) {
            game.tick();
            rode.addAll(carrier.riders());
            // Ramp down while empty covers the boarding phase. buttoned covers driving loaded more
            // than 40 blocks out with the cargo hatch closed.
            rampDown |= carrier.riders().isEmpty() && carrier.isRampDown();
            buttoned |= !carrier.riders().isEmpty() && carrier.m_20182_().m_82554_(base) > 40 && !carrier.isCargoHatchOpen();
        }
        assertFalse(rode.isEmpty(), "nobody boarded");
        assertTrue(carrier.riders().isEmpty(), "never unloaded");
        assertTrue(rampDown && buttoned, "ramp down to board " + rampDown + ", buttoned up driving " + buttoned);
        // Every soldier who rode must end more than 100 blocks from Red's base, so none were
        // dropped near home.
        for (SoldierEntity s : rode) assertTrue(s.m_20182_().m_82554_(base) > 100, "set down at " + s.m_20182_());
    }

    @Test
    void aSquadClaimedAfterTheCarrierIdledStillHasTimeToBoard() {
        game = arena(-250, 250, 0);
        MatchManager m = MatchManager.get(game.level);
        // A held squad out of the carrier's reach keeps Red's ferry running with nothing to carry.
        m.spawnSquad(game.level, RED, SquadType.RIFLE, new BlockPos(-120, ground(game) + 1, 60));
        for (SoldierEntity s : Forces.of(game.level).soldiers(RED))
            s.giveOrder(new SquadOrder(SquadOrder.Type.HOLD, s.m_20183_(), -1, game.player.m_20148_()));
        // The carrier spawns after the held squad exists, so its ferry job starts with a squad it
        // cannot carry.
        TankEntity carrier = m.spawnTank(game.level, RED, m.base(RED), 14, TankSpecs.M113);
        // Past the 600-tick boarding limit, until the carrier waits at its pickup point.
        Vec3 was = null;
        // Time is sampled every 20 ticks. After tick 700 the loop stops once the carrier's
        // position is exactly unchanged across a step, or at tick 3000 at the latest.
        for (int t = 0; t < 3000 && (t < 700 || !carrier.m_20182_().equals(was)); t += 20) {
            was = carrier.m_20182_();
            game.tick(20);
        }
        // The new squad appears 30 blocks toward -x from the now idle carrier, well after the
        // 600-tick boarding limit has run out.
        m.spawnSquad(game.level, RED, SquadType.RIFLE, BlockPos.m_274446_(carrier.m_20182_().m_82520_(-30, 0, 0)));
        for (int t = 0; t < 600 && carrier.riders().isEmpty(); t++) game.tick();
        assertFalse(carrier.riders().isEmpty(), "the squad was skipped as soon as it was claimed");
    }

    @Test
    void fogHidesWhatNoUnitSeesAndGatesTheGuns() {
        game = arena(-100, 100);
        int y = ground(game);
        // This fills a wall 13 blocks wide (z -6 to 6) and 5 high at x = 0, between the tanks at x
        // = -30 and x = 30. Flag 3 updates neighbours and sends the change to clients.
        for (int z = -6; z <= 6; z++) for (int h = 1; h <= 5; h++)
            game.level.m_7731_(new BlockPos(0, y + h, z), Blocks.f_50069_.m_49966_(), 3);
        TankEntity red = heldTank(game, RED, -30, 0), blue = heldTank(game, BLUE, 30, 0);
        // 100 ticks gives vision time to update before anything is checked.
        game.tick(100);
        VisionSystem vision = VisionSystem.get(game.level);
        assertFalse(vision.isSeenBy(RED, blue), "seen through a wall");
        assertTrue(vision.isSeenBy(RED, red), "own units are always seen");
        assertTrue(ClientVision.isHidden(game.client.f_91073_.m_6815_(blue.m_19879_())));
        // Red cannot have fired either, so its value stands for a tank that never fired. Blue must
        // still match it.
        long never = red.getLastFiredTick();
        assertEquals(never, blue.getLastFiredTick(), "fired at an unseen tank");
        // A reveal opens a window that closes again.
        vision.reveal(RED, blue, 20);
        assertTrue(vision.isSeenBy(RED, blue));
        // 70 ticks is well past the 20 passed to reveal.
        game.tick(70);
        assertFalse(vision.isSeenBy(RED, blue), "the reveal never closed");
        // This removes the same wall, opening the line of sight.
        for (int z = -6; z <= 6; z++) for (int h = 1; h <= 5; h++) game.level.m_7471_(new BlockPos(0, y + h, z), false);
        game.tick(100);
        assertTrue(vision.isSeenBy(RED, blue) && vision.isSeenBy(BLUE, red));
        assertFalse(ClientVision.isHidden(game.client.f_91073_.m_6815_(blue.m_19879_())));
        // Both tanks must now have fired later than the never-fired value.
        assertTrue(red.getLastFiredTick() > never && blue.getLastFiredTick() > never, "nobody fired at a seen tank");
    }

    @Test
    void aUnitSavedUnderAnOlderEpochIsRefused() {
        game = arena(-100, 100);
        MatchManager m = MatchManager.get(game.level);
        game.run("mtc forces tanks 1");
        game.run("mtc forces squads 0");
        game.run("mtc start");
        game.tick(20);
        TankEntity tank = Forces.of(game.level).tanks(RED).get(0);
        // The tank is saved during the first match. A second "mtc start" then begins a new match
        // whose units carry a newer epoch.
        CompoundTag old = tank.m_20240_(new CompoundTag());
        assertEquals(1, m.tankCount(RED));
        game.run("mtc start");
        game.tick(20);
        TankEntity fresh = Forces.of(game.level).tanks(RED).get(0);
        CompoundTag now = fresh.m_20240_(new CompoundTag());
        assertFalse(load(old), "a unit of the last match came back");
        // Removing the live tank and waiting brings the count to 0. Loading its saved copy can
        // then show that the count rises back to 1 instead of doubling.
        fresh.m_146870_();
        game.tick(20);
        assertEquals(0, m.tankCount(RED));
        assertTrue(load(now), "a unit of this match was refused");
        assertEquals(1, m.tankCount(RED));
    }

    /** The host loading a saved entity with its chunk. */
    private boolean load(CompoundTag tag) {
        // A blank tank is filled from the saved data and then added to the level. The boolean
        // reports whether the level accepted it.
        Entity e = new TankEntity(ModEntities.TANK.get(), game.level);
        e.m_20258_(tag);
        return game.level.m_7967_(e);
    }

    @Test
    void breakingABlockMarksTheNavGridForRereading() {
        game = arena(-100, 100);
        int y = ground(game);
        heldTank(game, RED, 10, 10);
        // This builds a column 3 blocks high at (4, 0), away from the held tank at (10, 10).
        for (int h = 1; h <= 3; h++) game.level.m_7731_(new BlockPos(4, y + h, 0), Blocks.f_50069_.m_49966_(), 3);
        game.tick(40);
        NavGrid grid = NavGrid.existing(game.level);
        assertNotNull(grid);
        // After 40 ticks the grid must exist and must mark the column's cell BLOCKED.
        int cell = grid.cellAt(4, 0);
        assertEquals(NavGrid.BLOCKED, grid.cost[cell]);
        game.run("gamemode creative");
        game.input("look -90 -20");
        // In creative mode the player's left click breaks a block of the column. The assertion
        // below checks the top one.
        game.input("click left");
        game.tick(25);
        assertTrue(game.level.m_8055_(new BlockPos(4, y + 3, 0)).m_60795_(), "the block was not broken");
        // The same cost array is read again. A value other than BLOCKED shows that the chunk's
        // cells were re-read after the break.
        assertNotEquals(NavGrid.BLOCKED, grid.cost[cell], "the grid never re-read the chunk");
    }

    @Test
    void engineersLiftEnemyMinesRepairTanksAndDigIn() {
        game = arena(-40, 100, 0);
        MatchManager m = MatchManager.get(game.level);
        // Red's HQ is at x = -40, so the engineers start near home.
        m.spawnSquad(game.level, RED, SquadType.ENGINEER, new BlockPos(-60, 64, 20));
        SoldierEntity engineer = Forces.of(game.level).soldiers(RED).stream()
                .filter(s -> s.getRole() == SoldierRole.ENGINEER).findFirst().orElseThrow();
        BlockPos at = engineer.m_20183_();
        // A tank on Red's side is held 5 blocks toward +x from the engineer, and a mine hit then
        // damages its tracks.
        TankEntity tank = heldTank(game, RED, at.m_123341_() + 5, at.m_123343_());
        tank.takeMineHit();
        int tracks = tank.getPartHp(TankPart.TRACKS);
        BlockPos mine = at.m_7918_(0, 0, 1);
        // A Blue mine goes one block toward +z from the engineer.
        game.level.m_7731_(mine, MineBlock.of(ModBlocks.MINE.get(), BLUE), 3);
        game.tick(200);
        assertFalse(game.level.m_8055_(mine).m_60713_(ModBlocks.MINE.get()), "the mine was not lifted");
        assertTrue(tank.getPartHp(TankPart.TRACKS) > tracks, "no field repair");
        // Once Red holds the flag, the engineers dig in there.
        game.player.m_6021_(0.5, 64, 0.5);
        TeamCommander red = m.commander(RED);
        float supply = m.supply(RED);
        // The loop ticks until any works job has next above 0, for at most 1500 ticks.
        for (int t = 0; t < 1500 && red.works.values().stream().noneMatch(j -> j.next > 0); t++) game.tick();
        assertTrue(red.works.values().stream().anyMatch(j -> j.next > 0), "no works: " + red.report(game.level, m));
        assertTrue(m.supply(RED) < supply, "works cost no supply");
    }

    @Test
    void debugOverlaysDrawParticles() {
        game = arena(-60, 60, 0);
        game.run("mtc forces tanks 1");
        game.run("mtc forces squads 0");
        game.run("mtc start");
        game.tick(200);
        // The first 40 ticks without an overlay give the baseline. Each overlay must add more than
        // 50 particles over the same span.
        long quiet = particles(40);
        game.run("mtc debug paths");
        assertTrue(particles(40) > quiet + 50, "no path particles");
        // Running paths a second time comes before the map overlay is measured, so the next count
        // is taken for the map.
        game.run("mtc debug paths");
        game.run("mtc debug map red threat");
        assertTrue(particles(40) > quiet + 50, "no map particles");
        game.run("mtc debug map off");
    }

    private long particles(int ticks) {
        // particlesSent is a running total on the level, so the difference across the ticks is
        // what those ticks sent.
        long before = game.level.particlesSent;
        game.tick(ticks);
        return game.level.particlesSent - before;
    }

    @Test
    void battleMapsLearnWhereTheEnemyDrove() {
        game = arena(-150, 150);
        heldTank(game, RED, -150, 20);
        game.run("gamemode creative");
        game.player.m_6021_(0.5, 64, 0.5);
        game.input("look -90 0");
        TankEntity blue = heldTank(game, BLUE, 40, -60);
        // Blue is ordered from (40, -60) to (40, 60). The loop waits until it passes z = 55 or 900
        // ticks have gone.
        blue.giveOrder(new SquadOrder(SquadOrder.Type.MOVE, new BlockPos(40, 64, 60), -1, null));
        for (int t = 0; t < 900 && blue.m_20189_() < 55; t++) game.tick();
        game.tick(20);
        BattleMaps maps = MatchManager.get(game.level).commander(RED).maps();
        AxisPlanner.Sectors s = AxisPlanner.sectors(game.level);
        List<Vec3> spots = maps.hotspots(s, false, 4);
        assertFalse(spots.isEmpty(), maps.summary());
        // Each hotspot must lie within 12 blocks of x = 40 and within 72 of z = 0, that is, along
        // the route Blue drove.
        for (Vec3 p : spots) assertTrue(Math.abs(p.f_82479_ - 40) < 12 && Math.abs(p.f_82481_) < 72, "hotspot " + p);
        // Every pair of hotspots must be at least 3 sectors minus 2 blocks apart, measured on the
        // larger of the x and z gaps.
        for (int i = 0; i < spots.size(); i++) for (int j = 0; j < i; j++)
            assertTrue(Math.max(Math.abs(spots.get(i).f_82479_ - spots.get(j).f_82479_),
                    Math.abs(spots.get(i).f_82481_ - spots.get(j).f_82481_)) >= 3 * AxisPlanner.SECTOR - 2, "crowded " + spots);
        // The driven route must match above 0.8 with a chance below 0.1. A parallel route at x =
        // -100 must match 0.
        double[] onRoute = maps.corridorMatch(List.of(List.of(new Vec3(40, 64, -60), new Vec3(40, 64, 60))));
        assertTrue(onRoute[0] > 0.8 && onRoute[1] < 0.1, "match " + onRoute[0] + " chance " + onRoute[1]);
        assertEquals(0, maps.corridorMatch(List.of(List.of(new Vec3(-100, 64, -60), new Vec3(-100, 64, 60))))[0]);
        assertTrue(maps.threat[s.sectorAt(blue.m_20185_(), blue.m_20189_())] > 0, "no threat where it stands");
        // After clear the maps are no longer ready and give no hotspots.
        maps.clear();
        assertFalse(maps.ready());
        assertTrue(maps.hotspots(s, false, 4).isEmpty());
    }

    @Test
    void combatOddsFavourNumbersAndCover() {
        // Even numbers with defence(0) give exactly 0.5. defence(1) equals 1.5 and drops the same
        // 4 against 4 below 0.5. One against none wins for certain, and none against three never
        // wins.
        assertEquals(0.5, Combat.pWin(4, 4, Combat.defence(0f)), 1e-9);
        assertTrue(Combat.pWin(8, 4, 1) > 0.75);
        assertTrue(Combat.pWin(4, 4, Combat.defence(1f)) < 0.5);
        assertEquals(1.5, Combat.defence(1f), 1e-9);
        assertEquals(1.0, Combat.pWin(1, 0, 1));
        assertEquals(0.0, Combat.pWin(0, 3, 1));
    }
}
