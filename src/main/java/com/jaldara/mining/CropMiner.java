package com.jaldara.mining;

import com.jaldara.OreVeinConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Vein harvest: the grown crops connected to the broken one are harvested and replanted. */
public final class CropMiner {

    private static OreVeinConfig config;

    private CropMiner() {}

    public static void setConfig(OreVeinConfig cfg) { config = cfg; }

    /** A crop at its full age. */
    public static boolean isHarvestable(BlockState state) {
        return state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
    }

    /**
     * Harvests the grown crops of the same kind connected to pos (pos included), at most
     * maxVeinSizeCrops, and replants each at age 0.
     */
    public static void processVeinHarvest(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        int max = config != null ? config.maxVeinSizeCrops : 128;
        if (max < 1) return;
        harvest(level, player, pos, state);
        for (BlockPos at : VeinMiner_fabric.findVein(level, pos, s -> s.is(state.getBlock()) && isHarvestable(s), max - 1)) {
            harvest(level, player, at, level.getBlockState(at));
        }
    }

    private static void harvest(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        CropBlock crop = (CropBlock) state.getBlock();
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, player, player.getMainHandItem());
        // The seed for replanting comes out of the crop's own drops.
        Item seed = crop.asItem();
        for (ItemStack drop : drops) {
            if (drop.is(seed)) {
                drop.shrink(1);
                break;
            }
        }
        level.levelEvent(2001, pos, Block.getId(state));
        level.setBlock(pos, crop.getStateForAge(0), Block.UPDATE_ALL);
        VeinMiner_fabric.deliverDrops(level, player, pos, drops);
    }
}
