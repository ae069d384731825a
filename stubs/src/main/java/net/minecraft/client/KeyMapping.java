// Stand-in for net.minecraft.client.KeyMapping: a named key binding with held state and a queue of clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    /** Every binding ever made, by its name, in creation order. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final KeyConflictContext context;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.context = context;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    // ---- what the mod calls

    /** Forge getKey: the key this binding is set to now. */
    public InputConstants.Key getKey() {
        return key;
    }

    /** isDown: held, and its conflict context is active (Forge). */
    public boolean m_90857_() {
        // No key modifier is checked here; Forge's isDown also needs it.
        return down && context.isActive();
    }

    /** consumeClick: takes one queued click, if any. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /**
     * matches(keysym, scancode): a keyboard event for this binding. An unknown keysym (-1) is
     * matched by scancode for scancode bindings; otherwise keysym bindings compare the key code.
     */
    public boolean m_90832_(int keysym, int scancode) {
        if (keysym == InputConstants.UNKNOWN.m_84873_()) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scancode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keysym;
    }

    /** getTranslatedKeyMessage: the bound key's display name. */
    public Component m_90863_() {
        return key.getDisplayName();
    }

    // ---- state, for the stand-in's input handling, the launcher and tests

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** Queued clicks not yet consumed. */
    public int clickCount() {
        return clickCount;
    }

    /** Stand-in helper: a press queues one click and holds the binding; a release lets it go. */
    public static void press(KeyMapping mapping, boolean down) {
        if (down) {
            mapping.clickCount++;
        }
        mapping.down = down;
    }

    /** Stand-in helper: one press and release (one queued click, not held afterwards). */
    public static void click(KeyMapping mapping) {
        press(mapping, true);
        press(mapping, false);
    }

    /**
     * A key event as the keyboard handler gives it: every binding set to that key whose context is
     * active is held or released, and a press queues one click on each.
     */
    public static void pressKey(InputConstants.Key key, boolean down) {
        // Every active binding on the key gets a click here; Forge clicks one active binding and
        // holds or releases all on the key.
        for (KeyMapping m : bound(key)) {
            press(m, down);
        }
    }

    /** Lets go of every binding and drops its queued clicks (done when a screen opens). */
    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) {
            m.clickCount = 0;
            m.down = false;
        }
    }

    /** Stand-in helper: every binding made so far, in creation order. */
    public static List<KeyMapping> all() {
        return Collections.unmodifiableList(new ArrayList<>(ALL.values()));
    }

    /** Stand-in helper: the binding of that name ("key.jump", "key.mtccraft.engine"), or null. */
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping m : ALL.values()) {
            if (m.key == key && m.context.isActive()) {
                out.add(m);
            }
        }
        return out;
    }

    @Override
    public int compareTo(KeyMapping o) {
        // Raw strings are compared here; the game compares translated names.
        int c = category.compareTo(o.category);
        return c != 0 ? c : name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return name + "[" + key + (down ? ", down" : "") + ", clicks " + clickCount + "]";
    }
}
