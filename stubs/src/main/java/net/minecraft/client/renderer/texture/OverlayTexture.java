// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture: packed overlay (hurt/white flash) coordinates.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {

    /** NO_OVERLAY: u 0 (no white flash), v 10 (not hurt). */
    public static final int f_118083_ = pack(0, 10);

    private static int pack(int u, int v) {
        return u | v << 16;
    }
}
