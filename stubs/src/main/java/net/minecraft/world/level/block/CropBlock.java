// Stand-in for Minecraft's CropBlock: a crop with an age from 0 to 7 that grows on farmland.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class CropBlock extends Block {
    public static final Property<Integer> AGE = new Property<>("age");

    public CropBlock() {
        super(0f, net.minecraft.tags.BlockTags.CROPS);
    }

    @Override protected Map<Property<?>, Object> defaultValues() { return Map.of(AGE, 0); }

    public int getMaxAge() { return 7; }

    public int getAge(BlockState state) { return state.getValue(AGE); }

    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    /**
     * Any age is accepted here. Minecraft throws for ages outside 0 to 7.
     */
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, age); }
}
