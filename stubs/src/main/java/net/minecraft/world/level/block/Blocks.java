// Stand-in for Minecraft's Blocks: the blocks the mod, its tests and the example name, with
// their hardness, tags and drops.
package net.minecraft.world.level.block;

import static net.minecraft.tags.BlockTags.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(0f).replaceable());
    public static final Block STONE = register("stone", new Block(1.5f, BASE_STONE_OVERWORLD, MINEABLE_WITH_PICKAXE).requiresCorrectTool().drops(drop(() -> Items.COBBLESTONE, 1)));
    public static final Block DEEPSLATE = register("deepslate", new Block(3f, BASE_STONE_OVERWORLD, MINEABLE_WITH_PICKAXE).requiresCorrectTool().drops(drop(() -> Items.COBBLED_DEEPSLATE, 1)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(2f, MINEABLE_WITH_PICKAXE).requiresCorrectTool());
    public static final Block BEDROCK = register("bedrock", new Block(-1f));
    public static final Block DIRT = register("dirt", new Block(0.5f, net.minecraft.tags.BlockTags.DIRT, MINEABLE_WITH_SHOVEL));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(0.6f, net.minecraft.tags.BlockTags.DIRT, MINEABLE_WITH_SHOVEL).drops(drop(() -> Items.DIRT, 1)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(0.65f, MINEABLE_WITH_SHOVEL).drops(drop(() -> Items.DIRT, 1)));
    public static final Block FARMLAND = register("farmland", new Block(0.6f, MINEABLE_WITH_SHOVEL).drops(drop(() -> Items.DIRT, 1)));
    public static final Block SAND = register("sand", new Block(0.5f, net.minecraft.tags.BlockTags.SAND, MINEABLE_WITH_SHOVEL));
    /**
     * Gravel always drops itself here. In Minecraft it sometimes drops flint.
     */
    public static final Block GRAVEL = register("gravel", new Block(0.6f, MINEABLE_WITH_SHOVEL));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", new Block(0.25f, MINEABLE_WITH_SHOVEL));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", new Block(0.25f, MINEABLE_WITH_SHOVEL));
    public static final Block OBSIDIAN = register("obsidian", new Block(50f, MINEABLE_WITH_PICKAXE, NEEDS_DIAMOND_TOOL).requiresCorrectTool());
    /**
     * Ores drop a fixed item and count, so Fortune and Silk Touch change nothing. In Minecraft,
     * Silk Touch gives the ore block and Fortune adds more.
     */
    public static final Block COAL_ORE = ore("coal_ore", 3f, () -> Items.COAL, 1, COAL_ORES);
    public static final Block DEEPSLATE_COAL_ORE = ore("deepslate_coal_ore", 4.5f, () -> Items.COAL, 1, COAL_ORES);
    public static final Block IRON_ORE = ore("iron_ore", 3f, () -> Items.RAW_IRON, 1, IRON_ORES, NEEDS_STONE_TOOL);
    public static final Block DEEPSLATE_IRON_ORE = ore("deepslate_iron_ore", 4.5f, () -> Items.RAW_IRON, 1, IRON_ORES, NEEDS_STONE_TOOL);
    public static final Block GOLD_ORE = ore("gold_ore", 3f, () -> Items.RAW_GOLD, 1, GOLD_ORES, NEEDS_IRON_TOOL);
    /**
     * Redstone ore drops exactly four redstone here. Minecraft rolls four or five.
     */
    public static final Block REDSTONE_ORE = ore("redstone_ore", 3f, () -> Items.REDSTONE, 4, REDSTONE_ORES, NEEDS_IRON_TOOL);
    public static final Block DIAMOND_ORE = ore("diamond_ore", 3f, () -> Items.DIAMOND, 1, DIAMOND_ORES, NEEDS_IRON_TOOL);
    public static final Block DEEPSLATE_DIAMOND_ORE = ore("deepslate_diamond_ore", 4.5f, () -> Items.DIAMOND, 1, DIAMOND_ORES, NEEDS_IRON_TOOL);
    public static final Block EMERALD_ORE = ore("emerald_ore", 3f, () -> Items.EMERALD, 1, EMERALD_ORES, NEEDS_IRON_TOOL);
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(30f, MINEABLE_WITH_PICKAXE, NEEDS_DIAMOND_TOOL).requiresCorrectTool());
    public static final Block OAK_LOG = register("oak_log", new Block(2f, LOGS, MINEABLE_WITH_AXE));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(2f, PLANKS, MINEABLE_WITH_AXE));
    /**
     * Leaves drop nothing with any tool. Minecraft's can drop saplings, sticks and apples, and
     * drop themselves with shears or Silk Touch.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(0.2f, LEAVES, MINEABLE_WITH_HOE).drops(state -> List.of()));
    public static final Block WATER = register("water", new LiquidBlock());
    public static final Block LAVA = register("lava", new LiquidBlock());
    public static final Block TORCH = register("torch", new TorchBlock());
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock().drops(drop(() -> Items.TORCH, 1)));
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock());
    /**
     * The ender chest, the spawner and the bell need no correct tool for drops here. Minecraft
     * requires a pickaxe for each of them.
     */
    public static final Block ENDER_CHEST = register("ender_chest", new Block(22.5f, MINEABLE_WITH_PICKAXE));
    public static final Block SPAWNER = register("spawner", new Block(5f, MINEABLE_WITH_PICKAXE));
    public static final Block LEVER = register("lever", new Block(0.5f));
    public static final Block NOTE_BLOCK = register("note_block", new Block(0.8f, MINEABLE_WITH_AXE));
    public static final Block REPEATER = register("repeater", new Block(0f));
    public static final Block COMPARATOR = register("comparator", new Block(0f));
    public static final Block BELL = register("bell", new Block(5f, MINEABLE_WITH_PICKAXE));
    public static final Block JUKEBOX = register("jukebox", new Block(2f, MINEABLE_WITH_AXE));
    public static final Block COMPOSTER = register("composter", new Block(0.6f, MINEABLE_WITH_AXE));
    public static final Block FLOWER_POT = register("flower_pot", new Block(0f));
    /**
     * A ripe crop drops exactly one produce and one seed, so ripe carrots give two carrots.
     * Minecraft adds random extra seeds or carrots.
     */
    public static final Block WHEAT = register("wheat", new CropBlock().drops(crop(() -> Items.WHEAT, () -> Items.WHEAT_SEEDS)));
    public static final Block CARROTS = register("carrots", new CropBlock().drops(crop(() -> Items.CARROT, () -> Items.CARROT)));

    private Blocks() {}

    private static <B extends Block> B register(String id, B block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block);
    }

    @SafeVarargs
    private static Block ore(String id, float hardness, Supplier<Item> item, int count,
                             TagKey<Block>... tags) {
        Block block = new Block(hardness, concat(tags)).requiresCorrectTool().drops(drop(item, count));
        return register(id, block);
    }

    @SafeVarargs
    private static TagKey<Block>[] concat(TagKey<Block>... tags) {
        TagKey<Block>[] out = Arrays.copyOf(tags, tags.length + 1);
        out[tags.length] = MINEABLE_WITH_PICKAXE;
        return out;
    }

    private static Function<BlockState, List<ItemStack>> drop(Supplier<Item> item, int count) {
        return state -> List.of(new ItemStack(item.get(), count));
    }

    /** A grown crop drops its produce and a seed; an unripe one only the seed. */
    private static Function<BlockState, List<ItemStack>> crop(Supplier<Item> produce, Supplier<Item> seed) {
        return state -> ((CropBlock) state.getBlock()).isMaxAge(state)
                ? List.of(new ItemStack(produce.get()), new ItemStack(seed.get()))
                : List.of(new ItemStack(seed.get()));
    }
}
