// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters while
// focused and editable.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public void setEditable(boolean editable) { this.editable = editable; }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (visible) g.drawString(new Font(), value, getX(), getY(), editable ? 0xE0E0E0 : 0x707070);
    }

    @Override public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !editable) return false;
        // Appends any character at the end, with no cursor, filter or length limit; Minecraft's
        // EditBox inserts at the cursor, drops disallowed characters and caps the length.
        value += c;
        return true;
    }

    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!isFocused() || !editable || key != InputConstants.KEY_BACKSPACE || value.isEmpty()) return false;
        value = value.substring(0, value.length() - 1);
        return true;
    }
}
