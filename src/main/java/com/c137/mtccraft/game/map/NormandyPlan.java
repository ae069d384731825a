/*
 * Builds one fixed map by calling the MapLayout passed to fill in a set order, with every value
 * written into the code. Coordinates are shared on purpose: road vertices sit on base, site and
 * hamlet centres, and later steps reuse the Site handles and the hamlets array. That way hills,
 * streets, villages, landmarks, sandbags and wrecks line up with the places that the roads join.
 */
package com.c137.mtccraft.game.map;

/**
 * The Normandy map, written down. Coordinates are in the layout's local frame.
 * Bases, rivers, roads and sites come first; terrain, defences, villages and
 * buildings are laid on afterwards.
 */
final class NormandyPlan {
    /**
     * Only the static fill is used, so no instance is ever made.
     */
    private NormandyPlan() {}

    /**
     * The site handles made in step 4 feed steps 7 onward, so steps 4 and 7 must keep their order.
     */
    static void fill(MapLayout m) {
        // =====================================================================
        // 1. BASES.
        // =====================================================================
        m.bases(-850, 90, 870, -70);

        // =====================================================================
        // 2. RIVERS.
        // =====================================================================
        m.river(9, 90,
                -150, -1100, -90, -500, -60, 30, -130, 520, -60, 1100);
        // Pont_de_lisle at (-40, 30) sits 20 units from the first river's vertex (-60, 30), where
        // the main road passes.
        m.river(6, 70,
                250, -1100, 300, -300, 260, 80, 330, 500, 280, 1100);

        // =====================================================================
        // 3. ROADS. Main roads between the sites, then field tracks.
        // =====================================================================
        m.road(MapLayout.RoadKind.ROAD, 7, 22,
                -850, 90, -680, -100, -540, 10, -300, -20, -40, 30,
                130, 20, 200, -30, 400, -20, 560, 10, 700, 60, 870, -70);
        // A northern route from les_dunes to ferme_du_chateau that passes over hill61 (-470, -340)
        // and hill133 (470, -330).
        m.road(MapLayout.RoadKind.ROAD, 5, 25,
                -680, -100, -560, -250, -470, -340, -250, -430, -70, -390,
                100, -330, 230, -360, 380, -340, 470, -330, 600, -200, 700, 60);
        // The southern counterpart, through sainte_marie (-400, 310) and carrefour (470, 330).
        m.road(MapLayout.RoadKind.ROAD, 5, 25,
                -680, -100, -560, 150, -400, 310, -250, 420, -200, 450,
                -60, 470, 140, 420, 200, 400, 400, 330, 470, 330, 600, 250, 700, 60);
        // Joins hamlet0 (-300, -20) to sainte_marie by way of hamlet8 (-400, 150).
        m.road(MapLayout.RoadKind.ROAD, 5, 15, -300, -20, -400, 150, -400, 310);
        // Joins hamlet1 (130, 20) to hamlet3 (230, -360) on the northern route.
        m.road(MapLayout.RoadKind.ROAD, 5, 15, 130, 20, 150, -120, 230, -360);
        m.road(MapLayout.RoadKind.ROAD, 5, 15, 130, 20, 160, 200, 200, 400);
        // A second link from ferme_du_chateau to the east base, beside the main road's last
        // segment.
        m.road(MapLayout.RoadKind.ROAD, 5, 15, 700, 60, 790, 0, 870, -70);
        // Field tracks.
        m.road(MapLayout.RoadKind.TRACK, 3, 12, -540, 10, -520, -90, -560, -250);
        m.road(MapLayout.RoadKind.TRACK, 3, 12, -300, -20, -230, -150, -250, -430);
        m.road(MapLayout.RoadKind.TRACK, 3, 12, 130, 20, 40, 150, -60, 470);
        m.road(MapLayout.RoadKind.TRACK, 3, 12, 400, -20, 440, 120, 470, 330);
        // Passes through hamlet4 (640, -110).
        m.road(MapLayout.RoadKind.TRACK, 3, 12, 560, 10, 640, -110, 600, -200);
        m.road(MapLayout.RoadKind.TRACK, 3, 12, -400, 310, -520, 420, -600, 600);

        // =====================================================================
        // 4. SITES. Objectives first, then the smaller hamlets.
        // =====================================================================
        MapLayout.Site a = m.site("les_dunes", MapLayout.SiteKind.VILLAGE, -680, -100, 16, 26, true, false);
        MapLayout.Site b = m.site("hill61", MapLayout.SiteKind.HILL, -470, -340, 14, 12, true, false);
        MapLayout.Site c = m.site("sainte_marie", MapLayout.SiteKind.VILLAGE, -400, 310, 16, 26, true, false);
        MapLayout.Site d = m.site("pont_de_lisle", MapLayout.SiteKind.TOWN, -40, 30, 30, 22, true, false);
        MapLayout.Site e = m.site("hill133", MapLayout.SiteKind.HILL, 470, -330, 14, 12, true, false);
        MapLayout.Site f = m.site("carrefour", MapLayout.SiteKind.VILLAGE, 470, 330, 16, 26, true, false);
        MapLayout.Site g = m.site("ferme_du_chateau", MapLayout.SiteKind.VILLAGE, 700, 60, 16, 26, true, false);
        // The order matters: index i names the site "hamlet" + i here and later gives the village
        // seed 4096 + i.
        double[][] hamlets = {
                {-300, -20},
                {130, 20},
                {-250, 420},
                {230, -360},
                {640, -110},
                {600, 250},
                {-560, -250},
                {160, 200},
                {-400, 150},
        };
        for (int i = 0; i < hamlets.length; i++) {
            m.site("hamlet" + i, MapLayout.SiteKind.VILLAGE, hamlets[i][0], hamlets[i][1], 10, 14, false, false);
        }

        // =====================================================================
        // 5. TERRAIN FEATURES. Hills under the objectives, scattered hills and
        //    forests.
        // =====================================================================
        m.hill(-470, -340, 80, 18);
        // This one and the next sit under the hill133 and carrefour sites.
        m.hill(470, -330, 85, 20);
        m.hill(470, 330, 75, 14);
        m.hill(-40, -160, 60, 7);
        double[][] hills = {
                {-600, 380, 70, 8},
                {-200, 250, 90, 9},
                {120, 260, 80, 8},
                {30, -560, 100, 10},
                {-330, -650, 90, 9},
                {600, -600, 110, 12},
                {620, 560, 100, 11},
                {350, 700, 90, 9},
                {-100, 800, 100, 10},
                {-500, 800, 90, 8},
                {800, 300, 80, 9},
                {200, -140, 60, 6},
                {-580, -520, 70, 8},
                {850, -380, 90, 10},
        };
        // Each row is passed straight through in column order.
        for (double[] h : hills) m.hill(h[0], h[1], h[2], h[3]);

        // Forests: x, z, radius, density, flag (none set).
        double[][] woods = {
                {-250, 200, 90, 0.06, 0}, {-120, -260, 75, 0.055, 0},
                {150, 150, 110, 0.06, 0}, {80, -520, 95, 0.07, 0},
                {-500, 620, 110, 0.065, 0}, {600, -600, 110, 0.07, 0},
                {700, 500, 100, 0.06, 0}, {-380, -560, 70, 0.07, 0},
                {330, 520, 80, 0.06, 0}, {-150, 700, 90, 0.07, 0},
                {820, -250, 80, 0.06, 0}, {-720, 250, 60, 0.05, 0},
        };
        // The last column becomes a boolean via > 0, and every row holds 0, so each forest gets
        // false.
        for (double[] w : woods) m.forest(w[0], w[1], w[2], (float) w[3], w[4] > 0);

        // =====================================================================
        // 6. DEFENSIVE LINES.
        // =====================================================================
        m.defensiveLine(-1, 70, 10, -905, -420, -870, -250, -890, -80, -900, 60, -880, 240,
                -890, 420);
        // Its first argument is -1, as for the lines near x -900 and x 550; the line at x ≈ 805,
        // next to the east base, is the only one given 1.
        m.defensiveLine(-1, 80, 14, -430, -200, -400, -60, -420, 80, -410, 200);
        m.defensiveLine(-1, 90, 14, 560, -400, 540, -250, 560, -100, 540, 60, 560, 220, 550,
                400);
        m.defensiveLine(1, 90, 12, 810, -300, 800, -120, 810, 80, 800, 260);

        // =====================================================================
        // 7. STREETS through the larger sites, then the villages.
        // =====================================================================
        for (MapLayout.Site s : new MapLayout.Site[]{a, c, d, f, g}) {
            // Pont_de_lisle, the only TOWN, gets arms of 78; the others get 52. For pont_de_lisle
            // the east-west arm runs from x -118 to 38.
            int extent = (s == d) ? 78 : 52;
            streets(m, s, extent);
        }
        // Called once every road, streets included, has been added, and before any village or
        // building is placed.
        m.index();
        m.village(a.x(), a.z(), 20, 52, 11, false, true, 2577);
        m.village(c.x(), c.z(), 20, 56, 13, false, false, 3123);
        // 78 here matches the street extent given to this site above.
        m.village(d.x(), d.z(), 22, 78, 30, false, true, 3396);
        m.village(f.x(), f.z(), 20, 54, 11, false, false, 3942);
        m.village(g.x(), g.z(), 20, 54, 12, false, false, 1911);
        for (int i = 0; i < hamlets.length; i++) {
            // i % 3 == 0 is true only for hamlets 0, 3 and 6; the seeds run from 4096 to 4104.
            m.village(hamlets[i][0], hamlets[i][1], 13, 34, 5, false, i % 3 == 0, 4096 + i);
        }

        // Landmarks.
        m.placeFacingRoad(MapLayout.BuildingType.CHURCH, (int) d.x() + 22, (int) d.z() + 18, 19, 9);
        m.placeFacingRoad(MapLayout.BuildingType.CHURCH, (int) c.x() - 20, (int) c.z() + 20, 19, 9);
        m.placeFacingRoad(MapLayout.BuildingType.CHURCH, (int) g.x() + 22, (int) g.z() - 20, 19, 9);
        // With hill133 at (470, -330) this gives (452, -314).
        m.tryPlace(MapLayout.BuildingType.WINDMILL, (int) e.x() - 18, (int) e.z() + 16, 9, 9, true, 1);
        m.tryPlace(MapLayout.BuildingType.WATCHTOWER, (int) b.x() + 6, (int) b.z() - 18, 7, 7, true, 1);
        m.tryPlace(MapLayout.BuildingType.BUNKER, (int) b.x() - 14, (int) b.z() + 12, 9, 7, true, 1);
        m.tryPlace(MapLayout.BuildingType.BUNKER, (int) e.x() + 14, (int) e.z() - 12, 9, 7, true, 1);
        // This is the only placement given -1 as its last argument; it sits about 31 units off the
        // main road segment between (-300, -20) and (-40, 30).
        m.tryPlace(MapLayout.BuildingType.FUEL_STATION, -150, 40, 13, 9, true, -1);

        // Farms between the fields.
        double[][] farms = {
                {-560, 330}, {-180, -120}, {60, -240}, {330, -180},
                {-100, 330}, {560, 120}, {400, 460}, {-340, -460},
                {700, -440}, {250, 560}, {-640, 120}, {760, 380},
        };
        // The farm coordinates are truncated to int before placement.
        for (double[] fm : farms) m.farm((int) fm[0], (int) fm[1]);

        // Sandbag posts around the sites, and wrecks.
        m.sandbags(a.x(), a.z(), 14, 8);
        m.sandbags(b.x(), b.z(), 12, 8);
        m.sandbags(c.x(), c.z(), 14, 8);
        m.sandbags(e.x(), e.z(), 12, 8);
        m.sandbags(f.x(), f.z(), 14, 8);
        m.sandbags(g.x(), g.z(), 14, 8);
        // Pont_de_lisle gets larger values than the other six sites.
        m.sandbags(d.x(), d.z(), 20, 10);
        // Centred 80 units west and 40 units south of les_dunes, at (-760, -60).
        m.wrecks(a.x() - 80, a.z() + 40, 160, 10, 0x111);
        m.wrecks(d.x(), d.z(), 120, 8, 0x222);
        m.wrecks(b.x(), b.z(), 90, 5, 0x333);
        m.wrecks(e.x(), e.z(), 90, 5, 0x444);
        // Centred on hamlet0, which is not among the site handles.
        m.wrecks(-300, -20, 120, 5, 0x555);
    }

    /**
     * Lays two STREET roads that cross at the site centre, each running from centre minus r to
     * centre plus r, so each street is 2r long.
     */
    private static void streets(MapLayout m, MapLayout.Site s, double r) {
        m.road(MapLayout.RoadKind.STREET, 5, 5, s.x() - r, s.z(), s.x(), s.z(), s.x() + r, s.z());
        // The same as the east-west arm above, along z.
        m.road(MapLayout.RoadKind.STREET, 5, 5, s.x(), s.z() - r, s.x(), s.z(), s.x(), s.z() + r);
    }
}
