// Stand-in for Minecraft's BlockState: a block with its property values, compared by value.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean canBeReplaced() { return block.isReplaceable(); }

    /** Hardness; -1 for unbreakable blocks. */
    public float getDestroySpeed(Level level, BlockPos pos) { return block.getHardness(); }

    public boolean requiresCorrectToolForDrops() { return block.requiresTool(); }

    /** The share of the block a player's swing breaks in one tick, as the game works it out. */
    public float getDestroyProgress(Player player, Level level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0) return 0f;
        int divisor = player.hasCorrectToolForDrops(this) ? 30 : 100;
        return player.getDestroySpeed(this) / hardness / divisor;
    }

    /**
     * Adds any property and value. Minecraft throws for a property the block lacks or a value
     * outside its range.
     */
    public <T> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Object> next = new HashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException(block + " has no " + property.name());
        return (T) values.get(property);
    }

    public boolean canSurvive(Level level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    /**
     * Every block sounds like stone here, unlike Minecraft, which uses the block's own sound type.
     */
    public SoundType getSoundType() { return SoundType.STONE; }

    public MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MenuProvider provider ? provider : null;
    }

    /**
     * Each setValue builds a new state, so states compare by value. Minecraft keeps one shared
     * instance per state.
     */
    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
