// Stand-in for Minecraft's WallTorchBlock: a torch on the side of a block, facing away from it.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class WallTorchBlock extends TorchBlock {
    public static final Property<Direction> FACING = new Property<>("facing");

    @Override protected Map<Property<?>, Object> defaultValues() { return Map.of(FACING, Direction.NORTH); }

    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Solidity here is a rough test of hardness and replaceability. Minecraft checks whether
        // the supporting face is sturdy.
        return facing.getStepY() == 0 && isSolid(level.getBlockState(pos.relative(facing.getOpposite())));
    }
}
