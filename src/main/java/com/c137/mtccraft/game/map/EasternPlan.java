/*
 * Builds the eastern map by feeding fixed coordinates into a MapLayout in a set order: bases,
 * rivers, roads, named sites and hamlets, hills, ravines, forests and defensive lines come first.
 * Street crosses are then added for the five village and town sites. index() is called once after
 * every road call, street crosses included, and before any building call. The village, smokestack,
 * church, watchtower, bunker, farm, sandbag and wreck placements follow, and several of them work
 * from the site objects returned earlier.
 */
package com.c137.mtccraft.game.map;

/**
 * Eastern map layout: bases, two rivers, roads and a railway, the named sites and hamlets,
 * hills, ravines, forests, defensive lines and the buildings placed around the sites.
 */
final class EasternPlan {
    /**
     * The class is never instantiated; only the static fill and its helper are used.
     */
    private EasternPlan() {
    }

    /**
     * The site objects captured below are reused for street crosses, villages, special buildings,
     * sandbags and wrecks. Moving a site therefore moves everything built on it, except the
     * literal junction point in the last wreck call.
     */
    static void fill(MapLayout m) {
        // These values repeat the first and last points of the first road below, -860,-40 and
        // 880,80, so the main road runs from one to the other.
        m.bases(-860, -40, 880, 80);

        // Two rivers.
        m.river(22, 60, 40,
            -1100, 90, -520, 30, 0, 70, 500, 10, 1100);
        m.river(7, 40, 520,
            -1100, 560, -300, 500, 250, 570, 1100);

        // Roads and tracks.
        m.road(MapLayout.RoadKind.ROAD, 7, 22, -860, -40, -640, 200, -400, 150, -190, 170, 30, 40, 250, 10, 430, -60, 600, -250, 700, -150, 880, 80);
        // Roads share waypoints to form a network. This one leaves -860,-40 and passes -420,-300,
        // the Kurgan 102 site point, before meeting the first road again at 600,-250.
        m.road(MapLayout.RoadKind.ROAD, 5, 25, -860, -40, -620, -140, -420, -300, -200, -380, 20, -330, 240, -260, 450, -300, 610, -250);
        // Starts at Zarya (-640,200), passes the grain elevator (450,330) and ends at 880,80, the
        // same endpoint as the first road.
        m.road(MapLayout.RoadKind.ROAD, 5, 25, -640, 200, -420, 420, -150, 520, 130, 560, 330, 430, 450, 330, 620, 220, 880, 80);
        // Joins the rail junction point (-190,170) to -200,-380, a vertex on the second road.
        m.road(MapLayout.RoadKind.ROAD, 5, 15, -190, 170, -150, 30, -120, -180, -200, -380);
        m.road(MapLayout.RoadKind.ROAD, 5, 15, 250, 10, 280, 150, 330, 430);
        m.road(MapLayout.RoadKind.ROAD, 5, 15, 700, -150, 760, -20, 880, 80);
        m.road(MapLayout.RoadKind.TRACK, 3, 14, -400, 150, -440, 20, -420, -300);
        m.road(MapLayout.RoadKind.TRACK, 3, 14, -640, 200, -700, 340, -760, 520);
        m.road(MapLayout.RoadKind.TRACK, 3, 14, 430, -60, 400, 120, 450, 330);
        m.road(MapLayout.RoadKind.TRACK, 3, 14, 250, -260, 160, -120, 250, 10);
        // The railway, west end to east end.
        m.road(MapLayout.RoadKind.RAIL, 5, 30, -1000, 300, -700, 380, -400, 330, -100, 310, 200, 300, 500, 340, 800, 280, 1000, 320);

        // Each site point except the factory town's matches a road or track vertex, for example
        // Zarya at -640,200.
        MapLayout.Site zarya = m.site("kolkhoz_zarya", MapLayout.SiteKind.VILLAGE, -640, 200, 16, 26, true, false);
        MapLayout.Site kurgan = m.site("kurgan_102", MapLayout.SiteKind.HILL, -420, -300, 14, 12, true, false);
        MapLayout.Site junction = m.site("rail_junction", MapLayout.SiteKind.VILLAGE, -190, 170, 16, 26, true, false);
        MapLayout.Site factory = m.site("factory_town", MapLayout.SiteKind.TOWN, 118, 24, 34, 24, true, true);
        MapLayout.Site hill56 = m.site("hill_56", MapLayout.SiteKind.HILL, 450, -300, 14, 12, true, false);
        MapLayout.Site grain = m.site("grain_elevator", MapLayout.SiteKind.VILLAGE, 450, 330, 16, 26, true, true);
        MapLayout.Site birch = m.site("birch_grove", MapLayout.SiteKind.VILLAGE, 700, -150, 16, 26, true, false);

        // Hamlets: small village sites along the roads and tracks.
        double[][] hamlets = {
            {-400, 150}, {250, 10}, {-620, -140}, {240, -260}, {330, 430},
            {600, -250}, {620, 220}, {-150, 520}, {-760, 520}, {160, -120}
        };
        // Every hamlet point is also a road or track vertex, for example -400,150 on the first
        // road and the first track. The loop names them hamlet0 to hamlet9.
        for (int i = 0; i < hamlets.length; i++) {
            // Every third hamlet (i = 0, 3, 6, 9) gets the last flag set; the village loop below
            // passes the same i % 3 == 0, so the two must change together.
            m.site("hamlet" + i, MapLayout.SiteKind.VILLAGE, hamlets[i][0], hamlets[i][1], 10, 14, false, i % 3 == 0);
        }

        // Hills: Kurgan 102, Hill 56, a rise by the rail junction, and scattered swells.
        m.hill(-420, -300, 100, 26);
        m.hill(450, -300, 90, 20);
        // This hill sits 50 below the junction site point in z, at -190,120.
        m.hill(-190, 120, 70, 6);
        double[][] hills = {
            {-700, 40, 140, 9}, {-300, 560, 130, 10}, {200, 520, 150, 10}, {700, 420, 140, 11},
            {250, -600, 140, 10}, {-100, -700, 130, 9}, {650, -520, 120, 11}, {-640, -520, 120, 9},
            {820, 0, 100, 8}, {-880, 360, 100, 8}, {120, 220, 70, 5}
        };
        // Each row is passed in its stored order as the four hill arguments.
        for (double[] h : hills) {
            m.hill(h[0], h[1], h[2], h[3]);
        }

        // Ravines.
        m.ravine(7, 5, 30, 330, -700, 360, -450, 300, -200, 330, -20, 380, 200);
        m.ravine(6, 5, 30, 600, 300, 540, 520, 560, 760, 520, 900);
        m.ravine(8, 6, 30, -300, 700, -420, 560, -380, 450, -520, 300);
        m.ravine(6, 4, 30, -800, -400, -650, -320, -520, -380, -420, -560);

        // Forests.
        double[][] woods = {
            {-560, -420, 90, 0.06f, 1}, {-100, -520, 80, 0.06f, 1},
            {680, -150, 90, 0.07f, 0}, {300, 740, 110, 0.065f, 1},
            {-420, 640, 90, 0.06f, 1}, {800, 480, 100, 0.06f, 1},
            {-780, 120, 70, 0.05f, 1}, {150, -760, 100, 0.06f, 1}
        };
        // Rows are double arrays, so the fourth value goes float to double and back, which returns
        // the same float, e.g. 0.06f. A fifth value of 1 gives true and 0 gives false; only the
        // row at 680,-150 has 0.
        for (double[] w : woods) {
            m.forest(w[0], w[1], w[2], (float) w[3], w[4] > 0);
        }

        // Defensive lines: two on the west side, three on the east side.
        m.defensiveLine(1, 90, 14,
            -330, -520, -320, -380, -340, -220, -330, -60, -340, 80);
        // The first argument is 1 for the two lines at negative x and -1 for the three at positive
        // x.
        m.defensiveLine(1, 90, 14,
            -100, -200, -110, -60, -90, 100, -100, 240);
        m.defensiveLine(-1, 90, 14,
            340, -480, 350, -330, 330, -160, 350, 0);
        m.defensiveLine(-1, 90, 14,
            330, 160, 340, 320, 330, 480);
        m.defensiveLine(-1, 90, 12,
            640, -380, 620, -200, 640, -40, 630, 140);

        // The two hill sites get no street cross. The factory town's arms reach 90 from its point
        // and the others' reach 52.
        for (MapLayout.Site s : new MapLayout.Site[]{zarya, junction, factory, grain, birch}) {
            streets(m, s, s == factory ? 90 : 52);
        }
        // This call comes after every road call and before the village and building calls.
        m.index();

        // Village buildings around each site, then around the hamlets.
        m.village(factory.x(), factory.z(), 26, 92, 36, false, true, 3396L);
        m.village(zarya.x(), zarya.z(), 20, 52, 10, true, false, 2577L);
        m.village(junction.x(), junction.z(), 20, 52, 9, true, false, 3123L);
        m.village(grain.x(), grain.z(), 22, 60, 14, false, true, 3942L);
        m.village(birch.x(), birch.z(), 20, 52, 9, true, false, 1911L);
        for (int i = 0; i < hamlets.length; i++) {
            // The last argument runs from 4096 to 4105, one value per hamlet. The flag uses the
            // same i % 3 test as the hamlet site call.
            m.village(hamlets[i][0], hamlets[i][1], 13, 34, 5, true, i % 3 == 0, 4096L + i);
        }
        // Smokestacks at the factory town and the grain elevator, a church at Zarya.
        m.placeFacingRoad(MapLayout.BuildingType.SMOKESTACK, (int) factory.x() - 40, (int) factory.z() - 36, 5, 5);
        // The int casts give whole-block offsets. With the factory at 118,24, the two smokestacks
        // land at 78,-12 and 162,54.
        m.placeFacingRoad(MapLayout.BuildingType.SMOKESTACK, (int) factory.x() + 44, (int) factory.z() + 30, 5, 5);
        // The grain elevator is at 450,330, so this smokestack goes to 480,306.
        m.placeFacingRoad(MapLayout.BuildingType.SMOKESTACK, (int) grain.x() + 30, (int) grain.z() - 24, 5, 5);
        // Zarya is at -640,200, so the church goes to -618,180.
        m.placeFacingRoad(MapLayout.BuildingType.CHURCH, (int) zarya.x() + 22, (int) zarya.z() - 20, 19, 9);

        // Watchtowers and bunkers on the two hill sites.
        m.tryPlace(MapLayout.BuildingType.WATCHTOWER, (int) kurgan.x() + 8, (int) kurgan.z() - 16, 7, 7, true, 1);
        // Kurgan 102 is at -420,-300, so the bunker goes to -434,-288.
        m.tryPlace(MapLayout.BuildingType.BUNKER, (int) kurgan.x() - 14, (int) kurgan.z() + 12, 9, 7, true, 1);
        // Hill 56 is at 450,-300, so this bunker goes to 464,-312 and the watchtower below to
        // 440,-286.
        m.tryPlace(MapLayout.BuildingType.BUNKER, (int) hill56.x() + 14, (int) hill56.z() - 12, 9, 7, true, 1);
        m.tryPlace(MapLayout.BuildingType.WATCHTOWER, (int) hill56.x() - 10, (int) hill56.z() + 14, 7, 7, true, 1);

        // Farms.
        double[][] farms = {
            {-560, 330}, {-240, -160}, {60, -240}, {330, -180}, {-100, 330},
            {560, 120}, {400, 460}, {-340, -460}, {700, -440}, {250, 560}
        };
        for (double[] fm : farms) {
            m.farm((int) fm[0], (int) fm[1]);
        }

        // Sandbags go to all seven named sites, with 20 for the factory town and 13 for the rest.
        for (MapLayout.Site s : new MapLayout.Site[]{zarya, kurgan, junction, factory, hill56, grain, birch}) {
            m.sandbags(s.x(), s.z(), s == factory ? 20 : 13, 8);
        }
        // Wrecks around the sites.
        m.wrecks(factory.x(), factory.z(), 150, 12, 546L);
        m.wrecks(kurgan.x(), kurgan.z(), 110, 8, 819L);
        m.wrecks(hill56.x(), hill56.z(), 100, 7, 1092L);
        m.wrecks(grain.x(), grain.z(), 100, 6, 1365L);
        // -190,170 is the rail junction's site point, written as literals rather than through
        // junction.
        m.wrecks(-190, 170, 90, 5, 1638L);
    }

    /**
     * Lays two three-point STREET roads through the site, one along x and one along z, crossing at
     * the site point. For the factory at 118,24 with r = 90, they span x 28 to 208 at z 24 and z
     * -66 to 114 at x 118.
     */
    private static void streets(MapLayout m, MapLayout.Site s, double r) {
        m.road(MapLayout.RoadKind.STREET, 5, 5, s.x() - r, s.z(), s.x(), s.z(), s.x() + r, s.z());
        m.road(MapLayout.RoadKind.STREET, 5, 5, s.x(), s.z() - r, s.x(), s.z(), s.x(), s.z() + r);
    }
}
