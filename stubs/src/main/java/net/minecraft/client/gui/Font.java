// Stand-in for net.minecraft.client.gui.Font: fixed-width text metrics (6 px a character, 9 px a line); world-space text it is asked to draw is recorded, not rendered.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    /**
     * Text drawn straight through the font (world-space labels), as "x,y,z: text" with the
     * position after the given matrix. The launcher clears it each frame ({@link #clearDrawn()}).
     */
    public final List<String> drawn = new ArrayList<>();

    /** width(String): characters times 6, formatting codes (section sign and the next char) not counted. */
    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                chars++;
            }
        }
        // Every visible character counts 6 px here; the game's font uses each glyph's own width,
        // so narrow letters such as i measure wider here.
        return chars * CHAR_WIDTH;
    }

    /** width(FormattedText) */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest start of the text no wider than maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    /**
     * drawInBatch: records the text at (x, y) carried through the matrix; returns the x after the
     * text, as the host does.
     */
    public int m_271703_(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        Vector3f at = matrix.transformPosition(new Vector3f(x, y, 0.0F));
        drawn.add(String.format(Locale.ROOT, "%.1f,%.1f,%.1f: %s", at.x, at.y, at.z, text));
        return (int) x + m_92895_(text) + (dropShadow ? 1 : 0);
    }

    /** Stand-in helper: forgets the recorded text. */
    public void clearDrawn() {
        drawn.clear();
    }

    /** How world-space text is layered against terrain. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
