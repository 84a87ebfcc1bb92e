// Stand-in for Minecraft's GuiGraphics: records what a screen draws instead of rendering it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** Every string drawn, in order. */
    public final List<String> texts = new ArrayList<>();
    /** Every filled rectangle: x1, y1, x2, y2, colour. */
    public final List<int[]> fills = new ArrayList<>();
    /** The tooltip to show this frame, if any. */
    public Component tooltip;

    public void drawString(Font font, String text, int x, int y, int colour) { texts.add(text); }

    public void drawString(Font font, Component text, int x, int y, int colour) { texts.add(text.getString()); }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) { texts.add(text); }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) { texts.add(text.getString()); }

    public void fill(int x1, int y1, int x2, int y2, int colour) { fills.add(new int[]{x1, y1, x2, y2, colour}); }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { tooltip = text; }
}
