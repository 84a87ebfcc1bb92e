/*
 * Provides the harness for all the tests: one launch of the mod per JVM, a new server and world
 * for each test, and helpers that act as the player and move time forward. Helpers that send or
 * change something call tick, so server and client both handle the effects. tickUntil and settle
 * cover work scheduled on wall-clock delays. The config file lives in the shared game directory,
 * so each test deletes it and reloads to start from defaults. configure then edits that file and
 * reloads it.
 */
package com.jaldara;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.jaldara.network.OreVeinPackets_fabric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod once per run as Fabric's loader does, and for each test a server on a new world
 * with the default config and one player (not an operator) on the one client, standing at
 * 0.5, 64, 0.5 and facing north. Tests act through the host's actions and the payloads.
 */
public abstract class OreVeinTestBase {
    /**
     * Static, so the launch guard holds across every test class run in the same JVM.
     */
    private static Path gameDir;
    protected final Minecraft mc = Minecraft.getInstance();
    protected Path worldDir;
    protected MinecraftServer server;
    protected ServerLevel level;
    protected ServerPlayer player;

    @BeforeAll
    static void startMod() throws Exception {
        // JUnit runs @BeforeAll once per test class, and this check keeps later classes from
        // launching the loader again.
        if (gameDir != null) return;
        gameDir = Files.createTempDirectory("orevein-test");
        FabricLoader.getInstance().launch(gameDir);
    }

    @BeforeEach
    void startServer(@TempDir Path world) throws Exception {
        worldDir = world;
        startServer();
        Files.deleteIfExists(configFile());
        console("/orevein reload");
        player = join(UUID.randomUUID(), false);
    }

    /**
     * Kept apart from the per-test setup so a test can restart on the same world folder with the
     * config file left as it is.
     */
    protected void startServer() {
        server = new MinecraftServer(worldDir);
        server.start();
        level = server.overworld();
    }

    @AfterEach
    void stopServer() {
        // Releasing V keeps a held menu key from carrying into the next test, which shares the
        // same client. joinWorld(null) then takes the client out of the stopped world.
        InputConstants.setKeyDown(InputConstants.KEY_V, false);
        tick();
        server.stop();
        mc.joinWorld(null);
    }

    /**
     * Creates a player named Alex at the spawn spot. When op is true, the op is granted before
     * placeNewPlayer, since the join sync is how the client learns it may edit the config. Tests
     * that op later call placeNewPlayer again.
     */
    protected ServerPlayer join(UUID id, boolean op) {
        ServerPlayer p = new ServerPlayer(server, level, id, "Alex");
        p.setPos(0.5, 64, 0.5);
        // Yaw 180 faces north, the direction the tunnels and runs in these tests dig.
        p.setYRot(180);
        if (op) server.getPlayerList().op(id);
        mc.joinWorld(p);
        server.getPlayerList().placeNewPlayer(p);
        tick();
        return p;
    }

    /** Two rounds of server and client ticks: a request and its answer. */
    protected void tick() {
        for (int i = 0; i < 2; i++) {
            server.tick();
            mc.tick();
        }
    }

    /**
     * Waits on wall-clock time with a 5 second limit rather than counting ticks. The 2 ms pauses
     * between ticks give delayed work real time to fall due.
     */
    protected void tickUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            tick();
            sleep(2);
        }
    }

    /** Ticks for a tenth of a second, long enough for work scheduled without delay to finish. */
    protected void settle() {
        for (int i = 0; i < 20; i++) {
            tick();
            sleep(5);
        }
    }

    /**
     * Turns the checked InterruptedException into an unchecked one so callers need no throws
     * clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same path for every test, because it sits in the loader's config dir rather than the
     * world folder.
     */
    protected static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("orevein.json");
    }

    /**
     * Reads and parses the file on each call, so the result reflects the last save.
     */
    protected static JsonObject configOnDisk() throws Exception {
        return JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
    }

    /** Edits config/orevein.json (pairs of key and value) and reloads it from the console. */
    protected void configure(Object... pairs) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonObject json = configOnDisk();
        // Arguments alternate key then value, and an odd count throws. Gson turns a Map into a
        // JSON object, a List into an array, and numbers and booleans into primitives. Only the
        // given keys are overwritten.
        for (int i = 0; i < pairs.length; i += 2) json.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        Files.writeString(configFile(), gson.toJson(json));
        // The reload runs from the server's own command source, and the tick lets the new config
        // reach the client.
        console("/orevein reload");
        tick();
    }

    protected void console(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    protected void command(String command) {
        // Runs with the player's own permission, which is how the tests reach the operator check.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    protected void place(Block block, BlockPos... positions) {
        // UPDATE_ALL makes neighbours and clients see each change.
        for (BlockPos p : positions) level.setBlock(p, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    protected void fill(Block block, BlockPos from, BlockPos to) {
        // Takes the min and max on each axis, so the two corners may come in any order; both ends
        // are included.
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++)
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++)
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++)
                    place(block, new BlockPos(x, y, z));
    }

    protected boolean isAir(BlockPos pos) {
        return level.getBlockState(pos).isAir();
    }

    /**
     * Replaces whatever sits in the selected slot and returns that same stack, so tests can read
     * its wear after mining.
     */
    protected ItemStack hold(Item item) {
        ItemStack stack = new ItemStack(item);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), stack);
        return stack;
    }

    /** A left click on the block; true when it broke. */
    protected boolean mine(BlockPos pos) {
        // Hits the south face, the one turned toward the player.
        boolean broke = mc.gameMode.startDestroyBlock(pos, Direction.SOUTH);
        tick();
        return broke;
    }

    protected void use(BlockPos pos, Direction face) {
        mc.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(pos, face));
        tick();
    }

    /**
     * A toggle name may carry an argument after a colon, as in custom_shape:MODE_TUNNEL3.
     */
    protected void request(String toggle) {
        OreVeinPackets_fabric.sendToggleRequest(toggle);
        tick();
    }

    /** Earns mining XP: diamond ore weighed at 1000, mined that many times with a netherite pickaxe. */
    protected void earnXp(int thousands) throws Exception {
        // The weight stays in the config for the rest of the test. Each netherite break of the ore
        // at 40,64,40, away from the test area, pays 1000, so earnXp(2) gives 2000.
        configure("xp_weights", java.util.Map.of("minecraft:diamond_ore", 1000.0));
        ItemStack held = player.getMainHandItem();
        hold(Items.NETHERITE_PICKAXE);
        BlockPos ore = new BlockPos(40, 64, 40);
        for (int i = 0; i < thousands; i++) {
            place(Blocks.DIAMOND_ORE, ore);
            mine(ore);
        }
        // Clears the drops, puts back the swapped tool and clears chat, so later asserts see only
        // what the test itself causes.
        level.entities.clear();
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), held);
        player.messages.clear();
    }

    protected PlayerDataManager_fabric data() {
        return OreVeinCommon_fabric.getDataManager();
    }

    protected int xp() {
        return data().getPlayerXP(player.getUUID());
    }

    protected String messages() {
        // Joins every chat line with newlines, so contains matches text anywhere in any message.
        return player.messages.stream().map(c -> c.getString()).collect(Collectors.joining("\n"));
    }

    protected AbstractWidget widget(String labelStart) {
        // Matches on the start of the label, so a toggle's current value can be part of the
        // search. The first match wins, and a miss fails the test naming the label.
        return mc.screen.children().stream().filter(w -> w.getMessage().getString().startsWith(labelStart))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + labelStart));
    }

    protected void click(AbstractWidget w) {
        // Clicks the widget's centre with the left button, then ticks so any payload it sends is
        // handled.
        mc.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
        tick();
    }

    /** Holds the menu key until the menu is open. */
    protected void openMenu() {
        // The key stays down after this call until a test or the teardown releases it.
        InputConstants.setKeyDown(InputConstants.KEY_V, true);
        tick();
    }
}
