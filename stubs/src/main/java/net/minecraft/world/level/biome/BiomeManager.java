// Stand-in for net.minecraft.world.level.biome.BiomeManager: handed to carvers; holds the level's biome source and seed.
package net.minecraft.world.level.biome;

public class BiomeManager {
    private final BiomeSource source;
    private final long seed;

    public BiomeManager(BiomeSource source, long seed) {
        this.source = source;
        this.seed = seed;
    }

    public BiomeSource source() {
        return source;
    }

    public long seed() {
        return seed;
    }
}
