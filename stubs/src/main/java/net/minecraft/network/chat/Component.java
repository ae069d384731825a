// Stand-in for net.minecraft.network.chat.Component: chat text (literal or translatable) with style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message {
    /** The text as players read it: translations filled in, siblings appended. */
    String getString();

    /** getStyle */
    Style m_7383_();

    /** getSiblings */
    List<Component> m_7360_();

    /** copy: a mutable copy with the same contents, style and siblings. */
    MutableComponent m_6881_();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.ofLiteral(text);
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.ofTranslatable(key, new Object[0]);
    }

    /** translatable(key, args) */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return MutableComponent.ofLiteral("");
    }
}
