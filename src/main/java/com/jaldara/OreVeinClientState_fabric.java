package com.jaldara;

import com.jaldara.mining.TunnelMiner_fabric;
import com.jaldara.network.OreVeinPackets_fabric;
import com.jaldara.network.OreVeinPackets_fabric.ConfigSyncPayload_fabric;
import com.jaldara.network.OreVeinPackets_fabric.SyncStatePayload_fabric;

import net.minecraft.core.BlockPos;

/**
 * The client's copy of this player's state and of the server's config, filled from the server's
 * payloads, plus the client-only parts: the first corner of a size selection and the shape
 * preview timer.
 */
public final class OreVeinClientState_fabric {

    /** How long a size change keeps the shape preview up. */
    private static final long PREVIEW_MS = 2000L;
    private static final OreVeinClientState_fabric INSTANCE = new OreVeinClientState_fabric();

    private volatile SyncStatePayload_fabric state =
            new SyncStatePayload_fabric(0, false, "OFF", false, 1, 1, 1, 3,
                    TunnelMiner_fabric.CORRIDOR_HEIGHT, false, false, 500, 2000, 5000, 7500);
    /** The shape size and height asked for; the next state from the server overrides them. */
    private volatile int shapeSize = 3;
    private volatile int shapeHeight = TunnelMiner_fabric.CORRIDOR_HEIGHT;
    private volatile OreVeinConfig serverConfig;
    private volatile boolean canEditConfig;
    private BlockPos cornerA;
    private long previewUntil;

    private OreVeinClientState_fabric() {}

    public static OreVeinClientState_fabric getInstance() { return INSTANCE; }

    public void applySync(SyncStatePayload_fabric payload) {
        state = payload;
        shapeSize = payload.shapeSize();
        shapeHeight = payload.shapeHeight();
    }

    public void applyConfig(ConfigSyncPayload_fabric payload) {
        serverConfig = OreVeinConfig.fromJsonSnapshot(payload.configJson());
        canEditConfig = payload.canEdit();
    }

    public int getXp() { return state.xp(); }

    public boolean isItemTeleport() { return state.itemTeleport(); }

    /** The current mode: "OFF", a tunnel or a custom-family shape. */
    public String getCustomShape() { return state.tunnelMode(); }

    public boolean isVeinMining() { return state.veinMining(); }

    public int getCustomX() { return state.customX(); }

    public int getCustomY() { return state.customY(); }

    public int getCustomZ() { return state.customZ(); }

    public int getShapeSize() { return shapeSize; }

    public int getShapeHeight() { return shapeHeight; }

    public boolean isCustomSelecting() { return state.customSelecting(); }

    public boolean isQuickStackAll() { return state.quickStackAll(); }

    public int getTunnel1x2UnlockXP() { return state.tunnel1x2UnlockXP(); }

    public int getTunnel3x3UnlockXP() { return state.tunnel3x3UnlockXP(); }

    public int getTunnel5x5UnlockXP() { return state.tunnel5x5UnlockXP(); }

    public int getCustomSizeUnlockXP() { return state.customSizeUnlockXP(); }

    public boolean isPremadeShapeActive() { return TunnelMiner_fabric.isPremadeShape(state.tunnelMode()); }

    /** The config the server sent last; null until one arrives. */
    public OreVeinConfig getServerConfig() { return serverConfig; }

    public boolean canEditConfig() { return canEditConfig; }

    public void setCornerA(BlockPos pos) { cornerA = pos; }

    public BlockPos getCornerA() { return cornerA; }

    public void clearCornerA() { cornerA = null; }

    /** Moves the shape size by delta within its limits, asks the server for it and shows the preview. */
    public void adjustShapeSize(int delta) {
        OreVeinConfig cfg = serverConfig;
        shapeSize = TunnelMiner_fabric.clampShapeSize(state.tunnelMode(), shapeSize + delta,
                cfg != null ? cfg.maxShapeSize : 256);
        OreVeinPackets_fabric.sendToggleRequest("shape_size:" + shapeSize);
        showShapePreview(PREVIEW_MS);
    }

    /** Moves the room height by delta within its limits, asks the server for it and shows the preview. */
    public void adjustShapeHeight(int delta) {
        shapeHeight = TunnelMiner_fabric.clampRoomHeight(shapeHeight + delta);
        OreVeinPackets_fabric.sendToggleRequest("shape_height:" + shapeHeight);
        showShapePreview(PREVIEW_MS);
    }

    public void setQuickStackAll(boolean all) {
        OreVeinPackets_fabric.sendToggleRequest(all ? "quick_stack:all" : "quick_stack:match");
    }

    /** Shows the size preview for millis (0 hides it). */
    public void showShapePreview(long millis) {
        previewUntil = System.currentTimeMillis() + millis;
    }

    public boolean isShapePreviewVisible() {
        return System.currentTimeMillis() < previewUntil;
    }
}
