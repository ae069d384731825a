// Stand-in for net.minecraft.network.chat.Style: an immutable text style (colour plus bold/italic/... flags).
package net.minecraft.network.chat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import net.minecraft.ChatFormatting;

/**
 * Unlike vanilla, this stub keeps no hover event, insertion text or font.
 */
public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class), null);

    private final Integer color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;

    private Style(Integer color, Set<ChatFormatting> formats, ClickEvent clickEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        return new Style(color, formats, event);
    }

    /** withColor(int rgb) */
    public Style m_178520_(int rgb) {
        return new Style(rgb & 0xFFFFFF, formats, clickEvent);
    }

    /** applyFormat: a colour code sets the colour, a style code adds the flag, RESET clears all. */
    public Style m_131157_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return f_131099_;
        }
        if (format.m_126661_()) {
            EnumSet<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
            set.add(format);
            return new Style(color, set, clickEvent);
        }
        return new Style(format.m_126665_(), formats, clickEvent);
    }

    /** The RGB colour, or null when none is set (stand-in accessor). */
    public Integer colour() {
        return color;
    }

    /** The non-colour formats set (bold, italic, ...) (stand-in accessor). */
    public Set<ChatFormatting> formats() {
        return Collections.unmodifiableSet(formats);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Style s && Objects.equals(color, s.color) && formats.equals(s.formats)
                && Objects.equals(clickEvent, s.clickEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, formats, clickEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "none" : String.format("#%06X", color)) + ", formats=" + formats + "}";
    }
}
