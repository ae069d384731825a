// Stand-in for net.minecraft.world.level.levelgen.blending.Blender: old-chunk blending; the stand-in never blends.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
