/*
 * Drives the mod's client screens with simulated key presses, clicks and typing. It checks the
 * effects in three places: the server's player data, the config file, and the client's copy of the
 * server config. Every UI action goes through the base class helpers. Those helpers tick the
 * server and the client, so the payloads a click sends are handled before the asserts run. The
 * menu key stays held until a test releases it.
 */
package com.jaldara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.jaldara.network.OreVeinPackets_fabric;
import com.jaldara.screen.CircularMenuScreen_fabric;
import com.jaldara.screen.ConfigScreen_fabric;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;

/** The radial menu, the config screen and the config rules behind it (J16, J17). */
class ClientJobsTest extends OreVeinTestBase {

    /**
     * Releasing V and ticking lets the client see the key-up. The radial menu reacts to that
     * release, so tests that pick no entry use this to close it.
     */
    private void releaseMenuKey() {
        InputConstants.setKeyDown(InputConstants.KEY_V, false);
        tick();
    }

    /**
     * Draws the current screen with the mouse at 0,0 and no partial tick. Tests can then search
     * the texts the screen drew.
     */
    private GuiGraphics render() {
        GuiGraphics g = new GuiGraphics();
        mc.screen.render(g, 0, 0, 0);
        return g;
    }

    /**
     * Clicks the box to focus it and sends one backspace for each character already there, then
     * types the new text. A box the player may not edit keeps its old value, which the
     * non-operator test relies on.
     */
    private void type(EditBox box, String text) {
        click(box);
        for (int i = box.getValue().length(); i > 0; i--) mc.screen.keyPressed(InputConstants.KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
    }

    /**
     * The menu key must be held while Config is clicked, and is released afterwards. The assert
     * fails the test if the click did not open the config screen.
     */
    private void openConfigScreen() {
        openMenu();
        click(widget("Config"));
        releaseMenuKey();
        assertInstanceOf(ConfigScreen_fabric.class, mc.screen);
    }

    /**
     * earnXp(2) gives 2000 XP, below the 5000 that 5×5 needs, so that entry renders as locked.
     * Picking an entry sets the mode and closes the menu while the key is still down. In the
     * second half the key is held for 120 ms and released with nothing picked, which also closes
     * the menu.
     */
    @Test
    void holdingTheMenuKeyOpensTheMenuAndAnEntrySendsItsToggle() throws Exception {
        earnXp(2);
        openMenu();
        assertInstanceOf(CircularMenuScreen_fabric.class, mc.screen);
        GuiGraphics g = render();
        assertTrue(g.texts.contains("Mining XP: 2000"));
        assertTrue(g.texts.contains("5×5 Tunnel: Locked (5000 XP)"));
        click(widget("3×3 Tunnel"));
        assertEquals("MODE_3X3", data().getPlayerMode(player.getUUID()));
        assertNull(mc.screen);
        releaseMenuKey();

        openMenu();
        assertInstanceOf(CircularMenuScreen_fabric.class, mc.screen);
        Thread.sleep(120);
        releaseMenuKey();
        assertNull(mc.screen);
    }

    /**
     * Opping alone does not reach the client, so placeNewPlayer is called again to resend the join
     * sync with the edit right. The widget lookup on the changed toggle label is itself the check,
     * because it throws when no label starts with that text. Typing 5000 and pressing Enter stores
     * 4096, the same cap that apply uses.
     */
    @Test
    void operatorEditsOptionsAndListsInTheConfigScreen() throws Exception {
        server.getPlayerList().op(player.getUUID());
        server.getPlayerList().placeNewPlayer(player);
        tick();
        openConfigScreen();
        click(widget("Torch Placement: ON"));
        assertFalse(configOnDisk().get("enableTorchPlacement").getAsBoolean());
        assertFalse(OreVeinClientState_fabric.getInstance().getServerConfig().enableTorchPlacement);
        widget("Torch Placement *: OFF");

        type((EditBox) widget("Max Vein: Ores"), "5000");
        mc.screen.keyPressed(InputConstants.KEY_RETURN, 0, 0);
        tick();
        assertEquals(4096, configOnDisk().get("maxVeinSizeOres").getAsInt());
        assertEquals(4096, OreVeinClientState_fabric.getInstance().getServerConfig().maxVeinSizeOres);

        click(widget("Lists"));
        type((EditBox) widget("Entry"), "minecraft:stone");
        click(widget("Add"));
        assertEquals("minecraft:stone", configOnDisk().getAsJsonArray("blockWhitelist").get(0).getAsString());
        assertTrue(render().texts.contains("minecraft:stone"));
    }

    /**
     * The non-operator's click and typing change nothing, and the box keeps 64. A config payload
     * sent straight past the screen is refused by the server, which answers with a chat message.
     */
    @Test
    void nonOperatorCanChangeNothing() throws Exception {
        openConfigScreen();
        click(widget("Torch Placement: ON"));
        EditBox ores = (EditBox) widget("Max Vein: Ores");
        type(ores, "5");
        assertEquals("64", ores.getValue());
        OreVeinPackets_fabric.sendConfigUpdate("enableTorchPlacement", "false");
        tick();
        assertTrue(configOnDisk().get("enableTorchPlacement").getAsBoolean());
        assertTrue(messages().contains("Editing the config requires OP"));
    }

    /**
     * In these cases apply returns true exactly when the stored value changed. 'TRUE' reports no
     * change and leaves the default true in place. ' 5000 ' is trimmed and capped to 4096. '9999'
     * also caps to 4096, which equals the current value, so the result is false. A number past int
     * range gives false, and so does an unknown key. '-3' is raised to 1.
     */
    @Test
    void applyRejectsBadInputClampsAndReportsChanges() {
        OreVeinConfig c = new OreVeinConfig();
        assertFalse(ConfigOptions_fabric.apply(c, "enableTorchPlacement", "TRUE"));
        assertTrue(c.enableTorchPlacement);
        assertTrue(ConfigOptions_fabric.apply(c, "enableTorchPlacement", "false"));
        assertFalse(c.enableTorchPlacement);
        assertTrue(ConfigOptions_fabric.apply(c, "maxVeinSizeOres", " 5000 "));
        assertEquals(4096, c.maxVeinSizeOres);
        assertFalse(ConfigOptions_fabric.apply(c, "maxVeinSizeOres", "9999"));
        assertFalse(ConfigOptions_fabric.apply(c, "maxVeinSizeOres", "99999999999"));
        assertTrue(ConfigOptions_fabric.apply(c, "maxVeinSizeOres", "-3"));
        assertEquals(1, c.maxVeinSizeOres);
        assertFalse(ConfigOptions_fabric.apply(c, "noSuchOption", "1"));
    }

    /**
     * The player is opped on the server only; the client's edit right is not needed because the
     * payload is sent directly. The padded id is stored trimmed. Adding it to the whitelist
     * removes it from the blacklist, leaving one entry on the whitelist and none on the blacklist.
     */
    @Test
    void listEditMovesAnEntryOffTheOppositeList() throws Exception {
        server.getPlayerList().op(player.getUUID());
        OreVeinPackets_fabric.sendConfigListEdit("blockBlacklist", " minecraft:stone ", true);
        tick();
        assertEquals("minecraft:stone", configOnDisk().getAsJsonArray("blockBlacklist").get(0).getAsString());
        OreVeinPackets_fabric.sendConfigListEdit("blockWhitelist", "minecraft:stone", true);
        tick();
        JsonObject file = configOnDisk();
        assertEquals(1, file.getAsJsonArray("blockWhitelist").size());
        assertEquals(0, file.getAsJsonArray("blockBlacklist").size());
    }
}
