/*
 * Defines the custom network payloads the mod exchanges with clients and handles the server side
 * of each one. Clients send toggle, custom-size and config-edit requests through an injected
 * client sender. The server applies each request to the shared player data store and config, then
 * answers with a full state sync or a config broadcast through an injected server sender. Senders,
 * the data manager and the config are static fields filled by setters, and the send helpers and
 * handlers return quietly when the dependency they need is null. A concurrent set tracks which
 * players are midway through selecting a custom size; that flag gates handleCustomSize and is
 * included in every state sync.
 */
package com.jaldara.network;

import com.jaldara.ConfigOptions_neoforge;
import com.jaldara.OreVeinCommon_fabric;
import com.jaldara.OreVeinConfig;
import com.jaldara.PlayerDataManager_fabric;
import com.jaldara.mining.TunnelMiner_neoforge;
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
 * Packet definitions + handling (NeoForge).
 */
public class OreVeinPackets_neoforge {

    /**
     * Info-level entries record each player's mode, shape and quick-stack changes under this
     * logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("orevein/net");

    // ------------------------------------------------------------------
    // Custom Payloads
    // ------------------------------------------------------------------

    /** Server → client state sync (includes custom selection state). */
    public record SyncStatePayload_neoforge(
        int xp,
        boolean itemTeleport,
        String tunnelMode,
        boolean veinMining,
        int customX,
        int customY,
        int customZ,
        int shapeSize,
        int shapeHeight,
        boolean customSelecting,
        boolean quickStackAll,
        int tunnel1x2UnlockXP,
        int tunnel3x3UnlockXP,
        int tunnel5x5UnlockXP,
        int customSizeUnlockXP
    ) implements CustomPacketPayload {
        /**
         * Built only by syncStateToClient. The four unlock thresholds come from the server config,
         * or fall back to fixed defaults when no config is set.
         */
        public static final CustomPacketPayload.Type<SyncStatePayload_neoforge> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("orevein", "sync_state"));
        /**
         * The codec is hand-written, and the buffer carries no field tags. The writer and reader
         * must list the same fields in the same order with the same types, so adding a component
         * means changing the record and both lambdas together.
         */
        public static final StreamCodec<FriendlyByteBuf, SyncStatePayload_neoforge> STREAM_CODEC =
            StreamCodec.of(
                (buf, pkt) -> {
                    buf.writeInt(pkt.xp);
                    buf.writeBoolean(pkt.itemTeleport);
                    buf.writeUtf(pkt.tunnelMode);
                    buf.writeBoolean(pkt.veinMining);
                    buf.writeInt(pkt.customX);
                    buf.writeInt(pkt.customY);
                    buf.writeInt(pkt.customZ);
                    buf.writeInt(pkt.shapeSize);
                    buf.writeInt(pkt.shapeHeight);
                    buf.writeBoolean(pkt.customSelecting);
                    buf.writeBoolean(pkt.quickStackAll);
                    buf.writeInt(pkt.tunnel1x2UnlockXP);
                    buf.writeInt(pkt.tunnel3x3UnlockXP);
                    buf.writeInt(pkt.tunnel5x5UnlockXP);
                    // This is the last write. The reader lambda below takes fields in exactly this
                    // order, relying on Java evaluating constructor arguments left to right.
                    buf.writeInt(pkt.customSizeUnlockXP);
                },
                (buf) -> new SyncStatePayload_neoforge(
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readUtf(),
                    buf.readBoolean(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt()
                )
            );

        @Override
        public CustomPacketPayload.Type<SyncStatePayload_neoforge> type() { return TYPE; }
    }

    /** Client → server toggle request. */
    public record ToggleRequestPayload_neoforge(String toggleType) implements CustomPacketPayload {
        /**
         * Carries a single command string. handleToggleRequest matches it against fixed names and
         * prefixes such as shape_size:, and an unrecognised string changes no state.
         */
        public static final CustomPacketPayload.Type<ToggleRequestPayload_neoforge> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("orevein", "toggle_request"));
        public static final StreamCodec<FriendlyByteBuf, ToggleRequestPayload_neoforge> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8,
                ToggleRequestPayload_neoforge::toggleType,
                ToggleRequestPayload_neoforge::new
            );

        @Override
        public CustomPacketPayload.Type<ToggleRequestPayload_neoforge> type() { return TYPE; }
    }

    /**
     * Client → server result of the two-click selection. handleCustomSize turns the signed
     * per-axis values into block counts and ignores the packet unless the sender is in selection
     * mode.
     */
    public record CustomSizePayload_neoforge(int dx, int dy, int dz) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CustomSizePayload_neoforge> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("orevein", "custom_size"));
        public static final StreamCodec<FriendlyByteBuf, CustomSizePayload_neoforge> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.INT, CustomSizePayload_neoforge::dx,
                ByteBufCodecs.INT, CustomSizePayload_neoforge::dy,
                ByteBufCodecs.INT, CustomSizePayload_neoforge::dz,
                CustomSizePayload_neoforge::new
            );

        @Override
        public CustomPacketPayload.Type<CustomSizePayload_neoforge> type() { return TYPE; }
    }

    /** Server → client config sync. */
    public record ConfigSyncPayload_neoforge(String configJson, boolean canEdit) implements CustomPacketPayload {
        /**
         * configJson is the whole config from OreVeinConfig.toJsonSnapshot. canEdit is computed
         * per recipient, so one broadcast gives operators and other players different flags.
         */
        public static final CustomPacketPayload.Type<ConfigSyncPayload_neoforge> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("orevein", "config_sync"));
        public static final StreamCodec<FriendlyByteBuf, ConfigSyncPayload_neoforge> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ConfigSyncPayload_neoforge::configJson,
                ByteBufCodecs.BOOL, ConfigSyncPayload_neoforge::canEdit,
                ConfigSyncPayload_neoforge::new
            );

        @Override
        public CustomPacketPayload.Type<ConfigSyncPayload_neoforge> type() { return TYPE; }
    }

    /** Client → server config edit. */
    public record ConfigUpdatePayload_neoforge(String key, String value) implements CustomPacketPayload {
        /**
         * The key and value are passed unchanged to ConfigOptions_neoforge.apply, which reports
         * whether anything changed.
         */
        public static final CustomPacketPayload.Type<ConfigUpdatePayload_neoforge> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("orevein", "config_update"));
        public static final StreamCodec<FriendlyByteBuf, ConfigUpdatePayload_neoforge> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ConfigUpdatePayload_neoforge::key,
                ByteBufCodecs.STRING_UTF8, ConfigUpdatePayload_neoforge::value,
                ConfigUpdatePayload_neoforge::new
            );

        @Override
        public CustomPacketPayload.Type<ConfigUpdatePayload_neoforge> type() { return TYPE; }
    }

    /**
     * Client → server add or remove of one entry. list must be one of the four names listByName
     * accepts, or the packet is dropped.
     */
    public record ConfigListEditPayload_neoforge(String list, String entry, boolean add)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ConfigListEditPayload_neoforge> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("orevein", "config_list_edit"));
        public static final StreamCodec<FriendlyByteBuf, ConfigListEditPayload_neoforge> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ConfigListEditPayload_neoforge::list,
                ByteBufCodecs.STRING_UTF8, ConfigListEditPayload_neoforge::entry,
                ByteBufCodecs.BOOL, ConfigListEditPayload_neoforge::add,
                ConfigListEditPayload_neoforge::new
            );
        @Override
        public CustomPacketPayload.Type<ConfigListEditPayload_neoforge> type() { return TYPE; }
    }

    // ------------------------------------------------------------------
    // Sender references
    // ------------------------------------------------------------------

    @FunctionalInterface
    public interface IPacketSender_neoforge {
        /**
         * Delivers a payload to one player. It is injected via setPacketSender, and every server →
         * client packet in this class goes through it.
         */
        void send(ServerPlayer player, CustomPacketPayload payload);
    }

    @FunctionalInterface
    public interface IClientPacketSender_neoforge {
        /**
         * Client-side counterpart used by the send helpers. While it is unset, those helpers drop
         * their packet without error.
         */
        void send(CustomPacketPayload payload);
    }

    /**
     * Both senders stay null until their setter runs. Nothing here throws on that; packets are
     * just not sent.
     */
    private static IPacketSender_neoforge packetSender;
    private static IClientPacketSender_neoforge clientPacketSender;
    /**
     * Shared player store that every handler reads and writes. handleToggleRequest and
     * handleCustomSize return early while it is null, and the private helpers assume it is set.
     */
    private static PlayerDataManager_fabric dataManager;
    /**
     * When this is null, the unlock thresholds fall back to 500, 2000, 5000 and 7500 XP, and every
     * preset tunnel counts as enabled. maxCustomSize falls back to 9, and the config handlers do
     * nothing.
     */
    private static OreVeinConfig config;

    public static void setPacketSender(IPacketSender_neoforge sender) { packetSender = sender; }
    public static void setClientPacketSender(IClientPacketSender_neoforge sender) { clientPacketSender = sender; }
    public static void setDataManager(PlayerDataManager_fabric dm) { dataManager = dm; }
    public static void setConfig(OreVeinConfig cfg) { config = cfg; }

    // ------------------------------------------------------------------
    // Client-side send helpers
    // ------------------------------------------------------------------

    public static void sendToggleRequest(String toggleType) {
        // Each helper only wraps its arguments in the matching payload. No validation happens on
        // this side; the server handlers do all the checking.
        if (clientPacketSender != null)
            clientPacketSender.send(new ToggleRequestPayload_neoforge(toggleType));
    }

    public static void sendCustomSize(int dx, int dy, int dz) {
        if (clientPacketSender != null)
            clientPacketSender.send(new CustomSizePayload_neoforge(dx, dy, dz));
    }

    public static void sendConfigUpdate(String key, String value) {
        if (clientPacketSender != null)
            clientPacketSender.send(new ConfigUpdatePayload_neoforge(key, value));
    }

    public static void sendConfigListEdit(String list, String entry, boolean add) {
        if (clientPacketSender != null)
            clientPacketSender.send(new ConfigListEditPayload_neoforge(list, entry, add));
    }

    // ------------------------------------------------------------------
    // Custom size selection state
    // ------------------------------------------------------------------

    /** Players currently in "select custom size" mode (waiting for second click). */
    private static final Set<UUID> playersSelecting = ConcurrentHashMap.newKeySet();

    /**
     * Selection state lives only in this static in-memory set, not in the data manager. The
     * concurrent key set lets different threads read and write it without extra locking.
     */
    public static boolean isSelectingCustomSize(UUID id) { return playersSelecting.contains(id); }
    /**
     * Adding an id that is already present, or removing one that is absent, has no effect, so
     * callers set the flag without checking it first.
     */
    public static void setSelectingCustomSize(UUID id, boolean selecting) {
        if (selecting) playersSelecting.add(id);
        else playersSelecting.remove(id);
    }

    // ------------------------------------------------------------------
    // Server-side: Send state sync to client
    // ------------------------------------------------------------------

    public static void syncStateToClient(ServerPlayer player) {
        // Every field is read fresh from the data manager, so one call replaces the client's whole
        // view. The handlers call it after they change state.
        if (dataManager == null || packetSender == null) return;
        UUID id = player.getUUID();
        packetSender.send(player, new SyncStatePayload_neoforge(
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

    // ------------------------------------------------------------------
    // Server-side: Handle toggle request from client
    // ------------------------------------------------------------------

    public static void handleToggleRequest(ToggleRequestPayload_neoforge payload, ServerPlayer player) {
        // Every branch reaches the state sync at the end, including those that leave the switch
        // with break. The client is therefore sent the stored state even when a request is
        // refused.
        if (dataManager == null) return;
        
        String toggleType = payload.toggleType();
        UUID id = player.getUUID();

        switch (toggleType) {
            case "vein_mining" -> {
                // Toggling vein mining either way resets the tunnel mode to OFF and cancels any
                // tunnel run. Vein tasks are cancelled only when vein mining was on before.
                boolean wasEnabled = dataManager.isVeinMiningEnabled(id);
                dataManager.setVeinMiningEnabled(id, !wasEnabled);
                dataManager.setPlayerMode(id, "OFF");
                if (wasEnabled) VeinMiner_fabric.cancelPlayerTasks(id);
                TunnelMiner_neoforge.cancelRun(id);
            }
            case "item_teleport" -> {
                boolean current = dataManager.getItemTeleport(id);
                dataManager.setItemTeleport(id, !current);
            }
            case "tunnel_1x2" -> {
                // Preset tunnels pass their XP threshold and config switch. With no config, every
                // preset counts as enabled.
                toggleTunnelMode(player, id, "MODE_1X2", "1×2 Tunnel",
                    config != null ? config.tunnel1x2UnlockXP : 500,
                    config == null || config.enable1x2Tunnel);
            }
            case "tunnel_3x3" -> {
                toggleTunnelMode(player, id, "MODE_3X3", "3×3 Tunnel",
                    config != null ? config.tunnel3x3UnlockXP : 2000,
                    config == null || config.enable3x3Tunnel);
            }
            case "tunnel_5x5" -> {
                toggleTunnelMode(player, id, "MODE_5X5", "5×5 Tunnel",
                    config != null ? config.tunnel5x5UnlockXP : 5000,
                    config == null || config.enable5x5Tunnel);
            }
            case "tunnel_custom" -> {
                // The button toggles the tunnel family; a premade shape survives the toggle.
                String current = dataManager.getPlayerMode(id);
                // For a custom-family mode, target equals the current mode, so toggleTunnelMode
                // sees a repeat and sets OFF. Otherwise it switches to MODE_CUSTOM. This button
                // always passes enabled as true.
                String target = TunnelMiner_neoforge.isCustomFamily(current) ? current : TunnelMiner_neoforge.MODE_CUSTOM;
                toggleTunnelMode(player, id, target, "Custom Size",
                    config != null ? config.customSizeUnlockXP : 7500,
                    true);
            }
            case "custom_select_start" -> {
                // Only the selection flag is set here; the chosen corners arrive later as a
                // CustomSizePayload. Example: 7000 XP against the default 7500 gets the refusal
                // message, and no flag is set.
                int xp = dataManager.getPlayerXP(id);
                int unlockXP = config != null ? config.customSizeUnlockXP : 7500;
                if (xp < unlockXP) {
                    player.sendOverlayMessage(Component.literal("§c[OreVein] Custom Size requires " + unlockXP + " XP (have " + xp + ")"));
                    break;
                }
                setSelectingCustomSize(id, true);
                player.sendOverlayMessage(Component.literal("§e[OreVein] Left-click a block to set corner A"));
            }
            case "custom_select_cancel" -> {
                // Clears the flag even if it was never set, so any later CustomSizePayload is
                // ignored.
                setSelectingCustomSize(id, false);
                player.sendOverlayMessage(Component.literal("§7[OreVein] Selection cancelled"));
            }
            case "custom_reset" -> {
                // Only the stored dimensions change; the player's mode is left as it is.
                dataManager.setCustomSize(id, 1, 1, 1);
                player.sendOverlayMessage(Component.literal("§7[OreVein] Custom size reset to 1×1×1"));
            }
            case "quick_stack:all", "quick_stack:match" -> {
                // The payload carries the absolute target mode, not a relative toggle.
                boolean all = toggleType.endsWith(":all");
                dataManager.setQuickStackAll(id, all);
                LOGGER.info("{} set quick stack {}", player.getName().getString(), all ? "all" : "match");
                player.sendOverlayMessage(Component.literal(all
                    ? "§b[OreVein] Quick stack: dump all (everything but the held item)"
                    : "§b[OreVein] Quick stack: match (only what the container already holds)"));
            }
            default -> {
                // The prefixes are tested with separate ifs, but no string can start with two of
                // them, so at most one handler runs. A malformed number after the prefix is
                // rejected inside the handler.
                if (toggleType.startsWith("shape_size:")) handleShapeSize(player, id, toggleType.substring("shape_size:".length()));
                if (toggleType.startsWith("shape_height:")) handleShapeHeight(player, id, toggleType.substring("shape_height:".length()));
                if (toggleType.startsWith("custom_shape:")) {
                    String shape = toggleType.substring("custom_shape:".length());
                    // Strings outside the custom family are ignored without any message.
                    if (TunnelMiner_neoforge.isCustomFamily(shape)) {
                        // Applying a premade shape is a gated custom-size feature too.
                        int unlockXP = config != null ? config.customSizeUnlockXP : 7500;
                        int xp = dataManager.getPlayerXP(id);
                        if (xp < unlockXP) {
                            player.sendOverlayMessage(Component.literal("§c[OreVein] Custom Size requires " + unlockXP + " XP (have " + xp + ")"));
                            break;
                        }
                        // Both kinds of running work are cancelled before the mode switch, as on
                        // toggleTunnelMode's switch path.
                        TunnelMiner_neoforge.cancelRun(id);
                        VeinMiner_fabric.cancelPlayerTasks(id);
                        dataManager.setPlayerMode(id, shape);
                        dataManager.setVeinMiningEnabled(id, false);
                        LOGGER.info("{} applied shape {}", player.getName().getString(), shape);
                        // A premade shape shows a size label built from the stored size, clamped
                        // for this shape. Other custom-family modes show their plain shape label.
                        String label = TunnelMiner_neoforge.isPremadeShape(shape)
                            ? TunnelMiner_neoforge.sizeLabel(shape,
                                TunnelMiner_neoforge.clampShapeSize(shape, dataManager.getShapeSize(id),
                                    TunnelMiner_neoforge.maxShapeSize()),
                                dataManager.getShapeHeight(id))
                            : TunnelMiner_neoforge.shapeLabel(shape);
                        player.sendOverlayMessage(Component.literal("§b[OreVein] Custom shape: " + label));
                    }
                }
            }
        }
        syncStateToClient(player);
    }

    /**
     * Players below the custom-size threshold, and non-numeric text such as shape_size:abc, are
     * ignored without a message. The caller still syncs, so the client gets the stored size back.
     * The request is clamped against the current mode, so the same number can store differently
     * for different shapes.
     */
    private static void handleShapeSize(ServerPlayer player, UUID id, String raw) {
        int xp = dataManager.getPlayerXP(id);
        int unlockXP = config != null ? config.customSizeUnlockXP : 7500;
        if (xp < unlockXP) return;
        int n;
        try { n = Integer.parseInt(raw); } catch (NumberFormatException e) { return; }
        String mode = dataManager.getPlayerMode(id);
        n = TunnelMiner_neoforge.clampShapeSize(mode, n, TunnelMiner_neoforge.maxShapeSize());
        // When isVerified() is false, the stored size is 2, overriding the clamped request.
        if (!OreVeinCommon_fabric.isVerified()) n = 2;
        dataManager.setShapeSize(id, n);
        // Any run in progress for the player is cancelled after each size change.
        TunnelMiner_neoforge.cancelRun(id);
        LOGGER.info("{} set shape size {}", player.getName().getString(), n);
        player.sendOverlayMessage(Component.literal("§a[OreVein] "
            + TunnelMiner_neoforge.sizeLabel(mode, n, dataManager.getShapeHeight(id))
            + TunnelMiner_neoforge.wearSuffix(TunnelMiner_neoforge.shapeWear(mode, n,
                    TunnelMiner_neoforge.shapeWearStep()))
            + " saved"));
    }

    /**
     * Height applies only in MODE_ROOM. In any other mode, the value is dropped after the XP and
     * number checks; otherwise it is clamped by clampRoomHeight before storing.
     */
    private static void handleShapeHeight(ServerPlayer player, UUID id, String raw) {
        int xp = dataManager.getPlayerXP(id);
        int unlockXP = config != null ? config.customSizeUnlockXP : 7500;
        if (xp < unlockXP) return;
        int h;
        try { h = Integer.parseInt(raw); } catch (NumberFormatException e) { return; }
        String mode = dataManager.getPlayerMode(id);
        if (!TunnelMiner_neoforge.MODE_ROOM.equals(mode)) return;
        h = TunnelMiner_neoforge.clampRoomHeight(h);
        dataManager.setShapeHeight(id, h);
        TunnelMiner_neoforge.cancelRun(id);
        LOGGER.info("{} set shape height {}", player.getName().getString(), h);
        // The stored size is clamped here only to build the label; the clamped value is not
        // written back.
        int n = TunnelMiner_neoforge.clampShapeSize(mode, dataManager.getShapeSize(id),
            TunnelMiner_neoforge.maxShapeSize());
        player.sendOverlayMessage(Component.literal("§a[OreVein] " + TunnelMiner_neoforge.sizeLabel(mode, n, h)
            + TunnelMiner_neoforge.wearSuffix(TunnelMiner_neoforge.shapeWear(mode, n,
                    TunnelMiner_neoforge.shapeWearStep()))
            + " saved"));
    }

    // ------------------------------------------------------------------
    // Config: apply edits from the config screen
    // ------------------------------------------------------------------

    /** Requires gamemaster (operator) permissions. */
    public static boolean canEditConfig(ServerPlayer player) {
        // The same check gates both config handlers and sets canEdit in every config sync.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static void syncConfigToClient(ServerPlayer player) {
        // Skipped without error until both the config and the server sender are set.
        if (config == null || packetSender == null) return;
        packetSender.send(player,
            new ConfigSyncPayload_neoforge(OreVeinConfig.toJsonSnapshot(config), canEditConfig(player)));
    }

    public static void broadcastConfig(MinecraftServer server) {
        if (server == null) return;
        // Each online player gets the snapshot with its own canEdit flag from syncConfigToClient.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) syncConfigToClient(p);
    }

    public static void handleConfigUpdate(ConfigUpdatePayload_neoforge payload, ServerPlayer player) {
        if (config == null) return;
        // Enforced server-side regardless of the client's canEdit flag.
        if (!canEditConfig(player)) {
            player.sendOverlayMessage(Component.literal("§c[OreVein] Editing the config requires OP"));
            return;
        }
        // apply reports whether a change was made, and only then is the config saved. The
        // broadcast below runs either way, so the editor's view is reset to the server's values
        // after a rejected or no-op edit.
        if (ConfigOptions_neoforge.apply(config, payload.key(), payload.value())) {
            config.save();
        }
        broadcastConfig(player.level().getServer());
    }

    public static void handleConfigListEdit(ConfigListEditPayload_neoforge payload, ServerPlayer player) {
        if (config == null) return;
        if (!canEditConfig(player)) {
            player.sendOverlayMessage(Component.literal("§c[OreVein] Editing the config requires OP"));
            return;
        }
        // Entries are trimmed first, so " stone " and "stone" count as the same entry. Unknown
        // list names, empty entries and entries longer than 256 characters are dropped without a
        // reply or broadcast.
        String entry = payload.entry().trim();
        List<String> target = listByName(payload.list());
        if (target == null || entry.isEmpty() || entry.length() > 256) return;
        boolean changed;
        if (payload.add()) {
            // An entry lives in exactly one list: adding moves it (e.g. blacklisting
            // a whitelisted block un-whitelists it, instead of leaving both).
            List<String> opposite = oppositeListOf(payload.list());
            if (opposite != null) opposite.remove(entry);
            // The contains check keeps each list free of duplicates: add runs only when the entry
            // is missing.
            changed = !target.contains(entry) && target.add(entry);
        } else {
            // remove returns false when the entry was absent, so a no-op removal saves nothing.
            changed = target.remove(entry);
        }
        if (changed) config.save();
        broadcastConfig(player.level().getServer());
    }

    /**
     * Returns the config's own list fields rather than copies, so callers change the config
     * directly.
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
     * Pairs each whitelist with the blacklist of the same kind. It is only reached after
     * handleConfigListEdit has checked that config is not null.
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

    /**
     * XP is checked before the enabled flag. A player without enough XP gets the requirement
     * message even for a disabled mode, while a disabled mode with enough XP is refused silently.
     */
    private static void toggleTunnelMode(ServerPlayer player, UUID id, String mode, String label, int unlockXP, boolean enabled) {
        int xp = dataManager.getPlayerXP(id);
        if (xp < unlockXP) {
            player.sendOverlayMessage(Component.literal("§c[OreVein] " + label + " requires " + unlockXP + " XP (have " + xp + ")"));
            return;
        }
        if (!enabled) return;

        // The tunnel run is cancelled whether the mode is being turned on, switched or turned off.
        TunnelMiner_neoforge.cancelRun(id);

        // Choosing the current mode again sets OFF. Example: in MODE_3X3, tunnel_3x3 gives OFF,
        // while tunnel_1x2 gives MODE_1X2 and also turns vein mining off and cancels its tasks.
        if (mode.equals(dataManager.getPlayerMode(id))) {
            dataManager.setPlayerMode(id, "OFF");
        } else {
            dataManager.setPlayerMode(id, mode);
            dataManager.setVeinMiningEnabled(id, false);
            VeinMiner_fabric.cancelPlayerTasks(id);
        }
        LOGGER.info("{} tunnel mode now {}", player.getName().getString(), dataManager.getPlayerMode(id));
    }

    // ------------------------------------------------------------------
    // Server-side: Handle custom size second-click
    // ------------------------------------------------------------------

    public static void handleCustomSize(CustomSizePayload_neoforge payload, ServerPlayer player) {
        if (dataManager == null) return;
        UUID id = player.getUUID();
        // Packets from players who are not in selection mode are dropped, so a stray or late
        // packet cannot change the stored size.
        if (!isSelectingCustomSize(id)) return;

        // The packet carries corner B's offset from corner A.
        int cap = config != null ? config.maxCustomSize : 9;
        // Offsets become inclusive block counts: an offset of -3 gives 4 and an offset of 0 gives
        // 1. With the default cap of 9, an offset of 12 gives 13 and is cut to 9.
        int dx = Math.min(cap, Math.abs(payload.dx()) + 1);
        int dy = Math.min(cap, Math.abs(payload.dy()) + 1);
        int dz = Math.min(cap, Math.abs(payload.dz()) + 1);
        // When isVerified() is false, the size is forced to 1×1×1, whatever the client selected.
        if (!OreVeinCommon_fabric.isVerified()) { dx = 1; dy = 1; dz = 1; }

        // A completed selection stores the size, switches the player to MODE_CUSTOM, turns vein
        // mining off, cancels both kinds of running work and clears the selection flag.
        dataManager.setCustomSize(id, dx, dy, dz);
        dataManager.setPlayerMode(id, TunnelMiner_neoforge.MODE_CUSTOM);
        dataManager.setVeinMiningEnabled(id, false);
        VeinMiner_fabric.cancelPlayerTasks(id);
        TunnelMiner_neoforge.cancelRun(id);
        setSelectingCustomSize(id, false);

        player.sendOverlayMessage(Component.literal("§a[OreVein] Custom size " + dx + "×" + dy + "×" + dz + " saved and active"));
        // The sync carries the new size with customSelecting now false.
        syncStateToClient(player);
    }
}
