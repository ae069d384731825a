// Stand-in for net.minecraft.world.level.levelgen.WorldOptions: world generation options; here the seed.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    /**
     * Minecraft's WorldOptions also takes the structure and bonus-chest flags; this stub keeps
     * only the seed.
     */
    public WorldOptions(long seed) {
        this.seed = seed;
    }

    /** seed */
    public long m_245499_() {
        return seed;
    }
}
