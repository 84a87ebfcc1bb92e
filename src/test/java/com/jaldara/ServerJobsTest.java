/*
 * Checks the server lifecycle and player state: the default config and registrations at start,
 * player data kept over a restart, the sync sent on join, and what death takes away. It also
 * covers the reload and xp commands. Tests read results through the data manager, the client state
 * singleton or the base class's chat log.
 */
package com.jaldara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.jaldara.mining.TunnelMiner_fabric;
import com.jaldara.network.OreVeinPackets_fabric;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Start, player data, join, death and commands (J1, J2, J3, J5, J18). */
class ServerJobsTest extends OreVeinTestBase {

    /**
     * Every option must appear in the file with its default value, as read back through
     * fromJsonSnapshot; the second argument names the failing key. Four client-to-server payloads,
     * two server-to-client payloads and the orevein command root must all be registered.
     */
    @Test
    void startWritesDefaultConfigAndRegistersPayloadsAndCommands() throws Exception {
        JsonObject file = configOnDisk();
        OreVeinConfig read = OreVeinConfig.fromJsonSnapshot(file.toString());
        for (ConfigOptions_fabric.Option_fabric o : ConfigOptions_fabric.ALL) {
            assertTrue(file.has(o.key()), o.key());
            assertTrue(o.isDefault(read), o.key());
        }
        assertTrue(file.has("xp_weights"));
        assertTrue(PayloadTypeRegistry.playC2S().has(OreVeinPackets_fabric.ToggleRequestPayload_fabric.TYPE.id()));
        assertTrue(PayloadTypeRegistry.playC2S().has(OreVeinPackets_fabric.CustomSizePayload_fabric.TYPE.id()));
        assertTrue(PayloadTypeRegistry.playC2S().has(OreVeinPackets_fabric.ConfigUpdatePayload_fabric.TYPE.id()));
        assertTrue(PayloadTypeRegistry.playC2S().has(OreVeinPackets_fabric.ConfigListEditPayload_fabric.TYPE.id()));
        assertTrue(PayloadTypeRegistry.playS2C().has(OreVeinPackets_fabric.SyncStatePayload_fabric.TYPE.id()));
        assertTrue(PayloadTypeRegistry.playS2C().has(OreVeinPackets_fabric.ConfigSyncPayload_fabric.TYPE.id()));
        assertTrue(server.getCommands().getDispatcher().getRoots().containsKey("orevein"));
    }

    /**
     * The startServer() overload reuses the same world folder and leaves the config file alone.
     * Joining with the old id brings back the stored XP, mode, shape size and auto-collect flag.
     */
    @Test
    void xpModesAndSizesSurviveRestart() throws Exception {
        earnXp(8);
        request("custom_shape:MODE_TUNNEL3");
        request("shape_size:7");
        request("item_teleport");
        UUID id = player.getUUID();
        server.stop();
        startServer();
        player = join(id, false);
        assertEquals(8000, xp());
        assertEquals("MODE_TUNNEL3", data().getPlayerMode(id));
        assertEquals(7, data().getShapeSize(id));
        assertTrue(data().getItemTeleport(id));
    }

    /** A continuous 1×2 tunnel, slow enough to be still running. */
    private void startTunnelRun() throws Exception {
        // earnXp(1) gives 1000, enough for the 1x2 unlock at 500. The stone is one block wide and
        // two high, running 30 blocks north from z = -1. The sneaking left click on its first
        // block starts the run.
        earnXp(1);
        request("tunnel_1x2");
        fill(Blocks.STONE, new BlockPos(0, 64, -1), new BlockPos(0, 65, -30));
        hold(Items.NETHERITE_PICKAXE);
        player.setShiftKeyDown(true);
        mine(new BlockPos(0, 64, -1));
    }

    @Test
    void serverStopCancelsRunningTunnel() throws Exception {
        startTunnelRun();
        assertTrue(TunnelMiner_fabric.hasRun(player.getUUID()));
        server.stop();
        assertFalse(TunnelMiner_fabric.hasRun(player.getUUID()));
        // A new server is started because the teardown stops the server again.
        startServer();
    }

    /**
     * A fresh player sees the default config, no edit right, a 1x2 unlock at 500 and no custom
     * shape. After opping, placeNewPlayer resends the sync and the edit right appears.
     */
    @Test
    void joiningPlayerGetsStateAndConfigWithEditRightForOperators() {
        OreVeinClientState_fabric client = OreVeinClientState_fabric.getInstance();
        assertNotNull(client.getServerConfig());
        assertFalse(client.canEditConfig());
        assertEquals(500, client.getTunnel1x2UnlockXP());
        assertEquals("OFF", client.getCustomShape());
        server.getPlayerList().op(player.getUUID());
        server.getPlayerList().placeNewPlayer(player);
        tick();
        assertTrue(client.canEditConfig());
    }

    /**
     * XP is read before death so the message can be matched to the exact amount lost. Death also
     * resets the mode to OFF and ends the run.
     */
    @Test
    void deathTakesMiningXpAndStopsTunnel() throws Exception {
        startTunnelRun();
        int lost = xp();
        assertTrue(TunnelMiner_fabric.hasRun(player.getUUID()));
        player.die(new DamageSource("fall"));
        assertEquals(0, xp());
        assertEquals("OFF", data().getPlayerMode(player.getUUID()));
        assertFalse(TunnelMiner_fabric.hasRun(player.getUUID()));
        assertTrue(messages().contains("Lost " + lost + " Mining XP on death!"));
    }

    /**
     * The non-operator's reload fails as an unknown command. The edited unlock cost of 0 is
     * therefore not applied, and the 1x2 request with 0 XP is refused. After opping, the same
     * reload applies it and the next tick brings it to the client, so the request succeeds.
     */
    @Test
    void reloadPutsEditedFileInForceForOperatorsOnly() throws Exception {
        JsonObject file = configOnDisk();
        file.addProperty("tunnel1x2UnlockXP", 0);
        java.nio.file.Files.writeString(configFile(), file.toString());
        command("/orevein reload");
        request("tunnel_1x2");
        assertTrue(messages().contains("Unknown or incomplete command"));
        assertEquals("OFF", data().getPlayerMode(player.getUUID()));

        server.getPlayerList().op(player.getUUID());
        command("/orevein reload");
        tick();
        assertEquals(0, OreVeinClientState_fabric.getInstance().getServerConfig().tunnel1x2UnlockXP);
        request("tunnel_1x2");
        assertEquals("MODE_1X2", data().getPlayerMode(player.getUUID()));
    }

    /**
     * Each stone break pays 1 at the default weight, so the command reports 2.
     */
    @Test
    void xpCommandReportsMiningXp() {
        hold(Items.IRON_PICKAXE);
        place(Blocks.STONE, new BlockPos(0, 64, -2), new BlockPos(1, 64, -2));
        mine(new BlockPos(0, 64, -2));
        mine(new BlockPos(1, 64, -2));
        command("/orevein xp");
        assertTrue(messages().contains("Mining XP: 2"));
    }
}
