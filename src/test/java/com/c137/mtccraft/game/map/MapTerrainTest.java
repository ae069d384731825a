package com.c137.mtccraft.game.map;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The chunk generator, the map builder and the nav grid each build their own layout and terrain
 * from the same seed; the three must agree, and the terrain must follow the layout.
 */
class MapTerrainTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    @Test
    void sameSeedGivesTheSameLayoutAndTerrain() {
        MapLayout a = new MapLayout(MapDef.NORMANDY, ORIGIN, 42L);
        MapLayout b = new MapLayout(MapDef.NORMANDY, ORIGIN, 42L);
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
        // Layout coordinates are origin-relative.
        Vec3 road = layout.roads.stream().filter(r -> r.kind() == MapLayout.RoadKind.ROAD)
                .findFirst().orElseThrow().points().get(1);
        assertTrue(Arrays.asList((byte) 1, (byte) 7).contains(t.kindAt((int) road.f_82479_, (int) road.f_82481_)));
        MapLayout.River river = layout.rivers.get(0);
        Vec3 wet = river.points().get(river.points().size() / 2);
        int x = (int) Math.floor(wet.f_82479_), z = (int) Math.floor(wet.f_82481_);
        if (layout.waterDistance(x, z) < 0 && layout.roadDistance(x, z) > 8) {
            assertEquals(3, t.kindAt(x, z));
            assertTrue(t.heightAt(x, z) <= -3);
        }
        MapLayout.Forest forest = layout.forests.get(0);
        int fx = (int) forest.x(), fz = (int) forest.z();
        assertTrue(t.forest[t.idx(fx, fz)] > 0 || layout.roadDistance(fx, fz) < 6);
        // Off the map the terrain clamps to the edge instead of throwing.
        assertEquals(t.heightAt(layout.half - 1, 0), t.heightAt(layout.half + 50, 0));
    }
}
