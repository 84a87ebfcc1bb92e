// Stand-in for Minecraft's Block: a block type with its id, hardness, tags and drops.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's Block, this stub takes its hardness and tags directly in the constructor and
 * keeps a fixed drop list in place of loot tables.
 */
public class Block {
    public static final int UPDATE_ALL = 3;

    private final float hardness;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;
    private Function<BlockState, List<ItemStack>> drops = state -> List.of(new ItemStack(state.getBlock().asItem()));
    private boolean replaceable;
    private boolean requiresTool;
    private Holder.Reference<Block> holder;

    @SafeVarargs
    public Block(float hardness, TagKey<Block>... tags) {
        this.hardness = hardness;
        this.tags = Set.of(tags);
        this.defaultState = new BlockState(this, new HashMap<>(defaultValues()));
    }

    /** Property values of the default state; blocks with properties override it. */
    protected java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> defaultValues() {
        return java.util.Map.of();
    }

    public Block drops(Function<BlockState, List<ItemStack>> drops) { this.drops = drops; return this; }

    public Block replaceable() { this.replaceable = true; return this; }

    public Block requiresCorrectTool() { this.requiresTool = true; return this; }

    public boolean isReplaceable() { return replaceable; }

    public boolean requiresTool() { return requiresTool; }

    public float getHardness() { return hardness; }

    public BlockState defaultBlockState() { return defaultState; }

    public Holder.Reference<Block> builtInRegistryHolder() {
        if (holder == null) {
            holder = new Holder.Reference<>(ResourceKey.create(Registries.BLOCK, BuiltInRegistries.BLOCK.getKey(this)), this, tags);
        }
        return holder;
    }

    public Item asItem() { return Items.byBlock(this); }

    /** The English name made from the id: "deepslate_iron_ore" reads "Deepslate Iron Ore". */
    public Component getName() {
        StringBuilder out = new StringBuilder();
        for (String word : BuiltInRegistries.BLOCK.getKey(this).getPath().split("_")) {
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.literal(out.toString());
    }

    public boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** What the block drops when broken with tool; nothing when it needs a better tool. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos,
                                           BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // The tool check lives here, and the result is the block's fixed list. Minecraft instead
        // rolls the loot table here, with Fortune, Silk Touch and random counts, and checks the
        // tool in the player's breaking code.
        if (state.requiresCorrectToolForDrops() && (tool == null || !tool.isCorrectToolForDrops(state))) return List.of();
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : state.getBlock().drops.apply(state)) {
            if (!stack.isEmpty()) out.add(stack.copy());
        }
        return out;
    }

    /**
     * Here every state of a block shares the block's registry id, and a null state throws.
     * Minecraft gives each state its own id and returns 0 for null.
     */
    public static int getId(BlockState state) { return BuiltInRegistries.BLOCK.getId(state.getBlock()); }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
