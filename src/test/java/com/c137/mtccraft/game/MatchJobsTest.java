/*
 * Plays whole matches on a flat world through the launcher. Setup places both HQs and flag A from
 * their items as a player would, with AI forces at zero; tests then start a match and tick it
 * while checking flags, tickets, supply, HQ health, rewards, purchases, respawns and AI orders.
 * The player joins Blue to place Blue's HQ and then Red, so Red's HQ, the flag and later commands
 * belong to a Red player unless a test rejoins. Helpers tick until a condition holds with a cap,
 * search received messages, spawn hulls on the ground and count live entities.
 */
package com.c137.mtccraft.game;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.client.ClientEconomy;
import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.ShellType;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.ai.UnitTask;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.ShopPacket;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A match on a flat world set up as a player would: HQ and flag blocks placed from their items,
 * then {@code /mtc start}. Red's HQ stands at x -80, Blue's at x 80, flag A at (0, 40).
 */
class MatchJobsTest {
    private static final TankTeam RED = TankTeam.RED, BLUE = TankTeam.BLUE;
    private Launcher game;
    private MatchManager match;
    /** Y of the ground's top block. */
    private int y;

    @BeforeEach
    void arena() {
        game = Launcher.start(Launcher.Settings.flat());
        // One below the player's block position; hulls are spawned at y + 1.
        y = game.player.m_20183_().m_123342_() - 1;
        // Each HQ is placed while the player is on the side that should own it, so the join order
        // decides ownership.
        game.run("mtc join blue");
        place(ModItems.HQ.get(), 80, 0);
        game.run("mtc join red");
        place(ModItems.HQ.get(), -80, 0);
        place(ModItems.FLAG.get(), 0, 40);
        // No AI forces, so only units a test spawns take part.
        game.run("mtc forces tanks 0");
        game.run("mtc forces squads 0");
        match = MatchManager.get(game.level);
    }

    @AfterEach
    void end() {
        game.stop();
    }

    private void place(Item item, int x, int z) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        BlockPos ground = new BlockPos(x, y, z);
        item.m_6225_(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false)));
    }

    private boolean tickUntil(BooleanSupplier done, int max) {
        // Stops once done holds or after max ticks, and returns done's final value so a timeout
        // fails the caller's assertion.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) game.tick();
        return done.getAsBoolean();
    }

    private boolean heard(String line) {
        // Lines match exactly, including their [chat], [actionbar] or [title] prefix.
        return game.player.messages.contains(line);
    }

    private MatchManager.Flag flag() {
        return match.flags().get(0);
    }

    /** The player walks onto flag A and holds it until it is Red's. */
    private void captureFlag() {
        // Holding w moves the player toward flag A at z 40; the flag counts as reached once z
        // passes 38.
        game.input("hold key w");
        // About 4 blocks a second: 38 blocks in under 300 ticks.
        assertTrue(tickUntil(() -> game.player.m_20189_() > 38, 300), "did not walk there");
        game.input("release key w");
        // Then the player stands still until the capture completes, at most 600 ticks.
        assertTrue(tickUntil(() -> flag().owner == RED, 600), "flag not taken");
    }

    private TankEntity tank(TankSpec spec, TankTeam side, double x, double z) {
        TankEntity t = new TankEntity(ModEntities.vehicleFor(spec), game.level);
        t.setSpec(spec);
        t.m_7678_(x, y + 1, z, 0f, 0f);
        t.setTeamSide(side);
        game.level.m_7967_(t);
        return t;
    }

    private long count(Class<? extends Entity> type) {
        // Leaves out entities for which m_213877_ is true, the check the tests use to see a shell
        // or hull gone.
        return game.level.entities().stream().filter(e -> type.isInstance(e) && !e.m_213877_()).count();
    }

    @Test
    void standingOnAFlagCapturesItAndAnEnemySquadContestsIt() {
        game.run("mtc start");
        game.tick(10);
        int before = match.points(game.player.m_20148_());
        captureFlag();
        assertTrue(heard("[chat] Red captured flag A"));
        // Red's full capture is progress -100.
        assertEquals(-100, flag().progress, 1e-3);
        assertTrue(match.points(game.player.m_20148_()) >= before + 40, "capture reward");

        // A blue squad on the flag makes it contested with Blue capturing, and within 400 ticks
        // Red loses it to no owner.
        match.spawnSquad(game.level, BLUE, SquadType.RIFLE, flag().pos);
        game.tick(10);
        assertTrue(flag().contested);
        assertEquals(BLUE, flag().capturing);
        assertTrue(tickUntil(() -> heard("[chat] Red lost flag A"), 400));
        assertEquals(TankTeam.NONE, flag().owner);
    }

    @Test
    void aSideWithFewerFlagsBleedsTicketsAndLoses() {
        game.run("mtc start");
        captureFlag();
        // With Red holding the only flag Blue bleeds 1 ticket per 100 ticks, so 2 tickets run out
        // within 250 while Red keeps 300.
        game.run("mtc tickets blue 2");
        assertTrue(tickUntil(() -> !match.isRunning(), 250));
        assertEquals(0, match.tickets(BLUE));
        assertEquals(300, match.tickets(RED));
        assertTrue(heard("[title] Red wins!") && heard("[subtitle] The enemy ran out of tickets"));
    }

    @Test
    void shellsAndBlastsWearDownAnHqUntilItFallsAndEndTheMatch() {
        // The player rejoins Blue so Blue's HQ alert reaches them.
        game.run("mtc join blue");
        game.run("mtc start");
        BlockPos hq = match.hq(BLUE);
        // A power-4 blast 1.5 blocks from the HQ block on x, breaking no blocks, still lowers HQ
        // health.
        game.level.m_254849_(null, hq.m_123341_() - 1.5, hq.m_123342_() + 0.5, hq.m_123343_() + 0.5, 4f,
                Level.ExplosionInteraction.NONE);
        assertTrue(match.hqHealth(BLUE) < 1f, "a plain explosion hurts the HQ");
        assertTrue(game.player.messages.stream().anyMatch(m -> m.startsWith("[chat] Your HQ is under fire!")));

        TankEntity gun = tank(TankSpecs.T55, RED, 60.5, 0.5);
        // Up to 40 HE shells from x 70 along +X at the HQ's height, each ticked until spent plus 2
        // more, stopping once the match ends.
        for (int shot = 0; shot < 40 && match.isRunning(); shot++) {
            ShellEntity shell = ShellEntity.fire(game.level, gun, ShellType.HE,
                    new Vec3(70, hq.m_123342_() + 0.5, 0.5), new Vec3(1, 0, 0));
            tickUntil(shell::m_213877_, 40);
            game.tick(2);
        }
        assertFalse(match.isRunning());
        assertTrue(game.level.m_8055_(hq).m_60795_(), "the HQ block is gone");
        assertNull(match.hq(BLUE));
        assertTrue(heard("[chat] Blue HQ destroyed!"));
        assertTrue(heard("[title] Red wins!") && heard("[subtitle] The enemy HQ was destroyed"));
    }

    @Test
    void aSideEarnsSupplyForItsBaseAndEachFlag() {
        game.run("mtc start");
        // Below the AI's 300 reserve nothing is banked into the base upgrade.
        match.setSupply(RED, 100);
        match.setSupply(BLUE, 100);
        // In 20 ticks the base alone adds 2, so 100 becomes 102.
        game.tick(20);
        assertEquals(102, match.supply(RED), 1e-3);
        captureFlag();
        float red = match.supply(RED), blue = match.supply(BLUE);
        // After the capture Red gains 3 in 20 ticks and Blue 2: each base adds 1 per 10 ticks and
        // the flag 1 per 20.
        game.tick(20);
        assertEquals(red + 3, match.supply(RED), 1e-3);
        assertEquals(blue + 2, match.supply(BLUE), 1e-3);
    }

    @Test
    void aBaseMendsItsTanksAndHandsBazookaMenRockets() {
        // No match is started here; the base repairs and rearms without one.
        BlockPos base = match.base(RED);
        TankEntity t = tank(TankSpecs.T55, RED, base.m_123341_() + 6.5, base.m_123343_() + 6.5);
        // 100 damage takes the hull below full so the repair can be measured.
        t.m_6469_(t.m_269291_().m_269036_(null, null), 100);
        float hurt = t.getHealth();
        game.player.m_6021_(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() - 5.5);
        game.player.m_150109_().m_36054_(new ItemStack(ModItems.BAZOOKA.get()));
        // Within 100 ticks the hull gains exactly 10 health and the bazooka holder one rocket.
        game.tick(100);
        assertEquals(hurt + 10, t.getHealth(), 1e-3);
        assertEquals(1, game.player.m_150109_().m_18947_(ModItems.ROCKET.get()));
    }

    @Test
    void aPlayerWhoDiesComesBackAtTheBase() {
        game.run("mtc start");
        // One tick after m_6074_ the player must be alive again, centred on Red's base block in x
        // and z.
        game.player.m_6074_();
        game.tick();
        BlockPos base = match.base(RED);
        assertTrue(game.player.m_6084_());
        assertEquals(base.m_123341_() + 0.5, game.player.m_20185_(), 1e-3);
        assertEquals(base.m_123343_() + 0.5, game.player.m_20189_(), 1e-3);
    }

    @Test
    void aShutHatchShieldsTheCrew() {
        TankEntity t = tank(TankSpecs.T55, RED, 5.5, 5.5);
        // An empty hand, so m_6096_ acts on the tank with nothing held.
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        t.m_6096_(game.player, InteractionHand.MAIN_HAND);
        game.tick();
        assertSame(t, game.player.m_20202_());
        assertTrue(game.player.m_6469_(game.player.m_269291_().m_269264_(), 2), "open hatch: hurt");
        // Pressing h, then 25 ticks, must leave the crew protected.
        game.input("key h");
        game.tick(25);
        assertTrue(t.isCrewProtected(game.player));
        float health = game.player.m_21223_();
        assertFalse(game.player.m_6469_(game.player.m_269291_().m_269264_(), 2));
        assertEquals(health, game.player.m_21223_());
        // genericKill damage still lands on a protected crew.
        assertTrue(game.player.m_6469_(game.player.m_269291_().genericKill(), 2), "bypassing damage lands");
    }

    @Test
    void killingEnemiesPaysPointsAndCostsThemTickets() {
        game.run("mtc start");
        game.tick(10);
        var me = game.player.m_20148_();
        int pts = match.points(me);
        // Killing one blue soldier pays 10 and costs Blue 2 tickets: 300 to 298.
        match.spawnSquad(game.level, BLUE, SquadType.RIFLE, new BlockPos(20, y + 1, -20));
        SoldierEntity man = game.level.m_6443_(SoldierEntity.class, game.player.m_20191_().m_82400_(64), s -> true).get(0);
        man.m_6469_(game.player.m_269291_().m_269333_(game.player), 1000);
        assertEquals(pts + 10, match.points(me));
        assertEquals(298, match.tickets(BLUE));

        // The player crews a tank whose shell finishes off an enemy hull.
        TankEntity mine = tank(TankSpecs.T55, RED, 20.5, 30.5);
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        mine.m_6096_(game.player, InteractionHand.MAIN_HAND);
        TankEntity foe = tank(TankSpecs.M60A1, BLUE, 40.5, 30.5);
        // Leaves the blue M60A1 at 1 health so one AP shell finishes it.
        foe.m_6469_(foe.m_269291_().genericKill(), foe.getMaxHealth() - 1);
        // The shell starts between the hulls at x 30 and flies +X into the foe at x 40.5.
        ShellEntity.fire(game.level, mine, ShellType.AP, new Vec3(30, y + 2, 30.5), new Vec3(1, 0, 0));
        assertTrue(tickUntil(foe::m_213877_, 20));
        // The hull kill pays 20 plus a quarter of the M60A1's cost on top of the earlier 10, and
        // takes 10 tickets: 298 to 288.
        assertEquals(pts + 10 + 20 + TankSpecs.M60A1.cost() / 4, match.points(me));
        assertEquals(288, match.tickets(BLUE));
    }

    @Test
    void startingResetsTheMatchAndDeploysBothSidesAndStoppingClearsThem() {
        // Tier 2, 7 tickets and 50 supply are set before start, which resets them to tier 1, 300
        // tickets and 300 supply.
        game.run("mtc forces tanks 1");
        game.run("mtc forces squads 1");
        game.run("mtc tier red 2");
        game.run("mtc tickets red 7");
        match.setSupply(RED, 50);
        game.run("mtc start");
        assertTrue(match.isRunning() && heard("[title] Battle!"));
        assertEquals(300, match.tickets(RED));
        assertEquals(300, match.supply(RED), 1e-3);
        assertEquals(1, match.baseTier(RED));
        for (TankTeam side : List.of(RED, BLUE)) {
            assertEquals(1, match.tankCount(side), side.id);
            assertEquals(1, match.carrierCount(side), side.id);
            assertEquals(1, match.squadIds(side).size(), side.id);
            // Both bases' chunks and the flag's chunk are force-loaded while the match runs; after
            // stop no forced chunk remains.
            assertTrue(ForgeChunkManager.getForcedChunks(game.level).contains(new ChunkPos(match.base(side)).m_45588_()));
        }
        assertTrue(ForgeChunkManager.getForcedChunks(game.level).contains(new ChunkPos(flag().pos).m_45588_()));
        game.tick(40);
        game.run("mtc stop");
        // Units are counted one tick after stop.
        game.tick();
        assertFalse(match.isRunning());
        assertEquals(0, count(SoldierEntity.class));
        assertEquals(0, count(TankEntity.class));
        assertTrue(ForgeChunkManager.getForcedChunks(game.level).isEmpty());
    }

    @Test
    void oldLitterIsSweptAway() {
        game.run("mtc start");
        ItemEntity old = new ItemEntity(game.level, 3, y + 1, 3, new ItemStack(ModItems.ROCKET.get()));
        game.level.m_7967_(old);
        ExperienceOrb orb = new ExperienceOrb(game.level, 3, y + 1, 5, 7);
        game.level.m_7967_(orb);
        // The old drop and orb age 700 ticks before the fresh rocket appears; the old drop must go
        // within 1300 more while the fresh one stays, so age decides.
        game.tick(700);
        ItemEntity fresh = new ItemEntity(game.level, 4, y + 1, 4, new ItemStack(ModItems.ROCKET.get()));
        game.level.m_7967_(fresh);
        assertTrue(tickUntil(old::m_213877_, 1300));
        assertTrue(orb.m_213877_());
        assertFalse(fresh.m_213877_());
    }

    @Test
    void hitsWarmAClashZoneThatCoolsAway() {
        game.run("mtc start");
        TankEntity t = tank(TankSpecs.T55, RED, 40.5, -40.5);
        // Three hits of 1 on one hull make one Red-only zone of heat 9, 3 per hit, at the hull's
        // block.
        for (int i = 0; i < 3; i++) t.m_6469_(t.m_269291_().genericKill(), 1);
        List<BattleHeat.Zone> zones = match.heat().zones();
        assertEquals(1, zones.size());
        assertEquals(9, zones.get(0).heat());
        assertEquals(1 << RED.ordinal(), zones.get(0).sides());
        assertEquals(t.m_20183_(), zones.get(0).at());
        // With no further hits the zone cools away within 200 ticks.
        assertTrue(tickUntil(() -> match.heat().zones().isEmpty(), 200));
    }

    @Test
    void aPlayerBuysAHullAndASquadAndDonatesTowardsTheNextTier() {
        game.run("mtc start");
        game.tick(10);
        var me = game.player.m_20148_();
        // The command, then 20 ticks, so the economy snapshot reaches the client before it is
        // read.
        game.run("mtc points Dev 2000");
        game.tick(20);
        assertEquals(2000, ClientEconomy.get().points(), "the economy snapshot reaches the client");
        // Purchases go through the network channel as a client would, and 2 ticks let the server
        // handle them.
        ModNetwork.CHANNEL.sendToServer(ShopPacket.vehicle(TankSpecs.T55.id()));
        ModNetwork.CHANNEL.sendToServer(ShopPacket.squad(SquadType.RIFLE));
        game.tick(2);
        assertTrue(heard("[actionbar] Bought T-55"));
        TankEntity bought = game.level.m_6443_(TankEntity.class, game.player.m_20191_().m_82400_(200), t -> true).get(0);
        assertEquals(me, bought.getOwner());
        assertEquals(RED, bought.getTeamSide());
        assertFalse(bought.isAi());
        // The bought hull must stand at one of Red's depot bays.
        assertTrue(match.depotBays(RED).stream().anyMatch(b -> b.m_82531_(bought.m_20185_(), b.f_82480_, bought.m_20189_()) < 1));
        List<SoldierEntity> squad = game.level.m_6443_(SoldierEntity.class, game.player.m_20191_().m_82400_(200), s -> true);
        // One soldier per role of the rifle squad, each owned by the buyer.
        assertEquals(SquadType.RIFLE.roles.size(), squad.size());
        assertTrue(squad.stream().allMatch(s -> me.equals(s.getOwner())));
        int left = 2000 - TankSpecs.T55.cost() - SquadType.RIFLE.cost;
        assertEquals(left, match.points(me));

        // Donating 700 covers the 600 needed for tier 2 within 25 ticks, and the client then shows
        // 700 fewer points.
        ModNetwork.CHANNEL.sendToServer(ShopPacket.donate(700));
        game.tick(25);
        assertEquals(2, match.baseTier(RED));
        assertTrue(heard("[chat] Red base reached tier 2"));
        assertEquals(left - 700, ClientEconomy.get().points());
    }

    @Test
    void theAiReplacesLostUnitsFromItsSupplyAndBanksTheSurplus() {
        game.run("mtc forces tanks 1");
        game.run("mtc forces squads 1");
        game.run("mtc start");
        // Every red combat hull and soldier is killed; carriers are spared.
        for (Entity e : game.level.entities()) {
            if (e instanceof TankEntity t && t.getTeamSide() == RED && !t.isCarrier()
                    || e instanceof SoldierEntity s && s.getTeamSide() == RED) {
                e.m_6469_(e.m_269291_().genericKill(), 1e6f);
            }
        }
        game.tick(25);
        assertEquals(0, match.tankCount(RED));
        assertEquals(0, match.squadIds(RED).size());
        // Supply is read once Red has no units, so paying for replacements shows as a drop.
        float supply = match.supply(RED);
        assertTrue(tickUntil(() -> match.tankCount(RED) == 1 && match.squadIds(RED).size() == 1, 300));
        assertTrue(match.supply(RED) < supply, "the new units were paid for");
        // Of 1000 supply the 700 above the 300 reserve is banked, enough for tier 2's 600, and
        // supply ends at the reserve.
        match.setSupply(RED, 1000);
        assertTrue(tickUntil(() -> match.baseTier(RED) == 2, 100), "700 spare supply buys tier 2");
        assertEquals(300, match.supply(RED), 1e-3);
    }

    @Test
    void aBatteredAiTankIsSentBackToRefit() {
        game.run("mtc forces tanks 1");
        game.run("mtc start");
        // Red's AI combat hull, found within 200 blocks of the player, not its carrier.
        TankEntity t = game.level.m_6443_(TankEntity.class, game.player.m_20191_().m_82400_(200),
                e -> e.isAi() && e.getTeamSide() == RED && !e.isCarrier()).get(0);
        // 120 ticks let the tank take an order before it is hurt.
        game.tick(120);
        // 70 % of max health as damage leaves 30 %, which must bring a RETREAT task to the centre
        // of Red's base block within 60 ticks.
        t.m_6469_(t.m_269291_().genericKill(), t.getMaxHealth() * 0.7f);
        assertTrue(tickUntil(() -> t.getTask() != null && t.getTask().mode() == UnitTask.Mode.RETREAT, 60));
        assertEquals(Vec3.m_82539_(match.base(RED)), t.getTask().dest());
    }
}
