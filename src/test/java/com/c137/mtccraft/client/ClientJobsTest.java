/*
 * Client-side tests, each starting its own launcher in a field that end() stops. Helpers set up a
 * flat match and board a tank by look and click. Others feed inputs with two ticks each, poll for
 * a condition, press screen buttons by label, read asset files and read GeckoLib controllers. Most
 * checks search the text of the last frame, whose lines read "x,y: text", so assertions match ": "
 * before a value and the y helper parses the number between the comma and the colon.
 */
package com.c137.mtccraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.block.FlagBlockEntity;
import com.c137.mtccraft.entity.CrewSeat;
import com.c137.mtccraft.entity.Gear;
import com.c137.mtccraft.entity.Nation;
import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.ShellType;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.entity.UnitCategory;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.ai.Forces;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.registry.ModBlocks;
import com.c137.mtccraft.registry.ModEntities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

/**
 * The client jobs as a player meets them: keys, mouse and wheel through the launcher's input, the
 * screens they open, and what the HUD and the tactical map draw in the frame ({@code game.frame}).
 */
class ClientJobsTest {
    private Launcher game;

    @AfterEach
    void end() {
        // The null check covers a test that fails before it starts a world.
        if (game != null) game.stop();
    }

    /** A flat world with the player on red, Red's base west and Blue's east. */
    private MatchManager flat() {
        game = Launcher.start(Launcher.Settings.flat());
        game.run("mtc join red");
        MatchManager match = MatchManager.get(game.level);
        // Red's base is at x -60 and Blue's at x 90; the command above already put the player on
        // red.
        match.setBase(TankTeam.RED, new BlockPos(-60, 64, 0));
        match.setBase(TankTeam.BLUE, new BlockPos(90, 64, 0));
        return match;
    }

    /** An M60A1 just ahead of the player, boarded by looking at it and right-clicking. */
    private TankEntity board() {
        TankEntity tank = new TankEntity(ModEntities.vehicleFor(TankSpecs.M60A1), game.level);
        tank.setSpec(TankSpecs.M60A1);
        // At z 5.5 near the origin; looking 30 degrees down at it and right-clicking boards it,
        // and two ticks let the ride take hold.
        tank.m_7678_(0.5, 64, 5.5, 0f, 0f);
        game.level.m_7967_(tank);
        game.input("look 0 30");
        game.input("click right");
        game.tick(2);
        // Fails here when boarding did not happen, rather than in some later step.
        assertSame(tank, game.player.m_20202_());
        return tank;
    }

    /** Each input, then two ticks: a tap is let go at the end of the first, the second frame shows it. */
    private void keys(String... keys) {
        for (String k : keys) {
            // Unlike PlayerTest.input, a rejected input is not checked here.
            game.input(k);
            game.tick(2);
        }
    }

    private boolean tickUntil(BooleanSupplier done, int max) {
        // Stops at max ticks or once done holds; the final check is returned for the caller to
        // assert, and with max 0 it just checks once.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) game.tick();
        return done.getAsBoolean();
    }

    /** Moves the mouse onto the open screen's button with that label and clicks it. */
    private void clickButton(String label) {
        // Takes the first widget whose label text equals label, throwing when none does; the click
        // lands 2 px inside its top-left corner.
        var b = game.client.f_91080_.widgets().stream()
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
        game.input("mouse " + (b.getX() + 2) + " " + (b.getY() + 2));
        keys("click left");
    }

    /** The text of a resource file the client names (its placeholder art), failing when it is missing. */
    private static String art(ResourceLocation file) throws IOException {
        try (InputStream in = ClientJobsTest.class.getResourceAsStream("/assets/" + file.m_135827_() + "/" + file.m_135815_())) {
            assertNotNull(in, "no " + file);
            // ISO-8859-1 maps every byte to one char, so binary textures decode without error;
            // callers only search the text for ASCII names.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The animation the named controller of that animatable instance played last. */
    private static String played(GeoAnimatable animatable, long id, String controller) {
        // The id must be the one the instance is cached under: the value m_19879_ gives for an
        // entity in these tests, and a long taken from the block position for the flag.
        AnimationController<?> c = animatable.getAnimatableInstanceCache().getManagerForId(id)
                .getAnimationControllers().get(controller);
        return c.getLastAnimationName();
    }

    private String drawn() {
        return game.frame.drawnText();
    }

    /** The last frame's line holding that text ("x,y: text"), or null. */
    private String line(String text) {
        return game.frame.drawn.stream().filter(d -> d.contains(text)).findFirst().orElse(null);
    }

    private static int y(String line) {
        // Reads the number between the first comma and the first colon, so "10,42: Alpha · 2"
        // gives 42.
        return Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(':')));
    }

    /** The field of view modifier with the zoom key held. */
    private float fov() {
        // The zoom is held for one tick and read; the release is handled by whatever tick comes
        // next.
        game.input("hold key z");
        game.tick();
        float fov = game.client.f_91074_.getFieldOfViewModifier();
        game.input("release key z");
        return fov;
    }

    @Test
    void tankKeysWorkTheTank() {
        flat();
        TankEntity tank = board();
        assertFalse(game.client.renderLevel(1f), "no hand in a tank");

        keys("key b");
        assertNotEquals(0, tank.getEngineState());
        // The running engine shakes the first-person camera.
        assertNotEquals(0f, game.client.f_91063_.m_109153_().getRoll());
        // Two space presses and ctrl settle on FIRST, and one wheel step up gives SECOND.
        keys("key space", "key space", "key ctrl");
        assertEquals(Gear.FIRST, tank.getGear());
        keys("scroll 1");
        assertEquals(Gear.SECOND, tank.getGear());
        keys("key g");
        assertEquals(ShellType.HE, tank.getSelectedAmmo());
        // J with no target only sends this bar message; the commander hatch is open at this point,
        // and H closes it.
        keys("key j");
        assertTrue(game.player.messages.contains("[actionbar] Nothing to spot"));
        assertTrue(tank.isHatchOpen(CrewSeat.COMMANDER));
        keys("key h");
        assertFalse(tank.isHatchOpen(CrewSeat.COMMANDER));

        // With zoom held in the commander seat, the modifier equals the binocular mode's value.
        assertEquals(ClientEvents.SightMode.BINOCULARS.fov, fov(), 1e-6);

        keys("key v");
        assertEquals(CrewSeat.GUNNER, tank.seatOf(game.player));
        assertEquals(ClientEvents.SightMode.GUNNER.fov, fov(), 1e-6);
        keys("key v");
        assertEquals(CrewSeat.LOADER, tank.seatOf(game.player));

        // The round loads while R is held, so R is released once a round is in, within 200 ticks.
        game.input("hold key r");
        assertTrue(tickUntil(() -> tank.getLoadedAmmo() != null, 200), "loaded while R is held");
        game.input("release key r");
        keys("click left");
        assertTrue(game.level.entities().stream().anyMatch(e -> e instanceof ShellEntity), "fired");

        SoldierEntity target = new SoldierEntity(ModEntities.SOLDIER.get(), game.level);
        // The soldier stands at z 30.5 with yaw 180; the shallow 6-degree look keeps the coax on
        // him while N is held, for at most 60 ticks.
        target.m_7678_(0.5, 64, 30.5, 180f, 0f);
        game.level.m_7967_(target);
        float health = target.m_21223_();
        game.input("look 0 6");
        game.input("hold key n");
        tickUntil(() -> target.m_21223_() < health, 60);
        game.input("release key n");
        assertTrue(target.m_21223_() < health, "the coax hit the man ahead");

        // M opens the tactical map; M closes it and Y opens the shop, which Y closes again.
        keys("key m");
        assertInstanceOf(TacticalMapScreen.class, game.client.f_91080_);
        keys("key m", "key y");
        assertInstanceOf(ShopScreen.class, game.client.f_91080_);
        keys("key y");
        assertNull(game.client.f_91080_);
    }

    /** Where the map draws world (x, z) with the player at the origin: pane 430 px at x 212, y 24, 256 blocks wide. */
    private void mouseAt(double x, double z) {
        // The centre 427 is 212 + 430 / 2 and 239 is 24 + 430 / 2, at 430 / 256 px per block:
        // (0.5, 20.5) maps to 427.8 and 273.4, rounded to 428 and 273.
        game.input("mouse " + Math.round(427 + x * 430 / 256) + " " + Math.round(239 + z * 430 / 256));
    }

    @Test
    void tacticalMapSelectsAndOrders() {
        MatchManager match = flat();
        game.level.m_7731_(new BlockPos(30, 64, 0), ModBlocks.FLAG.get().m_49966_(), 3);
        // The own M60A1 is at z 20, Blue's T-55 at z -40 and the flag at x 30; twenty ticks run
        // before the map opens.
        TankEntity own = match.spawnTank(game.level, TankTeam.RED, new BlockPos(0, 64, 20), 0, TankSpecs.M60A1);
        match.spawnTank(game.level, TankTeam.BLUE, new BlockPos(0, 64, -40), 0, TankSpecs.T55);
        game.tick(20);
        keys("key m");
        assertInstanceOf(TacticalMapScreen.class, game.client.f_91080_);

        mouseAt(0.5, 20.5);
        keys("click left");
        assertTrue(drawn().contains("1 selected"), drawn());
        // The right-click target picks the order: the flag gives CAPTURE, empty ground at (-40,
        // 30) gives MOVE, the enemy tank gives ATTACK.
        mouseAt(30.5, 0.5);
        keys("click right");
        assertEquals(SquadOrder.Type.CAPTURE, own.getOrderType());
        assertTrue(game.player.messages.contains("[actionbar] 1 units: Capture"));
        mouseAt(-40, 30);
        keys("click right");
        assertEquals(SquadOrder.Type.MOVE, own.getOrderType());
        mouseAt(0.5, -39.5);
        keys("click right");
        assertEquals(SquadOrder.Type.ATTACK, own.getOrderType());
        // X, F and C set HOLD, FOLLOW and no order on the selection.
        keys("key x");
        assertEquals(SquadOrder.Type.HOLD, own.getOrderType());
        keys("key f");
        assertEquals(SquadOrder.Type.FOLLOW, own.getOrderType());
        keys("key c");
        assertNull(own.getOrderType());

        keys("key k");
        assertTrue(drawn().contains("Fire mission: click a target"), drawn());
        // With no mortar crew on red, the click only brings this message.
        keys("click left");
        assertTrue(game.player.messages.contains("[actionbar] No mortar crews available"), game.player.messages::toString);

        // A drag box picks the tank again; P hides and shows the plan; the wheel zooms out, so the
        // group's label moves toward the centre.
        game.input("mouse 300 150");
        game.input("hold click left");
        // The box from (300, 150) to (520, 320) covers world x -75.6 to 55.4 and z -53 to 48.2 at
        // 256 / 430 blocks per px, reaching both tanks, yet one is counted.
        game.input("mouse 520 320");
        game.input("release click left");
        game.tick();
        assertTrue(drawn().contains("1 selected"), drawn());
        String group = line("Alpha · ");
        keys("key p");
        assertNull(line("Alpha · "));
        // The tank sits at z 20, below the centre row, so zooming out draws its label higher, with
        // a smaller y.
        keys("key p", "scroll -1");
        assertTrue(y(line("Alpha · ")) < y(group), group);
        keys("key m");
        assertNull(game.client.f_91080_);
    }

    @Test
    void shopListsBuysAndDonates() {
        MatchManager match = flat();
        // With no AI tanks or squads at start, red's squad list holds only what the test buys.
        game.run("mtc forces tanks 0");
        game.run("mtc forces squads 0");
        game.run("mtc start");
        game.run("mtc points Dev 500");
        game.tick(10);
        keys("key y");
        Nation nation = match.nation(TankTeam.RED);
        // 500 points plus whatever accrued in ten ticks, so any value from 500 to 509 passes.
        assertTrue(drawn().matches("(?s).*: " + nation.name() + " — 50[0-9] points.*"), drawn());
        for (TankSpec s : TankSpecs.of(nation)) {
            // The tanks tab lists a nation's spec exactly when its category is MBT, and each name
            // is matched as a whole line.
            assertEquals(s.category() == UnitCategory.MBT, drawn().contains(": " + s.name() + "\n"), s.name());
        }
        // The first card of the tanks tab, then of the infantry tab.
        game.input("mouse 190 80");
        keys("click left");
        assertTrue(game.player.messages.contains("[actionbar] Bought " + TankSpecs.of(nation).get(0).name()),
                game.player.messages::toString);
        clickButton("Infantry");
        for (SquadType t : SquadType.values()) {
            assertTrue(drawn().contains(Component.m_237115_("squad.mtccraft." + t.id).getString()), t.id);
        }
        game.input("mouse 190 80");
        keys("click left");
        // Buying the first infantry card adds one squad for red.
        assertEquals(1, match.squadIds(TankTeam.RED).size());
        clickButton("Give 50");
        assertTrue(game.player.messages.contains("[actionbar] Gave 50 points to the base"));
        keys("key y");
        assertNull(game.client.f_91080_);
    }

    @Test
    void hudOverlaysDrawTheirValues() {
        MatchManager match = flat();
        // The flag is at x 30, the red M60A1 at (-10, 64, 20) and the blue T-55 at z 60; the
        // boarded tank sits at z 5.5, and the spotting alert gets up to 100 ticks.
        game.level.m_7731_(new BlockPos(30, 64, 0), ModBlocks.FLAG.get().m_49966_(), 3);
        game.run("mtc forces tanks 0");
        game.run("mtc forces squads 0");
        game.run("mtc start");
        match.spawnTank(game.level, TankTeam.RED, new BlockPos(-10, 64, 20), 0, TankSpecs.M60A1);
        match.spawnTank(game.level, TankTeam.BLUE, new BlockPos(0, 64, 60), 0, TankSpecs.T55);
        board();
        assertTrue(tickUntil(() -> drawn().contains("Enemy armour spotted: T-55"), 100), drawn());
        String hud = drawn();
        // tank_hud: crew strip, tank card, gun card; the vanilla hotbar is hidden in a tank.
        for (String s : new String[] {": CMD", ": ◌ GNR", ": M60A1  T1", ": HP", ": km/h", ": Fuel", ": AP 16", ": HE 8"}) {
            assertTrue(hud.contains(s), hud);
        }
        assertFalse(game.client.gui.getRendered().contains(new ResourceLocation("minecraft", "hotbar")));
        // flag_hud: the flag chip, both sides' tickets and red's supply.
        assertTrue(hud.matches("(?s).*: 300\n.*: 300\n.*: Supply .*: A\n.*"), hud);
        // The flag's billboard over the world, with its range.
        assertTrue(game.client.f_91062_.drawn.stream().anyMatch(d -> d.endsWith(": A")));
        // \d+m takes a whole-number range such as 30m.
        assertTrue(game.client.f_91062_.drawn.stream().anyMatch(d -> d.matches(".*: \\d+m")));
    }

    @Test
    void theHudFollowsAChangeOfHullAndSpectatingLeavesIt() {
        flat();
        board();
        // The BMP-1 stands six blocks from the M60A1 along x, and the player is moved straight
        // across with no dismount first.
        TankEntity bmp = new TankEntity(ModEntities.vehicleFor(TankSpecs.BMP1), game.level);
        bmp.setSpec(TankSpecs.BMP1);
        bmp.m_7678_(6.5, 64, 5.5, 0f, 0f);
        game.level.m_7967_(bmp);
        game.tick();
        // Straight from the M60A1 onto the BMP: the next frame shows the new hull.
        bmp.m_6096_(game.player, InteractionHand.MAIN_HAND);
        game.tick();
        assertTrue(drawn().contains(": BMP-1  T1"), drawn());

        // As a spectator the player leaves the hull, which then has no passengers, and its card
        // leaves the HUD.
        game.run("gamemode spectator");
        game.tick();
        assertNull(game.player.m_20202_(), "a spectator rides nothing");
        assertTrue(bmp.m_20197_().isEmpty());
        assertFalse(drawn().contains(": BMP-1  T1"), drawn());
    }

    @Test
    void renderersAnimateEachUnitWithItsArt() throws IOException {
        flat();
        BlockPos flagPos = new BlockPos(10, 64, 0);
        game.level.m_7731_(flagPos, ModBlocks.FLAG.get().m_49966_(), 3);
        // The scene is an M113 at x -12.5, a soldier at (8.5, 8.5), the boarded M60A1 and an AP
        // shell fired upward from y 100; B then starts the engine.
        TankEntity carrier = new TankEntity(ModEntities.vehicleFor(TankSpecs.M113), game.level);
        carrier.setSpec(TankSpecs.M113);
        carrier.m_7678_(-12.5, 64, 10.5, 0f, 0f);
        game.level.m_7967_(carrier);
        SoldierEntity soldier = new SoldierEntity(ModEntities.SOLDIER.get(), game.level);
        soldier.m_7678_(8.5, 64, 8.5, 0f, 0f);
        game.level.m_7967_(soldier);
        TankEntity tank = board();
        ShellEntity.fire(game.level, tank, ShellType.AP, new Vec3(0.5, 100, 0.5), new Vec3(0, 1, 0));
        keys("key b");

        TankModel tanks = new TankModel();
        int units = 0;
        for (Entity e : game.client.f_91073_.entitiesForRendering()) {
            if (e instanceof TankEntity t) {
                // art fails when any of the three files is missing; every tank spec, the carrier
                // included, must ship an animation file with the m1_abrams drive, idle and fire
                // names.
                art(tanks.getModelResource(t));
                art(tanks.getTextureResource(t));
                String anims = art(tanks.getAnimationResource(t));
                for (String a : new String[] {"drive", "idle", "fire"}) assertTrue(anims.contains("\"animation.m1_abrams." + a + "\""));
                // Only the boarded tank is checked: its "base" controller, looked up by the same
                // value that identifies it, last played idle.
                if (t.m_19879_() == tank.m_19879_()) assertEquals("animation.m1_abrams.idle", played(t, t.m_19879_(), "base"));
                units++;
            } else if (e instanceof ShellEntity shell) {
                ShellModel m = new ShellModel();
                art(m.getModelResource(shell));
                art(m.getTextureResource(shell));
                art(m.getAnimationResource(shell));
                units++;
            } else if (e instanceof SoldierEntity s) {
                // Soldiers get no model check here, only the texture named after their side's id.
                art(new ResourceLocation("mtccraft", "textures/entity/soldier_" + s.getTeamSide().id + ".png"));
                units++;
            }
        }
        // Two hulls, the shell and the soldier make four; other entities the client holds are not
        // counted.
        assertEquals(4, units, "tank, carrier, shell and soldier copies on the client");

        FlagBlockEntity flag = (FlagBlockEntity) game.client.f_91073_.m_7702_(flagPos);
        FlagModel flags = new FlagModel();
        art(flags.getModelResource(flag));
        art(flags.getTextureResource(flag));
        // The flag's controller is found by a long taken from its position, not by an entity id.
        assertEquals("animation.flag.wave", played(flag, flagPos.m_121878_(), "wave"));
        assertTrue(art(flags.getAnimationResource(flag)).contains("\"animation.flag.wave\""));
    }

    @Test
    void spectatorCameraBarMinimapAndWarpScreen() throws InterruptedException {
        game = Launcher.start(new Launcher.Settings("normandy", 1L));
        // The map is planned off the tick thread, then built over ticks.
        for (int i = 0; i < 3000 && BattlefieldData.get(game.level).builtLayout() == null; i++) {
            game.tick();
            Thread.sleep(5);
        }
        game.run("mtc join red");
        game.run("mtc forces tanks 1");
        game.run("mtc forces squads 1");
        game.run("mtc start");
        game.run("gamemode spectator");
        // After start there is one tank and one squad a side; the spectator bar is expected to
        // hold four targets within 40 ticks.
        assertTrue(tickUntil(() -> ClientSpectator.targets().size() == 4, 40));
        var targets = ClientSpectator.targets();
        String hud = drawn();
        // spectator_bar: a chip per target and the selected one's label; spectator_minimap: the
        // flags and a strength line per side.
        assertTrue(hud.contains(": HQ\n") && hud.contains(": Alpha\n") && hud.contains(": Red HQ\n"), hud);
        assertTrue(hud.matches("(?s).*: A\n.*: G\n.*: Red: 1 tanks, \\d+ men\n.*: Blue: 1 tanks, \\d+ men.*"), hud);

        // The right arrow selects index 1 and shows its label; up moves the camera within 30
        // blocks of it (squared distance under 900), and down rides with its entity.
        keys("key right");
        assertEquals(1, ClientSpectator.selected());
        assertTrue(drawn().contains(": " + ClientSpectator.label(targets.get(1)).getString() + "\n"));
        keys("key up");
        assertTrue(game.player.m_20182_().m_82557_(Vec3.m_82512_(targets.get(1).pos())) < 30 * 30);
        keys("key down");
        assertEquals(targets.get(1).entity(), game.player.m_8954_().m_19879_());

        // Three blasts on Blue's tank make a clash: an alert, and J goes there.
        TankEntity blue = Forces.of(game.level).tanks(TankTeam.BLUE).get(0);
        for (int i = 0; i < 3; i++) {
            game.level.m_254849_(null, blue.m_20185_(), blue.m_20186_() + 1, blue.m_20189_(), 3f,
                    net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        }
        assertTrue(tickUntil(() -> drawn().contains("J: go to the fight"), 40), drawn());
        BlockPos clash = ClientSpectator.zones().get(0).at();
        keys("key j");
        // J takes the camera within 30 blocks of the first clash zone's position.
        assertTrue(game.player.m_20182_().m_82557_(Vec3.m_82512_(clash)) < 30 * 30);

        keys("key m");
        assertInstanceOf(SpectatorWarpScreen.class, game.client.f_91080_);
        assertTrue(drawn().contains(": Clashes\n"));
        // The mode button flips from jump to follow, and its new label is the frame's last line.
        clickButton("Mode: jump");
        assertTrue(drawn().endsWith(": Mode: follow"), drawn());
        // Blue's HQ has no unit to ride with, so even in follow mode the camera jumps there.
        clickButton("Blue HQ");
        assertNull(game.client.f_91080_);
        var hq = targets.get(ClientSpectator.selected());
        // A negative role marks the HQ entry here, and the camera stays on the player itself
        // rather than on an entity.
        assertTrue(hq.side() == TankTeam.BLUE && hq.role() < 0);
        assertSame(game.player, game.player.m_8954_());
        assertTrue(game.player.m_20182_().m_82557_(Vec3.m_82512_(hq.pos())) < 30 * 30);
    }
}
