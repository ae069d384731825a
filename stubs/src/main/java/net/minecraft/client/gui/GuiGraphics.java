// Stand-in for net.minecraft.client.gui.GuiGraphics: a 2D draw target that records the text it is asked to draw; fills, blits and outlines draw nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

public class GuiGraphics {
    /**
     * Every text drawn on this target, in order, as "x,y: text"; the position is the text's left
     * edge and top in screen pixels after the pose transform.
     */
    public final List<String> drawn = new ArrayList<>();

    private final PoseStack pose = new PoseStack();
    private int scissorDepth;

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    // ---- text

    /** drawString(Font, String, x, y, color): with shadow; returns the x after the text. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(Font, String, x, y, color, dropShadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        record(text, x, y);
        return x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    /** drawString(Font, Component, x, y, color): with shadow. */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280056_(font, text.getString(), x, y, color, true);
    }

    /** drawString(Font, Component, x, y, color, dropShadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    /** drawCenteredString(Font, String, x, y, color): centred on x. */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280488_(font, text, x - font.m_92895_(text) / 2, y, color);
    }

    /** drawCenteredString(Font, Component, x, y, color): centred on x. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    private void record(String text, int x, int y) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        drawn.add(Math.round(at.x) + "," + Math.round(at.y) + ": " + text);
    }

    /** Stand-in helper: the recorded text joined by newlines. */
    public String drawnText() {
        return String.join("\n", drawn);
    }

    // ---- shapes and textures: nothing is drawn

    /** fill(x1, y1, x2, y2, color) */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** renderOutline(x, y, width, height, color) */
    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /** enableScissor(x1, y1, x2, y2) */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        // Only the nesting depth is kept and nothing is clipped, whereas the game limits drawing
        // to the rectangle until the matching disable.
        scissorDepth++;
    }

    /** disableScissor */
    public void m_280618_() {
        if (scissorDepth == 0) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorDepth--;
    }
}
