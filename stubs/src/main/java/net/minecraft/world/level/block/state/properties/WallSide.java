// Stand-in for net.minecraft.world.level.block.state.properties.WallSide: how a wall joins toward one side.
package net.minecraft.world.level.block.state.properties;

public enum WallSide {
    NONE,
    LOW,
    TALL
}
