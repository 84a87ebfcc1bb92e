package com.jaldara.mining;

import com.jaldara.OreVeinCommon_fabric;
import com.jaldara.OreVeinConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tunnel and shape digging: one-shot shapes cut off a hit block, and
 * continuous tunnels that advance one column at a time while the player
 * sneaks. Each continuous column is paced by
 * {@link VeinMiner_fabric#calculateMiningDelay}.
 *
 * <p>The frame is built once from the hit block and the facing:
 * aLo..aHi is the width along the right axis, bLo..bHi the height and
 * kLo..kHi the depth along the facing. */
public class TunnelMiner_neoforge {
    private static final Logger LOGGER = LoggerFactory.getLogger("orevein/tunnel");
    private static OreVeinConfig config;
    // Players currently digging a one-shot shape.
    private static final Set<UUID> tunnelMiningPlayers = Collections.synchronizedSet(new HashSet<>());
    // Live continuous runs, one per miner.
    private static final Map<UUID, Run_neoforge> runs = new ConcurrentHashMap<>();

    // Shape modes. MODE_CUSTOM digs the player's selected box; the others are
    // fixed shapes sized by a Required Size.
    public static final String MODE_CUSTOM = "MODE_CUSTOM";
    // Corridors: the size is the length along the facing; the cross-section is
    // fixed. The stair slope comes from the config.
    public static final String MODE_CIRCLE = "MODE_CIRCLE";   // round panel — diameter
    public static final String MODE_CROSS = "MODE_CROSS";     // plus/cross panel — width
    public static final String MODE_STAIRS = "MODE_STAIRS";   // 2 wide, rising steps
    public static final String MODE_BRANCH = "MODE_BRANCH";   // 1x3 trunk with side stubs
    public static final String MODE_HALL = "MODE_HALL";                  // 1w×2h corridor
    public static final String MODE_TUNNEL3 = "MODE_TUNNEL3";            // 3×3 corridor
    public static final String MODE_TUNNEL5 = "MODE_TUNNEL5";            // 5×5 road
    public static final String MODE_RAIL = "MODE_RAIL";                  // 3w×3h with center rail trough
    public static final String MODE_SHAFT = "MODE_SHAFT";                // 2×2 straight down
    public static final String MODE_SPIRAL = "MODE_SPIRAL";              // winding stairs around a central pillar
    public static final String MODE_ROOM = "MODE_ROOM";                  // n × height × n room
    public static final String MODE_DOME = "MODE_DOME";                  // half-disc panel

    /** The custom-family shape modes. */
    public static final List<String> CUSTOM_SHAPES = List.of(
            MODE_CUSTOM, MODE_HALL, MODE_TUNNEL3,
            MODE_TUNNEL5, MODE_STAIRS, MODE_SPIRAL, MODE_BRANCH,
            MODE_RAIL, MODE_SHAFT, MODE_ROOM, MODE_CIRCLE, MODE_CROSS,
            MODE_DOME);

    private static final TagKey<Block> SAPLINGS =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("saplings"));

    /** Size cap for panel shapes (everything but corridors). */
    public static final int MAX_PLANE_SIZE = 64;
    /** Corridor clearance height. */
    public static final int CORRIDOR_HEIGHT = 3;
    /** Smallest height of the ROOM shape. */
    public static final int ROOM_MIN_HEIGHT = 2;
    /** Largest height of the ROOM shape. */
    public static final int ROOM_MAX_HEIGHT = 64;
    /** Length of a branch's side stubs. */
    public static final int BRANCH_STUB_LENGTH = 3;

    public static void setConfig(OreVeinConfig cfg) { config = cfg; }

    public static boolean isCustomFamily(String mode) { return CUSTOM_SHAPES.contains(mode); }

    /** Display name for a shape mode without its size. */
    public static String shapeLabel(String mode) {
        switch (mode) {
            case MODE_HALL -> { return "Hall 1×2"; }
            case MODE_TUNNEL3 -> { return "Tunnel 3×3"; }
            case MODE_TUNNEL5 -> { return "Tunnel 5×5"; }
            case MODE_RAIL -> { return "Rail"; }
            case MODE_SHAFT -> { return "Shaft"; }
            case MODE_SPIRAL -> { return "Spiral"; }
            case MODE_ROOM -> { return "Room"; }
            case MODE_CIRCLE -> { return "Circle"; }
            case MODE_CROSS -> { return "Cross"; }
            case MODE_STAIRS -> { return "Stairs"; }
            case MODE_BRANCH -> { return "Branch"; }
            case MODE_DOME -> { return "Dome"; }
            default -> { return "Box"; }
        }
    }

    /** Shapes that are a run along the facing, never a panel facing you. */
    public static boolean isCorridor(String mode) {
        return switch (mode) {
            case MODE_STAIRS, MODE_BRANCH, MODE_HALL, MODE_TUNNEL3, MODE_TUNNEL5, MODE_RAIL,
                    MODE_SHAFT, MODE_SPIRAL -> true;
            default -> false;
        };
    }

    /** Custom-family shapes other than MODE_CUSTOM: fixed shapes sized by a
     * Required Size. */
    public static boolean isPremadeShape(String mode) {
        return isCustomFamily(mode) && !MODE_CUSTOM.equals(mode);
    }

    /** Extent with the default room height. */
    public static int[] shapeExtent(String mode, int n, int slope) {
        return shapeExtent(mode, n, CORRIDOR_HEIGHT, slope);
    }
    /** Cell extent {width, height, depth} for a shape at Required Size {@code n}. */
    public static int[] shapeExtent(String mode, int n, int roomHeight, int slope) {
        n = Math.max(1, n);
        return switch (mode) {
            // With slope 2 and n = 5, the stairs run 10 slices deep.
            case MODE_STAIRS -> new int[]{2, CORRIDOR_HEIGHT, Math.max(1, slope) * n}; // cross × steps
            case MODE_BRANCH -> new int[]{1, CORRIDOR_HEIGHT, n};                          // stem 1w×3h over n
            case MODE_HALL -> new int[]{1, 2, n};
            case MODE_TUNNEL3, MODE_RAIL -> new int[]{3, 3, n};
            case MODE_TUNNEL5 -> new int[]{5, 5, n};
            // Depth 2 makes the slices k 0..1. The row count comes from n in sliceCells.
            case MODE_SHAFT -> new int[]{2, 1, 2};                    // 2×2, depth set by the slice
            // Depth 3 covers the ring's k values 0..2.
            case MODE_SPIRAL -> new int[]{3, 3, 3};                   // 3×3 ring footprint
            case MODE_ROOM -> new int[]{n, clampRoomHeight(roomHeight), n};              // n × height × n
            // A dome of width 5 is 3 rows high. A dome of width 4 is 2 rows high.
            case MODE_DOME -> new int[]{n, (n + 1) / 2, 1};               // half-disc, n wide
            default -> new int[]{n, n, 1}; // the n×n panel
        };
    }

    /** The smallest legal size for a custom-family shape. */
    public static int shapeMinSize(String mode) {
        return isCorridor(mode) ? 1 : 3;
    }

    /** The effective largest size for a shape: the config maxShapeSize, with
     * panels additionally capped at MAX_PLANE_SIZE. */
    public static int shapeMaxSize(String mode, int maxShapeSize) {
        // With maxShapeSize 256, panels stop at 64. A cap below the minimum size still yields the
        // minimum.
        int cap = isCorridor(mode) ? maxShapeSize : Math.min(MAX_PLANE_SIZE, maxShapeSize);
        return Math.max(shapeMinSize(mode), cap);
    }

    /** Clamp a custom-family shape size to this shape's effective range. */
    public static int clampShapeSize(String mode, int n, int maxShapeSize) {
        return Math.max(shapeMinSize(mode), Math.min(shapeMaxSize(mode, maxShapeSize), n));
    }

    /** Clamp the room's independent height axis. */
    public static int clampRoomHeight(int h) {
        return Math.max(ROOM_MIN_HEIGHT, Math.min(ROOM_MAX_HEIGHT, h));
    }

    /** Durability a shape costs per broken block: 1, plus 1 for every
     * {@code wearStep} sizes past the shape's minimum. */
    public static int shapeWear(String mode, int n, int wearStep) {
        if (!isPremadeShape(mode) || wearStep <= 0) return 1;
        // A 3×3 tunnel (minimum 1) at n = 7 with step 2 costs 1 + 6 / 2 = 4 per block.
        return 1 + Math.max(0, n - shapeMinSize(mode)) / wearStep;
    }

    /** Wear note, empty when the shape costs a single point per block. */
    public static String wearSuffix(int wear) {
        return wear > 1 ? ", ×" + wear + " wear" : "";
    }

    /** Largest Required Size for shapes, from config maxShapeSize. */
    public static int maxShapeSize() {
        // Without a config, sizes cap at 256.
        return config != null ? config.maxShapeSize : 256;
    }

    /** Size steps per +1 durability for shapes, from config shapeWearStep. */
    public static int shapeWearStep() {
        return config != null ? config.shapeWearStep : 2;
    }

    /** Label for a custom-family shape at Required Size {@code n}: the shape
     * name plus its dimensions. Panels read "N×N", stairs and spirals count
     * steps, the other corridors run "N long". */
    public static String sizeLabel(String mode, int n) { return sizeLabel(mode, n, CORRIDOR_HEIGHT); }
    /** Sized label; room reads as its full W×H×D (roomHeight = its independent height). */
    public static String sizeLabel(String mode, int n, int roomHeight) {
        String name = shapeLabel(mode);
        return switch (mode) {
            case MODE_STAIRS, MODE_SPIRAL -> name + " " + n + (n == 1 ? " step" : " steps");
            case MODE_BRANCH, MODE_HALL, MODE_TUNNEL3, MODE_TUNNEL5, MODE_RAIL ->
                    name + " " + n + " long";
            case MODE_SHAFT -> name + " " + n + " deep";
            case MODE_ROOM -> name + " " + n + "×" + clampRoomHeight(roomHeight) + "×" + n;
            case MODE_DOME -> name + " " + n + " wide";
            default -> name + " " + n + "×" + n;
        };
    }

    public static boolean isCurrentlyTunneling(UUID id) { return tunnelMiningPlayers.contains(id); }

    /** Dig one whole shape off {@code pos} at once. Damages the held tool per
     * broken block and stops, leaving the rest intact, when the tool is spent. */
    public static void processTunnelMining(ServerLevel level, ServerPlayer player,
            BlockPos pos, String mode, boolean itemTeleport, int cx, int cy, int cz,
            int shapeSize, int shapeHeight) {
        UUID id = player.getUUID();
        // Any continuous run is cancelled first, so it cannot keep breaking alongside this shape.
        cancelRun(id);
        tunnelMiningPlayers.add(id);
        try {
            Frame_neoforge f = frame(player, pos, mode, cx, cy, cz, shapeSize, shapeHeight);
            LOGGER.info("Tunnel swing {} ({}) for {} facing {}",
                    f.mode, describe(f), player.getName().getString(), f.forward);
            // The held item at the start pays for the whole shape.
            ItemStack tool = player.getMainHandItem();
            // Slices are dug nearest first. A spent tool stops partway through a slice.
            for (int k = f.kLo; k <= f.kHi; k++)
                for (BlockPos p : column(f, k))
                    if (!mineTunnelBlock(level, player, p, tool, itemTeleport, f.wear))
                        return; // tool spent: stop, leaving the rest untouched
        } finally { tunnelMiningPlayers.remove(id); }
    }

    /** The dig frame: aLo..aHi is the width, bLo..bHi the height and kLo..kHi
     * the depth along the facing. stairDir is the stair direction resolved once
     * from the look at start. */
    private record Frame_neoforge(BlockPos origin, Direction forward, Direction right, boolean vertical,
            String mode, int aLo, int aHi, int bLo, int bHi,
            int depth, int kLo, int kHi, int stairDir, int wear, int size) {
        /** a along right, b up and d along the facing; a vertical frame puts
         * a on x, b on z and d on the vertical facing. */
        BlockPos at(int a, int b, int d) {
            if (vertical) return origin.offset(a, d * forward.getStepY(), b);
            return origin.offset(
                    right.getStepX() * a + forward.getStepX() * d, b,
                    right.getStepZ() * a + forward.getStepZ() * d);
        }
    }

    /** Builds the dig frame from the hit block, the player's facing and look,
     * and the selected mode and sizes. */
    private static Frame_neoforge frame(ServerPlayer player, BlockPos origin, String mode,
            int cx, int cy, int cz, int shapeSize, int shapeHeight) {
        Direction facing = player.getDirection();
        Vec3 look = player.getLookAngle();
        boolean lookingVertical = Math.abs(look.y) >= Math.abs(look.x)
                && Math.abs(look.y) >= Math.abs(look.z);
        // Without the upgrade everything in this path digs a single block.
        if (!OreVeinCommon_fabric.isVerified()) { cx = cy = cz = 1; mode = MODE_CUSTOM; }
        // Custom box sizes stay within the configured shape size.
        int boxCap = maxShapeSize();
        cx = clampBoxSize(cx, boxCap); cy = clampBoxSize(cy, boxCap); cz = clampBoxSize(cz, boxCap);
        // (w, h, depth) are the size along the right, up and facing axes.
        int w; int h; int depth;
        int wear = 1;
        int n = 0;   // effective Required Size, only set for premade shapes
        switch (mode) {
            // This mode always digs a horizontal panel, whatever the look.
            case "MODE_1X2" -> { w = 1; h = 2; depth = 1; lookingVertical = false; }
            case "MODE_3X3" -> { w = 3; h = 3; depth = 1; }
            case "MODE_5X5" -> { w = 5; h = 5; depth = 1; }
            default -> {
                if (isPremadeShape(mode)) {
                    n = clampShapeSize(mode, shapeSize, maxShapeSize());
                    wear = shapeWear(mode, n, shapeWearStep());
                    // Premade shapes always build along the horizontal facing.
                    // shapeHeight only affects ROOM. The other shapes ignore it.
                    int[] ext = shapeExtent(mode, n, shapeHeight, stairSlope()); w = ext[0]; h = ext[1]; depth = ext[2]; lookingVertical = false;
                }
                // Custom box: looking up/down, cx×cz is the cross-section dug cy
                // deep; otherwise the larger horizontal size is the width.
                else if (lookingVertical) { w = cx; h = cz; depth = cy; }
                else { w = Math.max(cx, cz); h = cy; depth = Math.min(cx, cz); }
            }
        }
        if (!OreVeinCommon_fabric.isVerified()) { w = 1; h = 1; depth = 1; }
        // Warn on a custom shape that resolved to a single block.
        if (MODE_CUSTOM.equals(mode) && w == 1 && h == 1 && depth == 1
                && OreVeinCommon_fabric.isVerified())
            player.sendOverlayMessage(Component.literal(
                    "§c[OreVein] Custom size is 1×1×1: pick a size with Select Size first"));
        // The width centers on the aim (an even width leans one block right).
        int aLo = -((w - 1) / 2); int aHi = (w - 1) - (w - 1) / 2; // width, centered
        boolean structured = isPremadeShape(mode);
        int bLo;
        int bHi;
        if (lookingVertical) {
            bLo = -((h - 1) / 2); bHi = (h - 1) - (h - 1) / 2; // height, centered
        } else if (structured) {
            // Premade shapes start at the player's feet and rise from there.
            bLo = player.blockPosition().getY() - origin.getY(); bHi = bLo + h - 1;
        } else {
            // With h = 1 the panel is row 0 only. With h = 2 it is rows -1..0. With h = 3 it is
            // rows -1..1.
            bLo = -Math.min(1, h - 1); bHi = (h - 1) + bLo;       // flat panel: row below
        }
        // Vertical custom-family shapes center the depth on the aim; everything
        // else runs forward from it.
        int kLo; int kHi;
        if (lookingVertical && isCustomFamily(mode)) {
            // Centred like the width: depth 3 gives -1..1, and depth 4 gives -1..2.
            kLo = -((depth - 1) / 2); kHi = (depth - 1) - (depth - 1) / 2;
        } else { kLo = 0; kHi = depth - 1; }
        // A vertical frame runs along the y axis, and its width is always on x.
        Direction forward = lookingVertical ? (look.y < 0 ? Direction.DOWN : Direction.UP) : facing;
        Direction right = lookingVertical ? Direction.EAST : facing.getClockWise();
        // Stair direction, resolved from the look once at start: up when
        // looking clearly upward, down otherwise.
        int stairDir = player.getXRot() < -10 ? 1 : -1;
        return new Frame_neoforge(origin, forward, right, lookingVertical, mode, aLo, aHi, bLo, bHi, depth, kLo, kHi, stairDir, wear, n);
    }

    /** Clamp one custom box size to 1..cap. */
    private static int clampBoxSize(int size, int cap) {
        return Math.max(1, Math.min(cap, size));
    }

    /** Label for a frame, as shown to the player. */
    private static String describe(Frame_neoforge f) {
        int w = f.aHi - f.aLo + 1; int h = f.bHi - f.bLo + 1;
        if (isPremadeShape(f.mode)) {
            String name = sizeLabel(f.mode, f.size, h) + wearSuffix(f.wear);
            if (MODE_STAIRS.equals(f.mode) || MODE_SPIRAL.equals(f.mode))
                name += f.stairDir > 0 ? " up" : " down";
            return name;
        }
        String name = isCustomFamily(f.mode) ? shapeLabel(f.mode)
                : f.mode.substring("MODE_".length()).replace('X', '×');
        return name + " " + w + "×" + h;
    }

    /** Forward blocks per one-block stair step, from config stairSlope. */
    private static int stairSlope() {
        // Slope is at least 1, so the stair division is always defined.
        return config != null ? Math.max(1, config.stairSlope) : 2;
    }

    /** Slices between branch stubs, from config branchSpacing. */
    private static int branchSpacing() {
        // Spacing is at least 2, so stubs on adjacent slices never merge.
        return config != null ? Math.max(2, config.branchSpacing) : 3;
    }

    /** World positions of slice {@code k}, without the aim block itself. */
    private static List<BlockPos> column(Frame_neoforge f, int k) {
        List<BlockPos> out = new ArrayList<>();
        for (int[] c : sliceCells(f.mode, f.size, f.aLo, f.aHi, f.bLo, f.bHi, k, f.stairDir,
                stairSlope(), branchSpacing()))
            add(out, f, c[0], c[1], c[2]);
        return out;
    }

    /** Frame cells {a, b, k} of slice {@code k} for a shape. */
    public static List<int[]> sliceCells(String mode, int n, int aLo, int aHi, int bLo, int bHi, int k,
            int stairDir, int slope, int spacing) {
        List<int[]> out = new ArrayList<>();
        slope = Math.max(1, slope);
        spacing = Math.max(2, spacing);
        n = Math.max(1, n);
        switch (mode) {
            case MODE_SHAFT -> {
                // n rows straight down below the floor
                for (int b = bLo - n; b <= bLo - 1; b++)
                    for (int a = aLo; a <= aHi; a++) out.add(new int[]{a, b, k});
            }
            case MODE_SPIRAL -> {
                // each step moves one cell around the ring and one block up or down
                for (int i = 0; i < n; i++) {
                    // The ring has 8 cells, so step i sits on cell i mod 8. Only steps whose ring
                    // cell lies in this slice are added. The central pillar (0, 1) is never in the
                    // ring, so it is never dug.
                    int[] cell = SPIRAL_RING[i % SPIRAL_RING.length];
                    if (cell[1] != k) continue;
                    // Each step moves the floor one block in stairDir, so a full turn of 8 steps
                    // ends 8 blocks higher or lower than it began. Each step clears 3 rows of
                    // headroom above its floor.
                    int floor = bLo + i * stairDir;
                    for (int b = floor; b < floor + CORRIDOR_HEIGHT; b++) out.add(new int[]{cell[0], b, k});
                }
            }
            case MODE_RAIL -> {
                // The extra cell at a = 0 sits one row below the corridor floor.
                out.add(new int[]{0, bLo - 1, k}); // trough under the middle
                for (int[] c : planeCells(mode, aLo, aHi, bLo, bHi)) out.add(new int[]{c[0], c[1], k});
            }
            case MODE_STAIRS -> {
                // The floor drops one block every slope slices. With slope 2, slices 0 and 1 have
                // drop 0 and slices 2 and 3 have drop 1.
                int drop = k >= 0 ? k / slope : 0;
                // the slice where the floor shifts gets an extra row of headroom
                boolean transition = stairDir < 0 ? k > 0 && k % slope == 0 : (k + 1) % slope == 0;
                int top = transition ? bHi + 1 : bHi;
                for (int b = bLo; b <= top; b++)
                    for (int a = aLo; a <= aHi; a++) out.add(new int[]{a, b + drop * stairDir, k});
            }
            case MODE_BRANCH -> {
                for (int b = bLo; b <= bHi; b++)
                    for (int a = aLo; a <= aHi; a++) out.add(new int[]{a, b, k});
                // two-high side stubs every spacing slices
                if (k > 0 && k % spacing == 0) {
                    // Stubs are two rows high, or one row when the trunk itself is one row.
                    int head = Math.min(bLo + 1, bHi);
                    for (int s = 1; s <= BRANCH_STUB_LENGTH; s++)
                        for (int b = bLo; b <= head; b++) {
                            // Stubs reach 1 to BRANCH_STUB_LENGTH blocks beyond each side of the
                            // trunk.
                            out.add(new int[]{aLo - s, b, k});
                            out.add(new int[]{aHi + s, b, k});
                        }
                }
            }
            default -> {
                for (int[] c : planeCells(mode, aLo, aHi, bLo, bHi)) out.add(new int[]{c[0], c[1], k});
            }
        }
        return out;
    }

    /** Spiral path as {a, k} around the central pillar at (0, 1). */
    private static final int[][] SPIRAL_RING = {{0, 0}, {1, 0}, {1, 1}, {1, 2}, {0, 2}, {-1, 2}, {-1, 1}, {-1, 0}};

    /** Cross-section cells {a, b} of a panel shape within the bounds. */
    public static List<int[]> planeCells(String mode, int aLo, int aHi, int bLo, int bHi) {
        List<int[]> out = new ArrayList<>();
        switch (mode) {
            case MODE_DOME -> {
                // upper half of a disc standing on the bottom row
                double ca = (aLo + aHi) / 2.0;
                // Width n gives radius n / 2. For n = 5 (3 rows), the bottom two rows are full and
                // the top row keeps a = -1..1.
                double r = (aHi - aLo + 1) / 2.0;
                for (int b = bLo; b <= bHi; b++)
                    for (int a = aLo; a <= aHi; a++) {
                        double da = (a - ca) / r;
                        double db = (b - bLo) / r;
                        if (da * da + db * db <= 1.0) out.add(new int[]{a, b});
                    }
            }
            case MODE_CIRCLE -> {
                // ellipse inscribed in the bounds
                double ca = (aLo + aHi) / 2.0;
                double cb = (bLo + bHi) / 2.0;
                // Radii are half the full span. For a 5×5 circle, corner (2, 2) scores 1.28 and is
                // left, while (2, 1) scores 0.8 and is dug.
                double ra = (aHi - aLo + 1) / 2.0;
                double rb = (bHi - bLo + 1) / 2.0;
                for (int b = bLo; b <= bHi; b++)
                    for (int a = aLo; a <= aHi; a++) {
                        double da = (a - ca) / ra;
                        double db = (b - cb) / rb;
                        if (da * da + db * db <= 1.0) out.add(new int[]{a, b});
                    }
            }
            case MODE_CROSS -> {
                // a centered vertical bar plus a centered horizontal bar
                int w = aHi - aLo + 1;
                int h = bHi - bLo + 1;
                int armA = armWidth(w);
                int armB = armWidth(h);
                int a0 = aLo + (w - armA) / 2;
                int a1 = a0 + armA - 1;
                int b0 = bLo + (h - armB) / 2;
                int b1 = b0 + armB - 1;
                for (int b = bLo; b <= bHi; b++)
                    for (int a = aLo; a <= aHi; a++)
                        if (a >= a0 && a <= a1 || b >= b0 && b <= b1) out.add(new int[]{a, b});
            }
            default -> {
                for (int b = bLo; b <= bHi; b++)
                    for (int a = aLo; a <= aHi; a++) out.add(new int[]{a, b});
            }
        }
        return out;
    }

    /** Arm width for a cross: about a third of the span, with the same parity
     * as the span so the arm centers exactly. */
    private static int armWidth(int span) {
        // Span 5 gives round(1.67) = 2, and odd 3 bumps it to 3. Span 4 gives 1, bumped to 2. Span
        // 9 gives 3. The matching parity lets (span - arm) / 2 centre the arm exactly.
        int arm = Math.max(1, Math.round(span / 3.0F));
        return (span - arm) % 2 == 0 ? arm : arm + 1;
    }

    /** Adds the cell's world position, skipping the aim block itself. */
    private static void add(List<BlockPos> out, Frame_neoforge f, int a, int b, int d) {
        // Frame cell (0, 0, 0) is the origin, the hit block, which no shape here breaks.
        if (a == 0 && b == 0 && d == 0) return;
        out.add(f.at(a, b, d));
    }

    /** A continuous tunnel in progress: one column per step, paced by the
     * mining delay. */
    private static final class Run_neoforge {
        final UUID playerId; final ServerLevel level; final Frame_neoforge frame;
        final ItemStack tool; // the pickaxe the shape builds with
        final boolean itemTeleport;
        int k; int broken; int skipped; // next slice / blocks dug / empty columns scanned past
        volatile ScheduledFuture<?> future;
        volatile boolean cancelled;
        Run_neoforge(UUID playerId, ServerLevel level, Frame_neoforge frame, ItemStack tool, boolean itemTeleport) {
            this.playerId = playerId; this.level = level; this.frame = frame;
            this.tool = tool; this.itemTeleport = itemTeleport; this.k = frame.kLo;
        }
    }

    public static boolean hasRun(UUID id) { return runs.containsKey(id); }

    /** Begin continuous digging: the shape advances while the player sneaks. */
    public static void startContinuous(ServerLevel level, ServerPlayer player, BlockPos pos,
            String mode, boolean itemTeleport, int cx, int cy, int cz, int shapeSize, int shapeHeight) {
        UUID id = player.getUUID();
        cancelRun(id); // one run at a time per miner
        Frame_neoforge f = frame(player, pos, mode, cx, cy, cz, shapeSize, shapeHeight);
        Run_neoforge run = new Run_neoforge(id, level, f, player.getMainHandItem(), itemTeleport);
        // The run must be in the map before the first step, since liveOrStop ends any run that is
        // not the one stored for its player, and step would return at once.
        runs.put(id, run);
        LOGGER.info("Continuous {} tunnel for {} facing {}", f.mode, player.getName().getString(), f.forward);
        // Tell the player what is being dug and which way.
        player.sendOverlayMessage(Component.literal("§b[OreVein] " + describe(f)
                + ", digging " + f.forward.getName() + " while you sneak"));
        step(run);
    }

    /** Stop a player's continuous run. The cancelled flag stops an in-flight
     * break even if the scheduled task could not be cancelled. */
    public static void cancelRun(UUID id) {
        // Removing the run first makes every later liveOrStop on it fail. cancel(false) does not
        // interrupt a task already running, and the cancelled flag covers a break already handed
        // to the server thread.
        Run_neoforge run = runs.remove(id);
        if (run != null) {
            run.cancelled = true;
            ScheduledFuture<?> fut = run.future;
            if (fut != null) fut.cancel(false);
        }
    }

    /** Cancel every live run. */
    public static void shutdown() {
        // This iterates a copy, since cancelRun removes entries from the map.
        for (UUID id : new ArrayList<>(runs.keySet())) cancelRun(id);
    }

    /** The live player for a run, or null once it has ended: cancelled or
     * replaced, player gone or dead, sneak released, or the tool changed or
     * used up. Stops the run in those cases; a non-null reason also stops it
     * and tells the player why. */
    private static ServerPlayer liveOrStop(Run_neoforge run, String reason) {
        // A newer run for the same player replaces this one in the map, so tasks still queued for
        // the old run end here without touching the world or sending a message.
        if (run.cancelled || runs.get(run.playerId) != run) return null;
        ServerPlayer player = run.level.getServer().getPlayerList().getPlayer(run.playerId);
        if (player == null || !player.isAlive() || !player.isShiftKeyDown()
                || run.tool.isEmpty() || player.getMainHandItem() != run.tool) {
            stop(run, player, null); return null;
        }
        if (reason != null) { stop(run, player, reason); return null; }
        return player;
    }

    private static void stop(Run_neoforge run, ServerPlayer player, String reason) {
        // stop is only reached after liveOrStop's identity check, so the run removed here is
        // always this one and never a newer replacement.
        cancelRun(run.playerId);
        if (player != null && reason != null)
            player.sendOverlayMessage(Component.literal("§e[OreVein] Tunnel stopped: " + reason));
        LOGGER.debug("Run ended for {} after {} blocks ({})", run.playerId, run.broken, reason);
    }

    /** Scan ahead to the next column with something to dig and schedule its
     * break after the mining delay. A hazard stops the run; empty columns are
     * skipped, bounded by the block limit. */
    private static void step(Run_neoforge run) {
        ServerPlayer player = liveOrStop(run, null);
        if (player == null) return;
        // Without a config, the limit is 256 blocks and the range is 24 blocks.
        int max = config != null ? Math.max(1, config.maxContinuousBlocks) : 256;
        int range = config != null ? Math.max(1, config.continuousTunnelRange) : 24;
        for (;;) {
            if (run.broken >= max) { stop(run, player, "block limit reached"); return; }
            // Tether: stop once the next slice is out of range of the player.
            if (run.k > run.frame.kLo) {
                double distSqr = player.blockPosition().distSqr(run.frame.at(0, 0, run.k));
                if (distSqr > (long) range * range) {
                    stop(run, player, "too far ahead"); return;
                }
            }
            List<BlockPos> pending = new ArrayList<>();
            long delay = 0;
            for (BlockPos pos : column(run.frame, run.k)) {
                BlockState state = run.level.getBlockState(pos);
                if (!state.isAir() && !(state.getDestroySpeed(run.level, pos) < 0) && isTunnelSafe(state)) {
                    pending.add(pos);
                    // The column waits for its slowest block.
                    delay = Math.max(delay, VeinMiner_fabric.calculateMiningDelay(run.level, player, state, pos));
                    continue;
                }
                // isTunnelSafe refuses every hazard block, so a liquid or falling block anywhere
                // in the slice stops the run before any of that slice is broken. Air is not a
                // hazard and is just passed over.
                if (isHazard(state)) { stop(run, player, "unsafe block ahead"); return; }
            }
            // The slice index advances before scheduling, so the next step scans the following
            // slice and an empty slice is never rescanned.
            run.k++;
            if (!pending.isEmpty()) {
                // The scheduler only waits out the delay. The break itself is passed back through
                // server.execute so the world is changed on the server thread. The future is kept
                // so cancelRun can drop a pending wait.
                run.future = VeinMiner_fabric.scheduler().schedule(
                        () -> run.level.getServer().execute(() -> breakScheduled(run, pending)),
                        delay, TimeUnit.MILLISECONDS);
                return;
            }
            // skipped is never reset, so the run allows at most max empty slices in total, not in
            // a row.
            if (++run.skipped > max) { stop(run, player, "nothing left to dig"); return; }
        }
    }

    /** Break the collected column on the server thread once the delay is up —
     * re-validated, since time has passed since the scan. */
    private static void breakScheduled(Run_neoforge run, List<BlockPos> column) {
        ServerPlayer player = liveOrStop(run, null);
        if (player == null) return;
        for (BlockPos pos : column) {
            BlockState state = run.level.getBlockState(pos);
            // Blocks that were removed, or became unbreakable or unsafe during the delay, are
            // skipped without stopping the run.
            if (state.isAir() || state.getDestroySpeed(run.level, pos) < 0) continue;
            if (!isTunnelSafe(state)) continue;
            if (!mineTunnelBlock(run.level, player, pos, run.tool, run.itemTeleport, run.frame.wear)) {
                stop(run, player, "tool worn out"); return;
            }
            run.broken++;
        }
        // Each finished slice chains the next scan, so a run keeps going until liveOrStop, a limit
        // or a hazard ends it.
        step(run);
    }

    /** Blocks that stop a continuous run: liquids and falling blocks. */
    private static boolean isHazard(BlockState state) {
        if (state.getBlock() instanceof LiquidBlock) return true;
        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) return true;
        return state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL);
    }

    /** Blocks tunnel shaping leaves alone: liquids, falling blocks, wood and
     * plants, chests, spawners and beds. */
    private static boolean isTunnelSafe(BlockState state) {
        var block = state.getBlock();
        if (block instanceof LiquidBlock) return false;
        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) return false;
        if (state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL)) return false;
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.PLANKS) || state.is(SAPLINGS)) return false;
        if (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.ENDER_CHEST)
                || state.is(Blocks.SPAWNER) || state.is(BlockTags.BEDS)) return false;
        return true;
    }

    /** Break one block: drops go to the player's inventory or spawn at the
     * block, and a damageable tool loses {@code wear} durability for a block
     * with hardness. Returns false once the tool is spent (or at the configured
     * durability floor unless allowToolBreak is on), so the caller stops. Air,
     * unbreakable and unsafe blocks are skipped. */
    private static boolean mineTunnelBlock(ServerLevel level, ServerPlayer player,
            BlockPos pos, ItemStack tool, boolean itemTeleport, int wear) {
        BlockState state = level.getBlockState(pos);
        // Returning true lets the caller carry on past blocks it cannot or will not break.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return true;
        if (!isTunnelSafe(state)) return true;
        // This floor check applies only with a config and with allowToolBreak off. With max damage
        // 250 and stopAtDurability 10, digging stops before a block whose wear would take damage
        // past 240.
        if (tool.isDamageableItem() && config != null && !config.allowToolBreak
                && tool.getDamageValue() + Math.max(1, wear) > tool.getMaxDamage() - config.stopAtDurability) return false;
        breakAndDrop(level, player, pos, itemTeleport);
        // state is the block as it was before the break, so zero-hardness blocks cost no
        // durability.
        if (tool.isDamageableItem() && state.getDestroySpeed(level, pos) != 0) {
            tool.hurtAndBreak(Math.max(1, wear), player, EquipmentSlot.MAINHAND);
            // The tool broke: stop here.
            if (tool.isEmpty()) return false;
        }
        return true;
    }

    private static void breakAndDrop(ServerLevel level, ServerPlayer player,
            BlockPos pos, boolean itemTeleport) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return;

        level.levelEvent(2001, pos, Block.getId(state));
        // Roll the drops with the player's held tool before clearing the block.
        var drops = Block.getDrops(
                state, level, pos, level.getBlockEntity(pos), player, player.getMainHandItem());
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            if (itemTeleport) {
                // When the inventory cannot take every item, the remainder is dropped at the
                // player.
                if (!player.getInventory().add(drop)) {
                    player.drop(drop, false, Prediction.SERVER_ONLY);
                }
            } else {
                double x = pos.getX() + 0.5; double y = pos.getY() + 0.5; double z = pos.getZ() + 0.5;
                ItemEntity itemEntity = new ItemEntity(level, x, y, z, drop);
                // The delay is 10 ticks before the drop can be picked up.
                itemEntity.setPickUpDelay(10);
                level.addFreshEntity(itemEntity);
            }
        }
    }
}
