/*
 * Plays the crew's jobs the way a player does them inside the inherited PlayerTest world, then
 * asserts seat, engine, gear, gun, fuel and spotting state on the tank. BeforeEach puts the player
 * on the red team. AfterEach sets the reload scale back to 1.0, because several tests lower it to
 * 0.1 to shorten loading. Shared helpers place a hull at the player's height, board it with a
 * two-tick wait, add further server players, rewrite one saved value through an NBT round trip,
 * and count the ticks a held reload key needs.
 */
package com.c137.mtccraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.PlayerTest;
import com.c137.mtccraft.Config;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.network.TankActionPacket.Action;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The crew's actions as a player does them: clicks, keys and the view, on a flat world. */
class CrewJobsTest extends PlayerTest {
    @BeforeEach
    void world() {
        game.run("mtc join red");
    }

    @AfterEach
    void end() {
        // Tests set this global config value, so it is put back here to keep a shortened reload
        // from leaking into later tests.
        Config.RELOAD_SCALE.set(1.0);
    }

    /** A hull on the ground at (x, z), facing yaw (0 = +Z). */
    private TankEntity hull(TankSpec spec, double x, double z, float yaw) {
        TankEntity tank = new TankEntity(ModEntities.vehicleFor(spec), game.level);
        tank.setSpec(spec);
        // The hull sits at the player's current height, which lets the drive test compare the
        // hull's final height to the ground exactly.
        tank.m_7678_(x, dev.m_20186_(), z, yaw, 0f);
        game.level.m_7967_(tank);
        return tank;
    }

    /** The player climbs aboard; the client's copy follows two ticks later. */
    private void board(TankEntity tank) {
        tank.m_6096_(dev, InteractionHand.MAIN_HAND);
        game.tick(2);
    }

    private ServerPlayer joins(String name) {
        // Placed four blocks along x, beside the hulls at the origin line, so a new player does
        // not spawn inside one.
        ServerPlayer p = new ServerPlayer(game.level, new BlockPos(4, dev.m_146904_(), 0), 0f, name);
        game.level.addNewPlayer(p);
        return p;
    }

    @Test
    void boardSwitchSeatsShutHatchStartDriveAndGetOff() {
        double ground = dev.m_20186_();
        TankEntity tank = hull(TankSpecs.M1A1, 0.5, 8.5, 0f);
        // Looks slightly down at the hull eight blocks ahead, so the right click lands on it.
        input("look 0 10", "click right");
        game.tick(2);
        assertSame(tank, dev.m_20202_());
        assertEquals(TankTeam.RED, tank.getTeamSide(), "an unclaimed hull takes the player's team");
        assertEquals(CrewSeat.COMMANDER, tank.seatOf(dev));

        // Three seat presses walk from commander to driver, and h then shuts the driver's hatch.
        input("key v", "key v", "key v", "key h");
        assertEquals(CrewSeat.DRIVER, tank.seatOf(dev));
        assertTrue(dev.messages.contains("[actionbar] Now in the Driver seat"));
        assertFalse(tank.isHatchOpen(CrewSeat.DRIVER));

        input("key b");
        // Thirty-seven ticks after the press the engine is still starting, and four more find it
        // running, which brackets the 40-tick crank.
        game.tick(37);
        assertEquals(TankEntity.ENGINE_STARTING, tank.getEngineState());
        game.tick(4);
        assertEquals(TankEntity.ENGINE_RUNNING, tank.getEngineState(), "the driver cranks 40 ticks");

        // Space shifts up and ctrl shifts down. From neutral, up, up, down, up ends in second
        // gear.
        input("key space", "key space", "key ctrl", "key space");
        assertEquals(Gear.SECOND, tank.getGear());
        input("hold key w");
        game.tick(100);
        // Two scroll-downs from second gear reach neutral, so the hull stops under its own rules.
        input("release key w", "scroll -1", "scroll -1");
        assertEquals(Gear.NEUTRAL, tank.getGear());
        // Yaw 0 faces +Z, so ten blocks forward from z 8.5 means passing 18.5.
        assertTrue(tank.m_20189_() > 18.5, "drove 10 blocks forward: " + tank.m_20182_());
        assertEquals(ground, tank.m_20186_(), 1e-6);
        assertTrue(tank.getFuel() < TankEntity.FUEL_MAX);

        game.tick(60);
        input("key shift");
        assertNull(dev.m_20202_());
        // A zero distance between the player and the hull's exit spot shows that dismounting
        // places the rider exactly there.
        assertEquals(0, dev.m_20182_().m_82554_(tank.m_7688_(dev)), 1e-6, "off at the exit spot");
    }

    @Test
    void boardingRules() {
        TankEntity enemy = hull(TankSpecs.M1A1, 12.5, 8.5, 0f);
        enemy.setTeamSide(TankTeam.BLUE);
        // An enemy hull refuses boarding outright with FAIL, while a full hull below answers PASS.
        assertEquals(InteractionResult.FAIL, enemy.m_6096_(dev, InteractionHand.MAIN_HAND));
        assertEquals("[actionbar] That is an enemy tank", said());

        TankEntity tank = hull(TankSpecs.M1A1, 0.5, 8.5, 0f);
        List<ServerPlayer> crew = new ArrayList<>();
        // Four players fill the seats in id order 0 to 3, one each.
        for (int i = 0; i < 4; i++) {
            crew.add(joins("Crew" + i));
            tank.m_6096_(crew.get(i), InteractionHand.MAIN_HAND);
            assertEquals(CrewSeat.byId(i), tank.seatOf(crew.get(i)));
        }
        assertEquals(InteractionResult.PASS, tank.m_6096_(dev, InteractionHand.MAIN_HAND), "four crew at most");
        // Crew1 leaves, which frees seat id 1, the gunner's seat according to the assert below.
        crew.get(1).m_8127_();
        board(tank);
        assertEquals(CrewSeat.GUNNER, tank.seatOf(dev), "the first free seat");
        input("key v");
        // Every other seat is held, so the seat key has nowhere to go.
        assertEquals("[actionbar] No free seat", said());
        for (ServerPlayer p : crew) p.m_8127_();
        input("key shift");
        // Once all have left, the player is moved back beside the origin so the next look faces
        // the hull again.
        dev.m_6021_(0.5, dev.m_20186_(), 0.5);

        dev.setGameMode(true, false);
        input("look 0 10", "click middle");
        assertEquals(ModItems.spawnerFor(TankSpecs.M1A1), dev.m_21205_().m_41720_(), "pick-block gives the spawner");
        input("click left");
        assertFalse(tank.m_213877_(), "a creative punch without sneaking leaves the hull");
        input("hold key shift", "click left");
        input("release key shift");
        assertTrue(tank.m_213877_(), "a creative sneak-punch deletes the hull");
    }

    @Test
    void gunnerLoadsLaysTheTurretAndFires() {
        // A scale of 0.1 makes loading short enough for the 60-tick wait below.
        Config.RELOAD_SCALE.set(0.1);
        TankEntity tank = hull(TankSpecs.M1A1, 0.5, 8.5, 0f);
        TankEntity enemy = hull(TankSpecs.M1A1, 0.5, 48.5, 90f);
        enemy.setTeamSide(TankTeam.BLUE);
        board(tank);
        input("key v", "look 30 2");
        game.tick();
        assertEquals(CrewSeat.GUNNER, tank.seatOf(dev));
        // After one tick toward a 30° look, the turret has turned exactly one traverse step, so it
        // turns at a capped rate and does not snap to the view.
        assertEquals(TankSpecs.M1A1.traverse(), tank.getTurretYaw(), 1e-4, "one tick of traverse");
        input("look 0 2");
        game.tick(20);
        assertEquals(0f, tank.getTurretYaw(), 1e-4, "laid on the gunner's view");

        input("click left");
        assertEquals("[actionbar] Gun not loaded", said());
        input("key g");
        assertEquals(ShellType.HE, tank.getSelectedAmmo());
        input("hold key r");
        // Holds R for at most 60 ticks, stopping as soon as a round is loaded.
        for (int i = 0; i < 60 && tank.getLoadedAmmo() == null; i++) game.tick();
        input("release key r");
        assertEquals(ShellType.HE, tank.getLoadedAmmo());
        // Loading takes one HE round out of the full rack.
        assertEquals(TankSpecs.M1A1.fullRack(ShellType.HE) - 1, tank.getAmmo(ShellType.HE));

        float hp = enemy.getHealth();
        input("click left");
        assertNull(tank.getLoadedAmmo());
        assertTrue(game.level.entities().stream().anyMatch(e -> e instanceof ShellEntity), "the shell flies");
        // The enemy stands 40 blocks ahead and turned 90°, so the shell strikes its side.
        game.tick(15);
        assertTrue(enemy.getHealth() < hp, "the shell hit the enemy hull");
        assertTrue(said().startsWith("[actionbar] Side hit: "), said());
    }

    @Test
    void coaxFiresWhileHeldAndTheCommanderSpots() {
        TankEntity tank = hull(TankSpecs.M1A1, 0.5, 8.5, 0f);
        TankEntity enemy = hull(TankSpecs.M1A1, 0.5, 80.5, 90f);
        enemy.setTeamSide(TankTeam.BLUE);
        ServerPlayer target = joins("Target");
        // Standing 14 blocks straight ahead of the hull, the target is in the coax's line once the
        // view drops to pitch 7.
        target.m_6021_(0.5, dev.m_20186_(), 22.5);
        board(tank);
        input("key v", "look 0 7");
        game.tick(10);
        input("hold key n");
        game.tick(10);
        input("release key n");
        assertTrue(target.m_21223_() < target.m_21233_(), "the coax hit the man ahead");

        // Moved aside, the man no longer draws the spot, leaving the enemy hull as the target.
        target.m_6021_(30.5, dev.m_20186_(), 0.5);
        input("key v", "key v", "key v", "look 0 1", "key j");
        assertEquals(CrewSeat.COMMANDER, tank.seatOf(dev));
        assertSame(enemy, tank.getSpottedTarget());
        assertTrue(enemy.m_142038_(), "a spotted tank glows");
        assertTrue(VisionSystem.get(game.level).isSeenBy(TankTeam.RED, enemy));
        // The 72m is the gap along z, 80.5 minus 8.5.
        assertEquals("[actionbar] Spotted M1A1 Abrams, 72m, bearing 180°", said());
        input("key j");
        // Pressing again at once is refused.
        assertEquals("[actionbar] Binoculars not ready", said());
    }

    @Test
    void engineCranksRunsOnFuelAndRefusesWhenDryOrDead() {
        TankEntity tank = hull(TankSpecs.M1A1, 0.5, 8.5, 0f);
        board(tank);
        input("key b");
        game.tick(95);
        assertEquals(TankEntity.ENGINE_STARTING, tank.getEngineState(), "a stand-in driver cranks 2.5 times longer");
        game.tick(6);
        assertEquals(TankEntity.ENGINE_RUNNING, tank.getEngineState());
        float fuel = tank.getFuel();
        game.tick(100);
        // idling burns a fifth of full load: 100 ticks x 0.2 x 100 / (fuelMinutes x 1200 ticks)
        assertEquals(fuel - 100 * 0.2 * 100 / (Config.FUEL_MINUTES.get() * 1200.0), tank.getFuel(), 1e-3);

        input("key ctrl");
        game.tick(4);
        assertTrue(tank.isShifting());
        game.tick();
        assertFalse(tank.isShifting(), "a shift locks the drive for 6 ticks");
        input("key ctrl", "key ctrl");
        assertEquals(Gear.REVERSE, tank.getGear(), "the lowest gear is reverse");

        // Fuel is set almost to nothing through a save round trip, and three ticks of running
        // drain it.
        reload(tank, "Fuel", 0.001f);
        game.tick(3);
        assertEquals(TankEntity.ENGINE_OFF, tank.getEngineState());
        assertEquals("[actionbar] Out of fuel!", said());
        input("key b");
        assertEquals(TankEntity.ENGINE_OFF, tank.getEngineState(), "no start when dry");

        reload(tank, "Fuel", 50f);
        // Fuel is restored so that the refusal below can only come from the zeroed engine part.
        reload(tank, "Part_engine", 0f);
        input("key b");
        assertEquals(TankEntity.ENGINE_OFF, tank.getEngineState());
        assertEquals("[actionbar] Engine destroyed", said());
    }

    /** Saves the hull and loads it back with one value changed, as a world reload does. */
    private static void reload(TankEntity tank, String key, float value) {
        // Saves the hull's full state into a fresh tag, so only the one key differs when it is
        // loaded back.
        CompoundTag tag = tank.m_20240_(new CompoundTag());
        // Keys starting with Part_ are written as ints and all others as floats.
        if (key.startsWith("Part_")) tag.m_128405_(key, (int) value);
        else tag.m_128350_(key, value);
        tank.m_20258_(tag);
    }

    @Test
    void reloadTimeFollowsReloadScaleStandInAndMissiles() {
        Config.RELOAD_SCALE.set(0.1);
        TankEntity tank = hull(TankSpecs.M1A1, 0.5, 8.5, 0f);
        board(tank);
        input("key v", "key v");
        assertEquals(CrewSeat.LOADER, tank.seatOf(dev));
        // 162 ticks at scale 0.1 is 16.2, so a round is in after 17 held ticks.
        assertEquals(17, loadTicks(tank), "162 ticks x 0.1");
        // Three seat presses go from loader to gunner, and the left click fires the loaded round
        // so the breech is empty for the next count.
        input("key v", "key v", "key v", "click left");
        assertEquals(CrewSeat.GUNNER, tank.seatOf(dev));
        assertEquals(41, loadTicks(tank), "x 2.5 for a stand-in loader");

        input("click left", "hold key r");
        game.tick(10);
        input("release key r");
        assertTrue(tank.getLoadProgress() > 0f);
        game.tick(3);
        // Ten held ticks build progress, and three ticks after release it drops back to 0.
        assertEquals(0f, tank.getLoadProgress(), "the held key lapses after its grace");

        TankEntity bmp = hull(TankSpecs.BMP2, 12.5, 8.5, 0f);
        dev.m_8127_();
        // Sixty ticks pass after dismounting before boarding the second hull.
        game.tick(60);
        board(bmp);
        input("key v", "key g");
        assertEquals(ShellType.HEAT, bmp.getSelectedAmmo(), "AP to HEAT: the BMP-2 carries no HE");
        assertEquals(bmp.reloadTicks() * 2.5 * 4, loadTicks(bmp), 1.0, "a gun-launched missile takes 4 times");
    }

    /** Ticks the R key is held until a round is in the breech. */
    private int loadTicks(TankEntity tank) {
        game.input("hold key r");
        int ticks = 0;
        // The 500-tick cap ends a load that never finishes, returning 500 instead of hanging the
        // test.
        while (tank.getLoadedAmmo() == null && ticks < 500) {
            game.tick();
            ticks++;
        }
        game.input("release key r");
        return ticks;
    }

    @Test
    void eachDutyBelongsToItsSeatOrItsStandIn() {
        TankEntity tank = hull(TankSpecs.M1A1, 0.5, 8.5, 0f);
        board(tank);
        ServerPlayer mate = joins("Mate");
        tank.m_6096_(mate, InteractionHand.MAIN_HAND);
        assertEquals(CrewSeat.GUNNER, tank.seatOf(mate));
        input("key v");
        assertEquals(CrewSeat.LOADER, tank.seatOf(dev), "the next free seat, past the taken one");
        input("key v");
        assertEquals(CrewSeat.DRIVER, tank.seatOf(dev));

        // The gunner sends driver actions straight to the tank, and both are ignored because the
        // player holds the driver's seat.
        tank.handleAction(mate, Action.TOGGLE_ENGINE);
        tank.handleAction(mate, Action.GEAR_UP);
        assertEquals(TankEntity.ENGINE_OFF, tank.getEngineState(), "the driver's seat is manned");
        assertEquals(Gear.NEUTRAL, tank.getGear());
        assertTrue(tank.hasDuty(mate, CrewSeat.COMMANDER) && tank.hasDuty(mate, CrewSeat.LOADER));
        assertTrue(tank.isStandIn(CrewSeat.COMMANDER) && !tank.isStandIn(CrewSeat.GUNNER));
        input("key b", "key space");
        assertEquals(TankEntity.ENGINE_STARTING, tank.getEngineState());
        assertEquals(Gear.FIRST, tank.getGear());
        input("key j");
        // Pressed from the driver's seat, the spot key does nothing, because the empty commander's
        // duty belongs to the gunner.
        assertNull(tank.getSpottedTarget(), "the commander's duty is the gunner's");
    }
}
