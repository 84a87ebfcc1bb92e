// Stand-in for Minecraft's Item: an item type; tools carry their tier, speed and durability.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item {
    private final Set<TagKey<Item>> tags;
    private final TagKey<Block> mineable;
    private final int tier;
    private final float speed;
    private final int durability;

    public Item() {
        this(null, null, 0, 1f, 0);
    }

    /** A tool: tier 0 wood or gold, 1 stone, 2 iron, 3 diamond, 4 netherite. */
    public Item(TagKey<Item> kind, TagKey<Block> mineable, int tier, float speed, int durability) {
        this.tags = kind == null ? Set.of() : Set.of(kind);
        this.mineable = mineable;
        this.tier = tier;
        this.speed = speed;
        this.durability = durability;
    }

    public boolean is(TagKey<Item> tag) { return tags.contains(tag); }

    public int getMaxDamage() { return durability; }

    /**
     * Derived from durability here: any damageable item stacks to 1, others to 64, where the game
     * gives each item its own stack size.
     */
    public int getMaxStackSize() { return durability > 0 ? 1 : 64; }

    public float getDestroySpeed(BlockState state) {
        return mineable != null && state.is(mineable) ? speed : 1f;
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        if (mineable == null || !state.is(mineable)) return false;
        int needed = state.is(BlockTags.NEEDS_DIAMOND_TOOL) ? 3 : state.is(BlockTags.NEEDS_IRON_TOOL) ? 2
                : state.is(BlockTags.NEEDS_STONE_TOOL) ? 1 : 0;
        return tier >= needed;
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
