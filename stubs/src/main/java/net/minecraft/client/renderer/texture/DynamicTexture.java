// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture: a texture holding its NativeImage in memory; upload is a no-op.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import javax.annotation.Nullable;

public class DynamicTexture extends AbstractTexture {

    @Nullable
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    /** upload: there is no GPU copy to refresh. */
    public void m_117985_() {
    }

    /** getPixels: null once the texture is closed. */
    @Nullable
    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
