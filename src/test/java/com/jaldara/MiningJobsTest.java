/*
 * Checks the server side of mining: how much XP a break pays, the messages and unlocks as XP
 * grows, auto-collect into the inventory, and vein mining of connected ores. Each test sets config
 * keys through configure or toggles through request, and holds a tool. It then places blocks at a
 * fixed spot two blocks north of the player and breaks them with a left click.
 */
package com.jaldara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/** Mining XP, auto-collect and vein mining (J4, J6, J7). */
class MiningJobsTest extends OreVeinTestBase {
    /**
     * Two blocks north of the player's feet, in the direction the player faces.
     */
    private final BlockPos a = new BlockPos(0, 64, -2);

    /**
     * Places the block and left-clicks it. mine ticks afterwards, so drops, wear and XP are
     * settled before the caller asserts.
     */
    private void mineWith(net.minecraft.world.level.block.Block block) {
        place(block, a);
        mine(a);
    }

    /**
     * The diamond weight of 4 also applies to deepslate diamond ore, taking XP from 4 to 8. The
     * two iron ores weighted 0.5 pay nothing on the first break and 1 on the second, so the halves
     * add up across breaks. Stone has no weight set and pays 1, while an axe on a log pays
     * nothing.
     */
    @Test
    void pickaxeBreaksPayWeightedXp() throws Exception {
        configure("xp_weights", Map.of("minecraft:diamond_ore", 4.0, "#minecraft:iron_ores", 0.5));
        hold(Items.IRON_PICKAXE);
        mineWith(Blocks.DIAMOND_ORE);
        assertEquals(4, xp());
        assertTrue(messages().contains("+4 XP (Diamond Ore)"));
        mineWith(Blocks.DEEPSLATE_DIAMOND_ORE);
        assertEquals(8, xp());
        mineWith(Blocks.IRON_ORE);
        assertEquals(8, xp());
        mineWith(Blocks.DEEPSLATE_IRON_ORE);
        assertEquals(9, xp());
        mineWith(Blocks.STONE);
        assertEquals(10, xp());
        hold(Items.NETHERITE_AXE);
        mineWith(Blocks.OAK_LOG);
        assertEquals(10, xp());
    }

    /**
     * With a 100% bonus chance, each stone break pays 300 plus 1. The second break takes XP from
     * 301 to 602, past the 500 that unlocks 1x2 (the default seen in the join test), and the
     * unlock message follows.
     */
    @Test
    void milestonesUnlocksAndHardModeBonus() throws Exception {
        configure("xp_weights", Map.of("minecraft:stone", 300.0), "hardModeEnabled", true, "hardModeXpBonusChance", 100);
        hold(Items.IRON_PICKAXE);
        mineWith(Blocks.STONE);
        assertEquals(301, xp());
        assertTrue(messages().contains("XP: 301/5000"));
        mineWith(Blocks.STONE);
        assertEquals(602, xp());
        assertTrue(messages().contains("1x2 and 3x3 Tunnel Modes UNLOCKED!"));
    }

    /**
     * Turning auto-collect on from the menu puts the raw iron into the inventory and leaves no
     * item entity. The pick still takes one point of wear, and the ore pays 1 XP.
     */
    @Test
    void autoCollectFromTheMenuPutsDropsInTheInventory() {
        openMenu();
        click(widget("Auto-Collect: OFF"));
        assertTrue(data().getItemTeleport(player.getUUID()));
        ItemStack pick = hold(Items.IRON_PICKAXE);
        mineWith(Blocks.IRON_ORE);
        assertEquals(1, player.getInventory().countItem(Items.RAW_IRON));
        assertTrue(level.entities.isEmpty());
        assertEquals(1, pick.getDamageValue());
        assertEquals(1, xp());
    }

    /**
     * Slots 1 to 35 hold full stacks of dirt, and the raw iron then lands on the ground at the
     * player's z. With ten uses left the ore still breaks, but the pick takes no wear. The
     * diamonds in a broken chest come out as item entities.
     */
    @Test
    void autoCollectOverflowFloorAndContainers() {
        request("item_teleport");
        ItemStack pick = hold(Items.IRON_PICKAXE);
        pick.setDamageValue(pick.getMaxDamage() - 10);
        for (int i = 1; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        mineWith(Blocks.IRON_ORE);
        assertTrue(isAir(a));
        assertEquals(pick.getMaxDamage() - 10, pick.getDamageValue());
        ItemEntity dropped = (ItemEntity) level.entities.get(0);
        assertTrue(dropped.getItem().is(Items.RAW_IRON));
        assertEquals(player.position().z, dropped.position().z);

        level.entities.clear();
        place(Blocks.CHEST, a);
        ((ChestBlockEntity) level.getBlockEntity(a)).setItem(3, new ItemStack(Items.DIAMOND, 5));
        mine(a);
        assertTrue(level.entities.stream().anyMatch(e -> ((ItemEntity) e).getItem().is(Items.DIAMOND)));
    }

    /**
     * Sneaking turns the left click into a vein break. The vein links diagonal neighbours and the
     * deepslate variant, while the ore three blocks away stays. Each of the four blocks costs one
     * point of wear and leaves one item entity, since auto-collect is off.
     */
    @Test
    void sneakBreakingAnOreBreaksItsVeinOneByOne() throws Exception {
        configure("vanillaMiningSpeed", false, "minDelayMs", 0, "maxDelayMs", 0);
        request("vein_mining");
        BlockPos[] vein = {a, a.above(), a.offset(1, 1, 0), a.offset(-1, -1, 0)};
        place(Blocks.IRON_ORE, vein[0], vein[1], vein[2]);
        place(Blocks.DEEPSLATE_IRON_ORE, vein[3]);
        BlockPos apart = a.offset(3, 0, 0);
        place(Blocks.IRON_ORE, apart);
        ItemStack pick = hold(Items.IRON_PICKAXE);
        player.setShiftKeyDown(true);
        mine(a);
        tickUntil(() -> isAir(vein[1]) && isAir(vein[2]) && isAir(vein[3]));
        assertFalse(isAir(apart));
        assertEquals(4, pick.getDamageValue());
        assertEquals(4, level.entities.size());
    }

    /**
     * Three checks share the spot a. A stone pickaxe does not carry the vein into the diamond ore
     * above. The blacklisted coal ore does not spread. With maxVeinSizeOres at 2, only a and its
     * first neighbour go out of three iron ores. settle gives the zero-delay vein work time to
     * finish before each assert.
     */
    @Test
    void veinRulesTiersCapsAndBlacklist() throws Exception {
        configure("vanillaMiningSpeed", false, "minDelayMs", 0, "maxDelayMs", 0, "maxVeinSizeOres", 2,
                "blockBlacklist", java.util.List.of("minecraft:coal_ore"));
        request("vein_mining");
        player.setShiftKeyDown(true);
        hold(Items.STONE_PICKAXE);
        place(Blocks.DIAMOND_ORE, a, a.above());
        mine(a);
        settle();
        assertFalse(isAir(a.above()));

        hold(Items.IRON_PICKAXE);
        place(Blocks.COAL_ORE, a, a.offset(-1, 0, 0));
        mine(a);
        settle();
        assertFalse(isAir(a.offset(-1, 0, 0)));

        place(Blocks.IRON_ORE, a, a.offset(1, 0, 0), a.offset(2, 0, 0));
        mine(a);
        settle();
        assertTrue(isAir(a.offset(1, 0, 0)));
        assertFalse(isAir(a.offset(2, 0, 0)));
    }
}
