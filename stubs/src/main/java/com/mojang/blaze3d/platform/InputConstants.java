// Stand-in for com.mojang.blaze3d.platform.InputConstants: key and mouse-button ids (GLFW codes) and which keys are held.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    /** The "no key" id. */
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Keyboard keys the launcher or a test holds down now (GLFW key codes). */
    private static final Set<Integer> HELD = new HashSet<>();

    /** Stand-in helper: records a keyboard key as held or released. */
    public static void setKeyDown(int keyCode, boolean down) {
        if (down) {
            HELD.add(keyCode);
        } else {
            HELD.remove(keyCode);
        }
    }

    /** Stand-in helper: no keyboard key is held any more. */
    public static void releaseAll() {
        HELD.clear();
    }

    /** isKeyDown(window, key), without a window: whether the key is held. */
    public static boolean isKeyDown(int keyCode) {
        return HELD.contains(keyCode);
    }

    /** Kind of input a key id belongs to. */
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        /** getOrCreate: the one Key of this type with that code. */
        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** One key or mouse button. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** getType */
        public Type m_84868_() {
            return type;
        }

        /** getValue: the GLFW key code or mouse button number. */
        public int m_84873_() {
            return value;
        }

        /** getDisplayName: the English name shown in the controls screen. */
        public Component getDisplayName() {
            return Component.m_237113_(displayName());
        }

        /**
         * Fixed English text here; the real class asks GLFW for the layout's key name and
         * otherwise uses a translation key.
         */
        private String displayName() {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "Left Button";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "Right Button";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "Middle Button";
                    default -> "Button " + (value + 1);
                };
            }
            if (type == Type.SCANCODE) {
                return "Scancode " + value;
            }
            if ((value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z)
                    || (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9)) {
                return String.valueOf((char) value);
            }
            if (value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) {
                return "F" + (value - GLFW.GLFW_KEY_F1 + 1);
            }
            return switch (value) {
                case -1 -> "Not Bound";
                case GLFW.GLFW_KEY_SPACE -> "Space";
                case GLFW.GLFW_KEY_ESCAPE -> "Escape";
                case GLFW.GLFW_KEY_ENTER -> "Enter";
                case GLFW.GLFW_KEY_TAB -> "Tab";
                case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
                case GLFW.GLFW_KEY_RIGHT -> "Right Arrow";
                case GLFW.GLFW_KEY_LEFT -> "Left Arrow";
                case GLFW.GLFW_KEY_DOWN -> "Down Arrow";
                case GLFW.GLFW_KEY_UP -> "Up Arrow";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "Left Control";
                case GLFW.GLFW_KEY_LEFT_ALT -> "Left Alt";
                case GLFW.GLFW_KEY_RIGHT_SHIFT -> "Right Shift";
                case GLFW.GLFW_KEY_RIGHT_CONTROL -> "Right Control";
                case GLFW.GLFW_KEY_RIGHT_ALT -> "Right Alt";
                default -> "Key " + value;
            };
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
