// Stand-in for net.minecraft.world.level.block.Rotation: a turn about the vertical axis by quarter turns.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE(0),
    CLOCKWISE_90(1),
    CLOCKWISE_180(2),
    COUNTERCLOCKWISE_90(3);

    private final int quarters;

    Rotation(int quarters) {
        this.quarters = quarters;
    }

    /** Quarter turns clockwise, 0..3. */
    public int quarters() {
        return quarters;
    }

    /** rotate: the direction turned; up and down stay. */
    public Direction m_55954_(Direction dir) {
        if (dir.m_122434_().m_122478_()) return dir;
        Direction d = dir;
        // Clockwise seen from above is the opposite of counter-clockwise: three counter-clockwise
        // quarter turns make one clockwise one.
        for (int i = 0; i < (4 - quarters) % 4; i++) d = d.m_122428_();
        return d;
    }
}
