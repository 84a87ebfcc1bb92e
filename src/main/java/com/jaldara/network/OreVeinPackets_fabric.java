/*
 * Defines the OreVein custom network payloads, along with the client-side send logic and the
 * server-side handling for them. Clients call the send* methods, which wrap their arguments in a
 * payload and pass it to an injected client sender. The server routes incoming payloads to the
 * handle* methods, which check XP unlock thresholds or operator permission, change per-player data
 * through the injected data manager or the injected config, and then push state back. Player state
 * goes out as one SyncStatePayload_fabric, and config goes out as a JSON snapshot in
 * ConfigSyncPayload_fabric. The senders, data manager and config are static and must be set
 * through their setters first; until then most entry points return silently, and a shared
 * concurrent set tracks which players are mid custom-size selection.
 */
package com.jaldara.network;

import com.jaldara.ConfigOptions_fabric;
import com.jaldara.OreVeinCommon_fabric;
import com.jaldara.OreVeinConfig;
import com.jaldara.PlayerDataManager_fabric;
import com.jaldara.mining.TunnelMiner_fabric;
import com.jaldara.mining.VeinMiner_fabric;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric CustomPacketPayload classes for OreVein networking.
 */
public class OreVeinPackets_fabric {

    /**
     * Logger under the "orevein/net" name; handlers log each mode, shape and quick-stack change at
     * info level with the player's name.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger("orevein/net");

    // ================================================================
    // Payload records
    // ================================================================

    public record ToggleRequestPayload_fabric(String toggleType) implements CustomPacketPayload {
        /**
         * Channel id orevein:toggle_request; this one string carries every client action, from
         * plain toggles to prefixed values such as "shape_size:3", and handleToggleRequest
         * dispatches on it.
         */
        public static final Type<ToggleRequestPayload_fabric> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("orevein", "toggle_request"));
        /**
         * Encodes only the toggleType string as UTF-8, so the wire form is that single field.
         */
        public static final StreamCodec<FriendlyByteBuf, ToggleRequestPayload_fabric> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ToggleRequestPayload_fabric::toggleType,
                ToggleRequestPayload_fabric::new
            );

        @Override public Type<ToggleRequestPayload_fabric> type() { return TYPE; }
    }

    /**
     * Snapshot of one player's mining state plus the four unlock XP thresholds, built by
     * syncStateToClient so the client also learns what each mode costs.
     */
    public record SyncStatePayload_fabric(
        int xp, boolean itemTeleport, String tunnelMode,
        boolean veinMining, int customX, int customY, int customZ,
        int shapeSize, int shapeHeight, boolean customSelecting, boolean quickStackAll,
        int tunnel1x2UnlockXP, int tunnel3x3UnlockXP,
        int tunnel5x5UnlockXP, int customSizeUnlockXP
    ) implements CustomPacketPayload {
        public static final Type<SyncStatePayload_fabric> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("orevein", "sync_state"));
        /**
         * Writer and reader are paired by position only: the reader's argument order must match
         * the write order exactly, or every later field decodes from the wrong bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, SyncStatePayload_fabric> STREAM_CODEC =
            StreamCodec.of(
                (buf, v) -> {
                    // Wire order is xp, itemTeleport, tunnelMode, veinMining, the three custom
                    // sizes, shapeSize, shapeHeight, customSelecting, quickStackAll, then the four
                    // unlock thresholds; a new field must go at the same position in both writer
                    // and reader.
                    buf.writeInt(v.xp()); buf.writeBoolean(v.itemTeleport());
                    buf.writeUtf(v.tunnelMode()); buf.writeBoolean(v.veinMining());
                    buf.writeInt(v.customX()); buf.writeInt(v.customY()); buf.writeInt(v.customZ());
                    buf.writeInt(v.shapeSize()); buf.writeInt(v.shapeHeight());
                    buf.writeBoolean(v.customSelecting()); buf.writeBoolean(v.quickStackAll());
                    buf.writeInt(v.tunnel1x2UnlockXP()); buf.writeInt(v.tunnel3x3UnlockXP());
                    buf.writeInt(v.tunnel5x5UnlockXP()); buf.writeInt(v.customSizeUnlockXP());
                },
                buf -> new SyncStatePayload_fabric(
                    buf.readInt(), buf.readBoolean(), buf.readUtf(), buf.readBoolean(),
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean(),
                    buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt()
                )
            );

        @Override public Type<SyncStatePayload_fabric> type() { return TYPE; }
    }

    /**
     * Carries the three corner-to-corner offsets of a custom selection; the server turns them into
     * inclusive block counts and clamps them in handleCustomSize.
     */
    public record CustomSizePayload_fabric(int dx, int dy, int dz) implements CustomPacketPayload {
        public static final Type<CustomSizePayload_fabric> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("orevein", "custom_size"));
        public static final StreamCodec<FriendlyByteBuf, CustomSizePayload_fabric> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.INT, CustomSizePayload_fabric::dx,
                ByteBufCodecs.INT, CustomSizePayload_fabric::dy,
                ByteBufCodecs.INT, CustomSizePayload_fabric::dz,
                CustomSizePayload_fabric::new
            );

        @Override public Type<CustomSizePayload_fabric> type() { return TYPE; }
    }

    // ================================================================
    // Live config synchronization (server -> clients)
    // ================================================================
    public record ConfigSyncPayload_fabric(String configJson, boolean canEdit) implements CustomPacketPayload {
        /**
         * canEdit is computed per recipient, so every player gets the same JSON but the flag
         * differs by permission.
         */
        public static final Type<ConfigSyncPayload_fabric> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("orevein", "config_sync"));
        public static final StreamCodec<FriendlyByteBuf, ConfigSyncPayload_fabric> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ConfigSyncPayload_fabric::configJson,
                ByteBufCodecs.BOOL, ConfigSyncPayload_fabric::canEdit,
                ConfigSyncPayload_fabric::new
            );

        @Override public Type<ConfigSyncPayload_fabric> type() { return TYPE; }
    }

    // ================================================================
    // Single config value change (client -> server, OP only)
    // ================================================================
    public record ConfigUpdatePayload_fabric(String key, String value) implements CustomPacketPayload {
        /**
         * A single key/value pair, both strings; ConfigOptions_fabric.apply decides whether the
         * key exists and the value parses.
         */
        public static final Type<ConfigUpdatePayload_fabric> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("orevein", "config_update"));
        public static final StreamCodec<FriendlyByteBuf, ConfigUpdatePayload_fabric> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ConfigUpdatePayload_fabric::key,
                ByteBufCodecs.STRING_UTF8, ConfigUpdatePayload_fabric::value,
                ConfigUpdatePayload_fabric::new
            );

        @Override public Type<ConfigUpdatePayload_fabric> type() { return TYPE; }
    }

    // ================================================================
    // Block/tag list edit (client -> server, OP only)
    // list: blockWhitelist, blockBlacklist, tagWhitelist, tagBlacklist
    // ================================================================
    public record ConfigListEditPayload_fabric(String list, String entry, boolean add) implements CustomPacketPayload {
        /**
         * list must name one of the four lists accepted by listByName; add true appends the entry,
         * false removes it.
         */
        public static final Type<ConfigListEditPayload_fabric> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("orevein", "config_list_edit"));
        public static final StreamCodec<FriendlyByteBuf, ConfigListEditPayload_fabric> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ConfigListEditPayload_fabric::list,
                ByteBufCodecs.STRING_UTF8, ConfigListEditPayload_fabric::entry,
                ByteBufCodecs.BOOL, ConfigListEditPayload_fabric::add,
                ConfigListEditPayload_fabric::new
            );

        @Override public Type<ConfigListEditPayload_fabric> type() { return TYPE; }
    }

    // ================================================================
    // Packet sender interface (fabric)
    // ================================================================

    @FunctionalInterface
    public interface IPacketSender_fabric {
        /**
         * Server-to-player delivery hook injected with setPacketSender, so this class never calls
         * the platform networking directly.
         */
        void send(ServerPlayer player, CustomPacketPayload payload);
    }

    @FunctionalInterface
    public interface IClientPacketSender_fabric {
        /**
         * Client-to-server counterpart, injected with setClientPacketSender.
         */
        void send(CustomPacketPayload payload);
    }

    /**
     * Both senders start null; while null, every send* method and both sync methods do nothing
     * rather than fail.
     */
    private static IPacketSender_fabric packetSender;
    private static IClientPacketSender_fabric clientPacketSender;

    public static void setPacketSender(IPacketSender_fabric sender) {
        packetSender = sender;
    }

    public static void setClientPacketSender(IClientPacketSender_fabric sender) {
        clientPacketSender = sender;
    }

    /**
     * Shared player-data store; the public handlers return early while it is null, and the private
     * helpers are only reached after such a check.
     */
    private static PlayerDataManager_fabric dataManager;

    public static void setDataManager(PlayerDataManager_fabric dm) {
        dataManager = dm;
    }

    /**
     * When null, XP thresholds fall back to 500, 2000, 5000 and 7500, the fixed tunnel modes count
     * as enabled, the custom size cap is 9, and config sync and edit handlers do nothing.
     */
    private static OreVeinConfig config;

    public static void setConfig(OreVeinConfig cfg) {
        config = cfg;
    }

    // ================================================================
    // Client -> Server
    // ================================================================

    public static void sendToggleRequest(String toggleType) {
        // Drops the request silently when no client sender has been installed; the three senders
        // below use the same guard.
        if (clientPacketSender != null) {
            clientPacketSender.send(new ToggleRequestPayload_fabric(toggleType));
        }
    }

    public static void sendCustomSize(int dx, int dy, int dz) {
        if (clientPacketSender != null) {
            clientPacketSender.send(new CustomSizePayload_fabric(dx, dy, dz));
        }
    }

    public static void sendConfigUpdate(String key, String value) {
        if (clientPacketSender != null) {
            clientPacketSender.send(new ConfigUpdatePayload_fabric(key, value));
        }
    }

    public static void sendConfigListEdit(String list, String entry, boolean add) {
        if (clientPacketSender != null) {
            clientPacketSender.send(new ConfigListEditPayload_fabric(list, entry, add));
        }
    }

    // ================================================================
    // Server-side custom size selecting flag
    // ================================================================

    private static final Set<UUID> playersSelecting = ConcurrentHashMap.newKeySet();

    /** Check if a player is currently selecting a custom size (server-side). */
    public static boolean isSelectingCustomSize(UUID id) {
        // Membership lives in a concurrent key set, so it can be read and updated from different
        // threads without extra locking; "custom_select_start" sets it, and a cancel or a
        // successful handleCustomSize clears it.
        return playersSelecting.contains(id);
    }

    /** Set custom size selecting flag. */
    public static void setSelectingCustomSize(UUID id, boolean selecting) {
        // Adding an id already present or removing one that is absent changes nothing, so repeated
        // starts or cancels are harmless.
        if (selecting) {
            playersSelecting.add(id);
        } else {
            playersSelecting.remove(id);
        }
    }

    // ================================================================
    // Server -> Client state sync
    // ================================================================

    public static void syncStateToClient(ServerPlayer player) {
        // Nothing is sent until both the data manager and the packet sender are installed.
        if (dataManager == null || packetSender == null) return;
        UUID id = player.getUUID();
        // Arguments must follow the record's component order; the selecting flag comes from this
        // class's set, and a missing config yields the same default thresholds the handlers use.
        packetSender.send(player, new SyncStatePayload_fabric(
            dataManager.getPlayerXP(id),
            dataManager.getItemTeleport(id),
            dataManager.getPlayerMode(id),
            dataManager.isVeinMiningEnabled(id),
            dataManager.getCustomSizeX(id),
            dataManager.getCustomSizeY(id),
            dataManager.getCustomSizeZ(id),
            dataManager.getShapeSize(id),
            dataManager.getShapeHeight(id),
            isSelectingCustomSize(id),
            dataManager.isQuickStackAll(id),
            config != null ? config.tunnel1x2UnlockXP : 500,
            config != null ? config.tunnel3x3UnlockXP : 2000,
            config != null ? config.tunnel5x5UnlockXP : 5000,
            config != null ? config.customSizeUnlockXP : 7500
        ));
    }

    // ================================================================
    // Server-side handlers
    // ================================================================

    public static void handleToggleRequest(ToggleRequestPayload_fabric payload, ServerPlayer player) {
        // Without a data manager the request is ignored entirely, including the final state sync.
        if (dataManager == null) return;
        String toggleType = payload.toggleType();
        UUID id = player.getUUID();

        // Every branch ends at syncStateToClient below, so the client receives the resulting state
        // even for unknown actions or refused XP checks.
        switch (toggleType) {
            case "vein_mining": {
                boolean wasEnabled = dataManager.isVeinMiningEnabled(id);
                dataManager.setVeinMiningEnabled(id, !wasEnabled);
                // Toggling vein mining either way resets the tunnel mode to "OFF", so this path
                // never leaves vein mining and a tunnel mode both active.
                dataManager.setPlayerMode(id, "OFF"); // clear any tunnel mode
                // Active chains are cancelled only when vein mining goes from on to off; the
                // tunnel run is cancelled in both directions.
                if (wasEnabled) {
                    VeinMiner_fabric.cancelPlayerTasks(id); // disabling vein mining stops active chains
                }
                TunnelMiner_fabric.cancelRun(id);
                break;
            }

            case "item_teleport": {
                boolean current = dataManager.getItemTeleport(id);
                dataManager.setItemTeleport(id, !current);
                break;
            }

            // Each fixed tunnel size passes its own threshold and enable flag; with no config all
            // three count as enabled.
            case "tunnel_1x2":
                toggleTunnelMode(player, id, "MODE_1X2", "1×2 Tunnel",
                        config != null ? config.tunnel1x2UnlockXP : 500,
                        config == null || config.enable1x2Tunnel);
                break;

            case "tunnel_3x3":
                toggleTunnelMode(player, id, "MODE_3X3", "3×3 Tunnel",
                        config != null ? config.tunnel3x3UnlockXP : 2000,
                        config == null || config.enable3x3Tunnel);
                break;

            case "tunnel_5x5":
                toggleTunnelMode(player, id, "MODE_5X5", "5×5 Tunnel",
                        config != null ? config.tunnel5x5UnlockXP : 5000,
                        config == null || config.enable5x5Tunnel);
                break;

            case "tunnel_custom": {
                // Keep the active custom-family shape, otherwise fall back to plain custom.
                String current = dataManager.getPlayerMode(id);
                // If the player's mode is already a custom-family shape, that shape is kept, so a
                // second press turns it off; otherwise the target is MODE_CUSTOM. The enabled flag
                // is always true, so only the XP threshold gates it.
                String target = TunnelMiner_fabric.isCustomFamily(current)
                        ? current
                        : TunnelMiner_fabric.MODE_CUSTOM;
                toggleTunnelMode(player, id, target, "Custom Size",
                        config != null ? config.customSizeUnlockXP : 7500,
                        true);
                break;
            }

            case "custom_select_start": {
                int xp = dataManager.getPlayerXP(id);
                int unlockXP = config != null ? config.customSizeUnlockXP : 7500;
                // Example: with 7000 XP against a 7500 threshold the player sees "requires 7500 XP
                // (have 7000)" and no selection starts.
                if (xp < unlockXP) {
                    player.sendOverlayMessage(Component.literal(
                        "§c[OreVein] Custom Size requires " + unlockXP
                        + " XP (have " + xp + ")"));
                    break;
                }
                // Once set, the next CustomSizePayload_fabric from this player is accepted by
                // handleCustomSize.
                setSelectingCustomSize(id, true);
                player.sendOverlayMessage(Component.literal(
                    "§e[OreVein] Left-click a block to set corner A"));
                break;
            }

            case "custom_select_cancel":
                setSelectingCustomSize(id, false);
                player.sendOverlayMessage(Component.literal("§7[OreVein] Selection cancelled"));
                break;

            case "custom_reset":
                // Resets only the stored dimensions; the current mode and any selection in
                // progress are left as they are.
                dataManager.setCustomSize(id, 1, 1, 1);
                player.sendOverlayMessage(Component.literal(
                    "§7[OreVein] Custom size reset to 1×1×1"));
                break;

            case "quick_stack:all":
            case "quick_stack:match": {
                // No unlock gate for the quick-stack mode.
                boolean all = toggleType.endsWith(":all");
                // Example: "quick_stack:all" ends with ":all" so all is true, and
                // "quick_stack:match" gives false; the value is stored directly, so repeating an
                // action changes nothing.
                dataManager.setQuickStackAll(id, all);
                LOGGER.info("{} set quick stack {}", player.getName().getString(),
                        all ? "all" : "match");
                player.sendOverlayMessage(Component.literal(all
                        ? "§b[OreVein] Quick stack: dump all (everything but the held item)"
                        : "§b[OreVein] Quick stack: match (only what the container already holds)"));
                break;
            }

            // Prefixed actions land here; the three prefix checks are independent ifs, and a
            // string matching none of them changes nothing before the sync.
            default:
                // Shape tuner: "shape_size:<n>" drives the cross-section,
                // "shape_height:<n>" drives room height.
                if (toggleType.startsWith("shape_size:")) {
                    // The text after the prefix is parsed inside the helper, and non-numeric
                    // values are dropped there without a message.
                    handleShapeSize(player, id, toggleType.substring("shape_size:".length()));
                }
                if (toggleType.startsWith("shape_height:")) {
                    handleShapeHeight(player, id, toggleType.substring("shape_height:".length()));
                }
                // "custom_shape:<mode>" enables a custom-family shape, gated behind
                // the custom-size XP unlock.
                if (toggleType.startsWith("custom_shape:")) {
                    String shape = toggleType.substring("custom_shape:".length());
                    // Names outside the custom family are ignored with no feedback.
                    if (TunnelMiner_fabric.isCustomFamily(shape)) {
                        int unlockXP = config != null ? config.customSizeUnlockXP : 7500;
                        int xp = dataManager.getPlayerXP(id);
                        if (xp < unlockXP) {
                            player.sendOverlayMessage(Component.literal(
                                    "§c[OreVein] Custom Size requires " + unlockXP
                                            + " XP (have " + xp + ")"));
                            // This break leaves the whole switch, so the state sync below still
                            // runs.
                            break;
                        }
                        // Both the tunnel run and vein chains are cancelled before the mode
                        // change, and vein mining is then disabled so the shape is the only active
                        // mode.
                        TunnelMiner_fabric.cancelRun(id);
                        VeinMiner_fabric.cancelPlayerTasks(id);
                        dataManager.setPlayerMode(id, shape);
                        dataManager.setVeinMiningEnabled(id, false);
                        LOGGER.info("{} applied shape {}", player.getName().getString(), shape);
                        // Premade shapes echo their size label; others just echo the name.
                        String label = TunnelMiner_fabric.isPremadeShape(shape)
                                ? TunnelMiner_fabric.sizeLabel(shape,
                                TunnelMiner_fabric.clampShapeSize(shape,
                                        dataManager.getShapeSize(id), TunnelMiner_fabric.maxShapeSize()),
                                dataManager.getShapeHeight(id))
                                : TunnelMiner_fabric.shapeLabel(shape);
                        // For premade shapes the echoed size is the stored size clamped for the
                        // new shape, so it shows that shape's limits rather than the raw stored
                        // value.
                        player.sendOverlayMessage(Component.literal("§b[OreVein] Custom shape: " + label));
                    }
                }
                break;
        }

        // Runs after every branch, including early breaks, so the client sees either the change or
        // the unchanged state after a refusal.
        syncStateToClient(player);
    }

    /** Sets the active shape's cross-section n (clamped) and echoes it. */
    private static void handleShapeSize(ServerPlayer player, UUID id, String raw) {
        // Below the custom-size threshold the request is dropped without a message, unlike the
        // mode toggles, which report the shortfall.
        int xp = dataManager.getPlayerXP(id);
        int unlockXP = config != null ? config.customSizeUnlockXP : 7500;
        if (xp < unlockXP) return;
        int n;
        // Non-numeric input such as "shape_size:abc" is ignored without changing anything.
        try { n = Integer.parseInt(raw); } catch (NumberFormatException e) { return; }
        String mode = dataManager.getPlayerMode(id);
        // Clamping depends on the player's current mode, so the same requested n may be stored
        // differently for different shapes.
        n = TunnelMiner_fabric.clampShapeSize(mode, n, TunnelMiner_fabric.maxShapeSize());
        // When OreVeinCommon_fabric.isVerified() returns false the stored size is forced to 2
        // after clamping, whatever was requested.
        if (!OreVeinCommon_fabric.isVerified()) n = 2;
        dataManager.setShapeSize(id, n);
        // Cancelling the current run means the new size is used from the next run on.
        TunnelMiner_fabric.cancelRun(id); // re-shape takes effect on the next run
        LOGGER.info("{} set shape size {}", player.getName().getString(), n);
        // The echo is built from the stored n and the current height, plus a wear suffix computed
        // from the mode, n and the wear step.
        player.sendOverlayMessage(Component.literal("§a[OreVein] "
                + TunnelMiner_fabric.sizeLabel(mode, n, dataManager.getShapeHeight(id))
                + TunnelMiner_fabric.wearSuffix(TunnelMiner_fabric.shapeWear(mode, n,
                        TunnelMiner_fabric.shapeWearStep())) + " saved"));
    }

    /** Sets the room height h; only applies in room mode. */
    private static void handleShapeHeight(ServerPlayer player, UUID id, String raw) {
        int xp = dataManager.getPlayerXP(id);
        int unlockXP = config != null ? config.customSizeUnlockXP : 7500;
        if (xp < unlockXP) return;
        int h;
        try { h = Integer.parseInt(raw); } catch (NumberFormatException e) { return; }
        String mode = dataManager.getPlayerMode(id);
        // Heights are stored only while the mode is MODE_ROOM; in any other mode the request is
        // dropped silently after the XP check and parse.
        if (!TunnelMiner_fabric.MODE_ROOM.equals(mode)) return;
        // The height is clamped on its own; the size shown in the echo is re-clamped from storage
        // for the current mode.
        h = TunnelMiner_fabric.clampRoomHeight(h);
        dataManager.setShapeHeight(id, h);
        TunnelMiner_fabric.cancelRun(id);
        LOGGER.info("{} set shape height {}", player.getName().getString(), h);
        int n = TunnelMiner_fabric.clampShapeSize(mode,
                dataManager.getShapeSize(id), TunnelMiner_fabric.maxShapeSize());
        player.sendOverlayMessage(Component.literal("§a[OreVein] "
                + TunnelMiner_fabric.sizeLabel(mode, n, h)
                + TunnelMiner_fabric.wearSuffix(TunnelMiner_fabric.shapeWear(mode, n,
                        TunnelMiner_fabric.shapeWearStep())) + " saved"));
    }

    // ================================================================
    // Server-side config sync / edit handlers
    // ================================================================

    /** Only operators may edit the config; everyone else just views it. */
    public static boolean canEditConfig(ServerPlayer player) {
        // Tied to the game-master command permission; the result both gates the edit handlers and
        // sets canEdit in each config sync.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Send the current config (+ this player's edit permission) to one client. */
    public static void syncConfigToClient(ServerPlayer player) {
        // No config sync is sent until both the config and the packet sender are installed.
        if (config == null || packetSender == null) return;
        packetSender.send(player, new ConfigSyncPayload_fabric(
                OreVeinConfig.toJsonSnapshot(config), canEditConfig(player)));
    }

    /** Push the current config to every connected player. */
    public static void broadcastConfig(MinecraftServer server) {
        if (server == null) return;
        // Each player gets a separately built payload, since canEdit depends on the recipient.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            syncConfigToClient(p);
        }
    }

    /** OP-only: apply one config value, save, and broadcast to all clients. */
    public static void handleConfigUpdate(ConfigUpdatePayload_fabric payload, ServerPlayer player) {
        if (config == null) return;
        // Non-operators get a message, and the config is neither changed nor rebroadcast.
        if (!canEditConfig(player)) {
            player.sendOverlayMessage(Component.literal("§c[OreVein] Editing the config requires OP"));
            return;
        }
        // Saving happens only when apply reports success; an unknown key or bad value leaves the
        // saved file untouched.
        boolean applied = ConfigOptions_fabric.apply(config, payload.key(), payload.value());
        if (applied) config.save();
        // Broadcast runs whether or not the value applied, so every client, the sender included,
        // ends up with the server's current config.
        broadcastConfig(player.level().getServer());
    }

    /** OP-only: add/remove an entry on one of the four block/tag lists, save, broadcast.
     *  An add moves the entry off the opposite list, so an id/tag is never in both. */
    public static void handleConfigListEdit(ConfigListEditPayload_fabric payload, ServerPlayer player) {
        if (config == null) return;
        if (!canEditConfig(player)) {
            player.sendOverlayMessage(Component.literal("§c[OreVein] Editing the config requires OP"));
            return;
        }
        // Whitespace is trimmed first, so " minecraft:stone " and "minecraft:stone" count as the
        // same entry.
        String entry = payload.entry().trim();
        List<String> target = listByName(payload.list());
        // An unknown list name, an empty entry or one over 256 characters returns without saving
        // or broadcasting.
        if (target == null || entry.isEmpty() || entry.length() > 256) return;
        boolean changed;
        if (payload.add()) {
            List<String> opposite = oppositeListOf(payload.list());
            // Taking the entry off the opposite list first keeps an id or tag from sitting on both
            // a whitelist and its blacklist.
            if (opposite != null) opposite.remove(entry);
            // contains is checked before add, so a duplicate add leaves the list unchanged and
            // changed is false.
            changed = !target.contains(entry) && target.add(entry);
        } else {
            // Removal reports whether the entry was present, so removing an absent entry neither
            // changes nor saves anything.
            changed = target.remove(entry);
        }
        // Saving follows only the target list's changed flag; the broadcast below runs in every
        // case that reached this point.
        if (changed) config.save();
        broadcastConfig(player.level().getServer());
    }

    /**
     * Returns the live list object held by the config, so edits in handleConfigListEdit change the
     * config directly.
     */
    private static List<String> listByName(String name) {
        if (config == null) return null;
        return switch (name) {
            case "blockWhitelist" -> config.blockWhitelist;
            case "blockBlacklist" -> config.blockBlacklist;
            case "tagWhitelist" -> config.tagWhitelist;
            case "tagBlacklist" -> config.tagBlacklist;
            default -> null;
        };
    }

    /**
     * Pairs each whitelist with the blacklist of the same kind, block with block and tag with tag;
     * it is only called after listByName has found a config.
     */
    private static List<String> oppositeListOf(String name) {
        return switch (name) {
            case "blockWhitelist" -> config.blockBlacklist;
            case "blockBlacklist" -> config.blockWhitelist;
            case "tagWhitelist" -> config.tagBlacklist;
            case "tagBlacklist" -> config.tagWhitelist;
            default -> null;
        };
    }

    private static void toggleTunnelMode(ServerPlayer player, UUID id, String mode,
                                         String label, int unlockXP, boolean enabled) {
        // The XP check comes before the enable check, so a disabled mode still reports an XP
        // shortfall but otherwise returns with no message.
        int xp = dataManager.getPlayerXP(id);
        if (xp < unlockXP) {
            player.sendOverlayMessage(Component.literal(
                "§c[OreVein] " + label + " requires " + unlockXP
                + " XP (have " + xp + ")"));
            return;
        }
        if (!enabled) return;

        // The current run is cancelled even when the same mode is being toggled off.
        TunnelMiner_fabric.cancelRun(id); // stop the current run before switching modes
        String current = dataManager.getPlayerMode(id);
        // Example: pressing the 3×3 toggle in MODE_3X3 switches to "OFF", while pressing it in
        // MODE_1X2 switches to MODE_3X3 and disables vein mining; turning a mode off leaves vein
        // mining as it was.
        if (mode.equals(current)) {
            dataManager.setPlayerMode(id, "OFF");
        } else {
            dataManager.setPlayerMode(id, mode);
            dataManager.setVeinMiningEnabled(id, false);
            VeinMiner_fabric.cancelPlayerTasks(id);
        }
        // Logs the mode read back from storage after the change.
        LOGGER.info("{} tunnel mode now {}", player.getName().getString(),
                dataManager.getPlayerMode(id));
    }

    public static void handleCustomSize(CustomSizePayload_fabric payload, ServerPlayer player) {
        if (dataManager == null) return;
        UUID id = player.getUUID();

        // Size packets are accepted only between "custom_select_start" and the end of selection;
        // other packets are ignored without a sync.
        if (!isSelectingCustomSize(id)) return;

        int cap = config != null ? config.maxCustomSize : 9;
        // Offsets become inclusive block counts: offsets 4, -2 and 0 give 5×3×1, and with the
        // default cap of 9 an offset of 12 gives min(9, 13) = 9.
        int dx = Math.min(cap, Math.abs(payload.dx()) + 1);
        int dy = Math.min(cap, Math.abs(payload.dy()) + 1);
        int dz = Math.min(cap, Math.abs(payload.dz()) + 1);
        // When isVerified() returns false the size collapses to 1×1×1 regardless of the selection.
        if (!OreVeinCommon_fabric.isVerified()) {
            dx = dy = dz = 1;
        }

        // Applying a size also switches the player to plain MODE_CUSTOM, disables vein mining and
        // cancels both kinds of running task.
        dataManager.setCustomSize(id, dx, dy, dz);
        dataManager.setPlayerMode(id, TunnelMiner_fabric.MODE_CUSTOM);
        dataManager.setVeinMiningEnabled(id, false);
        VeinMiner_fabric.cancelPlayerTasks(id);
        TunnelMiner_fabric.cancelRun(id);
        // Clearing the flag ends the selection, so further size packets are ignored until a new
        // selection starts.
        setSelectingCustomSize(id, false);

        player.sendOverlayMessage(Component.literal(
            "§a[OreVein] Custom size " + dx + "×" + dy + "×" + dz + " saved and active"));
        // The sync sends the new sizes, the custom mode and the cleared selecting flag back to the
        // client.
        syncStateToClient(player);
    }

}
