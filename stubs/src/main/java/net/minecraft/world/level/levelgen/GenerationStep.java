// Stand-in for net.minecraft.world.level.levelgen.GenerationStep: the generation step enums.
package net.minecraft.world.level.levelgen;

/**
 * Minecraft's GenerationStep also declares a Decoration enum; this stub has only Carving.
 */
public class GenerationStep {
    private GenerationStep() {
    }

    /** The carver passes. */
    public enum Carving {
        AIR,
        LIQUID
    }
}
