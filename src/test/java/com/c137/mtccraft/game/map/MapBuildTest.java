package com.c137.mtccraft.game.map;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModBlocks;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/**
 * The battlefield as a player gets it: a world made from the mod's world preset adopts the map its
 * generator drew, and {@code /mtc map build} builds one on flat ground. Either way the blocks follow
 * the layout, and the finished map has both HQs, the flags and both bases.
 */
class MapBuildTest {

    @Test
    void battlefieldWorldAdoptsTheGeneratedMapAndFinishesIt() {
        long seed = 9_172L;
        Launcher game = Launcher.start(new Launcher.Settings("normandy", seed));
        try {
            ServerLevel level = game.level;
            BattlefieldData d = BattlefieldData.get(level);
            // Server start: the generator's ground is adopted, the structures come next.
            assertEquals(MapBuilder.STRUCTURES, d.phase);
            assertEquals(BattlefieldGenerator.origin(), d.origin);
            // The world rules: mob spawning, fire, weather, block and entity drops, insomnia,
            // patrols, traders and wardens off; no random ticks.
            GameRules rules = game.server.m_129900_();
            for (GameRules.Key<GameRules.BooleanValue> key : List.of(GameRules.f_46134_, GameRules.f_46131_,
                    GameRules.f_46150_, GameRules.f_46136_, GameRules.f_46137_, GameRules.f_46155_,
                    GameRules.f_46124_, GameRules.f_46125_, GameRules.f_220347_)) {
                assertFalse(rules.m_46170_(key).m_46223_(), key.m_46328_());
            }
            assertEquals(0, rules.m_46170_(GameRules.f_46143_).m_46288_());
            // The generator drew the layout of the world seed.
            MapLayout layout = new MapLayout(MapDef.NORMANDY, BattlefieldGenerator.origin(), seed);
            assertColumnsFollowLayout(level, layout);
            // Outside the map there is no ground.
            assertTrue(level.m_8055_(new BlockPos(layout.half + 40, 60, 0)).m_60795_());

            // No ground is written: the build goes straight on with the structures.
            assertFalse(buildToTheEnd(game, d).contains(MapBuilder.TERRAIN));
            assertFinished(game, layout);
            // Adopting happens once: a built world is left alone, and rules changed since stay changed.
            rules.m_46170_(GameRules.f_46143_).m_151489_(3, game.server);
            MapBuilder.startFromGenerator(level);
            assertEquals(BattlefieldData.DONE, d.phase);
            assertEquals(3, rules.m_46170_(GameRules.f_46143_).m_46288_());
        } finally {
            game.stop();
        }
    }

    @Test
    void buildCommandBuildsEasternOnFlatGround() {
        Launcher game = Launcher.start(Launcher.Settings.flat());
        try {
            ServerLevel level = game.level;
            BattlefieldData d = BattlefieldData.get(level);
            // A flat world has no generated map to adopt, and its rules are left as they are.
            assertEquals(-1, d.phase);
            assertEquals(3, game.server.m_129900_().m_46170_(GameRules.f_46143_).m_46288_());

            assertEquals(1, game.run("mtc map build eastern 31"));
            MapLayout layout = d.layout();
            assertEquals(MapDef.EASTERN, layout.def);
            assertEquals(31L, layout.seed);
            // The map stands where the command was run, its ground never below two over sea level.
            assertEquals(new BlockPos(0, level.m_5736_() + 2, 0), layout.origin);
            assertEquals(0, game.server.m_129900_().m_46170_(GameRules.f_46143_).m_46288_());
            // The ground first; the HQs, flags and chat line below show the later steps ran.
            assertTrue(buildToTheEnd(game, d).contains(MapBuilder.TERRAIN));
            assertTrue(game.player.messages.contains("[actionbar] Planning the map…"));
            assertTrue(game.player.messages.stream().anyMatch(m -> m.startsWith("[actionbar] Building map: ")));
            assertColumnsFollowLayout(level, layout);
            assertFinished(game, layout);
        } finally {
            game.stop();
        }
    }

    /** Ticks until the build is over; returns the phases seen between ticks. */
    private static Set<Integer> buildToTheEnd(Launcher game, BattlefieldData d) {
        Set<Integer> phases = new TreeSet<>();
        long end = System.nanoTime() + 300_000_000_000L;
        while (d.isBuilding() && System.nanoTime() < end) {
            phases.add(d.phase);
            game.tick();
        }
        assertEquals(BattlefieldData.DONE, d.phase);
        assertNotNull(d.builtLayout());
        return phases;
    }

    /** HQ blocks registered for both sides, a flag block per layout flag, both bases, the chat line. */
    private static void assertFinished(Launcher game, MapLayout l) {
        MatchManager match = MatchManager.get(game.level);
        for (TankTeam side : List.of(TankTeam.RED, TankTeam.BLUE)) {
            BlockPos hq = match.hq(side);
            assertNotNull(hq, side + " HQ");
            assertTrue(game.level.m_8055_(hq).m_60713_(ModBlocks.HQ.get()));
            MapLayout.Site site = side == TankTeam.RED ? l.redBase : l.blueBase;
            // The HQ stands in its compound; the base is the compound's centre on the ground.
            assertTrue(Math.abs(hq.m_123341_() - l.origin.m_123341_() - site.x()) < 24);
            assertTrue(Math.abs(hq.m_123343_() - l.origin.m_123343_() - site.z()) < 24);
            BlockPos base = match.base(side);
            assertEquals(l.origin.m_123341_() + (int) Math.floor(site.x()), base.m_123341_());
            assertEquals(l.origin.m_123343_() + (int) Math.floor(site.z()), base.m_123343_());
        }
        assertEquals(l.flags.size(), match.flags().size());
        for (MatchManager.Flag f : match.flags()) {
            assertTrue(game.level.m_8055_(f.pos).m_60713_(ModBlocks.FLAG.get()), f.name);
            // Poles stand off the roads.
            assertTrue(l.roadDistance(f.pos.m_123341_() - l.origin.m_123341_() + 0.5,
                    f.pos.m_123343_() - l.origin.m_123343_() + 0.5) > 3.5, f.name);
        }
        assertTrue(game.player.messages.contains("[chat] Map build finished"));
    }

    /** A road, a river and a forest column of the layout, as the level holds them. */
    private static void assertColumnsFollowLayout(ServerLevel level, MapLayout l) {
        MapTerrain t = new MapTerrain(l);
        int oy = l.origin.m_123342_();
        int[] road = find(t, l.roads.stream().filter(r -> r.kind() == MapLayout.RoadKind.ROAD)
                .flatMap(r -> r.points().stream()).toList(), MapTerrain.ROAD);
        BlockPos top = at(l, road, oy + t.heightAt(road[0], road[1]));
        assertTrue(Set.of(Blocks.f_49994_, Blocks.f_50546_, Blocks.f_50334_, Blocks.f_220864_)
                .contains(level.m_8055_(top).m_60734_()), "road surface " + top);
        assertTrue(level.m_8055_(top.m_7494_()).m_60795_());

        int[] river = find(t, l.rivers.stream().flatMap(r -> r.points().stream()).toList(), MapTerrain.RIVER);
        assertTrue(l.waterDistance(river[0] + 0.5, river[1] + 0.5) < 0);
        int bed = oy + t.heightAt(river[0], river[1]);
        assertTrue(bed <= oy - 3);
        assertTrue(Set.of(Blocks.f_49994_, Blocks.f_49992_, Blocks.f_50129_)
                .contains(level.m_8055_(at(l, river, bed)).m_60734_()), "river bed");
        for (int y = bed + 1; y <= oy - 2; y++) assertTrue(level.m_8055_(at(l, river, y)).m_60713_(Blocks.f_49990_));
        assertTrue(level.m_8055_(at(l, river, oy - 1)).m_60795_());
        BlockPos wet = at(l, river, 0);
        assertEquals(oy - 1, level.m_6924_(Heightmap.Types.WORLD_SURFACE, wet.m_123341_(), wet.m_123343_()));
        assertEquals(bed + 1, level.m_6924_(Heightmap.Types.OCEAN_FLOOR, wet.m_123341_(), wet.m_123343_()));

        // A forest: forest floor under it and trees in it.
        MapLayout.Forest f = l.forests.get(0);
        int[] wood = find(t, List.of(new Vec3(f.x(), 0, f.z())), MapTerrain.WOODS);
        Block floor = level.m_8055_(at(l, wood, oy + t.heightAt(wood[0], wood[1]))).m_60734_();
        assertTrue(Set.of(Blocks.f_50440_, Blocks.f_50599_, Blocks.f_50546_, Blocks.f_50127_).contains(floor));
        int trunks = 0;
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                int[] c = {wood[0] + dx, wood[1] + dz};
                if (level.m_8055_(at(l, c, oy + t.heightAt(c[0], c[1]) + 1)).m_204336_(BlockTags.f_13106_)) trunks++;
            }
        }
        assertTrue(trunks > 0, "no tree in the forest");
    }

    /** The first unreserved column of that kind within 6 blocks of one of the points. */
    private static int[] find(MapTerrain t, List<Vec3> points, byte kind) {
        for (Vec3 p : points) {
            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    int x = (int) Math.floor(p.f_82479_) + dx, z = (int) Math.floor(p.f_82481_) + dz;
                    if (t.inside(x, z) && t.kindAt(x, z) == kind && !t.reserved[t.idx(x, z)]) return new int[]{x, z};
                }
            }
        }
        return fail("no column of kind " + kind);
    }

    private static BlockPos at(MapLayout l, int[] c, int y) {
        return new BlockPos(l.origin.m_123341_() + c[0], y, l.origin.m_123343_() + c[1]);
    }
}
