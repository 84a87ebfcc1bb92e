/*
 * Lays the menu's entries out on an ellipse around the screen centre and maps the mouse back to
 * the nearest entry by its angle, so a click anywhere outside a small centre circle picks one.
 * init builds one button per entry of the current page and records each label supplier in labels,
 * whose insertion order is the order around the ellipse. render rewrites every button's text from
 * those suppliers each frame, and entryAt turns the mouse angle back into a position in that same
 * order. Most entries send a toggle request and close the menu, while the page entries flip
 * shapesPage and rebuild.
 */
package com.jaldara.screen;

import com.jaldara.OreVeinClientState_fabric;
import com.jaldara.client.OreVeinClientHelper_fabric;
import com.jaldara.mining.TunnelMiner_fabric;
import com.jaldara.network.OreVeinPackets_fabric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The radial menu, open while the menu key is held: entries around the centre, each showing its
 * state. The entry whose slice of the circle holds the mouse is highlighted; a click on it sends
 * its toggle to the server and closes the menu. The shapes sit on a second page.
 */
public class CircularMenuScreen_fabric extends Screen {

    /**
     * Half-widths of the ellipse the entries sit on; entryAt stretches the vertical mouse offset
     * by their ratio (170 / 100 = 1.7), so the ellipse reads as a circle.
     */
    private static final int RADIUS_X = 170;
    private static final int RADIUS_Y = 100;
    /** Closer to the centre than this, the mouse points at no entry. */
    private static final int INNER_RADIUS = 24;
    private static final int ENTRY_WIDTH = 110;
    private static final int ENTRY_HEIGHT = 16;
    /**
     * An ARGB fill with partial alpha, drawn two pixels beyond each edge of the hovered button.
     */
    private static final int HIGHLIGHT = 0x6000AAFF;

    /** One entry: its label, worked out afresh each frame, and what a click does. */
    private record Entry_fabric(Supplier<String> label, Button.OnPress action) {}

    /**
     * Maps each button to its label supplier in insertion order; entryAt reads the keys as the
     * entries' order around the ellipse, so this map must keep that order.
     */
    private final Map<Button, Supplier<String>> labels = new LinkedHashMap<>();
    /**
     * Chooses which page init builds; the Shapes and Back entries flip it and then rebuild the
     * widgets.
     */
    private boolean shapesPage;

    public CircularMenuScreen_fabric() {
        super(Component.literal("OreVein"));
    }

    @Override
    protected void init() {
        // init runs again on every rebuild, so the old buttons are dropped first; otherwise
        // entryAt would count stale entries.
        labels.clear();
        List<Entry_fabric> entries = shapesPage ? shapeEntries() : mainEntries();
        for (int i = 0; i < entries.size(); i++) {
            // Entry 0 sits at the top (−π/2) and the rest follow clockwise on screen. With the 10
            // main entries, entry 1 is at −54°, so cx = width/2 + round(170 · 0.588) = +100 and cy
            // = height/2 + round(100 · −0.809) = −81.
            double angle = 2 * Math.PI * i / entries.size() - Math.PI / 2;
            int cx = width / 2 + (int) Math.round(Math.cos(angle) * RADIUS_X);
            int cy = height / 2 + (int) Math.round(Math.sin(angle) * RADIUS_Y);
            Entry_fabric e = entries.get(i);
            // The button starts with the label as it reads now; render keeps it current
            // afterwards.
            Button button = addRenderableWidget(Button.builder(Component.literal(e.label().get()), e.action())
                    .bounds(cx - ENTRY_WIDTH / 2, cy - ENTRY_HEIGHT / 2, ENTRY_WIDTH, ENTRY_HEIGHT).build());
            labels.put(button, e.label());
        }
    }

    private List<Entry_fabric> mainEntries() {
        OreVeinClientState_fabric s = OreVeinClientState_fabric.getInstance();
        List<Entry_fabric> out = new ArrayList<>();
        // Each label is a supplier that reads the client state when called, so the text follows
        // state changes while the menu stays open.
        out.add(toggle(() -> "Vein Mining: " + onOff(s.isVeinMining()), "vein_mining"));
        out.add(toggle(() -> "Auto-Collect: " + onOff(s.isItemTeleport()), "item_teleport"));
        out.add(toggle(() -> "1×2 Tunnel: " + modeState("MODE_1X2", s.getTunnel1x2UnlockXP()), "tunnel_1x2"));
        out.add(toggle(() -> "3×3 Tunnel: " + modeState("MODE_3X3", s.getTunnel3x3UnlockXP()), "tunnel_3x3"));
        out.add(toggle(() -> "5×5 Tunnel: " + modeState("MODE_5X5", s.getTunnel5x5UnlockXP()), "tunnel_5x5"));
        // The custom entry shows locked below the custom-size unlock XP; otherwise it shows ON
        // when the current shape belongs to the custom family.
        out.add(toggle(() -> "Custom " + s.getCustomX() + "×" + s.getCustomY() + "×" + s.getCustomZ() + ": "
                + (s.getXp() < s.getCustomSizeUnlockXP() ? locked(s.getCustomSizeUnlockXP())
                : onOff(TunnelMiner_fabric.isCustomFamily(s.getCustomShape()))), "tunnel_custom"));
        // Both the label and the request are chosen at the moment of use, so a click made while
        // selecting sends the cancel request.
        out.add(new Entry_fabric(() -> s.isCustomSelecting() ? "Cancel Selection" : "Select Size",
                b -> send(s.isCustomSelecting() ? "custom_select_cancel" : "custom_select_start")));
        out.add(toggle(() -> "Reset Size", "custom_reset"));
        out.add(new Entry_fabric(() -> "Shapes »", b -> { shapesPage = true; rebuildWidgets(); }));
        // Replaces this screen with the config screen and sends nothing.
        out.add(new Entry_fabric(() -> "Config", b -> minecraft.setScreen(new ConfigScreen_fabric())));
        return out;
    }

    private List<Entry_fabric> shapeEntries() {
        OreVeinClientState_fabric s = OreVeinClientState_fabric.getInstance();
        List<Entry_fabric> out = new ArrayList<>();
        // Every shape unlocks at the custom-size XP, and its request carries the mode after a
        // colon.
        for (String mode : TunnelMiner_fabric.CUSTOM_SHAPES) {
            out.add(toggle(() -> TunnelMiner_fabric.shapeLabel(mode) + ": " + modeState(mode, s.getCustomSizeUnlockXP()),
                    "custom_shape:" + mode));
        }
        out.add(new Entry_fabric(() -> "« Back", b -> { shapesPage = false; rebuildWidgets(); }));
        return out;
    }

    private Entry_fabric toggle(Supplier<String> label, String request) {
        return new Entry_fabric(label, b -> send(request));
    }

    /**
     * Each toggle closes the menu right after its request goes out.
     */
    private void send(String request) {
        OreVeinPackets_fabric.sendToggleRequest(request);
        onClose();
    }

    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    private static String locked(int unlockXP) {
        return "Locked (" + unlockXP + " XP)";
    }

    /**
     * Shows locked whenever XP is short, even for the current shape; otherwise shows ON only when
     * this mode is the client's current shape.
     */
    private static String modeState(String mode, int unlockXP) {
        OreVeinClientState_fabric s = OreVeinClientState_fabric.getInstance();
        if (s.getXp() < unlockXP) return locked(unlockXP);
        return onOff(mode.equals(s.getCustomShape()));
    }

    /** The entry whose slice holds the point, or null near the centre. */
    private Button entryAt(double mouseX, double mouseY) {
        // dy is scaled by 1.7, so a point on the entry ellipse is as far from the centre as one on
        // a circle of radius 170; any point within 24 of the centre picks nothing.
        double dx = mouseX - width / 2.0, dy = (mouseY - height / 2.0) * RADIUS_X / RADIUS_Y;
        if (dx * dx + dy * dy < INNER_RADIUS * INNER_RADIUS) return null;
        List<Button> buttons = new ArrayList<>(labels.keySet());
        double slice = 2 * Math.PI / buttons.size();
        // Adding π/2 makes straight up angle 0, which matches entry 0, and rounding picks the
        // nearest entry centre. With 10 entries (36° slices), a mouse angle of −162° gives (−162 +
        // 90) / 36 = −2, which floorMod wraps to entry 8.
        long index = Math.round((Math.atan2(dy, dx) + Math.PI / 2) / slice);
        return buttons.get(Math.floorMod(index, buttons.size()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // super is never called, so a click reaches a button only through its slice; it works
        // wherever it lands outside the centre circle, even away from the button, and is refused
        // near the centre.
        Button entry = entryAt(mouseX, mouseY);
        if (entry == null) return false;
        entry.onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Labels are refreshed from their suppliers every frame, so the shown state stays current
        // without a rebuild.
        for (Map.Entry<Button, Supplier<String>> e : labels.entrySet()) {
            e.getKey().setMessage(Component.literal(e.getValue().get()));
        }
        Button hovered = entryAt(mouseX, mouseY);
        // The highlight is filled before super.render draws the widgets, so it appears as a frame
        // around the hovered button rather than covering it.
        if (hovered != null) {
            g.fill(hovered.getX() - 2, hovered.getY() - 2, hovered.getX() + hovered.getWidth() + 2,
                    hovered.getY() + hovered.getHeight() + 2, HIGHLIGHT);
        }
        // The title and the client's mining XP sit at the centre, inside the circle where no entry
        // is picked.
        g.drawCenteredString(font, title, width / 2, height / 2 - 10, 0xFFFFFF);
        g.drawCenteredString(font, "Mining XP: " + OreVeinClientState_fabric.getInstance().getXp(),
                width / 2, height / 2 + 2, 0xFFFF55);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void removed() {
        // Runs whenever this screen is replaced or closed, including after a sent toggle and on
        // the switch to the config screen.
        OreVeinClientHelper_fabric.notifyMenuClosed();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the menu is open.
        return false;
    }
}
