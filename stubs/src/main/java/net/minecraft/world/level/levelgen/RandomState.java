// Stand-in for net.minecraft.world.level.levelgen.RandomState: per-world generation randomness, keyed by the seed.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    private RandomState(long seed) {
        this.seed = seed;
    }

    /**
     * Minecraft's create also needs the noise settings; this stub keeps only the seed.
     */
    public static RandomState create(long seed) {
        return new RandomState(seed);
    }

    public long seed() {
        return seed;
    }
}
