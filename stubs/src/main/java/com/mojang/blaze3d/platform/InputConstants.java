// Stand-in for Minecraft's InputConstants: key names and codes, and which keys are held (set by
// the host, as the window's input would).
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final int KEY_V = 86;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int MOUSE_BUTTON_LEFT = 1;

    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    public enum Type { KEYBOARD, SCANCODE, MOUSE }

    /** A key or mouse button, named "key.keyboard.<code>" or "key.mouse.<button>". */
    public record Key(Type type, int value) {
        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return this == UNKNOWN ? "key.keyboard.unknown" : (type == Type.MOUSE ? "key.mouse." : "key.keyboard.") + value; }
    }

    public static Key getKey(String name) {
        try {
            if (name.startsWith("key.keyboard.")) return new Key(Type.KEYBOARD, Integer.parseInt(name.substring(13)));
            if (name.startsWith("key.mouse.")) return new Key(Type.MOUSE, Integer.parseInt(name.substring(10)));
        } catch (NumberFormatException e) {
            return UNKNOWN;
        }
        return UNKNOWN;
    }

    public static boolean isKeyDown(int key) { return HELD.contains(key); }

    /** The host presses or releases a keyboard key. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }
}
