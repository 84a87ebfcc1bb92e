/*
 * Shows the server's config as the client last received it and turns each edit into a packet
 * instead of changing anything locally. init builds the tab buttons, then either one row per
 * option of the open tab or the list selector with its entry box. It records option rows by their
 * top edge for tooltips and number boxes by option for Enter. tick rebuilds everything once the
 * client state holds a different config object, and render draws the labels, tooltips and list
 * contents that aren't widgets. Until a config arrives, only the tabs appear.
 */
package com.jaldara.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.jaldara.ConfigOptions_fabric;
import com.jaldara.ConfigOptions_fabric.Option_fabric;
import com.jaldara.OreVeinClientState_fabric;
import com.jaldara.OreVeinConfig;
import com.jaldara.network.OreVeinPackets_fabric;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The server's config, by tab: a row per option with its value, the tooltip on hover and a mark
 * where it differs from the default, and a Lists tab for the vein-mining block and tag lists.
 * Operators edit; everyone else reads. Each change goes to the server, which sends the new config
 * back to every client; the screen then shows it.
 */
public class ConfigScreen_fabric extends Screen {

    private static final String TAB_LISTS = "Lists";
    /**
     * The three option tabs come from the option table; Lists is this screen's own tab and comes
     * last.
     */
    private static final List<String> TABS = List.of(
            ConfigOptions_fabric.TAB_GENERAL, ConfigOptions_fabric.TAB_TUNNEL, ConfigOptions_fabric.TAB_HARDMODE, TAB_LISTS);
    /**
     * These names are sent as the list key with each list edit and are matched again in shownList.
     */
    private static final List<String> LISTS = List.of("blockWhitelist", "blockBlacklist", "tagWhitelist", "tagBlacklist");
    private static final int TOP = 32;
    /**
     * Each option row is this tall, and widgets take one pixel less so rows keep a gap.
     */
    private static final int ROW_HEIGHT = 13;

    private String tab = ConfigOptions_fabric.TAB_GENERAL;
    private String list = LISTS.get(0);
    /**
     * Holds the config the widgets were built from; tick compares the client's current config
     * against it by reference.
     */
    private OreVeinConfig shown;
    /** The option rows of the open tab, by their top edge. */
    private final Map<Integer, Option_fabric> rows = new LinkedHashMap<>();
    /**
     * Links each number box to its option, so Enter can tell which option the focused box edits.
     */
    private final Map<EditBox, Option_fabric> numberBoxes = new LinkedHashMap<>();
    private EditBox entryBox;

    public ConfigScreen_fabric() {
        super(Component.literal("OreVein Config"));
    }

    @Override
    protected void init() {
        rows.clear();
        numberBoxes.clear();
        OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
        // Read on every rebuild, which is how a new config from the server reaches the widgets.
        shown = state.getServerConfig();
        int x = 10;
        for (String t : TABS) {
            // Tab buttons are 90 wide at 94-pixel steps (x = 10, 104, 198, 292), with the open tab
            // in brackets.
            addRenderableWidget(Button.builder(Component.literal(t.equals(tab) ? "[" + t + "]" : t),
                    b -> { tab = t; rebuildWidgets(); }).bounds(x, 6, 90, 20).build());
            x += 94;
        }
        // With no config yet, only the tabs are built, and render shows the waiting message.
        if (shown == null) return;
        if (TAB_LISTS.equals(tab)) initLists(state.canEditConfig()); else initOptions(state.canEditConfig());
    }

    private void initOptions(boolean canEdit) {
        int y = TOP;
        for (Option_fabric o : ConfigOptions_fabric.ALL) {
            // Options appear in the order of ALL, filtered to the open tab; y starts at 32 and
            // steps by 13 for each option kept.
            if (!o.tab().equals(tab)) continue;
            rows.put(y, o);
            if (o.kind() == ConfigOptions_fabric.Kind_fabric.BOOL) {
                // A switch carries its own label across the row.
                boolean value = o.getBool(shown);
                Button toggle = addRenderableWidget(Button.builder(Component.literal(label(o) + ": " + (value ? "ON" : "OFF")),
                        b -> OreVeinPackets_fabric.sendConfigUpdate(o.key(), String.valueOf(!value)))
                        .bounds(10, y, width - 20, ROW_HEIGHT - 1).build());
                toggle.active = canEdit;
            } else {
                // Any option that isn't a switch is treated as a number: a box at the right edge,
                // with its label drawn at the left by render.
                EditBox box = addRenderableWidget(new EditBox(font, width - 100, y, 90, ROW_HEIGHT - 1, Component.literal(o.label())));
                box.setValue(String.valueOf(o.getInt(shown)));
                // A read-only box can still take focus, so keyPressed checks edit rights again
                // before sending.
                box.setEditable(canEdit);
                numberBoxes.put(box, o);
            }
            y += ROW_HEIGHT;
        }
    }

    private void initLists(boolean canEdit) {
        int x = 10;
        for (String name : LISTS) {
            // List buttons are 110 wide at 114-pixel steps along the top row; choosing one
            // rebuilds, which moves the brackets and makes render draw that list.
            addRenderableWidget(Button.builder(Component.literal(name.equals(list) ? "[" + name + "]" : name),
                    b -> { list = name; rebuildWidgets(); }).bounds(x, TOP, 110, 20).build());
            x += 114;
        }
        entryBox = addRenderableWidget(new EditBox(font, 10, height - 30, 250, 20, Component.literal("Entry")));
        entryBox.setEditable(canEdit);
        // Add and Remove send the selected list's name and the box text as typed, with true for
        // add and false for remove; the list on screen changes only after a new config reaches the
        // client state.
        Button add = addRenderableWidget(Button.builder(Component.literal("Add"),
                b -> OreVeinPackets_fabric.sendConfigListEdit(list, entryBox.getValue(), true)).bounds(266, height - 30, 60, 20).build());
        Button remove = addRenderableWidget(Button.builder(Component.literal("Remove"),
                b -> OreVeinPackets_fabric.sendConfigListEdit(list, entryBox.getValue(), false)).bounds(330, height - 30, 60, 20).build());
        add.active = canEdit;
        remove.active = canEdit;
    }

    /** The option's label, marked with * where its value differs from the default. */
    private String label(Option_fabric o) {
        return o.label() + (o.isDefault(shown) ? "" : " *");
    }

    private List<String> shownList() {
        // Any name other than the first three falls through to the tag blacklist.
        return switch (list) {
            case "blockWhitelist" -> shown.blockWhitelist;
            case "blockBlacklist" -> shown.blockBlacklist;
            case "tagWhitelist" -> shown.tagWhitelist;
            default -> shown.tagBlacklist;
        };
    }

    /** A config from the server replaces the one shown. */
    @Override
    public void tick() {
        // The comparison is by reference, so any new config object, even one with equal values,
        // rebuilds every widget and drops text typed into a box but not yet sent.
        if (OreVeinClientState_fabric.getInstance().getServerConfig() != shown) rebuildWidgets();
    }

    /** Enter in a number box sends its value. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Only the first focused number box counts; its text goes out as typed, with no check
        // here, and only if the player can edit.
        if (key == InputConstants.KEY_RETURN) {
            for (Map.Entry<EditBox, Option_fabric> e : numberBoxes.entrySet()) {
                if (e.getKey().isFocused() && OreVeinClientState_fabric.getInstance().canEditConfig()) {
                    OreVeinPackets_fabric.sendConfigUpdate(e.getValue().key(), e.getKey().getValue());
                    return true;
                }
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the labels, list contents and notes below land on top of
        // them.
        super.render(g, mouseX, mouseY, partialTick);
        if (shown == null) {
            g.drawCenteredString(font, "Waiting for the server's config", width / 2, height / 2, 0xA0A0A0);
            return;
        }
        if (!OreVeinClientState_fabric.getInstance().canEditConfig()) {
            g.drawString(font, "Read-only: only operators can edit", 10, height - 12, 0xFF5555);
        }
        if (TAB_LISTS.equals(tab)) {
            // List entries start at 58, below the list buttons that span 32 to 52, one every 13
            // pixels with no scrolling.
            int y = TOP + 26;
            for (String entry : shownList()) {
                g.drawString(font, entry, 14, y, 0xFFFFFF);
                y += ROW_HEIGHT;
            }
            return;
        }
        for (Map.Entry<Integer, Option_fabric> row : rows.entrySet()) {
            Option_fabric o = row.getValue();
            int y = row.getKey();
            // Only number rows need a drawn label, since switches carry theirs on the button.
            if (o.kind() == ConfigOptions_fabric.Kind_fabric.INT) g.drawString(font, label(o), 10, y + 2, 0xFFFFFF);
            // The tooltip follows whichever row the mouse is in, across the whole width, for both
            // kinds of row.
            if (mouseY >= y && mouseY < y + ROW_HEIGHT) {
                g.setTooltipForNextFrame(font, Component.literal(o.tooltip()), mouseX, mouseY);
            }
        }
    }
}
