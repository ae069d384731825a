// Stand-in for net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: the vanilla HUD overlays the mod hides, in drawing order; they draw nothing here.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/**
 * Names the vanilla HUD overlays, which draw nothing in this stub, unlike Forge, where each draws
 * its HUD element.
 */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar"),
    PLAYER_HEALTH("player_health"),
    ARMOR_LEVEL("armor_level"),
    FOOD_LEVEL("food_level"),
    MOUNT_HEALTH("mount_health"),
    AIR_LEVEL("air_level"),
    JUMP_BAR("jump_bar"),
    EXPERIENCE_BAR("experience_bar"),
    ITEM_NAME("item_name");

    private final ResourceLocation id;
    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation(ResourceLocation.DEFAULT_NAMESPACE, id);
        this.type = new NamedGuiOverlay(this.id, (gui, g, partialTick, width, height) -> { });
    }

    public ResourceLocation id() {
        return id;
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
