/*
 * Runs the mod end to end in one process: it starts the mods through the loader, opens a server on
 * a fresh temporary world, joins one player on the single client, and scripts mining, a menu click
 * and a chest interaction, printing each outcome. Each step that needs the game to react is
 * followed by tick, and printMessages prints only the chat lines that arrived since its last call.
 * The scenes share the static player and must run in order, since the last break relies on
 * Auto-Collect having just been switched on.
 */
package com.jaldara.example;

import com.mojang.blaze3d.platform.InputConstants;
import com.jaldara.OreVeinClientState_fabric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Does the host's part and no more: starts the mods as Fabric's loader would, starts a server on
 * a new world folder, joins one player on the one client and plays a few steps: three pickaxe
 * breaks, Auto-Collect from the menu, one more break, and a quick stack into a chest.
 */
public final class Example {
    private static ServerPlayer player;
    /**
     * How many of player.messages have already been printed, so that printMessages shows only the
     * new ones.
     */
    private static int shownMessages;

    private Example() {}

    public static void main(String[] args) throws Exception {
        Path game = Files.createTempDirectory("orevein-example");
        System.out.println("Mods started: " + FabricLoader.getInstance().launch(game));
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("orevein.json");
        System.out.println("config/orevein.json written: " + Files.exists(configFile) + ", " + Files.size(configFile) + " bytes");

        MinecraftServer server = new MinecraftServer(game.resolve("world"));
        server.start();
        ServerLevel level = server.overworld();
        player = new ServerPlayer(server, level, UUID.randomUUID(), "Alex");
        // Centred on block (0, 64, 0) and turned to yaw 180, which faces north towards the blocks
        // placed at z = -2 and -3.
        player.setPos(0.5, 64, 0.5);
        player.setYRot(180);
        // Hotbar slot 0; an iron pickaxe is a high enough tier for both ores in the row.
        player.getInventory().setItem(0, new ItemStack(Items.IRON_PICKAXE));
        Minecraft mc = Minecraft.getInstance();
        mc.joinWorld(player);
        server.getPlayerList().placeNewPlayer(player);
        tick(server, mc);

        System.out.println("\n-- Three pickaxe breaks");
        BlockPos[] row = {new BlockPos(0, 64, -2), new BlockPos(1, 64, -2), new BlockPos(2, 64, -2)};
        // Flag 3 is Block.UPDATE_ALL: neighbours are updated and the change is sent to clients.
        level.setBlock(row[0], Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(row[1], Blocks.COAL_ORE.defaultBlockState(), 3);
        level.setBlock(row[2], Blocks.IRON_ORE.defaultBlockState(), 3);
        // One tick per break, so each break is handled before the next one starts.
        for (BlockPos pos : row) {
            mc.gameMode.startDestroyBlock(pos, Direction.SOUTH);
            tick(server, mc);
        }
        // The reply goes into the player's messages and is printed by printMessages below;
        // performPrefixedCommand accepts the leading slash.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/orevein xp");
        // Auto-Collect is still at its default here, which is off unless the config says
        // otherwise, so the drops are expected on the ground.
        System.out.println("Items dropped on the ground: " + level.entities.size());
        printMessages();

        System.out.println("\n-- Auto-Collect from the menu");
        // V is the menu key's default, and the client's end-of-tick handler sees it held and opens
        // the menu.
        InputConstants.setKeyDown(InputConstants.KEY_V, true);
        tick(server, mc);
        System.out.println("Menu open: " + mc.screen.getTitle().getString());
        // Matches the button by label prefix, so the rest of its label may vary; orElseThrow ends
        // the run if no such button is on the screen.
        AbstractWidget autoCollect = mc.screen.children().stream()
                .filter(w -> w.getMessage().getString().startsWith("Auto-Collect")).findFirst().orElseThrow();
        System.out.println("Clicking \"" + autoCollect.getMessage().getString() + "\"");
        // Clicks the widget's centre with button 0, the left button.
        mc.screen.mouseClicked(autoCollect.getX() + autoCollect.getWidth() / 2.0, autoCollect.getY() + autoCollect.getHeight() / 2.0, 0);
        tick(server, mc);
        // The key is released only after the click, and the tick that follows shows whether the
        // menu is still open.
        InputConstants.setKeyDown(InputConstants.KEY_V, false);
        tick(server, mc);
        System.out.println("Menu open after the click: " + (mc.screen != null));
        // The client's copy changes only when a SyncStatePayload from the server is applied, so
        // "on" confirms that the toggle made the round trip.
        System.out.println("The server answered: auto-collect is "
                + (OreVeinClientState_fabric.getInstance().isItemTeleport() ? "on" : "off"));
        BlockPos ore = new BlockPos(0, 64, -3);
        level.setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        // With Auto-Collect on, this break's raw iron should land in the inventory instead of on
        // the ground.
        mc.gameMode.startDestroyBlock(ore, Direction.SOUTH);
        tick(server, mc);
        System.out.println("Raw iron in the inventory: " + player.getInventory().countItem(Items.RAW_IRON));
        printMessages();

        System.out.println("\n-- Quick stack into a chest");
        player.getInventory().setItem(5, new ItemStack(Items.RAW_IRON, 7));
        player.getInventory().setItem(6, new ItemStack(Items.DIRT, 12));
        BlockPos chestPos = new BlockPos(0, 64, 2);
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
        Container chest = (Container) level.getBlockEntity(chestPos);
        // The raw iron already in the chest makes raw iron a matching item, while dirt matches
        // nothing there, so in the default match-only mode the dirt should stay with the player.
        chest.setItem(0, new ItemStack(Items.RAW_IRON, 1));
        // The chest is used while sneaking, and the flag is cleared again once the tick has
        // handled it.
        player.setShiftKeyDown(true);
        mc.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(chestPos, Direction.UP));
        tick(server, mc);
        player.setShiftKeyDown(false);
        System.out.println("Chest now holds: " + chest.getItem(0) + ", " + chest.getItem(1));
        System.out.println("Inventory keeps: raw iron " + player.getInventory().countItem(Items.RAW_IRON)
                + ", dirt " + player.getInventory().countItem(Items.DIRT));
        printMessages();

        server.stop();
        // Detaches the client from the world that has just stopped.
        mc.joinWorld(null);
        System.out.println("\nServer stopped; player data saved in " + game.resolve("world"));
    }

    /**
     * Two rounds of server then client, so anything one side sends in a round still gets a tick on
     * the other side afterwards; for example, a toggle request from the client is handled by the
     * server, and the server's state reply is then applied by the client.
     */
    private static void tick(MinecraftServer server, Minecraft mc) {
        server.tick();
        mc.tick();
        server.tick();
        mc.tick();
    }

    private static void printMessages() {
        // Formatting codes are stripped as "§." (the section sign and the character after it), so
        // "§a[OreVein] Mining XP: 3" prints as "[OreVein] Mining XP: 3".
        while (shownMessages < player.messages.size()) {
            System.out.println("  [to player] " + player.messages.get(shownMessages++).getString().replaceAll("§.", ""));
        }
    }
}
