/*
 * Drives a flat test world through the launcher to check how shells, explosions and other damage
 * reach tank hulls, their modules, riders and foot soldiers. Each test gets a fresh world with the
 * launcher's player already on Red. Helpers spawn hulls facing +Z at one shared ground height,
 * fire a shell and tick until it has struck, add extra players, and collect a side's free
 * soldiers. The tests then compare health, module HP, tickets and messages against values derived
 * from ShellType's factors.
 */
package com.c137.mtccraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Shells, the hull's damage model, carriers and soldiers, on a flat world. */
class DamageModelTest {
    private Launcher game;
    private ServerLevel level;
    private ServerPlayer dev;
    /**
     * Height read from the player at start-up; hulls, bystanders and squads are placed at it, and
     * every shell height is measured from it.
     */
    private double ground;

    @BeforeEach
    void world() {
        // A new flat world for each test, so no hull, shell or match state carries over between
        // tests.
        game = Launcher.start(Launcher.Settings.flat());
        level = game.level;
        dev = game.player;
        ground = dev.m_20186_();
        // Red membership for the launcher's player is set here and assumed later: the red gun
        // hulls and the friendly-fire check both depend on it.
        game.run("mtc join red");
    }

    @AfterEach
    void end() {
        // JUnit runs this even after a failed assertion, so the world is always stopped.
        game.stop();
    }

    /** A hull of that side on the ground at (x, z), facing +Z. */
    private TankEntity hull(TankSpec spec, double x, double z, TankTeam side) {
        TankEntity tank = new TankEntity(ModEntities.vehicleFor(spec), level);
        tank.setSpec(spec);
        // Yaw 0 makes the hull face +Z, so a shell moving +Z meets its rear and one moving -Z its
        // front, which the face checks rely on.
        tank.m_7678_(x, ground, z, 0f, 0f);
        tank.setTeamSide(side);
        level.m_7967_(tank);
        return tank;
    }

    /** A shell of the gun's kind from {@code from} along {@code dir}; ticks until it is spent. */
    private ShellEntity shoot(TankEntity gun, ShellType type, Vec3 from, Vec3 dir) {
        ShellEntity shell = ShellEntity.fire(level, gun, type, from, dir);
        // At most 20 ticks are given, so a shell that never strikes fails the assertion instead of
        // hanging the test.
        for (int i = 0; i < 20 && !shell.m_213877_(); i++) game.tick();
        assertTrue(shell.m_213877_(), "the shell struck");
        return shell;
    }

    private ServerPlayer bystander(double x, double z) {
        // An extra player at ground height whose health shows whether a splash or wreck blast
        // reached them.
        ServerPlayer p = new ServerPlayer(level, BlockPos.m_274561_(x, ground, z), 0f, "Bystander");
        level.addNewPlayer(p);
        return p;
    }

    private List<SoldierEntity> squad(TankTeam side, int x, int z) {
        // The scan below collects every soldier of that side in the level that passes the m_20159_
        // check, not only this spawn's, so a later call also returns soldiers from earlier squads.
        MatchManager.get(level).spawnSquad(level, side, SquadType.RIFLE, new BlockPos(x, (int) ground, z));
        List<SoldierEntity> out = new ArrayList<>();
        for (var e : level.entities()) {
            if (e instanceof SoldierEntity s && s.getTeamSide() == side && !s.m_20159_()) out.add(s);
        }
        return out;
    }

    @Test
    void shellsStrikeTheArmourFaceAndTheModuleTheyHit() {
        TankEntity gun = hull(TankSpecs.M1A1, 0.5, -30.5, TankTeam.RED);
        // The gun hull is used by the launcher's player first; the hit report is then expected as
        // the last line of that player's messages.
        gun.m_6096_(dev, InteractionHand.MAIN_HAND);
        // Four targets 20 blocks apart on x, all facing +Z, so each shot's direction picks the
        // face: +Z hits the rear, +X the side, -Z the front.
        TankEntity rear = hull(TankSpecs.M1A1, 0.5, 20.5, TankTeam.BLUE);
        TankEntity side = hull(TankSpecs.M1A1, 20.5, 20.5, TankTeam.BLUE);
        TankEntity front = hull(TankSpecs.M1A1, 40.5, 20.5, TankTeam.BLUE);
        TankEntity turret = hull(TankSpecs.M1A1, 60.5, 20.5, TankTeam.BLUE);
        float max = rear.getMaxHealth();
        // low is 0.4 above ground, below the deck; high is half a block above the deck height from
        // geo(), so that shot meets the turret.
        double low = ground + 0.4, high = ground + rear.geo().deck + 0.5;

        ShellEntity ap = shoot(gun, ShellType.AP, new Vec3(0.5, low, 8.5), new Vec3(0, 0, 1));
        // Expected hull damage is the shell's impact damage times the face factor; ap's
        // impactDamage is reused for the later AP shots from the same gun.
        float dmg = ap.impactDamage() * ShellType.AP.armourFactor(ShellType.ArmourFace.REAR);
        assertEquals(max - dmg, rear.getHealth(), 0.01);
        // Module HP starts at 100 and drops by the hull damage as a share of max health, times
        // 160, rounded: a hit taking a quarter of max health costs 40, leaving 60.
        assertEquals(100 - Math.round(dmg / max * 160), rear.getPartHp(TankPart.ENGINE), "the engine sits at the rear");
        // The report truncates the damage to an int and names the face and the module hit.
        assertEquals("[actionbar] Rear hit: " + (int) dmg + " damage (Engine)", dev.messages.get(dev.messages.size() - 1));

        // From x 8.5 moving +X, low down, the shell meets the hull at x 20.5 on its flank.
        shoot(gun, ShellType.AP, new Vec3(8.5, low, 20.5), new Vec3(1, 0, 0));
        dmg = ap.impactDamage() * ShellType.AP.armourFactor(ShellType.ArmourFace.SIDE);
        assertEquals(max - dmg, side.getHealth(), 0.01);
        assertEquals(100 - Math.round(dmg / max * 160), side.getPartHp(TankPart.TRACKS), "low on the side");

        // From z 32.5 moving -Z the shell meets the front plate of the hull at x 40.5.
        shoot(gun, ShellType.AP, new Vec3(40.5, low, 32.5), new Vec3(0, 0, -1));
        assertEquals(max - ap.impactDamage() * ShellType.AP.armourFactor(ShellType.ArmourFace.FRONT), front.getHealth(), 0.01);
        for (TankPart part : TankPart.values()) assertEquals(100, front.getPartHp(part), "the front plate is hull");

        // HEAT from x 48.5 along +X passes beyond the hull at x 40.5 and meets the last hull at x
        // 60.5 above its deck.
        shoot(gun, ShellType.HEAT, new Vec3(48.5, high, 20.5), new Vec3(1, 0, 0));
        assertTrue(turret.getPartHp(TankPart.TURRET) < 100, "above the deck is the turret");
        assertTrue(turret.getHealth() < max);
    }

    @Test
    void explosiveShellsSplashAndArmourPiercingOnesDoNot() {
        TankEntity gun = hull(TankSpecs.M1A1, 0.5, -30.5, TankTeam.RED);
        TankEntity tank = hull(TankSpecs.M1A1, 20.5, 0.5, TankTeam.BLUE);
        ServerPlayer man = bystander(40.5, 0.5);
        Vec3 down = new Vec3(0, -1, 0);
        // The block under the landing point, checked afterwards to show neither shell broke it.
        BlockPos floor = BlockPos.m_274561_(40.5, ground - 1, 2.5);

        // Both shells drop 3 blocks straight down onto ground two blocks off the man's position.
        shoot(gun, ShellType.AP, new Vec3(40.5, ground + 3, 2.5), down);
        assertEquals(man.m_21233_(), man.m_21223_(), "a kinetic round only thumps");
        shoot(gun, ShellType.HE, new Vec3(40.5, ground + 3, 2.5), down);
        assertTrue(man.m_21223_() < man.m_21233_(), "the HE burst splashes the man beside it");
        assertFalse(level.m_8055_(floor).m_60795_(), "shells break no blocks by default");

        float max = tank.getMaxHealth();
        // The landing point is the hull's half width plus 0.8 from its centre, just outside the
        // hull, so only the blast can reach it.
        shoot(gun, ShellType.HEAT, new Vec3(20.5 + tank.geo().halfWidth + 0.8, ground + 3, 0.5), down);
        float lost = max - tank.getHealth();
        assertTrue(lost > 0, "the blast reached the hull");
        // Inverts the split: raw blast damage is lost / 0.5, and 60 % of it, as a share of max
        // health times 160, is the tracks' loss within 1. Losing 50 of 1000 means raw 100, 60 into
        // the tracks, round(60 / 1000 * 160) = 10.
        assertEquals(Math.round(lost / 0.5f * 0.6f / max * 160), 100 - tank.getPartHp(TankPart.TRACKS), 1,
                "a blast goes 60 % into the tracks and half into the hull");
    }

    @Test
    void hullDamageRules() {
        TankEntity gun = hull(TankSpecs.M1A1, 0.5, -30.5, TankTeam.RED);
        TankEntity a = hull(TankSpecs.M1A1, 0.5, 20.5, TankTeam.BLUE);
        float max = a.getMaxHealth();
        // fireFrom sets damage and tier directly; 5000 at the target's own tier, fired into its
        // rear, still leaves the hull at 10 % of max within 0.5.
        ShellEntity.fireFrom(level, gun, ShellType.AP, 5000f, a.getSpec().tier(), new Vec3(0.5, ground + 0.4, 8.5),
                new Vec3(0, 0, 1), 7.0, 0.0);
        game.tick(4);
        assertEquals(max * 0.1f, a.getHealth(), 0.5, "a round of no higher tier leaves an undamaged hull 10 %");
        // This shell is fired before hull b exists; b is spawned in its path at x 20.5 before the
        // 4 ticks run, so it meets a fresh, undamaged hull.
        ShellEntity.fireFrom(level, gun, ShellType.AP, 5000f, a.getSpec().tier() + 1, new Vec3(20.5, ground + 0.4, 8.5),
                new Vec3(0, 0, 1), 7.0, 0.0);
        TankEntity b = hull(TankSpecs.M1A1, 20.5, 20.5, TankTeam.BLUE);
        game.tick(4);
        assertTrue(b.m_213877_(), "a higher tier kills outright");

        TankEntity c = hull(TankSpecs.M1A1, 40.5, 20.5, TankTeam.BLUE);
        // A power-3 blast one block above hull c that breaks no blocks; the bound 0.5 * (7 * 6 +
        // 1) = 21.5 shows it was charged to the hull once.
        level.m_254849_(null, 40.5, ground + 1, 20.5, 3f, Level.ExplosionInteraction.NONE);
        float lost = max - c.getHealth();
        assertTrue(lost > 0 && lost <= 0.5f * (7 * 6 + 1), "one explosion is billed once, half into the hull");
        assertTrue(c.getPartHp(TankPart.TRACKS) < 100);
        // The damage source built from the player with m_269333_ is refused: m_6469_ returns false
        // and health stays as it was.
        assertFalse(c.m_6469_(dev.m_269291_().m_269333_(dev), 50f), "a punch does nothing");
        assertEquals(max - lost, c.getHealth());
        c.m_6469_(dev.m_269291_().outOfWorld(), 100f);
        assertEquals(max - lost - 100f, c.getHealth(), 0.01, "damage that bypasses armour counts in full");

        // BRDM2 loses the full 10 from gunfire while the M1A1 loses nothing, so gunfire damage
        // differs between these two specs.
        TankEntity brdm = hull(TankSpecs.BRDM2, 60.5, 20.5, TankTeam.BLUE);
        c.takeGunfire(dev, 10f);
        brdm.takeGunfire(dev, 10f);
        assertEquals(max - lost - 100f, c.getHealth(), 0.01, "machine guns don't hurt a main battle tank");
        assertEquals(brdm.getMaxHealth() - 10f, brdm.getHealth(), 0.01);
    }

    @Test
    void aDestroyedHullSpillsItsRidersAndBlowsUp() {
        // The carrier holds a rifle squad, the launcher's player also uses it, and a bystander
        // stands 8 blocks to its side.
        TankEntity carrier = hull(TankSpecs.M113, 0.5, 20.5, TankTeam.RED);
        List<SoldierEntity> men = squad(TankTeam.RED, 0, 10);
        for (SoldierEntity s : men) s.m_20329_(carrier);
        carrier.m_6096_(dev, InteractionHand.MAIN_HAND);
        ServerPlayer near = bystander(8.5, 20.5);
        // 10 000 out-of-world damage destroys the carrier at once; afterwards no one may still be
        // riding and riders and bystander must all be hurt.
        carrier.m_6469_(dev.m_269291_().outOfWorld(), 10_000f);
        assertTrue(carrier.m_213877_());
        assertNull(dev.m_20202_());
        for (SoldierEntity s : men) {
            assertNull(s.m_20202_());
            assertTrue(s.m_21223_() < s.m_21233_(), "riders are hurt");
        }
        assertTrue(near.m_21223_() < near.m_21233_(), "the wreck blows up");
    }

    @Test
    void aCarrierTakesEightSoldiersHiddenAndUnloadsThemBehindTheRamp() {
        TankEntity carrier = hull(TankSpecs.M113, 0.5, 20.5, TankTeam.RED);
        TankEntity mbt = hull(TankSpecs.M1A1, 20.5, 20.5, TankTeam.RED);
        // The M113 is registered as the carrier type, while the M1A1 beside it is not one and
        // refuses soldiers.
        assertSame(ModEntities.CARRIER.get(), carrier.m_6095_());
        // Three squads at one spot; since squad() gathers every free red soldier, the last list
        // holds all of them, more than the bay's eight.
        squad(TankTeam.RED, 0, 8);
        squad(TankTeam.RED, 0, 8);
        List<SoldierEntity> men = squad(TankTeam.RED, 0, 8);
        assertTrue(men.size() > 8);
        assertFalse(men.get(0).m_20329_(mbt), "only carriers take soldiers");
        int aboard = 0;
        // Every soldier tries to board and exactly 8 succeed, so the rest are turned away once the
        // bay is full.
        for (SoldierEntity s : men) if (s.m_20329_(carrier)) aboard++;
        assertEquals(8, aboard);
        game.tick(2);
        SoldierEntity s = carrier.riders().get(0);
        assertTrue(s.m_20145_(), "riders are hidden in the bay");

        // After m_8127_ the soldier must be visible again and stand behind the hull: his z below
        // the carrier's z minus geo().back, the rear of a hull facing +Z.
        s.m_8127_();
        assertFalse(s.m_20145_());
        assertTrue(s.m_20189_() < carrier.m_20189_() - carrier.geo().back, "off behind the ramp: " + s.m_20182_());
    }

    @Test
    void soldiersRefuseFriendlyFireStayAndCostTicketsWhenKilled() {
        // No AI tanks or squads, so only the two squads spawned below take part once the match
        // starts.
        game.run("mtc forces tanks 0");
        game.run("mtc forces squads 0");
        game.run("mtc start");
        MatchManager match = MatchManager.get(level);
        SoldierEntity friend = squad(TankTeam.RED, 10, 10).get(0);
        SoldierEntity foe = squad(TankTeam.BLUE, -10, 10).get(0);

        // The player is on Red, so striking the red soldier with m_5706_ leaves him whole while
        // the blue one is hurt.
        dev.m_5706_(friend);
        assertEquals(friend.m_21233_(), friend.m_21223_(), "no friendly fire");
        dev.m_5706_(foe);
        assertTrue(foe.m_21223_() < foe.m_21233_());

        // Moved 300 blocks from everyone, the blue soldier must still exist after five ticks.
        foe.m_6021_(300.5, ground, 0.5);
        game.tick(5);
        assertFalse(foe.m_213877_(), "soldiers never despawn");
        // Tickets are read just before the kill so the check measures only this death, e.g. 300
        // before gives 298 after.
        int tickets = match.tickets(TankTeam.BLUE);
        foe.m_6469_(dev.m_269291_().outOfWorld(), 100f);
        assertEquals(tickets - 2, match.tickets(TankTeam.BLUE), "a dead soldier costs his side 2 tickets");
    }
}
