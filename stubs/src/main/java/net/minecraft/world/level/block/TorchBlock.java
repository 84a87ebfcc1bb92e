// Stand-in for Minecraft's TorchBlock: a standing torch, which needs a solid block below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    public TorchBlock() {
        super(0f);
    }

    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return isSolid(level.getBlockState(pos.below()));
    }

    static boolean isSolid(BlockState state) {
        return !state.canBeReplaced() && !(state.getBlock() instanceof TorchBlock) && state.getDestroySpeed(null, null) != 0;
    }
}
