// Stand-in for Minecraft's Screen: a titled screen with widgets; a click focuses and presses the
// widget under the mouse, keys go to the focused one, Escape closes.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() { widgets.clear(); }

    public List<AbstractWidget> children() { return widgets; }

    public void tick() {}

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(widgets)) w.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * The first widget under the mouse gets focus and decides the result, even when inactive;
     * Minecraft's screen tries children until one takes the click and focuses only that one.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.isMouseOver(mx, my)) {
                for (AbstractWidget other : widgets) other.setFocused(other == w);
                return w.mouseClicked(mx, my, button);
            }
        }
        return false;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape always closes here; Minecraft's screen closes only when shouldCloseOnEsc allows
        // it.
        if (key == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        for (AbstractWidget w : List.copyOf(widgets)) if (w.isFocused() && w.keyPressed(key, scanCode, modifiers)) return true;
        return false;
    }

    public boolean charTyped(char c, int modifiers) {
        for (AbstractWidget w : List.copyOf(widgets)) if (w.isFocused() && w.charTyped(c, modifiers)) return true;
        return false;
    }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}

    public boolean isPauseScreen() { return true; }
}
