package com.jaldara.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.jaldara.OreVeinClientState_fabric;
import com.jaldara.OreVeinConfig;
import com.jaldara.mining.TunnelMiner_fabric;
import com.jaldara.network.OreVeinPackets_fabric;
import com.jaldara.screen.CircularMenuScreen_fabric;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.lwjgl.sdl.SDLMouse;

public final class OreVeinClientHelper_fabric {
    private static final long MIN_MENU_OPEN_TIME_MS = 100L;
    private static KeyMapping openMenuKey;
    private static boolean wasMenuKeyDown = false;
    private static long menuOpenTime = 0L;
    private static boolean menuOpen = false;

    private OreVeinClientHelper_fabric() {}

    public static void setOpenMenuKey(KeyMapping key) {
        openMenuKey = key;
    }

    public static void handleMenuTick(Minecraft client) {
        if (client.player == null) return;
        tickSelectionGizmos(client);
        tickSizingGizmos(client);
        boolean keyDown = isMenuKeyDown();
        // Opens only on the press edge. menuOpen is cleared only by notifyMenuClosed, so holding
        // or re-pressing the key cannot stack a second menu until then.
        if (keyDown && !wasMenuKeyDown && !menuOpen) {
            menuOpen = true;
            client.setScreenAndShow(new CircularMenuScreen_fabric());
            menuOpenTime = System.currentTimeMillis();
        } else if (menuOpen && !keyDown && (System.currentTimeMillis() - menuOpenTime) > MIN_MENU_OPEN_TIME_MS) {
            client.setScreenAndShow(null);
        }
        // Kept every tick, so the next tick can tell a new press from a held key.
        wasMenuKeyDown = keyDown;
    }

    public static void notifyMenuClosed() {
        menuOpen = false;
    }

    private static boolean isMenuKeyDown() {
        if (openMenuKey == null) return false;
        // Resolves the binding from its saved string each call, so a rebinding takes effect on the
        // next tick; an unbound key reads as not held.
        InputConstants.Key bound = InputConstants.getKey(openMenuKey.saveString());
        if (bound == InputConstants.UNKNOWN) return false;
        return switch (bound.getType()) {
            case KEYBOARD -> InputConstants.isKeyDown(bound.getValue());
            // Polls the live SDL button mask, testing bit n-1 for button value n, instead of
            // openMenuKey.isDown(), because the release check in handleMenuTick runs while the
            // menu screen is open.
            case MOUSE -> (SDLMouse.SDL_GetMouseState((FloatBuffer) null, null) & (1 << (bound.getValue() - 1))) != 0;
            default -> openMenuKey.isDown();
        };
    }

    public static boolean handleCornerAClick(Player player, BlockPos pos) {
        OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
        if (!state.isCustomSelecting()) return false;
        // Stored as immutable because the caller's position may be a mutable one that is reused
        // later.
        state.setCornerA(pos.immutable());
        player.sendOverlayMessage(Component.literal("§e[OreVein] Corner A set at "
                + pos.getX() + "," + pos.getY() + "," + pos.getZ() + " — right-click another block for corner B"));
        return true;
    }

    public static boolean handleCornerBClick(Player player, BlockPos pos) {
        OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
        if (!state.isCustomSelecting()) return false;

        BlockPos a = state.getCornerA();
        // A right-click before corner A is still consumed, but nothing is sent.
        if (a == null) {
            player.sendOverlayMessage(Component.literal("§e[OreVein] Left-click a block for corner A first"));
            return true;
        }

        // Sends the signed offset from corner A to this block, not absolute positions. For
        // example, A at 10,64,5 and B at 7,66,5 send -3,2,0. Any axis may be zero or negative.
        OreVeinPackets_fabric.sendCustomSize(pos.getX() - a.getX(), pos.getY() - a.getY(), pos.getZ() - a.getZ());
        // Cleared after sending, so the next left-click starts a fresh selection.
        state.clearCornerA();
        return true;
    }

    /**
     * Scroll interception while sneaking. Two jobs, in priority order:
     * <ol>
     *   <li><b>Hover-quickstack.</b> Shift+scroll while the crosshair is on a container, with a
     *       pickaxe in hand, sets the quick-stack direction instead of adjusting any size.</li>
     *   <li><b>Shape sizing.</b> Shift+scroll with a premade shape active resizes the live gizmo
     *       preview &mdash; see {@link #tickSizingGizmos} for what it previews and costs.</li>
     * </ol>
     * Returns true only when the scroll is consumed.
     */
    public static boolean handleScroll(double vertical) {
        OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
        Minecraft mc = Minecraft.getInstance();

        // A zero scroll, no player or no level leaves the event unconsumed.
        if (mc.player == null || mc.level == null || vertical == 0) return false;
        if (!mc.player.isShiftKeyDown()) return false;

        // 1. Hover-quickstack: a pickaxe in hand and a container under the crosshair.
        if (aimingAtContainer(mc)) {
            state.setQuickStackAll(vertical > 0);
            return true;
        }
        // 2. Without an active shape the scroll is left alone.
        if (!state.isPremadeShapeActive()) return false;

        // The first scroll of a crouch captures the target and facing; every adjustment in that
        // crouch reuses them. They are released in tickSizingGizmos when the player stands up,
        // attacks, the anchor block is gone, or the player moves out of range.
        if (!pinnedThisSneak && mc.hitResult instanceof BlockHitResult bhr) {
            previewAnchor = bhr.getBlockPos();
            previewFacing = mc.player.getDirection();
            // A pitch below -10 means the player is looking up, so stairs climb (1); otherwise
            // they descend (-1).
            previewStairDir = mc.player.getXRot() < -10 ? 1 : -1;
            pinnedThisSneak = true;
        }

        // Looking well upwards in room mode adjusts the height; otherwise the size.
        boolean roomHeight = TunnelMiner_fabric.MODE_ROOM.equals(state.getCustomShape()) && mc.player.getXRot() < -30;
        if (roomHeight) {
            // Each scroll event changes the value by exactly one step, whatever its magnitude.
            state.adjustShapeHeight(vertical > 0 ? 1 : -1);
        } else {
            state.adjustShapeSize(vertical > 0 ? 1 : -1);
        }
        return true;
    }

    private static boolean aimingAtContainer(Minecraft mc) {
        return mc.player.getMainHandItem().is(ItemTags.PICKAXES)
                && mc.hitResult instanceof BlockHitResult hit
                && mc.level.getBlockEntity(hit.getBlockPos()) instanceof Container;
    }

    /**
     * Which block the shape preview is anchored to, and which way it faces.
     *
     * <p>These are captured together on the first scroll of a crouch rather than read from the
     * look ray every tick, and dropped again by {@link #tickSizingGizmos}.
     */
    private static BlockPos previewAnchor = null;
    private static boolean pinnedThisSneak = false;
    private static final double PREVIEW_RANGE = 3.0;
    private static Direction previewFacing = null;
    private static int previewStairDir = -1;

    /**
     * Client-side sizing feedback while shaping a premade tunnel/room/branch.
     *
     * <p>Outlines the cells of the active shape with gizmos and shows in the overlay how much
     * durability casting it right now would cost. Only non-air blocks with positive hardness are
     * charged. If the tool cannot cover the cost the message warns, but nothing is prevented.
     */
    private static void tickSizingGizmos(Minecraft mc) {
        OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
        if (mc.level == null || mc.player == null) return;

        // Standing up only allows the next scroll to pin again. The anchor itself stays until one
        // of the checks below drops it.
        if (!mc.player.isShiftKeyDown()) pinnedThisSneak = false;

        // Drop the pin when its block is gone, attack is held, or the player has moved away.
        if (previewAnchor != null) {
            // The pin is kept only while the player is within 4 blocks of the anchor block's
            // centre.
            if (mc.level.getBlockState(previewAnchor).isAir()
                    || mc.options.keyAttack.isDown()
                    || !previewAnchor.closerToCenterThan(mc.player.position(), 4.0)) {
                previewAnchor = null;
                state.showShapePreview(0);
            }
        }

        if (!state.isPremadeShapeActive()) {
            previewAnchor = null;
            return;
        }

        boolean live = mc.player.isShiftKeyDown() && !mc.options.keyAttack.isDown() && !aimingAtContainer(mc);
        // Nothing is drawn when there is no pin, the preview is not live, and no preview is
        // showing.
        if (previewAnchor == null && !live && !state.isShapePreviewVisible()) return;

        // Anchor at the pinned target if there is one, else at the live look target with the
        // player's current facing; looking up makes stairs climb.
        BlockPos look;
        Direction forward;
        int stair;
        if (previewAnchor != null) {
            look = previewAnchor;
            forward = previewFacing;
            stair = previewStairDir;
        } else if (mc.hitResult instanceof BlockHitResult bhr) {
            look = bhr.getBlockPos();
            forward = mc.player.getDirection();
            stair = mc.player.getXRot() < -10 ? 1 : -1;
        } else {
            return;
        }
        OreVeinConfig cfg = state.getServerConfig();
        // These defaults apply until the server config has arrived.
        int maxShapeSize = cfg != null ? cfg.maxShapeSize : 256;
        int slope = cfg != null ? cfg.stairSlope : 2;
        int spacing = cfg != null ? cfg.branchSpacing : 3;
        String mode = state.getCustomShape();
        int n = TunnelMiner_fabric.clampShapeSize(mode, state.getShapeSize(), maxShapeSize);
        int[] extent = TunnelMiner_fabric.shapeExtent(mode, n, state.getShapeHeight(), slope);
        int w = extent[0], h = extent[1], depth = extent[2];
        // Centres the width on the look column; an even width extends one extra cell to the right.
        // For example, w = 3 spans -1..1 and w = 4 spans -1..2.
        int left = -((w - 1) / 2);
        int right = left + w - 1;
        // The floor is at the player's feet, measured from the target block. For example, feet at
        // y = 64, target at y = 63 and h = 3 give bottom = 1 and top = 3.
        int bottom = mc.player.blockPosition().getY() - look.getY();
        int top = bottom + h - 1;
        Direction cw  = forward.getClockWise();
        int wear = TunnelMiner_fabric.shapeWear(mode, n, cfg != null ? cfg.shapeWearStep : 2);

        // Every cell the shape slices, placed relative to cw/forward (clockwise from facing),
        // collected for drawing and counted for the cost.
        int broken = 0;
        List<BlockPos> cells = new ArrayList<>();
        for (int plane = 0; plane < depth; plane++) {
            for (int[] c : TunnelMiner_fabric.sliceCells(mode, n, left, right, bottom, top,
                    plane, stair, slope, spacing)) {
                // c[0] is the sideways offset along cw, c[1] the vertical offset, and c[2] the
                // distance along forward.
                BlockPos cell = look.offset(
                    cw.getStepX() * c[0] + forward.getStepX() * c[2],
                    c[1],
                    cw.getStepZ() * c[0] + forward.getStepZ() * c[2]);
                cells.add(cell);
                // Air and unbreakable blocks are not charged.
                if (!mc.level.getBlockState(cell).isAir()
                        && mc.level.getBlockState(cell).getDestroySpeed(mc.level, cell) > 0) {
                    broken++;
                }
            }
        }
        // Unbreaking discount.
        ItemStack tool = mc.player.getMainHandItem();
        int unbreaking = EnchantmentHelper.getItemEnchantmentLevel(
            mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.UNBREAKING), tool);
        // Rounds up the Unbreaking division. For example, 40 blocks at wear 2 with Unbreaking III
        // gives (80 + 3) / 4 = 20, and 41 blocks gives (82 + 3) / 4 = 21. Unbreaking 0 gives the
        // exact product.
        int cost = (broken * wear + unbreaking) / (unbreaking + 1);
        // Tools that cannot be damaged get unlimited durability, so they are never flagged as
        // short.
        int durLeft = tool.isDamageableItem() ? tool.getMaxDamage() - tool.getDamageValue() : Integer.MAX_VALUE;
        // A cost exactly equal to the durability left is not flagged.
        boolean shortOnTool = cost > durLeft;
        int colour = shortOnTool ? 0xFFFF3030 : 0xFF00AAFF;
        // Gizmos are collected per tick, so the outline must be redrawn every tick to stay
        // visible.
        try (Gizmos.TemporaryCollection ignored = mc.collectPerTickGizmos()) {
            for (BlockPos[] b : mergeBoxes(cells)) {
                Gizmos.cuboid(AABB.encapsulatingFullBlocks(b[0], b[1]), GizmoStyle.stroke(colour, 3f))
                      .setAlwaysOnTop();
            }
        }

        String name = TunnelMiner_fabric.sizeLabel(mode, n, state.getShapeHeight()) + TunnelMiner_fabric.wearSuffix(wear);
        if (shortOnTool) {
            mc.player.sendOverlayMessage(Component.literal(
                "§c[OreVein] " + name + ": " + cost + " durability (tool has " + durLeft + " left, it will break)"));
        } else {
            mc.player.sendOverlayMessage(Component.literal(
                "§b[OreVein] " + name + ": " + cost + " durability"));
        }
    }

    /**
     * Merges the cell set into fewer solid boxes, so the outline reads as the shape rather than
     * a grid of individual blocks.
     *
     * <p>Greedy: take any free cell and grow a box along X, then Y, then Z while every cell in
     * the next row is still free, then claim it and start over.
     */
    private static List<BlockPos[]> mergeBoxes(List<BlockPos> cells) {
        Set<BlockPos> free = new HashSet<>(cells);
        List<BlockPos[]> out = new ArrayList<>();
        // Cells are taken in list order, so the box split depends on that order. Duplicate or
        // already claimed cells are skipped.
        for (BlockPos start : cells) {
            if (!free.contains(start)) continue;
            int x0 = start.getX(), y0 = start.getY(), z0 = start.getZ();
            int x1 = x0, y1 = y0, z1 = z0;
            while (rowFree(free, x1 + 1, x1 + 1, y0, y1, z0, z1)) x1++;
            while (rowFree(free, x0, x1, y1 + 1, y1 + 1, z0, z1)) y1++;
            while (rowFree(free, x0, x1, y0, y1, z1 + 1, z1 + 1)) z1++;
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    for (int z = z0; z <= z1; z++)
                        free.remove(new BlockPos(x, y, z));
            // Both corners are inclusive cell positions, as encapsulatingFullBlocks expects.
            out.add(new BlockPos[]{new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)});
        }
        return out;
    }

    /** True when every cell in the box is still unclaimed. */
    private static boolean rowFree(Set<BlockPos> free, int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (!free.contains(new BlockPos(x, y, z))) return false;
        return true;
    }

    /** Custom-shape corner picking aid: outlines the hit block, or the box from corner A to it. */
    private static void tickSelectionGizmos(Minecraft mc) {
        OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
        if (!state.isCustomSelecting() || mc.level == null) return;

        try (Gizmos.TemporaryCollection ignored = mc.collectPerTickGizmos()) {
            BlockPos a = state.getCornerA();
            if (a != null) {
                // First corner fixed; preview the box to wherever the player is aiming.
                BlockPos b = (mc.hitResult instanceof BlockHitResult hit) ? hit.getBlockPos() : a;
                Gizmos.cuboid(AABB.encapsulatingFullBlocks(a, b), GizmoStyle.stroke(0xFFFFFF00, 4f));
            } else if (mc.hitResult instanceof BlockHitResult hit) {
                Gizmos.cuboid(AABB.encapsulatingFullBlocks(hit.getBlockPos(), hit.getBlockPos()),
                              GizmoStyle.stroke(0xFF00FFFF, 4f));
            }
        }
    }
}
