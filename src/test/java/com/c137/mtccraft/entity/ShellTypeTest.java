/*
 * Checks ShellType's tables without a world: for every shell type the armour factor rises from
 * front to side to rear, AP beats HE on every face, blast size ranks HE over HEAT over AP, and
 * byId maps 3 to AP and -1 to HEAT.
 */
package com.c137.mtccraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShellTypeTest {
    @Test
    void everyShellHitsHarderFromTheSideAndRear() {
        for (ShellType t : ShellType.values()) {
            float front = t.armourFactor(ShellType.ArmourFace.FRONT);
            float side = t.armourFactor(ShellType.ArmourFace.SIDE);
            float rear = t.armourFactor(ShellType.ArmourFace.REAR);
            assertTrue(front < side && side < rear, t.id);
        }
    }

    @Test
    void apPiercesBestAndHeBlastsWidest() {
        for (ShellType.ArmourFace face : ShellType.ArmourFace.values()) {
            assertTrue(ShellType.AP.armourFactor(face) > ShellType.HE.armourFactor(face));
        }
        assertTrue(ShellType.HE.blast > ShellType.HEAT.blast && ShellType.HEAT.blast > ShellType.AP.blast);
        assertEquals(ShellType.AP, ShellType.byId(3));
        assertEquals(ShellType.HEAT, ShellType.byId(-1));
    }
}
