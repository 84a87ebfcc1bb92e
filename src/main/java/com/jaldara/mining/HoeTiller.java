package com.jaldara.mining;

import com.jaldara.OreVeinConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Mass till: a square of grass, dirt and paths around the clicked block turns to farmland. */
public final class HoeTiller {

    private static OreVeinConfig config;

    private HoeTiller() {}

    public static void setConfig(OreVeinConfig cfg) { config = cfg; }

    /** The blocks a hoe turns into farmland. */
    public static boolean isTillable(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.DIRT_PATH);
    }

    /**
     * Tills the size×size square centred on pos at its height (an even size reaches one block
     * further east and south); each tillable block with air above costs the hoe one durability.
     * Returns how many blocks changed.
     */
    public static int processMassTill(ServerLevel level, ServerPlayer player, BlockPos pos, int size) {
        ItemStack hoe = player.getMainHandItem();
        int lo = -(size - 1) / 2, hi = size - 1 + lo;
        int tilled = 0;
        for (int dx = lo; dx <= hi; dx++) {
            for (int dz = lo; dz <= hi; dz++) {
                BlockPos at = pos.offset(dx, 0, dz);
                if (!isTillable(level.getBlockState(at)) || !level.getBlockState(at.above()).isAir()) continue;
                if (hoe.isEmpty()) return tilled;
                if (hoe.isDamageableItem() && config != null && !config.allowToolBreak
                        && hoe.getDamageValue() >= hoe.getMaxDamage() - config.stopAtDurability) {
                    return tilled;
                }
                level.setBlock(at, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
                hoe.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
                tilled++;
            }
        }
        return tilled;
    }
}
