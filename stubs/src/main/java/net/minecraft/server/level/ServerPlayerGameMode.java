// Stand-in for Minecraft's ServerPlayerGameMode: the game's part of a player breaking or using a
// block, with Fabric's break and use events fired around it as Fabric's hooks do.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** The player breaks the block: wear, drops and contents as the game does, unless cancelled. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return false;
        BlockEntity entity = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, entity)) return false;
        ItemStack tool = player.getMainHandItem();
        ItemStack used = tool.copy();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (!player.isCreative()) {
            if (state.getDestroySpeed(level, pos) != 0) tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            if (player.hasCorrectToolForDrops(state)) {
                level.dropAll(pos, state, entity, Block.getDrops(state, level, pos, entity, player, used));
            }
        }
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, entity);
        return true;
    }

    /** The player uses the held item on a block; only Fabric's use callback acts here. */
    public InteractionResult useItemOn(ServerPlayer player, ServerLevel level, ItemStack stack,
                                       InteractionHand hand, BlockHitResult hit) {
        return UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
    }
}
