// Stand-in for net.minecraft.client.renderer.texture.TextureManager: textures registered by ResourceLocation; release closes and forgets them.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {

    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    public TextureManager() {
    }

    /** register(ResourceLocation, AbstractTexture): a texture replaced by another one is closed. */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        // Unlike the game's manager, nothing is loaded from resources before the texture is filed.
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** register(String, DynamicTexture): files the texture under a fresh "dynamic/<name>_<n>" location. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixCounts.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("dynamic/" + name + "_" + n);
        m_118495_(location, texture);
        return location;
    }

    /** release */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }
}
