// Stand-in for net.minecraft.client.renderer.ItemInHandRenderer: the held-item drawer handed to item layers; draws nothing.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {

    public ItemInHandRenderer() {
    }
}
