package com.c137.mtccraft.game.map;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The chunk generator, the map builder and the nav grid each build their own layout and terrain
 * from the same seed; the three must agree, and the terrain must follow the layout.
 */
class MapTerrainTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    @Test
    void sameSeedGivesTheSameLayoutAndTerrainWhereverTheMapStands() {
        // The generator's map stands at its fixed origin, a built one wherever the command was run.
        MapLayout a = new MapLayout(MapDef.NORMANDY, BattlefieldGenerator.origin(), 42L);
        MapLayout b = new MapLayout(MapDef.NORMANDY, new BlockPos(517, 71, -300), 42L);
        assertEquals(a.roads, b.roads);
        assertEquals(a.flags, b.flags);
        assertEquals(a.redBase, b.redBase);
        MapTerrain ta = new MapTerrain(a), tb = new MapTerrain(b);
        assertArrayEquals(ta.height, tb.height);
        assertArrayEquals(ta.kind, tb.kind);
        assertArrayEquals(ta.forest, tb.forest);
        assertNotEquals(a.roads, new MapLayout(MapDef.NORMANDY, ORIGIN, 43L).roads);
    }

    @Test
    void terrainFollowsRoadsRiversAndForests() {
        MapLayout layout = new MapLayout(MapDef.EASTERN, ORIGIN, 7L);
        MapTerrain t = new MapTerrain(layout);
        // Layout coordinates are origin-relative. Road centrelines off the water are road surface
        // (a street, a yard or a rail bed where they cross a village or base).
        List<Byte> roadKinds = List.of((byte) 1, (byte) 2, (byte) 5, (byte) 6, (byte) 7, (byte) 14);
        for (MapLayout.Road r : layout.roads) {
            for (Vec3 p : r.points()) {
                int x = (int) Math.floor(p.f_82479_), z = (int) Math.floor(p.f_82481_);
                if (t.inside(x, z) && layout.waterDistance(x + 0.5, z + 0.5) > 0) {
                    assertTrue(roadKinds.contains(t.kindAt(x, z)), "road at " + x + "," + z);
                }
            }
        }
        // Inside a river: a channel whose bed lies under the water line.
        for (MapLayout.River river : layout.rivers) {
            for (Vec3 p : river.points()) {
                int x = (int) Math.floor(p.f_82479_), z = (int) Math.floor(p.f_82481_);
                if (!t.inside(x, z) || layout.waterDistance(x + 0.5, z + 0.5) > -1) continue;
                assertEquals(3, t.kindAt(x, z), "river at " + x + "," + z);
                assertTrue(t.heightAt(x, z) <= -3);
            }
        }
        // No dry column beside the water lies below the water line (it would be a hole in the bank).
        for (int z = -layout.half + 1; z < layout.half; z++) {
            for (int x = -layout.half + 1; x < layout.half; x++) {
                boolean wet = wet(t.kindAt(x, z));
                if (wet != wet(t.kindAt(x - 1, z))) assertTrue(t.heightAt(wet ? x - 1 : x, z) >= -2, x + "," + z);
                if (wet != wet(t.kindAt(x, z - 1))) assertTrue(t.heightAt(x, wet ? z - 1 : z) >= -2, x + "," + z);
            }
        }
        for (MapLayout.Forest forest : layout.forests) {
            int fx = (int) forest.x(), fz = (int) forest.z();
            assertTrue(t.forest[t.idx(fx, fz)] > 0 || layout.roadDistance(fx, fz) < 6);
        }
        // Off the map the terrain clamps to the edge instead of throwing.
        assertEquals(t.heightAt(layout.half - 1, 0), t.heightAt(layout.half + 50, 0));
    }

    private static boolean wet(byte kind) {
        return kind == 3 || kind == 20;
    }
}
