// Stand-in for net.minecraft.world.level.lighting.LightEngine: light is not modelled; only the light-change test is kept.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LightEngine {
    /**
     * hasDifferentLightProperties: whether replacing old by now may change light there (one is air
     * and the other not, or they differ in occluding).
     */
    public static boolean m_284387_(BlockGetter level, BlockPos pos, BlockState old, BlockState now) {
        if (old == now) {
            return false;
        }
        // Minecraft compares light blocking, emission and shape occlusion here, not air and
        // occluding.
        return old.m_60795_() != now.m_60795_() || old.m_60815_() != now.m_60815_();
    }
}
