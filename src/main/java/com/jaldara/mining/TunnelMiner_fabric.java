/*
 * Digs shaped holes, corridors and rooms around a block a player breaks, either all at once in one
 * swing or one slice at a time while the player keeps sneaking. frame turns the player's facing
 * and look, the mode and the requested sizes into a local frame of sideways (a), vertical (b) and
 * forward (d) offsets. sliceCells and planeCells list the cells of each slice in that frame,
 * column maps them to world positions, and mineTunnelBlock with breakAndDrop breaks each one and
 * delivers its drops. Continuous runs are kept per player in a shared map and advance through step
 * and breakScheduled, which hop between a scheduler thread and the server thread until a limit, a
 * hazard, a worn tool or the player releasing sneak ends them. Starting either kind of dig cancels
 * the player's current run first.
 */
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
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so one config, one run table and one set of active swings serve every
 * player on the server.
 */
public class TunnelMiner_fabric {

    private static final Logger LOGGER = LoggerFactory.getLogger("orevein/tunnel");
    /**
     * Null until setConfig is called; every getter below then falls back to a built-in default,
     * and mineTunnelBlock skips its durability stop.
     */
    private static OreVeinConfig config;
    /**
     * Holds a player's id only while processTunnelMining is digging for them; its finally block
     * removes it on early stop or exception too.
     */
    private static final Set<UUID> tunnelMiningPlayers = Collections.synchronizedSet(new HashSet<>());

    /**
     * At most one continuous run per player; liveOrStop compares the stored object by identity, so
     * a run that has been replaced stops itself.
     */
    private static final Map<UUID, Run_fabric> runs = new ConcurrentHashMap<>();

    /**
     * Mode strings are compared by value in the switches below; MODE_CUSTOM is the free-size box
     * built from the three custom extents.
     */
    public static final String MODE_CUSTOM  = "MODE_CUSTOM";
    public static final String MODE_CIRCLE  = "MODE_CIRCLE";
    public static final String MODE_CROSS   = "MODE_CROSS";
    public static final String MODE_STAIRS  = "MODE_STAIRS";
    public static final String MODE_BRANCH  = "MODE_BRANCH";
    public static final String MODE_HALL    = "MODE_HALL";
    public static final String MODE_TUNNEL3 = "MODE_TUNNEL3";
    public static final String MODE_TUNNEL5 = "MODE_TUNNEL5";
    public static final String MODE_RAIL    = "MODE_RAIL";
    public static final String MODE_SHAFT   = "MODE_SHAFT";
    public static final String MODE_SPIRAL  = "MODE_SPIRAL";
    public static final String MODE_ROOM    = "MODE_ROOM";
    public static final String MODE_DOME    = "MODE_DOME";

    /**
     * Membership here defines the custom family; modes outside it, such as the fixed MODE_1X2,
     * MODE_3X3 and MODE_5X5 that frame handles, get no premade sizing or wear.
     */
    public static final List<String> CUSTOM_SHAPES = List.of(
            MODE_CUSTOM, MODE_HALL, MODE_TUNNEL3, MODE_TUNNEL5,
            MODE_STAIRS, MODE_SPIRAL, MODE_BRANCH, MODE_RAIL,
            MODE_SHAFT, MODE_ROOM, MODE_CIRCLE, MODE_CROSS, MODE_DOME);

    /**
     * The vanilla saplings block tag, used by isTunnelSafe to leave saplings standing.
     */
    private static final TagKey<Block> SAPLINGS =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("saplings"));

    /**
     * Caps the size of non-corridor shapes, which grow in two directions, below the configured
     * maximum.
     */
    public static final int MAX_PLANE_SIZE = 64;
    /**
     * Headroom of the stairs, branch and spiral columns, and the room height the short overloads
     * pass in.
     */
    public static final int CORRIDOR_HEIGHT = 3;
    /**
     * clampRoomHeight keeps any requested room height within this range and ROOM_MAX_HEIGHT.
     */
    public static final int ROOM_MIN_HEIGHT = 2;
    public static final int ROOM_MAX_HEIGHT = 64;
    /**
     * Each side stub of a branch corridor reaches this many blocks beyond the main column.
     */
    public static final int BRANCH_STUB_LENGTH = 3;

    /**
     * The getters read config on every call, so a new config also changes stair slope and branch
     * spacing for slices a running tunnel has not dug yet.
     */
    public static void setConfig(OreVeinConfig cfg) { config = cfg; }

    /**
     * Includes MODE_CUSTOM itself; isPremadeShape is the variant that excludes it.
     */
    public static boolean isCustomFamily(String mode) { return CUSTOM_SHAPES.contains(mode); }

    /**
     * MODE_CUSTOM and any unrecognised string both fall to "Box".
     */
    public static String shapeLabel(String mode) {
        return switch (mode) {
            case MODE_CIRCLE -> "Circle";
            case MODE_CROSS -> "Cross";
            case MODE_STAIRS -> "Stairs";
            case MODE_BRANCH -> "Branch";
            case MODE_HALL -> "Hall 1×2";
            case MODE_TUNNEL3 -> "Tunnel 3×3";
            case MODE_TUNNEL5 -> "Tunnel 5×5";
            case MODE_RAIL -> "Rail";
            case MODE_SHAFT -> "Shaft";
            case MODE_SPIRAL -> "Spiral";
            case MODE_ROOM -> "Room";
            case MODE_DOME -> "Dome";
            default -> "Box";
        };
    }

    /**
     * Corridors grow forward with n, so their minimum size is 1 and only the configured maximum
     * caps them; plane shapes get minimum 3 and the MAX_PLANE_SIZE cap.
     */
    public static boolean isCorridor(String mode) {
        return switch (mode) {
            case MODE_STAIRS, MODE_BRANCH, MODE_HALL, MODE_TUNNEL3, MODE_TUNNEL5,
                    MODE_RAIL, MODE_SHAFT, MODE_SPIRAL -> true;
            default -> false;
        };
    }

    /**
     * Passes CORRIDOR_HEIGHT as room height, so a Room sized through this overload is 3 tall.
     */
    public static int[] shapeExtent(String mode, int n, int stairSlope) {
        return shapeExtent(mode, n, CORRIDOR_HEIGHT, stairSlope);
    }

    /** Returns {width, height, depth} of a premade shape. */
    public static int[] shapeExtent(String mode, int n, int roomHeight, int stairSlope) {
        // Sizes below 1 become 1. Examples: Stairs n=4 with slope 2 gives {2, 3, 8}; Dome n=7
        // gives {7, 4, 1}. Spiral and Shaft extents ignore n, because sliceCells uses n for their
        // step count and depth.
        n = Math.max(1, n);
        return switch (mode) {
            case MODE_HALL -> new int[]{1, 2, n};
            case MODE_STAIRS -> new int[]{2, CORRIDOR_HEIGHT, Math.max(1, stairSlope) * n};
            case MODE_TUNNEL3, MODE_RAIL -> new int[]{3, 3, n};
            case MODE_TUNNEL5 -> new int[]{5, 5, n};
            case MODE_BRANCH -> new int[]{1, CORRIDOR_HEIGHT, n};
            case MODE_SPIRAL -> new int[]{3, 3, 3};
            case MODE_SHAFT -> new int[]{2, 1, 2};
            case MODE_ROOM -> new int[]{n, clampRoomHeight(roomHeight), n};
            case MODE_DOME -> new int[]{n, (n + 1) / 2, 1};
            default -> new int[]{n, n, 1};
        };
    }

    /**
     * Plane shapes need at least 3 so a circle, cross or dome has a centre and a rim.
     */
    public static int shapeMinSize(String mode) { return isCorridor(mode) ? 1 : 3; }

    /**
     * The minimum wins over a small cap: with maxShapeSize 2 a Circle still allows 3, and with 256
     * a corridor allows 256 but a Circle 64.
     */
    public static int shapeMaxSize(String mode, int maxShapeSize) {
        int cap = isCorridor(mode) ? maxShapeSize : Math.min(MAX_PLANE_SIZE, maxShapeSize);
        return Math.max(shapeMinSize(mode), cap);
    }

    /**
     * With the default cap of 256, a Circle asked for 100 becomes 64 and one asked for 1 becomes
     * 3.
     */
    public static int clampShapeSize(String mode, int n, int maxShapeSize) {
        return Math.max(shapeMinSize(mode), Math.min(shapeMaxSize(mode, maxShapeSize), n));
    }

    /**
     * A height of 1 becomes 2 and 100 becomes 64.
     */
    public static int clampRoomHeight(int h) {
        return Math.max(ROOM_MIN_HEIGHT, Math.min(ROOM_MAX_HEIGHT, h));
    }

    /**
     * Durability damage per broken block. Custom and fixed modes, and any non-positive step, cost
     * 1. With step 2, Tunnel 5×5 n=9 costs 1 + (9-1)/2 = 5, and Circle n=9 costs 1 + (9-3)/2 = 4.
     */
    public static int shapeWear(String mode, int n, int wearStep) {
        if (!isPremadeShape(mode) || wearStep <= 0) return 1;
        return 1 + Math.max(0, n - shapeMinSize(mode)) / wearStep;
    }

    /**
     * Empty for wear 1, so normal shapes show no suffix.
     */
    public static String wearSuffix(int wear) {
        return wear > 1 ? ", ×" + wear + " wear" : "";
    }

    /**
     * Without a config the cap is 256 and the wear step 2.
     */
    public static int maxShapeSize() { return config != null ? config.maxShapeSize : 256; }
    public static int shapeWearStep() { return config != null ? config.shapeWearStep : 2; }

    public static String sizeLabel(String mode, int n) {
        return sizeLabel(mode, n, CORRIDOR_HEIGHT);
    }

    /**
     * Room shows the clamped height, so Room n=5 asked 1 tall reads "Room 5×2×5"; Circle, Cross
     * and the Box default read "n×n".
     */
    public static String sizeLabel(String mode, int n, int roomHeight) {
        String name = shapeLabel(mode);
        return switch (mode) {
            case MODE_STAIRS, MODE_SPIRAL -> name + " " + n + (n == 1 ? " step" : " steps");
            case MODE_BRANCH, MODE_HALL, MODE_TUNNEL3, MODE_TUNNEL5, MODE_RAIL -> name + " " + n + " long";
            case MODE_SHAFT -> name + " " + n + " deep";
            case MODE_ROOM -> name + " " + n + "×" + clampRoomHeight(roomHeight) + "×" + n;
            case MODE_DOME -> name + " " + n + " wide";
            default -> name + " " + n + "×" + n;
        };
    }

    /**
     * True only during processTunnelMining for that player; a continuous run does not register
     * here.
     */
    public static boolean isCurrentlyTunneling(UUID id) { return tunnelMiningPlayers.contains(id); }

    /**
     * One-swing dig of the whole shape, slice by slice from kLo to kHi. Blocks that are air,
     * unbreakable or not tunnel-safe are skipped, and the first false from mineTunnelBlock (tool
     * at its durability floor or broken) ends the whole swing.
     */
    public static void processTunnelMining(ServerLevel level, ServerPlayer player, BlockPos pos,
                                           String mode, boolean itemTeleport,
                                           int customX, int customY, int customZ,
                                           int shapeSize, int shapeHeight) {
        UUID id = player.getUUID();
        // Stops any continuous run first so two digs never work for the same player.
        cancelRun(id);
        tunnelMiningPlayers.add(id);
        try {
            Frame_fabric f = frame(player, pos, mode, customX, customY, customZ, shapeSize, shapeHeight);
            LOGGER.info("Tunnel swing {} ({}) for {} facing {}", f.mode, describe(f), player.getName().getString(), f.forward);
            // The main-hand stack is read once; every block in the swing wears that same stack.
            ItemStack tool = player.getMainHandItem();
            for (int k = f.kLo; k <= f.kHi; k++) {
                for (BlockPos p : column(f, k)) {
                    // Returning here still runs the finally block, so the player leaves the active
                    // set.
                    if (!mineTunnelBlock(level, player, p, tool, itemTeleport, f.wear)) return;
                }
            }
        } finally {
            tunnelMiningPlayers.remove(id);
        }
    }

    /** Local dig frame: a runs sideways, b vertically (or second axis when vertical), d along forward. */
    private record Frame_fabric(BlockPos origin, Direction forward, Direction right, boolean vertical,
                        String mode, int aLo, int aHi, int bLo, int bHi,
                        int depth, int kLo, int kHi, int stairDir, int wear, int size) {
        /**
         * Vertical frames map a to world x, b to world z and d up or down. Horizontal frames map a
         * along right, d along forward and b straight to y. Facing north (right east), at(2, 1, 3)
         * is origin + (2, 1, -3).
         */
        BlockPos at(int a, int b, int d) {
            if (vertical) return origin.offset(a, d * forward.getStepY(), b);
            return origin.offset(right.getStepX() * a + forward.getStepX() * d, b,
                    right.getStepZ() * a + forward.getStepZ() * d);
        }
    }

    /**
     * True for every custom-family mode except MODE_CUSTOM.
     */
    public static boolean isPremadeShape(String mode) {
        return isCustomFamily(mode) && !MODE_CUSTOM.equals(mode);
    }

    /**
     * Builds the frame once per dig; a continuous run keeps it, so turning mid-run changes
     * nothing. size is the clamped n for premade shapes and 0 otherwise.
     */
    private static Frame_fabric frame(ServerPlayer player, BlockPos origin, String mode,
                              int cx, int cy, int cz, int shapeSize, int shapeHeight) {
        Direction facing = player.getDirection();
        Vec3 look = player.getLookAngle();
        // Vertical when the vertical part of the look vector is at least as large as each
        // horizontal part; ties count as vertical.
        boolean lookingVertical = Math.abs(look.y) >= Math.abs(look.x) && Math.abs(look.y) >= Math.abs(look.z);

        // When isVerified() is false, the dig collapses to a single custom block. The extents are forced
        // again after the switch because the premade branch could set them.
        if (!OreVeinCommon_fabric.isVerified()) {
            cx = 1; cy = 1; cz = 1; mode = MODE_CUSTOM;
        }
        // MODE_CUSTOM is not a corridor, so each custom extent is limited to min(64, maxShapeSize)
        // here, with 1 rather than 3 as the floor.
        int maxCustom = shapeMaxSize(MODE_CUSTOM, maxShapeSize());
        cx = Math.max(1, Math.min(maxCustom, cx));
        cy = Math.max(1, Math.min(maxCustom, cy));
        cz = Math.max(1, Math.min(maxCustom, cz));

        int w, h, depth;
        int wear = 1;
        int n = 0;
        switch (mode) {
            // MODE_1X2 and every premade shape force a horizontal frame, so looking down still
            // digs forward.
            case "MODE_1X2" -> { w = 1; h = 2; depth = 1; lookingVertical = false; }
            case "MODE_3X3" -> { w = 3; h = 3; depth = 1; }
            case "MODE_5X5" -> { w = 5; h = 5; depth = 1; }
            default -> {
                if (isPremadeShape(mode)) {
                    n = clampShapeSize(mode, shapeSize, maxShapeSize());
                    wear = shapeWear(mode, n, shapeWearStep());
                    int[] e = shapeExtent(mode, n, shapeHeight, stairSlope());
                    w = e[0]; h = e[1]; depth = e[2]; lookingVertical = false;
                } else if (lookingVertical) {
                    // Looking up or down, cy becomes the depth along y and cz the second face
                    // axis.
                    w = cx; h = cz; depth = cy;
                } else {
                    // Facing sideways, the larger of cx and cz is the width and the smaller the
                    // depth, whichever axis the player faces: cx=5, cz=2, cy=3 digs 5 wide, 3 tall
                    // and 2 deep.
                    w = Math.max(cx, cz); h = cy; depth = Math.min(cx, cz);
                }
            }
        }
        if (!OreVeinCommon_fabric.isVerified()) { w = 1; h = 1; depth = 1; }

        if (MODE_CUSTOM.equals(mode) && w == 1 && h == 1 && depth == 1
                && OreVeinCommon_fabric.isVerified()) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(
                    "§c[OreVein] Custom size is 1×1×1: pick a size with Select Size first"));
        }

        // Odd widths centre on the origin; even ones put the extra column on the right. w=5 gives
        // -2..2 and w=4 gives -1..2.
        int halfA = (w - 1) / 2;
        int aLo = -halfA, aHi = w - 1 - halfA;
        int bLo, bHi;
        if (lookingVertical) {
            // Here b is a world-z offset, so the face is centred on the origin in both directions.
            int halfB = (h - 1) / 2;
            bLo = -halfB;
            bHi = h - 1 - halfB;
        } else if (isPremadeShape(mode)) {
            // premade shapes start at the player's feet
            bLo = player.blockPosition().getY() - origin.getY();
            bHi = bLo + h - 1;
        } else {
            // The origin sits one above the bottom row when h is at least 2: h=3 gives -1..1, h=2
            // gives -1..0 and h=1 gives 0..0.
            bLo = -Math.min(1, h - 1);
            bHi = bLo + (h - 1);
        }
        int kLo, kHi;
        // A vertical custom dig is centred on the origin in depth too; every other dig starts at
        // slice 0 and goes forward.
        if (lookingVertical && isCustomFamily(mode)) {
            int halfD = (depth - 1) / 2;
            kLo = -halfD;
            kHi = depth - 1 - halfD;
        } else {
            kLo = 0; kHi = depth - 1;
        }

        // Vertical frames point up or down by the sign of look.y; horizontal ones use the facing
        // and its clockwise neighbour as right.
        Direction forward = lookingVertical ? (look.y < 0 ? Direction.DOWN : Direction.UP) : facing;
        Direction right = lookingVertical ? Direction.EAST : facing.getClockWise();
        // Pitch below -10 means looking up, giving +1 so stairs and spirals climb; any other pitch
        // gives -1 and they descend.
        int stairDir = player.getXRot() < -10 ? 1 : -1;
        return new Frame_fabric(origin, forward, right, lookingVertical, mode,
                aLo, aHi, bLo, bHi, depth, kLo, kHi, stairDir, wear, n);
    }

    /**
     * Text for the log and the overlay message; width and height are recomputed from the frame's
     * bounds.
     */
    private static String describe(Frame_fabric f) {
        int w = f.aHi - f.aLo + 1;
        int h = f.bHi - f.bLo + 1;
        if (isPremadeShape(f.mode)) {
            String name = sizeLabel(f.mode, f.size, h) + wearSuffix(f.wear);
            if (MODE_STAIRS.equals(f.mode) || MODE_SPIRAL.equals(f.mode)) {
                name += f.stairDir > 0 ? " up" : " down";
            }
            return name;
        }
        // Fixed modes drop the "MODE_" prefix, so MODE_3X3 prints as "3×3 3×3", while MODE_CUSTOM
        // prints as "Box" plus its face size.
        String name = isCustomFamily(f.mode) ? shapeLabel(f.mode) : f.mode.substring(5).replace('X', '×');
        return name + " " + w + "×" + h;
    }

    /**
     * Slope is at least 1 (default 2), and spacing at least 2 (default 3), so the modulo tests in
     * sliceCells never divide by zero.
     */
    private static int stairSlope() { return config != null ? Math.max(1, config.stairSlope) : 2; }

    private static int branchSpacing() { return config != null ? Math.max(2, config.branchSpacing) : 3; }

    /**
     * World positions of slice k, in sliceCells order, minus the frame origin cell.
     */
    private static List<BlockPos> column(Frame_fabric f, int k) {
        List<BlockPos> out = new ArrayList<>();
        for (int[] c : sliceCells(f.mode, f.size, f.aLo, f.aHi, f.bLo, f.bHi, k,
                f.stairDir, stairSlope(), branchSpacing())) {
            add(out, f, c[0], c[1], c[2]);
        }
        return out;
    }

    /**
     * Cells come back as {a, b, k} for one slice; slope, spacing and n are floored first, so
     * callers may pass raw values.
     */
    public static List<int[]> sliceCells(String mode, int n, int aLo, int aHi, int bLo, int bHi,
                                         int k, int stairDir, int slope, int spacing) {
        List<int[]> out = new ArrayList<>();
        slope = Math.max(1, slope);
        spacing = Math.max(2, spacing);
        n = Math.max(1, n);
        switch (mode) {
            case MODE_STAIRS -> {
                // The floor shifts one block per slope slices in stairDir, and negative k never
                // shifts.
                int drop = k >= 0 ? (k / slope) : 0;
                // A transition slice clears one block above the top to keep headroom where the
                // steps change. Slope 2 descending with bLo 0, bHi 2: k=1 is 0..2, and k=2 (drop
                // 1) is -1..2. Ascending: k=1 is 0..3, then k=2 is 1..3.
                boolean transition = stairDir < 0 ? (k > 0 && k % slope == 0) : ((k + 1) % slope == 0);
                int top = transition ? bHi + 1 : bHi;
                for (int b = bLo; b <= top; b++) {
                    for (int a = aLo; a <= aHi; a++) out.add(new int[]{a, b + drop * stairDir, k});
                }
            }
            // The main column is the full a-by-b face; every spacing-th slice after 0 adds stubs
            // on both sides, two blocks tall from the floor (one if the face is one tall). Spacing
            // 3 adds them at k=3, 6 and 9.
            case MODE_BRANCH -> {
                for (int b = bLo; b <= bHi; b++) {
                    for (int a = aLo; a <= aHi; a++) out.add(new int[]{a, b, k});
                }
                if (k > 0 && k % spacing == 0) {
                    int head = Math.min(bLo + 1, bHi);
                    for (int s = 1; s <= BRANCH_STUB_LENGTH; s++) {
                        for (int b = bLo; b <= head; b++) {
                            out.add(new int[]{aLo - s, b, k});
                            out.add(new int[]{aHi + s, b, k});
                        }
                    }
                }
            }
            // Adds one cell under the centre of the floor to the full face.
            case MODE_RAIL -> {
                out.add(new int[]{0, bLo - 1, k});
                for (int[] c : planeCells(mode, aLo, aHi, bLo, bHi)) out.add(new int[]{c[0], c[1], k});
            }
            // Step i sits on ring cell i % 8 with its floor i*stairDir from bLo, three blocks
            // tall; a step is emitted only in the slice matching its ring d value (0 to 2).
            // Descending from bLo 0, step 2 sits at (1, 1) and clears -2..0, and step 8 returns to
            // (0, 0) eight blocks lower.
            case MODE_SPIRAL -> {
                for (int i = 0; i < n; i++) {
                    int[] cell = SPIRAL_RING[i % SPIRAL_RING.length];
                    if (cell[1] != k) continue;
                    int floor = bLo + i * stairDir;
                    for (int b = floor; b < floor + CORRIDOR_HEIGHT; b++) out.add(new int[]{cell[0], b, k});
                }
            }
            // Clears n layers straight down below the foot level across the 2×2 footprint; the
            // foot layer itself is untouched. n=3 with bLo 0 clears -3..-1.
            case MODE_SHAFT -> {
                for (int b = bLo - n; b <= bLo - 1; b++) {
                    for (int a = aLo; a <= aHi; a++) out.add(new int[]{a, b, k});
                }
            }
            // Dome, Circle, Cross, boxes and the tunnels all use the same 2D face on every slice.
            default -> {
                for (int[] c : planeCells(mode, aLo, aHi, bLo, bHi)) out.add(new int[]{c[0], c[1], k});
            }
        }
        return out;
    }

    /**
     * {a, d} pairs walking once round the 3×3 spiral footprint, each adjacent to the last, leaving
     * the centre (0, 1) standing.
     */
    private static final int[][] SPIRAL_RING =
            {{0, 0}, {1, 0}, {1, 1}, {1, 2}, {0, 2}, {-1, 2}, {-1, 1}, {-1, 0}};

    /**
     * Returns {a, b} cells of one face.
     */
    public static List<int[]> planeCells(String mode, int aLo, int aHi, int bLo, int bHi) {
        List<int[]> out = new ArrayList<>();
        switch (mode) {
            // Half-disc standing on bLo with radius half the width. Width 5 gives r=2.5: cell (2,
            // bLo) scores 0.64 and is dug, and (2, bLo+2) scores 1.28 and is left.
            case MODE_DOME -> {
                double ca = (aLo + aHi) / 2.0;
                double r = (aHi - aLo + 1) / 2.0;
                for (int b = bLo; b <= bHi; b++) {
                    for (int a = aLo; a <= aHi; a++) {
                        double da = (a - ca) / r;
                        double db = (b - bLo) / r;
                        if (da * da + db * db <= 1.0) out.add(new int[]{a, b});
                    }
                }
            }
            // Ellipse inscribed in the face box. In a 5×5 face the corner cells score 1.28 and
            // stay, while edge midpoints score 0.64 and go.
            case MODE_CIRCLE -> {
                double ca = (aLo + aHi) / 2.0;
                double cb = (bLo + bHi) / 2.0;
                double ra = (aHi - aLo + 1) / 2.0;
                double rb = (bHi - bLo + 1) / 2.0;
                for (int b = bLo; b <= bHi; b++) {
                    for (int a = aLo; a <= aHi; a++) {
                        double da = (a - ca) / ra;
                        double db = (b - cb) / rb;
                        if (da * da + db * db <= 1.0) out.add(new int[]{a, b});
                    }
                }
            }
            // A cell is dug if it lies in the central vertical bar or the central horizontal bar;
            // in a 5-wide face each bar covers the middle three cells.
            case MODE_CROSS -> {
                int w = aHi - aLo + 1, h = bHi - bLo + 1;
                int armA = armWidth(w), armB = armWidth(h);
                int a0 = aLo + (w - armA) / 2, a1 = a0 + armA - 1;
                int b0 = bLo + (h - armB) / 2, b1 = b0 + armB - 1;
                for (int b = bLo; b <= bHi; b++) {
                    for (int a = aLo; a <= aHi; a++) {
                        if ((a >= a0 && a <= a1) || (b >= b0 && b <= b1)) out.add(new int[]{a, b});
                    }
                }
            }
            default -> {
                for (int b = bLo; b <= bHi; b++) {
                    for (int a = aLo; a <= aHi; a++) out.add(new int[]{a, b});
                }
            }
        }
        return out;
    }

    // arm width rounded so it sits centred in the span
    private static int armWidth(int span) {
        // span 5 rounds to 2, then the odd margin bumps it to 3; span 4 gives 1 then 2; span 9
        // gives 3 with margins of 3.
        int arm = Math.max(1, Math.round(span / 3.0f));
        return (span - arm) % 2 == 0 ? arm : arm + 1;
    }

    /**
     * The origin cell (0, 0, 0) is never added, so the dig leaves the targeted block itself to
     * whatever broke it.
     */
    private static void add(List<BlockPos> out, Frame_fabric f, int a, int b, int d) {
        if (a == 0 && b == 0 && d == 0) return;
        out.add(f.at(a, b, d));
    }

    /**
     * State of one continuous dig, created on the server thread and read again from scheduled
     * callbacks.
     */
    private static final class Run_fabric {
        final UUID playerId;
        final ServerLevel level;
        final Frame_fabric frame;
        final ItemStack tool;
        final boolean itemTeleport;
        /**
         * Index of the next slice to dig. broken counts blocks actually broken, and skipped counts
         * empty slices over the whole run without reset.
         */
        int k;
        int broken;
        int skipped;
        /**
         * The pending delayed break, kept so cancelRun can cancel it. cancelled is set there so an
         * already queued break sees it.
         */
        volatile ScheduledFuture<?> future;
        volatile boolean cancelled;

        Run_fabric(UUID playerId, ServerLevel level, Frame_fabric frame, ItemStack tool, boolean itemTeleport) {
            this.playerId = playerId;
            this.level = level;
            this.frame = frame;
            this.tool = tool;
            this.itemTeleport = itemTeleport;
            this.k = frame.kLo;
        }
    }

    /**
     * True while a continuous run for this player is registered.
     */
    public static boolean hasRun(UUID id) { return runs.containsKey(id); }

    /**
     * Replaces any earlier run, fixes the frame and the held stack, tells the player, and digs the
     * first slice straight away; later slices follow through the scheduler.
     */
    public static void startContinuous(ServerLevel level, ServerPlayer player, BlockPos pos,
                                       String mode, boolean itemTeleport,
                                       int customX, int customY, int customZ,
                                       int shapeSize, int shapeHeight) {
        UUID id = player.getUUID();
        cancelRun(id);
        Frame_fabric f = frame(player, pos, mode, customX, customY, customZ, shapeSize, shapeHeight);
        Run_fabric run = new Run_fabric(id, level, f, player.getMainHandItem(), itemTeleport);
        runs.put(id, run);
        LOGGER.info("Continuous {} tunnel for {} facing {}", f.mode, player.getName().getString(), f.forward);
        player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(
                "§b[OreVein] " + describe(f) + ", digging " + f.forward.getName() + " while you sneak"));
        step(run);
    }

    /**
     * Removes the run from the map before flagging it, so liveOrStop stops it by either test. The
     * future is cancelled without interrupting, and an unknown id does nothing.
     */
    public static void cancelRun(UUID id) {
        Run_fabric run = runs.remove(id);
        if (run != null) {
            run.cancelled = true;
            ScheduledFuture<?> fut = run.future;
            if (fut != null) fut.cancel(false);
        }
    }

    /**
     * Copies the keys first because cancelRun removes entries during the loop.
     */
    public static void shutdown() {
        for (UUID id : new ArrayList<>(runs.keySet())) cancelRun(id);
    }

    /**
     * Returns the online player only while the run is still the registered one and the player is
     * alive, sneaking and holding the very same stack it started with. Otherwise it stops
     * silently, since the reason is null. A non-null reason stops the run with that message.
     */
    private static ServerPlayer liveOrStop(Run_fabric run, String reason) {
        if (run.cancelled || runs.get(run.playerId) != run) return null;
        ServerPlayer player = run.level.getServer().getPlayerList().getPlayer(run.playerId);
        boolean ok = player != null && player.isAlive() && player.isShiftKeyDown()
                && !run.tool.isEmpty() && player.getMainHandItem() == run.tool;
        if (!ok) {
            stop(run, player, null);
            return null;
        }
        if (reason != null) {
            stop(run, player, reason);
            return null;
        }
        return player;
    }

    /**
     * Stops whichever run is registered for the player's id, so callers first confirm through
     * liveOrStop that it is this run. A message is sent only when both player and reason exist.
     */
    private static void stop(Run_fabric run, ServerPlayer player, String reason) {
        cancelRun(run.playerId);
        if (player != null && reason != null) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(
                    "§e[OreVein] Tunnel stopped: " + reason));
        }
        LOGGER.debug("Run ended for {} after {} blocks ({})", run.playerId, run.broken, reason);
    }

    /**
     * Advances a run slice by slice. Empty slices are passed over in this same call; the first
     * slice with diggable blocks is handed to the scheduler and the call returns.
     */
    private static void step(Run_fabric run) {
        ServerPlayer player = liveOrStop(run, null);
        if (player == null) return;
        // Without a config the run stops after 256 blocks and 24 blocks of lead.
        int max = config != null ? Math.max(1, config.maxContinuousBlocks) : 256;
        int range = config != null ? Math.max(1, config.continuousTunnelRange) : 24;
        while (true) {
            if (run.broken >= max) { stop(run, player, "block limit reached"); return; }
            // The first slice is exempt. After that, the slice centre must stay within range of
            // the player, compared squared: range 24 allows a distSqr of up to 576.
            if (run.k > run.frame.kLo
                    && run.frame.at(0, 0, run.k).distSqr(player.blockPosition()) > (long) range * range) {
                stop(run, player, "too far ahead");
                return;
            }
            // Only air-free, breakable, tunnel-safe blocks are queued. The wait is the slowest of
            // their mining delays, so the whole column breaks at once when that time is up.
            List<BlockPos> pending = new ArrayList<>();
            long delay = 0;
            for (BlockPos pos : column(run.frame, run.k)) {
                BlockState state = run.level.getBlockState(pos);
                if (!state.isAir() && !(state.getDestroySpeed(run.level, pos) < 0) && isTunnelSafe(state)) {
                    pending.add(pos);
                    delay = Math.max(delay, VeinMiner_fabric.calculateMiningDelay(run.level, player, state, pos));
                    continue;
                }
                // Liquids, sand and gravel stop the run even if other blocks in the slice were
                // queued; logs, chests and other unsafe blocks are just left in place.
                if (isHazard(state)) { stop(run, player, "unsafe block ahead"); return; }
            }
            // Incremented before scheduling, so breakScheduled's next step starts with the
            // following slice.
            run.k++;
            if (!pending.isEmpty()) {
                // wait off-thread for the mining delay, then break on the server thread
                run.future = VeinMiner_fabric.scheduler().schedule(
                        () -> run.level.getServer().execute(() -> breakScheduled(run, pending)),
                        delay, TimeUnit.MILLISECONDS);
                return;
            }
            // Slices holding only air, unbreakable or left-in-place blocks count here; with max
            // 256 the 257th such slice ends the run.
            if (++run.skipped > max) { stop(run, player, "nothing left to dig"); return; }
        }
    }

    /**
     * Runs on the server thread after the delay. Blocks are checked again because the world may
     * have changed while waiting, and the run then continues with step.
     */
    private static void breakScheduled(Run_fabric run, List<BlockPos> column) {
        ServerPlayer player = liveOrStop(run, null);
        if (player == null) return;
        for (BlockPos pos : column) {
            BlockState state = run.level.getBlockState(pos);
            // Skipped blocks never reach mineTunnelBlock, so broken counts only real breaks; it
            // can pass the limit within one column, because the limit is checked only before each
            // slice.
            if (state.isAir() || state.getDestroySpeed(run.level, pos) < 0) continue;
            if (!isTunnelSafe(state)) continue;
            if (!mineTunnelBlock(run.level, player, pos, run.tool, run.itemTeleport, run.frame.wear)) {
                stop(run, player, "tool worn out");
                return;
            }
            run.broken++;
        }
        step(run);
    }

    /**
     * Blocks that end a continuous run: liquid blocks and falling sand or gravel.
     */
    private static boolean isHazard(BlockState state) {
        if (state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) return true;
        return state.is(Blocks.WATER) || state.is(Blocks.LAVA)
                || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL);
    }

    /**
     * Refuses liquids, falling sand and gravel, wood blocks, saplings, chests, ender chests,
     * spawners and beds; any other block may be dug.
     */
    private static boolean isTunnelSafe(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof net.minecraft.world.level.block.LiquidBlock) return false;
        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) return false;
        if (state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL)) return false;
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.PLANKS) || state.is(SAPLINGS)) return false;
        if (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST)
                || state.is(Blocks.ENDER_CHEST) || state.is(Blocks.SPAWNER)
                || state.is(BlockTags.BEDS)) return false;
        return true;
    }

    private static boolean mineTunnelBlock(ServerLevel level, ServerPlayer player, BlockPos pos,
                                           ItemStack tool, boolean itemTeleport, int wear) {
        BlockState state = level.getBlockState(pos);
        // Returns true for blocks it leaves in place so the caller keeps going. It returns false
        // only when the tool must stop: at maxDamage 250 with stopAtDurability 10, mining halts
        // before a block whose wear would take damage past 240, or when the stack broke.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return true;
        if (!isTunnelSafe(state)) return true;

        // The floor check applies only to damageable tools while a config is loaded and
        // allowToolBreak is off.
        if (tool.isDamageableItem() && config != null && !config.allowToolBreak) {
            if (tool.getDamageValue() + Math.max(1, wear) > tool.getMaxDamage() - config.stopAtDurability) {
                return false;
            }
        }

        breakAndDrop(level, player, pos, itemTeleport);
        // Uses the state read before breaking, so instantly broken blocks cost no durability. Wear
        // is at least 1 per block.
        if (tool.isDamageableItem() && state.getDestroySpeed(level, pos) != 0) {
            tool.hurtAndBreak(Math.max(1, wear), player, EquipmentSlot.MAINHAND);
            if (tool.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Breaks one block and delivers its drops to the player or to the world.
     */
    private static void breakAndDrop(ServerLevel level, ServerPlayer player, BlockPos pos, boolean itemTeleport) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return;

        level.levelEvent(2001, pos, Block.getId(state));
        // Drops are computed before the block is set to air, while its state and block entity are
        // still in the world, using the player's current main-hand stack.
        List<ItemStack> drops = Block.getDrops(state, level, pos,
                level.getBlockEntity(pos), player, player.getMainHandItem());
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            // With teleport on, drops go to the inventory, and a stack the inventory refuses is
            // dropped at the player.
            if (itemTeleport) {
                if (!player.getInventory().add(drop)) {
                    player.drop(drop, false, net.minecraft.util.Prediction.SERVER_ONLY);
                }
            } else {
                double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
                ItemEntity itemEntity = new ItemEntity(level, x, y, z, drop);
                // Dropped at the block's centre with a pickup delay of 10 ticks.
                itemEntity.setPickUpDelay(10);
                level.addFreshEntity(itemEntity);
            }
        }
    }
}
