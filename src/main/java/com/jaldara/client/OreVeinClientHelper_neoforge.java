package com.jaldara.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.jaldara.OreVeinClientState_fabric;
import com.jaldara.OreVeinConfig;
import com.jaldara.mining.TunnelMiner_neoforge;
import com.jaldara.network.OreVeinPackets_neoforge;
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

/**
 * Client-side helpers for the OreVein menu, custom-area selection and the shape preview.
 */
public final class OreVeinClientHelper_neoforge {

	private OreVeinClientHelper_neoforge() {}

	// How long the menu must stay open (in ms) before a release can close it. Guards against the
	// key-up event firing quickly right after it opens.
	private static final long MIN_MENU_OPEN_TIME_MS = 100;

	private static KeyMapping openMenuKey;
	private static boolean wasMenuKeyDown = false;
	private static long menuOpenTime = 0;
	/** True while the OreVein menu screen is open. */
	private static boolean menuOpen = false;

	public static void setOpenMenuKey(KeyMapping key) {
		openMenuKey = key;
	}

	/**
	 * Keeps the "hold to open, release to close" behaviour for the menu. Opening needs a fresh key-down
	 * edge; while the screen is up, a release closes it (after a short grace period). Open state
	 * is tracked by {@link #menuOpen}, not {@code mc.screen}.
	 */
	public static void handleMenuTick(Minecraft client) {
		if (client.player == null) return;

		// Draw the selection and shape-preview gizmos every tick.
		tickSelectionGizmos(client);
		tickSizingGizmos(client);

		boolean keyDown = isMenuKeyDown();
		// Needs a fresh press: holding the key after the menu closes does not reopen it, because
		// wasMenuKeyDown is still true.
		if (keyDown && !wasMenuKeyDown && !menuOpen) {
			menuOpen = true;
			client.setScreenAndShow(new CircularMenuScreen_fabric());
			menuOpenTime = System.currentTimeMillis();
		} else if (menuOpen && !keyDown) {
			// A release inside the grace window doesn't close the menu, but this branch runs again
			// every tick while the key stays up, so the menu closes on the first tick past 100 ms.
			// menuOpen is not cleared here; only notifyMenuClosed resets it.
			if (System.currentTimeMillis() - menuOpenTime > MIN_MENU_OPEN_TIME_MS) {
				client.setScreenAndShow(null);
			}
		}
		// Updated every tick, even while the screen is open, so the edge check at the next press
		// sees the real previous state.
		wasMenuKeyDown = keyDown;
	}

	/** Called when the menu is dismissed by a non-key route (e.g. picking an option). */
	public static void notifyMenuClosed() {
		menuOpen = false;
	}

	/**
	 * True while the configured menu key is physically held. Keyboard keys are polled with
	 * {@code InputConstants.isKeyDown}, mouse buttons through the SDL mouse state; other key types
	 * fall back to {@link KeyMapping#isDown()}.
	 */
	private static boolean isMenuKeyDown() {
		// An unset or unbound key never counts as held.
		if (openMenuKey == null) return false;
		InputConstants.Key bound = InputConstants.getKey(openMenuKey.saveString());
		if (bound == InputConstants.UNKNOWN) return false;
		return switch (bound.getType()) {
			case KEYBOARD -> InputConstants.isKeyDown(bound.getValue());
			// Treats the bound value as a 1-based button number, so value 1 tests bit 0 of the SDL
			// button mask.
			case MOUSE -> (SDLMouse.SDL_GetMouseState((FloatBuffer) null, null)
					& (1 << (bound.getValue() - 1))) != 0;
			default -> openMenuKey.isDown();
		};
	}

	/**
	 * Custom-area selection: a left-click on a block while selecting sets corner A at that block.
	 * Returns true to consume the click. Corner B is set with a right-click.
	 */
	public static boolean handleCornerAClick(Player player, BlockPos pos) {
		OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
		if (!state.isCustomSelecting()) return false;
		// Stores an immutable copy so corner A can't shift if the caller reuses a mutable
		// position.
		state.setCornerA(pos.immutable());
		player.sendOverlayMessage(Component.literal("§e[OreVein] Corner A set at "
				+ pos.getX() + "," + pos.getY() + "," + pos.getZ() + " — right-click another block for corner B"));
		return true;
	}

	/** Corner B: a right-click while selecting. Returns true to consume the interaction. */
	public static boolean handleCornerBClick(Player player, BlockPos pos) {
		OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
		if (!state.isCustomSelecting()) return false;
		BlockPos a = state.getCornerA();
		if (a == null) {
			player.sendOverlayMessage(Component.literal("§e[OreVein] Left-click a block for corner A first"));
			return true;
		}
		// Sends B minus A as signed deltas, which can be negative or zero. Corner A is then
		// cleared, so the next area needs a new left-click.
		OreVeinPackets_neoforge.sendCustomSize(pos.getX() - a.getX(), pos.getY() - a.getY(), pos.getZ() - a.getZ());
		state.clearCornerA();
		return true;
	}

	/**
	 * Size hotkeys: while crouching, the scroll wheel resizes the premade tunnel shape
	 * instead of cycling the hotbar. Returns true when it acted (so the scroll is consumed).
	 */
	public static boolean handleScroll(double vertical) {
		OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || vertical == 0) return false;
		if (!mc.player.isShiftKeyDown()) return false;

		// Crouching at a container with a pickaxe: the scroll sets the quick-stack-all flag and is consumed.
		if (aimingAtContainer(mc)) {
			// Scrolling up turns quick-stack-all on, and scrolling down turns it off.
			state.setQuickStackAll(vertical > 0);
			return true;
		}

		if (!state.isPremadeShapeActive()) return false;

		// Pin the preview where the player first aims and which way they face for this crouch.
		if (!pinnedThisSneak && mc.hitResult instanceof BlockHitResult bhr) {
			previewAnchor = bhr.getBlockPos();
			previewFacing = mc.player.getDirection();
			// Negative pitch means looking up. More than 10° up picks climbing steps.
			previewStairDir = mc.player.getXRot() < -10 ? 1 : -1; // looking up climbs up
			pinnedThisSneak = true;
		}
		// Looking up at a room's ceiling resizes its height instead of its size.
		boolean roomHeight = TunnelMiner_neoforge.MODE_ROOM.equals(state.getCustomShape()) && mc.player.getXRot() < -30f;
		if (roomHeight) {
			state.adjustShapeHeight(vertical > 0 ? 1 : -1);
		} else {
			state.adjustShapeSize(vertical > 0 ? 1 : -1);
		}
		return true;
	}

	/** True when the player is holding a pickaxe and aiming at a container block entity. */
	private static boolean aimingAtContainer(Minecraft mc) {
		return mc.player.getMainHandItem().is(ItemTags.PICKAXES)
				&& mc.hitResult instanceof BlockHitResult hit
				&& mc.level.getBlockEntity(hit.getBlockPos()) instanceof Container;
	}

	/** Aimed-at block pinned at the start of a crouch so the preview stays put. Cleared when the block
	 *  turns to air, the attack key is held, the player moves away, or no premade shape is active. */
	private static BlockPos previewAnchor = null;
	private static boolean pinnedThisSneak = false;

	/** Preview range in blocks; not referenced by the anchor check. */
	private static final double PREVIEW_RANGE = 3.0;

	/** Direction the player was facing when the anchor was pinned. The dig layout is locked to this
	 *  while the anchor stays pinned. */
	private static Direction previewFacing = null;

	/** Room staircase step variant locked with {@link #previewFacing}: {@code 1} = looking up (steps
	 *  climb), {@code -1} = looking down/level (steps descend). */
	private static int previewStairDir = -1;

	/**
	 * Draws the premade-shape preview as merged outline boxes over the cells the shape would dig, and
	 * shows the estimated durability cost in the overlay, in red with a warning when the held tool
	 * would break.
	 */
	private static void tickSizingGizmos(Minecraft mc) {
		OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
		if (mc.level == null || mc.player == null) return;

		// A fresh crouch (shift released) re-arms the pin so the next aim picks a new anchor.
		if (!mc.player.isShiftKeyDown()) pinnedThisSneak = false;

		// Drop the pinned anchor if its block was destroyed, the attack key is held, or it drifted out of range.
		if (previewAnchor != null && (mc.level.getBlockState(previewAnchor).isAir()
				|| mc.options.keyAttack.isDown()
				|| !previewAnchor.closerToCenterThan(mc.player.position(), 4.0))) {
			previewAnchor = null;
			state.showShapePreview(0L);
		}

		if (!state.isPremadeShapeActive()) {
			previewAnchor = null;
			return;
		}

		// Live preview while crouching, not attacking and not aiming at a container.
		boolean live = mc.player.isShiftKeyDown() && !mc.options.keyAttack.isDown() && !aimingAtContainer(mc);
		// Nothing to draw or report when there is no pin, no live crouch, and no visible preview.
		if (previewAnchor == null && !live && !state.isShapePreviewVisible()) return;

		// Use the pinned anchor and facing if present, otherwise the currently aimed block.
		BlockPos anchor;
		Direction facing;
		int stairDir;
		if (previewAnchor != null) {
			anchor = previewAnchor;
			facing = previewFacing;
			stairDir = previewStairDir;
		} else if (mc.hitResult instanceof BlockHitResult bhr) {
			anchor = bhr.getBlockPos();
			facing = mc.player.getDirection();
			stairDir = mc.player.getXRot() < -10 ? 1 : -1;
		} else {
			// If no block is pinned or aimed at, nothing is drawn and the overlay isn't updated
			// this tick.
			return;
		}

		// Server config values, with defaults when none is available.
		OreVeinConfig cfg = state.getServerConfig();
		// Defaults apply until the server config arrives.
		int cap = cfg != null ? cfg.maxShapeSize : 256;
		int slope = cfg != null ? cfg.stairSlope : 2;
		int spacing = cfg != null ? cfg.branchSpacing : 3;
		String mode = state.getCustomShape();
		int n = TunnelMiner_neoforge.clampShapeSize(mode, state.getShapeSize(), cap);
		int[] extent = TunnelMiner_neoforge.shapeExtent(mode, n, state.getShapeHeight(), slope);
		int w = extent[0];
		int h = extent[1];
		int depth = extent[2];
		// Centres the width on the anchor, and an even width puts the extra column on the right.
		// For example, w = 4 gives -1..2, and w = 5 gives -2..2.
		int halfA = (w - 1) / 2;
		int aLo = -halfA;
		int aHi = w - 1 - halfA;
		// The slice starts at the player's feet level, not the anchor's. Standing on the anchor
		// block makes bLo = 1.
		int bLo = mc.player.blockPosition().getY() - anchor.getY();
		int bHi = bLo + h - 1;
		// Slice basis → world (facing-locked): right = +width axis, forward = +depth axis.
		Direction right = facing.getClockWise();
		// Durability charged per dug block.
		int wear = TunnelMiner_neoforge.shapeWear(mode, n, cfg != null ? cfg.shapeWearStep : 2);

		// Collect every cell of the shape and count the ones that cost durability (non-air, breakable).
		int chargeable = 0;
		List<BlockPos> cells = new ArrayList<>();
		for (int k = 0; k < depth; k++) {
			for (int[] c : TunnelMiner_neoforge.sliceCells(mode, n, aLo, aHi, bLo, bHi, k, stairDir, slope, spacing)) {
				// c[0] runs along the width (right), c[2] along the depth (facing), and c[1] maps
				// straight to Y. The facing comes from getDirection, which is horizontal here, so
				// it adds no Y step.
				BlockPos p = anchor.offset(right.getStepX() * c[0] + facing.getStepX() * c[2], c[1],
						right.getStepZ() * c[0] + facing.getStepZ() * c[2]);
				cells.add(p);
				float hardness = mc.level.getBlockState(p).getDestroySpeed(mc.level, p);
				// Air, instant-break blocks (hardness 0) and unbreakable blocks (negative
				// hardness) cost nothing.
				if (!mc.level.getBlockState(p).isAir() && hardness > 0f) chargeable++;
			}
		}
		// Durability estimate: chargeable blocks times the wear, reduced by Unbreaking (÷ (level + 1)).
		ItemStack tool = mc.player.getMainHandItem();
		int unbreaking = EnchantmentHelper.getItemEnchantmentLevel(
				mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.UNBREAKING), tool);
		// Rounds up a division by (level + 1). For example, 7 blocks at wear 1 with Unbreaking II
		// gives (7 + 2) / 3 = 3, not 2. Without Unbreaking the cost is exactly chargeable × wear.
		int cost = (chargeable * wear + unbreaking) / (unbreaking + 1);
		// Tools that take no damage get Integer.MAX_VALUE, so tooMuch is never true for them.
		int left = tool.isDamageableItem() ? tool.getMaxDamage() - tool.getDamageValue() : Integer.MAX_VALUE;
		boolean tooMuch = cost > left;
		int color = tooMuch ? 0xFFFF3030 : 0xFF00AAFF; // red when the tool would break, blue otherwise

		// Gizmos last one tick, so the preview is rebuilt and redrawn every tick.
		try (Gizmos.TemporaryCollection scope = mc.collectPerTickGizmos()) {
			for (BlockPos[] box : mergeBoxes(cells)) {
				Gizmos.cuboid(AABB.encapsulatingFullBlocks(box[0], box[1]),
						GizmoStyle.stroke(color, 3.0f)).setAlwaysOnTop();
			}
		}

		String label = TunnelMiner_neoforge.sizeLabel(mode, n, state.getShapeHeight()) + TunnelMiner_neoforge.wearSuffix(wear)
				+ ": " + cost + " durability";
		if (tooMuch) {
			mc.player.sendOverlayMessage(Component.literal(
					"§c[OreVein] " + label + " (tool has " + left + " left, it will break)"));
		} else {
			mc.player.sendOverlayMessage(Component.literal("§b[OreVein] " + label));
		}
	}

	/**
	 * Greedily packs the cells into few axis-aligned boxes. Each box is a pair of
	 * {@link BlockPos}{@code [min, max]} corners. Boxes grow only over cells still in the set, so no
	 * box covers a position that isn't one of the cells.
	 */
	private static List<BlockPos[]> mergeBoxes(List<BlockPos> cells) {
		Set<BlockPos> free = new HashSet<>(cells);
		List<BlockPos[]> out = new ArrayList<>();
		// Walking the list, not the set, keeps the box layout stable from tick to tick for the
		// same cells.
		for (BlockPos start : cells) {
			// Skips cells already swallowed by an earlier box. This also skips duplicate entries,
			// since the set holds each position once.
			if (!free.contains(start)) continue;
			int x0 = start.getX(), y0 = start.getY(), z0 = start.getZ();
			int x1 = x0, y1 = y0, z1 = z0;
			while (rowFree(free, x1 + 1, x1 + 1, y0, y1, z0, z1)) x1++;
			while (rowFree(free, x0, x1, y1 + 1, y1 + 1, z0, z1)) y1++;
			while (rowFree(free, x0, x1, y0, y1, z1 + 1, z1 + 1)) z1++;
			for (int x = x0; x <= x1; x++)
				for (int y = y0; y <= y1; y++)
					for (int z = z0; z <= z1; z++) free.remove(new BlockPos(x, y, z));
			out.add(new BlockPos[]{ new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1) });
		}
		return out;
	}

	/** True if every voxel in the x/y/z ranges is still free in {@code free}. */
	private static boolean rowFree(Set<BlockPos> free, int x0, int x1, int y0, int y1, int z0, int z1) {
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				for (int z = z0; z <= z1; z++)
					if (!free.contains(new BlockPos(x, y, z))) return false;
		return true;
	}

	/**
	 * While Custom selection is active, draws the selection: a box from corner A to the aimed block
	 * once corner A is set, or the aimed block alone before that. Re-drawn every tick from
	 * {@link #handleMenuTick}.
	 */
	private static void tickSelectionGizmos(Minecraft mc) {
		OreVeinClientState_fabric state = OreVeinClientState_fabric.getInstance();
		if (!state.isCustomSelecting() || mc.level == null) return;
		try (Gizmos.TemporaryCollection scope = mc.collectPerTickGizmos()) {
			BlockPos a = state.getCornerA();
			if (a != null) {
				// Growing box from corner A to the aimed block (B follows the cursor until chosen).
				BlockPos b = mc.hitResult instanceof BlockHitResult bhr ? bhr.getBlockPos() : a;
				Gizmos.cuboid(AABB.encapsulatingFullBlocks(a, b), GizmoStyle.stroke(0xFFFFFF00, 4.0f));
			} else if (mc.hitResult instanceof BlockHitResult bhr) {
				// Outline the block that would become corner A.
				Gizmos.cuboid(AABB.encapsulatingFullBlocks(bhr.getBlockPos(), bhr.getBlockPos()),
						GizmoStyle.stroke(0xFF00FFFF, 4.0f));
			}
		}
	}

}
