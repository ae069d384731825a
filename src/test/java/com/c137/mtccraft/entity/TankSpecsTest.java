/*
 * Checks the static tank tables and tier formulas without a world: each nation's specs, prices, id
 * lookup with its fallback, and TierLaw's scaling of power, range and reload.
 */
package com.c137.mtccraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TankSpecsTest {
    @Test
    void eachNationHasAnMbtAtEveryTierAndHigherTiersHitHarder() {
        for (Nation n : Nation.values()) {
            // Indexed by tier, so slot 0 stays unused and slots 1 to 3 hold the strongest MBT gun
            // damage of that tier; a nation with no MBT at some tier leaves 0 there and fails the
            // ladder check.
            float[] best = new float[4];
            for (TankSpec s : TankSpecs.of(n)) {
                assertEquals(n, s.nation());
                assertTrue(s.tier() >= 1 && s.tier() <= 3, s.id());
                if (s.category() == UnitCategory.MBT) best[s.tier()] = Math.max(best[s.tier()], s.gunDamage());
            }
            assertTrue(best[1] > 0 && best[2] > best[1] && best[3] > best[2], n + " ladder");
        }
    }

    @Test
    void pricesFollowTierAndRole() {
        // An MBT pays the full tier price; a premium one 15 % more, rounded to 5.
        assertEquals(240, TankSpecs.M1A1.cost());
        assertEquals(205, TankSpecs.M1IP.cost());
        assertTrue(TankSpecs.M113.cost() < TankSpecs.M60A1.cost());
    }

    @Test
    void unknownIdFallsBackToTheDefaultTank() {
        assertFalse(TankSpecs.exists("no_such_tank"));
        assertNotNull(TankSpecs.byId("no_such_tank"));
        assertSame(TankSpecs.M1A1, TankSpecs.byId("m1a1"));
    }

    @Test
    void tierLawScalesPowerRangeAndReload() {
        // Power grows by 1.45 per tier above 1: tier 3 gives 500 * 1.45 * 1.45 = 1051.25; range
        // grows by 1.1 at tier 2, 128 to 140.8.
        assertEquals(500f * 1.45f * 1.45f, TierLaw.power(500f, 3), 1e-3);
        assertEquals(128f * 1.1f, TierLaw.range(128f, 2), 1e-3);
        // Reload at tier 2 comes out at 171 of 180, 5 % shorter.
        assertEquals(171, TierLaw.reload(180, 2));
    }
}
