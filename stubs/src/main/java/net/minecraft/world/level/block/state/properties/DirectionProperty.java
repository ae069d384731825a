// Stand-in for net.minecraft.world.level.block.state.properties.DirectionProperty: a block-state property over some Directions.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Direction... values) {
        super(name, Direction.class, Arrays.asList(values));
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, values);
    }

    /** The four horizontal directions, NORTH first. */
    public static DirectionProperty horizontal(String name) {
        // Minecraft orders these NORTH, EAST, SOUTH, WEST.
        return new DirectionProperty(name, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    }
}
