// Stand-in for net.minecraft.world.level.block.state.properties.RailShape: the ten shapes a rail can take.
package net.minecraft.world.level.block.state.properties;

public enum RailShape {
    NORTH_SOUTH,
    EAST_WEST,
    ASCENDING_EAST,
    ASCENDING_WEST,
    ASCENDING_NORTH,
    ASCENDING_SOUTH,
    SOUTH_EAST,
    SOUTH_WEST,
    NORTH_WEST,
    NORTH_EAST;

    /** The shape turned a quarter turn clockwise (seen from above). */
    public RailShape turnedClockwise() {
        return switch (this) {
            case NORTH_SOUTH -> EAST_WEST;
            case EAST_WEST -> NORTH_SOUTH;
            case ASCENDING_EAST -> ASCENDING_SOUTH;
            case ASCENDING_SOUTH -> ASCENDING_WEST;
            case ASCENDING_WEST -> ASCENDING_NORTH;
            case ASCENDING_NORTH -> ASCENDING_EAST;
            case SOUTH_EAST -> SOUTH_WEST;
            case SOUTH_WEST -> NORTH_WEST;
            case NORTH_WEST -> NORTH_EAST;
            case NORTH_EAST -> SOUTH_EAST;
        };
    }
}
