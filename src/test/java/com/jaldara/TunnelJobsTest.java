/*
 * Checks the area-digging modes. Fixed tunnels are gated by XP, enable flags and the pickaxe.
 * Custom sizes are set by two clicked corners or by offsets, premade shapes are resized by
 * scrolling, and continuous runs dig ahead while the player sneaks. The last test calls the tunnel
 * miner's static shape helpers directly, with no world involved. The player stands at 0.5, 64, 0.5
 * facing north, so digging goes toward negative z.
 */
package com.jaldara;

import static com.jaldara.mining.TunnelMiner_fabric.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldara.client.OreVeinClientHelper_fabric;
import com.jaldara.network.OreVeinPackets_fabric;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.Test;

/** Tunnels, custom sizes, premade shapes and continuous runs (J8, J9, J10, J11). */
class TunnelJobsTest extends OreVeinTestBase {

    private String mode() {
        return data().getPlayerMode(player.getUUID());
    }

    /**
     * x and y run from from to to, but z runs from to up to from. So from must hold the larger z,
     * the corner nearer the player. The message names the first failing position.
     */
    private void assertAir(boolean air, BlockPos from, BlockPos to) {
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++)
                for (int z = to.getZ(); z <= from.getZ(); z++)
                    assertEquals(air, isAir(new BlockPos(x, y, z)), x + "," + y + "," + z);
    }

    /**
     * With 2000 XP, the 3×3 request still fails while enable3x3Tunnel is false, and the 5×5
     * request fails on XP with the shortfall shown. A diamond pick gets a message and digs no
     * neighbour. With netherite, the 3×3 centred on 0,64,-3 clears x -1..1 and y 63..65 at that z
     * only, leaving x = 2 and y = 62 in place.
     */
    @Test
    void tunnelModesBehindXpAndEnableGatesDigTheArea() throws Exception {
        earnXp(2);
        configure("enable3x3Tunnel", false);
        request("tunnel_3x3");
        assertEquals("OFF", mode());
        request("tunnel_5x5");
        assertTrue(messages().contains("5×5 Tunnel requires 5000 XP (have 2000)"));
        configure("enable3x3Tunnel", true);
        request("tunnel_3x3");
        assertEquals("MODE_3X3", mode());

        fill(Blocks.STONE, new BlockPos(-2, 62, -3), new BlockPos(2, 66, -2));
        hold(Items.DIAMOND_PICKAXE);
        mine(new BlockPos(0, 64, -2));
        assertTrue(messages().contains("3×3 Tunnel requires a Netherite Pickaxe"));
        assertFalse(isAir(new BlockPos(1, 64, -2)));
        hold(Items.NETHERITE_PICKAXE);
        mine(new BlockPos(0, 64, -3));
        assertAir(true, new BlockPos(-1, 63, -3), new BlockPos(1, 65, -3));
        assertFalse(isAir(new BlockPos(2, 64, -3)));
        assertFalse(isAir(new BlockPos(0, 62, -3)));
    }

    /**
     * While selecting, the left click on the first corner breaks nothing, either through the
     * client or through the server's destroyBlock. The right click on 2,65,-3 gives sizes 3, 2 and
     * 1: x 0..2, y 64..65, one z. The next left click then digs x -1..1 and y 63..64 around the
     * target, leaving 0,65.
     */
    @Test
    void customSizeIsPickedWithTwoCornersAndDug() throws Exception {
        earnXp(8);
        request("custom_select_start");
        assertTrue(OreVeinClientState_fabric.getInstance().isCustomSelecting());
        fill(Blocks.STONE, new BlockPos(-3, 62, -3), new BlockPos(3, 67, -3));
        hold(Items.NETHERITE_PICKAXE);
        BlockPos cornerA = new BlockPos(0, 64, -3);
        assertFalse(mine(cornerA));
        assertFalse(player.gameMode.destroyBlock(cornerA));
        use(new BlockPos(2, 65, -3), Direction.SOUTH);
        assertEquals(List.of(3, 2, 1), List.of(data().getCustomSizeX(player.getUUID()),
                data().getCustomSizeY(player.getUUID()), data().getCustomSizeZ(player.getUUID())));
        assertEquals("MODE_CUSTOM", mode());
        assertFalse(OreVeinPackets_fabric.isSelectingCustomSize(player.getUUID()));
        assertTrue(mine(cornerA));
        assertAir(true, new BlockPos(-1, 63, -3), new BlockPos(1, 64, -3));
        assertFalse(isAir(new BlockPos(0, 65, -3)));
    }

    /**
     * Offsets sent outside a selection are ignored. Inside one, the results fit |offset| + 1
     * capped at 9: 20 gives 9, -3 gives 4 and 0 gives 1. After reset the size is 1 again, and a
     * cancelled selection no longer holds back a normal break.
     */
    @Test
    void customSizeOffsetsCapResetAndCancel() throws Exception {
        earnXp(8);
        OreVeinPackets_fabric.sendCustomSize(20, -3, 0);
        tick();
        assertEquals(1, data().getCustomSizeX(player.getUUID()));
        request("custom_select_start");
        OreVeinPackets_fabric.sendCustomSize(20, -3, 0);
        tick();
        assertEquals(List.of(9, 4, 1), List.of(data().getCustomSizeX(player.getUUID()),
                data().getCustomSizeY(player.getUUID()), data().getCustomSizeZ(player.getUUID())));
        request("custom_reset");
        assertEquals(1, data().getCustomSizeX(player.getUUID()));
        request("custom_select_start");
        request("custom_select_cancel");
        place(Blocks.STONE, new BlockPos(0, 64, -2));
        hold(Items.NETHERITE_PICKAXE);
        assertTrue(mine(new BlockPos(0, 64, -2)));
    }

    /**
     * hitResult is set by hand so the scroll handler sees a targeted block. Sneak-scroll grows the
     * length to 4; a 3×3 tunnel four long is 36 blocks at ×2 wear, 72 in all. Mining clears x
     * -1..1, y 64..66 and z -1..-4. The target costs 1 and the other 35 cost 2 each, 71 in all.
     */
    @Test
    void premadeShapeResizesByScrollWithPreviewAndDigsWithWear() throws Exception {
        earnXp(8);
        request("custom_shape:MODE_TUNNEL3");
        assertEquals("MODE_TUNNEL3", mode());
        BlockPos target = new BlockPos(0, 64, -1);
        fill(Blocks.STONE, new BlockPos(-2, 63, -8), new BlockPos(2, 67, -1));
        ItemStack pick = hold(Items.NETHERITE_PICKAXE);
        mc.hitResult = new BlockHitResult(target, Direction.SOUTH);
        player.setShiftKeyDown(true);
        assertTrue(OreVeinClientHelper_fabric.handleScroll(1));
        tick();
        assertEquals(4, data().getShapeSize(player.getUUID()));
        assertFalse(mc.perTickGizmos.isEmpty());
        assertTrue(messages().contains("Tunnel 3×3 4 long, ×2 wear: 72 durability"));

        player.setShiftKeyDown(false);
        mine(target);
        assertAir(true, new BlockPos(-1, 64, -1), new BlockPos(1, 66, -4));
        assertFalse(isAir(new BlockPos(0, 64, -5)));
        assertEquals(1 + 2 * 35, pick.getDamageValue());
        // With tool breaking off, a block whose wear would pass the stop margin is left.
        pick.setDamageValue(pick.getMaxDamage() - 12);
        fill(Blocks.STONE, new BlockPos(-1, 64, -4), new BlockPos(1, 66, -1));
        mine(target);
        assertFalse(isAir(new BlockPos(1, 64, -1)));
        // Only the clicked block's own point of wear is taken, leaving 11 uses; one more block at
        // 2 would leave 9.
        assertEquals(pick.getMaxDamage() - 11, pick.getDamageValue());

        request("custom_shape:MODE_ROOM");
        player.setShiftKeyDown(true);
        player.setXRot(-45);
        // Looking up at -45 pitch in room mode, the scroll changes the height instead of the
        // length.
        OreVeinClientHelper_fabric.handleScroll(1);
        tick();
        assertEquals(4, data().getShapeHeight(player.getUUID()));
    }

    private void corridor() {
        // A 3×3 stone corridor 30 long in front of the player, refilled before each run.
        fill(Blocks.STONE, new BlockPos(-1, 63, -30), new BlockPos(1, 65, -1));
    }

    /**
     * With 20 ms between steps the run can be watched. The loop waits until a top corner of the
     * slice at z = -4 is gone, then releasing sneak ends the run long before z = -20.
     */
    @Test
    void continuousTunnelDigsWhileSneakingAndStopsOnRelease() throws Exception {
        earnXp(2);
        request("tunnel_3x3");
        configure("vanillaMiningSpeed", false, "minDelayMs", 20, "maxDelayMs", 20);
        corridor();
        hold(Items.NETHERITE_PICKAXE);
        player.setShiftKeyDown(true);
        mine(new BlockPos(0, 64, -1));
        assertTrue(messages().contains("digging north while you sneak"));
        tickUntil(() -> isAir(new BlockPos(1, 65, -4)));
        player.setShiftKeyDown(false);
        settle();
        assertFalse(hasRun(player.getUUID()));
        assertFalse(isAir(new BlockPos(0, 64, -20)));
    }

    /**
     * Clears chat after each stop so the next call cannot match an earlier reason.
     */
    private void runUntilStopped(String reason) {
        player.setShiftKeyDown(true);
        mine(new BlockPos(0, 64, -1));
        tickUntil(() -> messages().contains("Tunnel stopped: " + reason));
        player.messages.clear();
    }

    /**
     * 18 blocks cover two 3×3 slices, so z = -4 stays. The water at 0,64,-6 stops the next run,
     * and a range of 3 stops the one after. A pick started with 15 uses left stops after 5 more,
     * with 10 left.
     */
    @Test
    void continuousTunnelStopsAtLimitHazardRangeAndWornTool() throws Exception {
        earnXp(2);
        request("tunnel_3x3");
        configure("vanillaMiningSpeed", false, "minDelayMs", 0, "maxDelayMs", 0, "maxContinuousBlocks", 18);
        ItemStack pick = hold(Items.NETHERITE_PICKAXE);
        corridor();
        runUntilStopped("block limit reached");
        assertFalse(isAir(new BlockPos(0, 64, -4)));

        configure("maxContinuousBlocks", 256);
        corridor();
        place(Blocks.WATER, new BlockPos(0, 64, -6));
        runUntilStopped("unsafe block ahead");

        configure("continuousTunnelRange", 3);
        corridor();
        runUntilStopped("too far ahead");

        pick.setDamageValue(pick.getMaxDamage() - 15);
        corridor();
        runUntilStopped("tool worn out");
        assertEquals(pick.getMaxDamage() - 10, pick.getDamageValue());
    }

    @Test
    void shapeExtentsCellsAndWear() {
        // Room height 99 comes back as 64.
        assertArrayEquals(new int[]{7, 4, 1}, shapeExtent(MODE_DOME, 7, 2));
        assertArrayEquals(new int[]{2, 3, 8}, shapeExtent(MODE_STAIRS, 4, 2));
        assertArrayEquals(new int[]{5, 64, 5}, shapeExtent(MODE_ROOM, 5, 99, 2));
        // shapeWear with 9 and 2 gives 5 for tunnel3, 4 for room and 1 for custom; a last argument
        // of 0 gives 1.
        assertEquals(5, shapeWear(MODE_TUNNEL3, 9, 2));
        assertEquals(4, shapeWear(MODE_ROOM, 9, 2));
        assertEquals(1, shapeWear(MODE_CUSTOM, 9, 2));
        assertEquals(1, shapeWear(MODE_TUNNEL3, 9, 0));
        // Circle sizes are clamped into 3..64, and a hall size of 0 becomes 1.
        assertEquals(64, clampShapeSize(MODE_CIRCLE, 500, 256));
        assertEquals(3, clampShapeSize(MODE_CIRCLE, 1, 256));
        assertEquals(1, clampShapeSize(MODE_HALL, 0, 256));

        // A cross over -3..3 and 0..6 has 33 cells. A dome's bottom row has 7 and its row 3 has 3.
        assertEquals(33, planeCells(MODE_CROSS, -3, 3, 0, 6).size());
        List<int[]> dome = planeCells(MODE_DOME, -3, 3, 0, 3);
        assertEquals(7, dome.stream().filter(c -> c[1] == 0).count());
        assertEquals(3, dome.stream().filter(c -> c[1] == 3).count());

        // Going down with slope 2, slice 2 drops a level and cuts one row more.
        List<int[]> step = sliceCells(MODE_STAIRS, 4, 0, 1, 0, 2, 2, -1, 2, 3);
        // Eight cells, spanning heights -1 to 2.
        assertEquals(8, step.size());
        assertEquals(-1, step.stream().mapToInt(c -> c[1]).min().getAsInt());
        assertEquals(2, step.stream().mapToInt(c -> c[1]).max().getAsInt());
        // A branch puts its side stubs every third slice.
        assertEquals(3, sliceCells(MODE_BRANCH, 9, 0, 0, 0, 2, 2, -1, 2, 3).size());
        assertEquals(15, sliceCells(MODE_BRANCH, 9, 0, 0, 0, 2, 3, -1, 2, 3).size());
    }
}
