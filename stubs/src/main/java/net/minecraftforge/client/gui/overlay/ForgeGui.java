// Stand-in for net.minecraftforge.client.gui.overlay.ForgeGui: the in-game HUD; draws the registered overlays in order, each behind a cancellable Pre event.
package net.minecraftforge.client.gui.overlay;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui {
    private final Minecraft minecraft;
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();
    /** Ids of the overlays that drew in the last {@link #render} (not cancelled). */
    private final List<ResourceLocation> rendered = new ArrayList<>();

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Stand-in helper: sets the overlays to draw, in order (RegisterGuiOverlaysEvent.getOverlays()). */
    public void setOverlays(List<NamedGuiOverlay> overlays) {
        this.overlays.clear();
        this.overlays.addAll(overlays);
    }

    /**
     * Draws one HUD frame on {@code g} at the window's GUI-scaled size: for each overlay posts
     * RenderGuiOverlayEvent.Pre on the game bus and, unless cancelled, calls the overlay.
     */
    public void render(GuiGraphics g, float partialTick) {
        rendered.clear();
        Window window = minecraft.m_91268_();
        int width = window.m_85445_();
        int height = window.m_85446_();
        for (NamedGuiOverlay o : new ArrayList<>(overlays)) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, g, partialTick, o))) {
                continue;
            }
            // No RenderGuiOverlayEvent.Post is posted in this stub; Forge posts one after each
            // overlay draws.
            o.overlay().render(this, g, partialTick, width, height);
            rendered.add(o.id());
        }
    }

    /** Stand-in helper: ids of the overlays that drew in the last frame, in order. */
    public List<ResourceLocation> getRendered() {
        return Collections.unmodifiableList(rendered);
    }
}
