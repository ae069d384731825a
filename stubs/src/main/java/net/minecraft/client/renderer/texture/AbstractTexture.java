// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture: base of textures kept by the TextureManager; no GPU side.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {

    @Override
    public void close() {
    }
}
