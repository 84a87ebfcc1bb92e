/*
 * Drives four player jobs through the test base's helpers on a test level and checks the resulting
 * blocks, items, durability and chat text. The jobs are sneak-breaking ripe wheat with a hoe,
 * sneak-using a hoe on grass, using a netherite pickaxe on a wall and sneak-using a pickaxe on a
 * chest. Each test sets up blocks and the held item, sneaks where the job needs it, performs a
 * mine or use, and asserts exact positions and counts.
 */
package com.jaldara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldara.client.OreVeinClientHelper_fabric;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.Test;

/** Vein harvest, mass till, torch placement and quick stack (J12, J13, J14, J15). */
class BlockUseJobsTest extends OreVeinTestBase {
    /**
     * Shared by both quick-stack tests through chest().
     */
    private final BlockPos chestPos = new BlockPos(0, 64, -2);

    /**
     * Builds wheat at the given growth stage; 7 is fully grown and 0 is freshly planted, which is
     * what the harvest test expects after replanting.
     */
    private static BlockState wheat(int age) {
        return ((CropBlock) Blocks.WHEAT).getStateForAge(age);
    }

    @Test
    void sneakBreakingAGrownCropWithAHoeHarvestsAndReplantsThePatch() {
        fill(Blocks.FARMLAND, new BlockPos(-3, 63, -6), new BlockPos(4, 63, 0));
        BlockPos c = new BlockPos(0, 64, -3);
        // c, its east neighbour, that neighbour's south neighbour and c's north-west corner
        // neighbour: all grown, and all joined to c by a face, edge or corner.
        BlockPos[] grown = {c, c.offset(1, 0, 0), c.offset(1, 0, 1), c.offset(-1, 0, -1)};
        for (BlockPos p : grown) level.setBlock(p, wheat(7), 3);
        BlockPos unripe = c.offset(0, 0, -1);
        // Three blocks east of c and two from the nearest grown crop at x = 1, so it isn't joined
        // and must stay grown.
        BlockPos apart = c.offset(3, 0, 0);
        level.setBlock(unripe, wheat(3), 3);
        level.setBlock(apart, wheat(7), 3);
        hold(Items.IRON_HOE);
        player.setShiftKeyDown(true);
        mine(c);
        for (BlockPos p : grown) assertEquals(wheat(0), level.getBlockState(p));
        assertEquals(wheat(3), level.getBlockState(unripe));
        assertEquals(wheat(7), level.getBlockState(apart));
        // Four item entities for four harvested crops, and every one of them is wheat.
        assertEquals(4, level.entities.size());
        assertTrue(level.entities.stream().allMatch(e -> ((ItemEntity) e).getItem().is(Items.WHEAT)));
    }

    @Test
    void sneakUseWithANetheriteHoeTillsTheArea() throws Exception {
        // XP is earned and the 5×5 mode requested before tilling; the square checked below is 5
        // wide and centred on the clicked block, with x from −2 to 2 and z from −5 to −1 around z
        // = −3.
        earnXp(5);
        request("tunnel_5x5");
        fill(Blocks.GRASS_BLOCK, new BlockPos(-4, 63, -7), new BlockPos(4, 63, 1));
        place(Blocks.DIRT, new BlockPos(1, 63, -2));
        // Stone above the grass at (−1, 63, −4) leaves that block without air above, so it must
        // stay grass.
        place(Blocks.STONE, new BlockPos(-1, 64, -4));
        ItemStack hoe = hold(Items.NETHERITE_HOE);
        player.setShiftKeyDown(true);
        use(new BlockPos(0, 63, -3), Direction.UP);
        for (int x = -2; x <= 2; x++) {
            for (int z = -5; z <= -1; z++) {
                boolean blocked = x == -1 && z == -4;
                assertEquals(blocked ? Blocks.GRASS_BLOCK : Blocks.FARMLAND, level.getBlockState(new BlockPos(x, 63, z)).getBlock());
            }
        }
        // Lies just outside the square on the east; the grass field reaches x = 4, so this checks
        // that the square stops at x = 2.
        assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(new BlockPos(3, 63, -3)).getBlock());
        // 25 blocks in the square minus the covered one gives 24 tilled, the dirt included, at one
        // damage each.
        assertEquals(24, hoe.getDamageValue());
    }

    @Test
    void netheritePickaxeRightClickPlacesATorchFromTheInventory() {
        BlockPos wall = new BlockPos(0, 64, -2);
        place(Blocks.STONE, wall);
        hold(Items.NETHERITE_PICKAXE);
        player.getInventory().setItem(5, new ItemStack(Items.TORCH, 3));
        use(wall, Direction.SOUTH);
        // The clicked face decides the torch: the south face gives a south-facing wall torch in
        // the block south of the wall, and the top face gives a standing torch.
        assertEquals(Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH),
                level.getBlockState(wall.offset(0, 0, 1)));
        use(wall, Direction.UP);
        assertEquals(Blocks.TORCH, level.getBlockState(wall.above()).getBlock());
        use(wall, Direction.DOWN);
        // Nothing is placed under the wall, and the torches drop from three to one because two
        // placements used two.
        assertTrue(isAir(wall.below()));
        assertEquals(1, player.getInventory().countItem(Items.TORCH));

        place(Blocks.CHEST, new BlockPos(2, 64, -2));
        use(new BlockPos(2, 64, -2), Direction.SOUTH);
        // Using a chest places no torch in front of it.
        assertTrue(isAir(new BlockPos(2, 64, -1)));
        player.getInventory().setItem(5, ItemStack.EMPTY);
        // With the last torch cleared from slot 5, there is nothing left to place.
        use(wall, Direction.WEST);
        assertTrue(isAir(wall.offset(-1, 0, 0)));
    }

    private Container chest() {
        place(Blocks.CHEST, chestPos);
        return (Container) level.getBlockEntity(chestPos);
    }

    @Test
    void quickStackStoresMatchingItemsThenAllAfterScrollUp() {
        Container chest = chest();
        chest.setItem(0, new ItemStack(Items.RAW_IRON, 1));
        hold(Items.IRON_PICKAXE);
        player.getInventory().setItem(5, new ItemStack(Items.RAW_IRON, 7));
        player.getInventory().setItem(6, new ItemStack(Items.DIRT, 12));
        player.setShiftKeyDown(true);
        use(chestPos, Direction.SOUTH);
        // Match mode stores only items the chest already holds: the 7 raw iron join the 1 already
        // there to make 8, and the 12 dirt stay with the player.
        assertEquals(8, chest.getItem(0).getCount());
        assertEquals(12, player.getInventory().countItem(Items.DIRT));
        assertTrue(messages().contains("Stored 7 items (match)"));

        mc.hitResult = new BlockHitResult(chestPos, Direction.SOUTH);
        // A scroll while aiming at the chest switches the player to store-all, and the flag is
        // checked after one tick.
        assertTrue(OreVeinClientHelper_fabric.handleScroll(1));
        tick();
        assertTrue(data().isQuickStackAll(player.getUUID()));
        use(chestPos, Direction.SOUTH);
        // Store-all takes the dirt too, but the held pickaxe stays in hand.
        assertEquals(0, player.getInventory().countItem(Items.DIRT));
        assertTrue(player.getMainHandItem().is(Items.IRON_PICKAXE));
    }

    @Test
    void quickStackIntoAFullContainerKeepsTheRest() {
        Container chest = chest();
        // 26 of the chest's 27 slots hold full dirt stacks and the last holds 60 raw iron, so only
        // 64 − 60 = 4 more iron fit.
        for (int i = 0; i < 26; i++) chest.setItem(i, new ItemStack(Items.DIRT, 64));
        chest.setItem(26, new ItemStack(Items.RAW_IRON, 60));
        hold(Items.IRON_PICKAXE);
        player.getInventory().setItem(5, new ItemStack(Items.RAW_IRON, 10));
        player.setShiftKeyDown(true);
        use(chestPos, Direction.SOUTH);
        assertEquals(64, chest.getItem(26).getCount());
        assertEquals(6, player.getInventory().countItem(Items.RAW_IRON));
        assertTrue(messages().contains("Container full: stored 4, kept 6"));
    }
}
