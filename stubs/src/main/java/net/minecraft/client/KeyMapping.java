// Stand-in for Minecraft's KeyMapping: a named binding to a key, and whether it is down.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private boolean down;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYBOARD, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
    }

    public String getName() { return name; }

    public String saveString() { return key.getName(); }

    /**
     * Minecraft returns only the stored flag, while this stub also polls the held keyboard key.
     */
    public boolean isDown() { return down || (key.getType() == InputConstants.Type.KEYBOARD && InputConstants.isKeyDown(key.getValue())); }

    public void setDown(boolean down) { this.down = down; }
}
