/*
 * Exercises the mod's items through PlayerTest's helpers. hold puts a stack in the hand, input
 * sends view and click strings for the player dev, and said gives the reply text that is checked
 * against action-bar lines. Each test then reads the level's entities through all, along with
 * stack counts and tank state. Several tests start from tankAhead, which places an M1A1 with its
 * spawner and returns the first tank in the level, so they rely on it being the only one.
 */
package com.c137.mtccraft.item;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.PlayerTest;
import com.c137.mtccraft.block.MineBlock;
import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.ShellType;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierRole;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankPart;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The mod's items used as a player uses them: in hand, aimed with the view, clicked, on flat ground. */
class ItemJobsTest extends PlayerTest {
    private <T extends Entity> List<T> all(Class<T> type) {
        // Filters every entity in the level by class, in the level's own order; the tests' get(0)
        // and get(1) depend on that order.
        return game.level.entities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A tank on the ground 3 blocks ahead of the player (south), placed with its spawner. */
    private TankEntity tankAhead() {
        hold(ModItems.spawnerFor(TankSpecs.M1A1), 1);
        // Pitch 30 looks down at the ground ahead, where the click places the tank.
        input("look 0 30", "click right");
        return all(TankEntity.class).get(0);
    }

    @Test
    void tankSpawnersPlaceTheirVehicleWhereThePlayerClicks() {
        // A give command is used instead of hold, and the single click must use up that spawner.
        game.run("give mtccraft:tank_m1a1");
        input("look 0 30", "click right");
        TankEntity tank = all(TankEntity.class).get(0);
        assertEquals(TankSpecs.M1A1, tank.getSpec());
        assertSame(ModEntities.TANK.get(), tank.m_6095_());
        assertEquals(new BlockPos(0, 64, 3), tank.m_20183_(), "on the clicked face");
        assertTrue(dev.m_21205_().m_41619_(), "the spawner is used up");

        dev.m_6021_(40.5, 64, 0.5);
        // There is no look input, so the pitch of 30 from before is reused. The M113 spawner makes
        // a CARRIER entity type, not TANK, and it is the second tank listed.
        hold(ModItems.spawnerFor(TankSpecs.M113), 1);
        input("click right");
        assertEquals(2, all(TankEntity.class).size());
        assertSame(ModEntities.CARRIER.get(), all(TankEntity.class).get(1).m_6095_());

        dev.m_6021_(-40.5, 64, 0.5);
        // A stone row at z=5 from x -44 to -37 covers the column ahead of the player at x -40.5,
        // so the T72 has no room.
        for (int x = -44; x <= -37; x++) game.level.m_7731_(new BlockPos(x, 64, 5), Blocks.f_50069_.m_49966_(), 3);
        ItemStack t72 = hold(ModItems.spawnerFor(TankSpecs.T72), 1);
        input("click right");
        assertEquals(2, all(TankEntity.class).size(), "a wall in the way: no tank");
        assertEquals(1, t72.m_41613_(), "and the spawner is kept");

        dev.m_6021_(-80.5, 64, 0.5);
        // In creative, at a spot without the wall, the spawn succeeds and the stack still holds 1.
        game.run("gamemode creative");
        input("click right");
        assertEquals(3, all(TankEntity.class).size());
        assertEquals(1, t72.m_41613_(), "creative keeps the spawner");
    }

    @Test
    void shellsGivenToATankGoIntoItsRackEvenPastFull() {
        TankEntity tank = tankAhead();
        dev.m_6021_(0.5, 64, -3.5);
        for (ShellType type : ShellType.values()) {
            // AP and HE get their own items, and every other type maps to the HEAT shell item.
            ItemStack shells = hold(type == ShellType.AP ? ModItems.SHELL_AP.get()
                    : type == ShellType.HE ? ModItems.SHELL_HE.get() : ModItems.SHELL_HEAT.get(), 3);
            input("look 0 10", "click right");
            // A full rack plus one: each handed shell is taken even past full, and the stack of 3
            // drops to 2.
            assertEquals(TankSpecs.M1A1.fullRack(type) + 1, tank.getAmmo(type), type.name());
            assertEquals(2, shells.m_41613_());
        }
        assertNull(dev.m_20202_(), "handing shells over is not boarding");
    }

    @Test
    void aJerryCanRefuelsATankThatIsNotFull() {
        TankEntity tank = tankAhead();
        dev.m_6021_(0.5, 64, -3.5);
        ItemStack cans = hold(ModItems.JERRY_CAN.get(), 2);
        input("look 0 10", "click right");
        // At full fuel the click does nothing and both cans stay.
        assertEquals(2, cans.m_41613_(), "a full tank takes no fuel");
        assertEquals(TankEntity.FUEL_MAX, tank.getFuel());

        // Fuel is set to 50 by writing the saved tag and loading it back; one can then adds 25,
        // giving 75 and the 75% reply.
        CompoundTag tag = tank.m_20240_(new CompoundTag());
        tag.m_128350_("Fuel", 50f);
        tank.m_20258_(tag);
        input("click right");
        assertEquals(75f, tank.getFuel());
        assertEquals(1, cans.m_41613_());
        assertEquals("[actionbar] Refuelled: 75%", said());
    }

    @Test
    void aWrenchMendsTheWorstModuleThenTheHullWithACooldown() {
        TankEntity tank = tankAhead();
        dev.m_6021_(0.5, 64, -3.5);
        tank.takeMineHit();
        hold(ModItems.WRENCH.get(), 1);
        // Two clicks within one input call: the 20-tick cooldown lets only one repair through, so
        // the tracks read 20.
        input("look 0 10", "click right", "click right");
        assertEquals(20, tank.getPartHp(TankPart.TRACKS), "one repair within the 20-tick cooldown");
        assertEquals("[actionbar] Repaired Tracks: 20/100", said());

        // Four more repairs 20 ticks apart add 20 each: 20 + 4 × 20 = 100.
        for (int i = 0; i < 4; i++) {
            game.tick(20);
            input("click right");
        }
        assertEquals(100, tank.getPartHp(TankPart.TRACKS));
        float hull = tank.getHealth();
        // With the tracks whole, the next repair goes to the hull, adding 5% of maximum health.
        game.tick(20);
        input("click right");
        assertEquals(hull + tank.getMaxHealth() * 0.05f, tank.getHealth(), 1e-3, "then 5 % of the hull");
        assertTrue(said().startsWith("[actionbar] Hull repaired"), said());
    }

    @Test
    void theRifleFiresEightRoundsThenReloads() {
        SoldierEntity target = new SoldierEntity(ModEntities.SOLDIER.get(), game.level);
        // The target stands 4 blocks ahead on the player's line of sight at pitch 0.
        target.m_6034_(0.5, 64, 4.5);
        game.level.m_7967_(target);
        ItemStack rifle = hold(ModItems.RIFLE.get(), 1);
        input("look 0 0", "click right");
        // One hit takes about 5 health, within 0.5, and the magazine count is kept in the stack's
        // tag under Mag.
        assertEquals(target.m_21233_() - 5f, target.m_21223_(), 0.5f);
        assertEquals(7, rifle.m_41783_().m_128451_("Mag"));
        assertEquals("[actionbar] 7/8", said());
        // A second click in the same tick falls inside the 8-tick gap and fires nothing.
        input("click right");
        assertEquals(7, RifleItem.rounds(rifle), "8 ticks between shots");

        target.m_146870_();
        // Seven more shots, 8 ticks apart, empty the magazine from 7 to 0; the reply turns to
        // Reloading… and rounds already reads 8.
        for (int i = 0; i < 7; i++) {
            game.tick(8);
            input("click right");
        }
        assertEquals("[actionbar] Reloading…", said());
        assertEquals(8, RifleItem.rounds(rifle));
        // At 30 ticks the reload still blocks fire; at 40 a shot goes out and the magazine shows
        // 7/8.
        game.tick(30);
        input("click right");
        assertEquals("[actionbar] Reloading…", said(), "no shot during the 40-tick reload");
        game.tick(10);
        input("click right");
        assertEquals("[actionbar] 7/8", said());
    }

    @Test
    void firearmsAreNotFiredFromAVehicle() {
        TankEntity tank = tankAhead();
        // The interaction puts the player on the tank, which is checked two ticks later.
        tank.m_6096_(dev, InteractionHand.MAIN_HAND);
        game.tick(2);
        assertSame(tank, dev.m_20202_());
        ItemStack rifle = hold(ModItems.RIFLE.get(), 1);
        input("click right");
        // Neither weapon fires: no round is recorded on the rifle stack, the rocket stays in the
        // inventory and no shell exists.
        assertFalse(rifle.m_41782_(), "no round fired");
        hold(ModItems.BAZOOKA.get(), 1);
        dev.m_150109_().m_36054_(new ItemStack(ModItems.ROCKET.get(), 1));
        input("click right");
        assertEquals(1, dev.m_150109_().m_18947_(ModItems.ROCKET.get()));
        assertTrue(all(ShellEntity.class).isEmpty());
    }

    @Test
    void theBazookaFiresARocketFromTheInventory() {
        hold(ModItems.BAZOOKA.get(), 1);
        dev.m_150109_().m_36054_(new ItemStack(ModItems.ROCKET.get(), 1));
        input("look 0 -5", "click right");
        // The rocket is a HEAT shell owned by the player, and the only rocket in the inventory is
        // used up.
        ShellEntity rocket = all(ShellEntity.class).get(0);
        assertEquals(ShellType.HEAT, rocket.getShellType());
        assertSame(dev, rocket.m_19749_());
        assertEquals(0, dev.m_150109_().m_18947_(ModItems.ROCKET.get()));

        // 78 ticks after the shot, a click still falls within the reload and gets no reply; the
        // next click, with no rockets left, reports that.
        game.tick(78);
        input("click right");
        assertTrue(dev.messages.isEmpty(), "still reloading");
        input("click right");
        assertEquals("[actionbar] No rockets", said());
        game.run("gamemode creative");
        input("click right");
        // Creative fires a further shell with an empty inventory.
        assertTrue(all(ShellEntity.class).stream().anyMatch(s -> s != rocket), "creative fires without rockets");
    }

    @Test
    void aMineIsDugInOverThreeSecondsOfHeldUse() {
        game.run("mtc join red");
        ItemStack mines = hold(ModItems.MINE.get(), 3);
        BlockPos at = new BlockPos(0, 64, 2);
        // Pitch 45 aims at the ground block (0,64,2). After 58 ticks the player is still using the
        // item and nothing is laid; one more tick and the release leave a Red mine there and two
        // in the stack.
        input("look 0 45", "hold click right");
        game.tick(58);
        assertTrue(dev.m_6117_());
        assertTrue(game.level.m_8055_(at).m_60795_());
        game.tick();
        input("release click right");
        assertEquals(TankTeam.RED, MineBlock.sideOf(game.level.m_8055_(at)), "laid by a red player");
        assertEquals(2, mines.m_41613_());

        // Facing yaw 90, releasing after 30 ticks lays nothing at (-2,64,0).
        input("look 90 45", "hold click right");
        game.tick(30);
        input("release click right");
        assertFalse(dev.m_6117_());
        assertTrue(game.level.m_8055_(new BlockPos(-2, 64, 0)).m_60795_(), "let go early: nothing laid");
        // Turning the view up in the middle of use ends the use, so this attempt lays nothing and
        // the stack stays at 2.
        input("hold click right");
        game.tick(10);
        input("look 90 -30");
        game.tick(10);
        assertFalse(dev.m_6117_(), "looking away stops the digging");
        input("release click right");
        assertEquals(2, mines.m_41613_());

        // With no side and in creative, a sneaking click lays a mine at once behind the player at
        // (0,64,-1), with side NONE.
        game.run("mtc leave");
        game.run("gamemode creative");
        input("look 180 45", "hold key shift", "click right", "release key shift");
        BlockPos quick = new BlockPos(0, 64, -1);
        assertEquals(TankTeam.NONE, MineBlock.sideOf(game.level.m_8055_(quick)), "creative sneaking lays it at once");
        assertFalse(game.level.m_8055_(quick).m_60795_());
    }

    @Test
    void aCrouchingPlayerCallsMortarFireThroughTheSpyglass() {
        hold(Items.f_151059_, 1);
        // Crouched with the spyglass and with no side, the click gets no reply at all.
        input("hold key shift", "look 0 20", "click right");
        assertTrue(dev.messages.isEmpty(), "no side, no fire call");
        game.run("mtc join red");
        input("click right");
        // On Red but with no mortar soldier present, the call is refused with a reply.
        assertEquals("[actionbar] No mortar crews available", said());

        SoldierEntity crew = new SoldierEntity(ModEntities.SOLDIER.get(), game.level);
        // A Red mortar soldier is added and given 20 ticks before the call is accepted; a second
        // call on the same spot is refused as a repeat.
        crew.setup(TankTeam.RED, SoldierRole.MORTAR, SquadType.values()[0], 1, 0);
        crew.m_6034_(0.5, 64, -60.5);
        game.level.m_7967_(crew);
        game.tick(20);
        input("click right");
        assertEquals("[actionbar] Fire mission accepted", said());
        input("click right");
        assertEquals("[actionbar] Fire mission already on that spot", said());
        // Standing, the click is a plain spyglass use, so the expected reply is still the one from
        // the crouched call.
        input("release key shift", "click right");
        assertEquals("[actionbar] Fire mission already on that spot", said(), "standing: a plain spyglass");
    }

    @Test
    void theCreativeTabListsEveryItemButTheMortarWhichHasNoUse() {
        List<Item> tab = ModItems.TAB.get().displayItems().stream().map(ItemStack::m_41720_).toList();
        List<Item> items = ModItems.ITEMS.getEntries().stream().map(r -> (Item) r.get()).toList();
        // The tab has one item fewer than the registry: every item except the mortar.
        assertEquals(items.size() - 1, tab.size());
        assertTrue(tab.containsAll(items.stream().filter(i -> i != ModItems.MORTAR.get()).toList()));
        assertFalse(tab.contains(ModItems.MORTAR.get()));

        // The mortar is a plain Item; using it, aimed down or up, keeps the stack and leaves the
        // player as the only entity.
        assertSame(Item.class, ModItems.MORTAR.get().getClass());
        ItemStack mortar = hold(ModItems.MORTAR.get(), 1);
        input("look 0 30", "click right", "look 0 -10", "click right");
        assertEquals(1, mortar.m_41613_());
        assertEquals(List.of(dev), game.level.entities());
    }
}
