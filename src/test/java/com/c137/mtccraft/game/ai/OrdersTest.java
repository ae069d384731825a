/*
 * Drives player orders through the real client-to-server path and checks that Red's units act on
 * them. Each test gets a fresh game from AiJobsTest.arena, starts a match and spawns one Red tank
 * and one rifle squad. The fields hold these until the game is stopped after the test. The order
 * helper packs entity ids into a SquadOrderPacket, sends it on the mod channel and ticks once.
 * Tests then poll with tickUntil and inspect the server entities, the client copy of the tank and
 * the action-bar lines collected in the player's messages.
 */
package com.c137.mtccraft.game.ai;

import static com.c137.mtccraft.game.ai.AiJobsTest.RED;
import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierRole;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder.Type;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.SquadOrderPacket;
import com.c137.mtccraft.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A player's orders from the tactical map, sent as the screen sends them (a SquadOrderPacket from
 * the client), reaching Red's AI tank and rifle squad and changing what they do.
 */
class OrdersTest {
    private Launcher game;
    private MatchManager match;
    private TankEntity tank;
    private List<SoldierEntity> squad;

    @BeforeEach
    void forces() {
        game = AiJobsTest.arena(-100, 100, 0);
        match = MatchManager.get(game.level);
        // Both forces counts are set to 0 before the match starts; the tank and squad spawned
        // below are the units the tests order.
        game.run("mtc forces tanks 0");
        game.run("mtc forces squads 0");
        game.run("mtc start");
        game.player.m_6021_(-80.5, 64, 30.5);
        tank = match.spawnTank(game.level, RED, match.base(RED), 14, TankSpecs.DEFAULT);
        int id = match.spawnSquad(game.level, RED, SquadType.RIFLE, match.squadYard(RED, 0));
        // The squad is read from Forces only after 20 ticks, and the assertion below keeps the
        // tests' squad.get(0) from failing on an empty list.
        game.tick(20);
        squad = Forces.of(game.level).squad(id);
        assertFalse(squad.isEmpty());
    }

    @AfterEach
    void end() {
        game.stop();
    }

    /** What the tactical map sends for a right click or an order key. */
    private void order(List<? extends Entity> units, Type type, BlockPos pos, int target) {
        // The packet carries entity ids, the same values clientTank uses to find the tank on the
        // client level.
        List<Integer> ids = new ArrayList<>();
        for (Entity e : units) ids.add(e.m_19879_());
        // Cleared first so that message checks after a call see only the reply to this order.
        game.player.messages.clear();
        ModNetwork.CHANNEL.sendToServer(new SquadOrderPacket(ids, type, pos, target));
        // One tick lets the server handle the packet before the caller asserts on unit state.
        game.tick();
    }

    private List<Entity> all() {
        // Squad members come first and the tank last; the hold check compares positions by index,
        // so this order must stay the same between calls. A new list is built each time, so the
        // squad field is never changed.
        List<Entity> out = new ArrayList<>(squad);
        out.add(tank);
        return out;
    }

    private boolean tickUntil(BooleanSupplier done, int max) {
        // Stops as soon as the condition holds or after max ticks; the final check is returned, so
        // a condition met on the last tick still counts.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) game.tick();
        return done.getAsBoolean();
    }

    private static double flat(Entity e, Vec3 p) {
        // Distance in x and z only: the MOVE goal below is at y 90 while units stand at 64, so a
        // 3D distance would never drop under 26.
        return Math.hypot(e.m_20185_() - p.f_82479_, e.m_20189_() - p.f_82481_);
    }

    private TankEntity clientTank() {
        // Reads the tank as the client level has it, to check that order state reaches the client.
        return (TankEntity) game.client.f_91073_.m_6815_(tank.m_19879_());
    }

    @Test
    void moveHoldCaptureFollowAndClearReachTheUnits() {
        BlockPos to = new BlockPos(-60, 90, -40);
        order(all(), Type.MOVE, to, -1);
        // The reply counts every ordered unit: the squad size plus one for the tank.
        assertTrue(game.player.messages.contains("[actionbar] " + all().size() + " units: Move"), game.player.messages.toString());
        // The client copy is read only after a further tick past the one in order.
        game.tick();
        assertEquals(Type.MOVE, clientTank().getOrderType());
        assertEquals(64, clientTank().getOrderPos().m_123342_(), "a move is snapped to the ground");
        Vec3 goal = Vec3.m_82539_(to);
        // Up to 900 ticks for the tank to get within 12 blocks and the first soldier within 6
        // blocks of the goal, by flat distance.
        assertTrue(tickUntil(() -> flat(tank, goal) < 12 && flat(squad.get(0), goal) < 6, 900), "did not move");

        // HOLD, FOLLOW and CLEAR carry no target, so -1 and a fixed position are sent.
        order(all(), Type.HOLD, BlockPos.f_121853_, -1);
        // Stragglers first close up on their places; once nobody moved for 20 ticks, all stay.
        List<Vec3> held = all().stream().map(Entity::m_20182_).toList();
        // At most 10 rounds of 20 ticks; the wait ends once no unit moved 0.5 blocks or more in a
        // round, and held then has the positions to keep.
        for (int i = 0; i < 10; i++) {
            List<Vec3> before = held;
            game.tick(20);
            held = all().stream().map(Entity::m_20182_).toList();
            double moved = 0;
            for (int k = 0; k < held.size(); k++) moved = Math.max(moved, held.get(k).m_82554_(before.get(k)));
            if (moved < 0.5) break;
        }
        // After 100 more ticks each unit must still be within 2.5 blocks of its held position.
        game.tick(100);
        for (int i = 0; i < held.size(); i++)
            assertTrue(all().get(i).m_20182_().m_82554_(held.get(i)) < 2.5, "did not hold: " + all().get(i));

        MatchManager.Flag flag = match.flags().get(0);
        order(all(), Type.CAPTURE, flag.pos, -1);
        // The capture counts as done when the first flag's owner becomes RED, within 1500 ticks.
        assertTrue(tickUntil(() -> flag.owner == RED, 1500), "flag not taken");
        // Each brain drops it when it next thinks: a tank or soldier alone thinks every 20 to 24 ticks.
        assertTrue(tickUntil(() -> !tank.hasOrder() && !squad.get(0).hasOrder(), 60), "a done capture order stays");

        order(List.of(tank), Type.FOLLOW, BlockPos.f_121853_, -1);
        // Only the tank follows, and it must come within 16 blocks of the player in 900 ticks.
        assertTrue(tickUntil(() -> tank.m_20270_(game.player) < 16, 900), "did not follow");

        order(all(), Type.CLEAR, BlockPos.f_121853_, -1);
        game.tick();
        // CLEAR must drop the order on the tank and on every squad member on the server, and one
        // tick later on the client copy.
        assertFalse(tank.hasOrder() || squad.stream().anyMatch(SoldierEntity::hasOrder));
        assertNull(clientTank().getOrderType());
    }

    @Test
    void attacksNeedASeenEnemyAndFireMissionsCallTheMortars() {
        int y = AiJobsTest.ground(game);
        // A stone wall at x=20, 17 blocks wide and 5 high above the ground, with the Blue tank
        // placed beyond it at x 30.5.
        for (int z = -8; z <= 8; z++) for (int h = 1; h <= 5; h++)
            game.level.m_7731_(new BlockPos(20, y + h, z), Blocks.f_50069_.m_49966_(), 3);
        TankEntity enemy = new TankEntity(ModEntities.vehicleFor(TankSpecs.DEFAULT), game.level);
        enemy.setSpec(TankSpecs.DEFAULT);
        enemy.setTeamSide(TankTeam.BLUE);
        enemy.m_7678_(30.5, y + 1, 0.5, 90f, 0f);
        game.level.m_7967_(enemy);
        game.tick(20);
        // With the wall up the attack is refused, and the player gets no action-bar reply.
        order(List.of(tank), Type.ATTACK, enemy.m_20183_(), enemy.m_19879_());
        assertFalse(tank.hasOrder(), "an attack on an unseen tank was taken");
        assertTrue(game.player.messages.isEmpty());

        // Out of the wall's shadow, the enemy is seen and the attack goes through.
        for (int z = -8; z <= 8; z++) for (int h = 1; h <= 5; h++) game.level.m_7471_(new BlockPos(20, y + h, z), false);
        // The tank is sent to x=-10 and ticked for up to 600 ticks until Red's vision reports the
        // enemy; hp is taken first so that any later drop counts as a hit.
        order(List.of(tank), Type.MOVE, new BlockPos(-10, y, 0), -1);
        float hp = enemy.getHealth();
        assertTrue(tickUntil(() -> VisionSystem.get(game.level).isSeenBy(RED, enemy), 600));
        order(List.of(tank), Type.ATTACK, enemy.m_20183_(), enemy.m_19879_());
        // The order is checked on the server tank right away, without waiting for the client.
        assertEquals(Type.ATTACK, tank.getOrderType());
        assertTrue(tickUntil(() -> enemy.getHealth() < hp, 400), "the ordered target was not hit");

        // A fire mission is no unit order: it goes to the mortars, three rounds a crew.
        int id = match.spawnSquad(game.level, RED, SquadType.MORTAR, match.squadYard(RED, 1));
        game.tick(20);
        // Only soldiers with the MORTAR role count as crews, and each is expected to fire three
        // rounds.
        int crews = (int) Forces.of(game.level).squad(id).stream().filter(s -> s.getRole() == SoldierRole.MORTAR).count();
        // Fire missions are sent with an empty unit list. The target at x=300 gets the range
        // refusal, and the one at (-20, 40) is accepted.
        order(List.of(), Type.FIRE_MISSION, new BlockPos(300, y, 0), -1);
        assertTrue(game.player.messages.contains("[actionbar] Target out of mortar range"), game.player.messages.toString());
        order(List.of(), Type.FIRE_MISSION, new BlockPos(-20, y, 40), -1);
        assertTrue(game.player.messages.contains("[actionbar] Fire mission accepted"), game.player.messages.toString());
        // A one-element array lets the listener lambda count shells whose owner is a soldier; stop
        // removes the listener after 160 ticks.
        int[] rounds = {0};
        Runnable stop = AiJobsTest.listen(EntityJoinLevelEvent.class, e -> {
            if (e.getEntity() instanceof ShellEntity s && s.m_19749_() instanceof SoldierEntity) rounds[0]++;
        });
        // Kept under the 300 that the AI banks into its base upgrade.
        match.setSupply(RED, 200);
        game.tick(160);
        stop.run();
        assertEquals(3 * crews, rounds[0]);
        // Supply starts at 200, gains income eight times over the 160 ticks and pays 3 per round;
        // with 2 crews that is 200 + 8 × income − 18.
        assertEquals(200 + 8 * match.income(RED) - 3 * 3 * crews, match.supply(RED), 0.01, "three supply a round");

        // A player on no side commands nothing.
        game.run("mtc leave");
        order(List.of(tank), Type.HOLD, BlockPos.f_121853_, -1);
        // After leaving, the HOLD order is ignored and the tank keeps the ATTACK order from
        // before.
        assertEquals(Type.ATTACK, tank.getOrderType());
    }
}
