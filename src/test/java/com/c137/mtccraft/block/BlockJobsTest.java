/*
 * Works on one flat world per test from PlayerTest and reads results back from the level's
 * MatchManager. Mines are written straight into the level and set off by tanks spawned on them.
 * Flags and HQs go through look, click and held-item input and are broken in creative mode. The
 * flag test also saves the level and opens a new ServerLevel to check that loading a chunk
 * registers its flag again.
 */
package com.c137.mtccraft.block;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.PlayerTest;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankPart;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModBlocks;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mines, flags and HQs placed, set off and removed on flat ground, as a player does it. */
class BlockJobsTest extends PlayerTest {
    private MatchManager match;

    @BeforeEach
    void world() {
        match = MatchManager.get(game.level);
    }

    /**
     * Height 64 sits on the flat ground; the test that removes the block below shows a mine needs
     * that support.
     */
    private BlockPos mine(int x, int z, TankTeam side) {
        BlockPos pos = new BlockPos(x, 64, z);
        game.level.m_7731_(pos, MineBlock.of(ModBlocks.MINE.get(), side), 3);
        return pos;
    }

    /** A tank of that side driven onto the block: it stands there for two ticks. */
    private TankEntity tankOn(BlockPos pos, TankTeam side) {
        TankEntity tank = new TankEntity(ModEntities.TANK.get(), game.level);
        tank.setSpec(TankSpecs.M1A1);
        tank.setTeamSide(side);
        // Adding 0.5 to x and z centres the tank over the mine's block.
        tank.m_7678_(pos.m_123341_() + 0.5, 64, pos.m_123343_() + 0.5, 0f, 0f);
        game.level.m_7967_(tank);
        game.tick(2);
        return tank;
    }

    private List<String> flagNames() {
        return match.flags().stream().map(f -> f.name).toList();
    }

    @Test
    void anEnemyTankOnAMineSetsItOff() {
        BlockPos pos = mine(20, 20, TankTeam.RED);
        TankEntity tank = tankOn(pos, TankTeam.BLUE);
        assertTrue(game.level.m_8055_(pos).m_60795_(), "the mine is gone");
        assertEquals(0, tank.getPartHp(TankPart.TRACKS), "tracks destroyed");
        assertTrue(tank.getHealth() <= tank.getMaxHealth() * 0.65f, "35 % of the hull at least");

        BlockPos loose = mine(-20, 20, TankTeam.RED);
        game.level.m_7471_(loose.m_7495_(), false);
        assertTrue(game.level.m_8055_(loose).m_60795_(), "no ground under it: the mine pops");
    }

    @Test
    void aTankThePlayerDrivesSetsOffAMine() {
        // The tank gets no side of its own here; the player joins red against a blue mine.
        game.run("mtc join red");
        BlockPos pos = mine(0, 16, TankTeam.BLUE);
        TankEntity tank = new TankEntity(ModEntities.TANK.get(), game.level);
        tank.setSpec(TankSpecs.M1A1);
        // The mine is at z 16 and the tank at z 8.5, so it must cover about 7.5 blocks along z.
        tank.m_7678_(0.5, 64, 8.5, 0f, 0f);
        game.level.m_7967_(tank);
        // The look aims at the tank and the right-click boards it; the V presses step through crew
        // seats as in ClientJobsTest, and B starts the engine before space and held W set it
        // moving.
        input("look 0 10", "click right", "key v", "key v", "key v", "key b");
        game.tick(41);
        input("key space", "hold key w");
        // At most 200 ticks, ending as soon as the mine's block is gone.
        for (int i = 0; i < 200 && !game.level.m_8055_(pos).m_60795_(); i++) game.tick();
        assertTrue(game.level.m_8055_(pos).m_60795_(), "the mine under the driven tank is gone");
        assertEquals(0, tank.getPartHp(TankPart.TRACKS), "tracks destroyed");
    }

    @Test
    void aMineSparesItsOwnSideAndMenOnFoot() {
        BlockPos red = mine(20, 20, TankTeam.RED);
        TankEntity own = tankOn(red, TankTeam.RED);
        assertFalse(game.level.m_8055_(red).m_60795_(), "a red tank over a red mine");
        assertEquals(100, own.getPartHp(TankPart.TRACKS));
        own.m_146870_();

        // Both the player and a soldier stand on the mine for two ticks, and neither sets it off.
        dev.m_6021_(20.5, 64, 20.5);
        SoldierEntity man = new SoldierEntity(ModEntities.SOLDIER.get(), game.level);
        man.m_6034_(20.5, 64, 20.5);
        game.level.m_7967_(man);
        game.tick(2);
        assertFalse(game.level.m_8055_(red).m_60795_(), "men on foot walk over it");

        BlockPos open = mine(-20, 20, TankTeam.NONE);
        tankOn(open, TankTeam.RED);
        assertTrue(game.level.m_8055_(open).m_60795_(), "a side-less mine goes off under any tank");

        // The soldier turns blue; the mine's placement hook, called with him as placer, then
        // replaces the red side just written with his.
        man.setup(TankTeam.BLUE, man.getRole(), man.getSquadType(), 1, 0);
        BlockPos laid = new BlockPos(0, 64, 30);
        game.level.m_7731_(laid, MineBlock.of(ModBlocks.MINE.get(), TankTeam.RED), 3);
        ModBlocks.MINE.get().m_6402_(game.level, laid, game.level.m_8055_(laid), man, ItemStack.f_41583_);
        assertEquals(TankTeam.BLUE, MineBlock.sideOf(game.level.m_8055_(laid)), "a soldier lays it for his side");
    }

    @Test
    void flagsAreNamedWhenPlacedAndDroppedWhenBroken() {
        ItemStack flags = hold(ModItems.FLAG.get(), 3);
        // Yaw 0 and 180 at pitch 45 land the flags at z 2 and z -2, named A and B in placement
        // order; one of the three stays in hand.
        input("look 0 45", "click right", "look 180 45", "click right");
        assertEquals(List.of("A", "B"), flagNames());
        assertEquals(new BlockPos(0, 64, 2), match.flagAt(new BlockPos(0, 64, 2)).pos);
        assertEquals(1, flags.m_41613_());

        // In creative mode a left click breaks the block being looked at, so the flag goes without
        // a tool.
        game.run("gamemode creative");
        input("look 0 45", "click left");
        assertTrue(game.level.m_8055_(new BlockPos(0, 64, 2)).m_60795_());
        assertEquals(List.of("B"), flagNames());
        input("look 90 45", "click right");
        // With A freed, the third flag takes the name A again but is listed after B, in the order
        // the flags were registered.
        assertEquals(List.of("B", "A"), flagNames(), "the first free name again");

        // The flag record is cleared, then reading a block in a new ServerLevel loads that chunk;
        // only the flag at (0, 64, -2) is expected, since only its chunk is read.
        match.clearFlags();
        game.level.save();
        ServerLevel again = new ServerLevel(game.server, Level.f_46428_, null);
        again.m_8055_(new BlockPos(0, 64, -2));
        List<BlockPos> loaded = MatchManager.get(again).flags().stream().map(f -> f.pos).toList();
        assertEquals(List.of(new BlockPos(0, 64, -2)), loaded, "the flag in a loaded chunk registers again");
    }

    @Test
    void anHqNeedsASideAndThereIsOnePerSide() {
        ItemStack hq = hold(ModItems.HQ.get(), 1);
        input("look 0 45", "click right");
        // With no team the placement is refused with this bar message, and nothing is recorded for
        // red.
        assertEquals("[actionbar] Join a team before placing an HQ", said());
        assertNull(match.hq(TankTeam.RED));

        game.run("mtc join red");
        input("click right");
        BlockPos at = new BlockPos(0, 64, 2);
        assertEquals(at, match.hq(TankTeam.RED));
        assertEquals(TankTeam.RED, HqBlock.sideOf(game.level.m_8055_(at)));
        assertEquals(at.m_7494_(), match.base(TankTeam.RED), "the base moves onto a new HQ");
        assertEquals(1f, match.hqHealth(TankTeam.RED));
        assertTrue(hq.m_41619_());

        // A second HQ for red is refused with the first one's position, and the block at z -2
        // stays empty.
        hold(ModItems.HQ.get(), 1);
        input("look 180 45", "click right");
        assertEquals("[actionbar] Your team already has an HQ at 0, 64, 2", said());
        assertTrue(game.level.m_8055_(new BlockPos(0, 64, -2)).m_60795_());

        HqBlockEntity hull = (HqBlockEntity) game.level.m_7702_(at);
        assertEquals(HqBlockEntity.maxHp(), hull.hp());
        game.run("gamemode creative");
        input("look 0 45", "click left");
        assertNull(match.hq(TankTeam.RED), "broken: no HQ on record");
        // Breaking the HQ cleared the record, so a new HQ for red is allowed at z -2, placed from
        // the stack the refused attempt left in hand.
        input("look 180 45", "click right");
        assertEquals(new BlockPos(0, 64, -2), match.hq(TankTeam.RED));
    }
}
