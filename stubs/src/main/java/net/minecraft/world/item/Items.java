// Stand-in for Minecraft's Items: the items the mod, its tests and the example name.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Only these items are registered here, far fewer than the game's Items.
 */
public final class Items {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    /**
     * Made a plain item, so byBlock never returns it, unlike the game, where it places cobbled
     * deepslate.
     */
    public static final Item COBBLED_DEEPSLATE = item("cobbled_deepslate", new Item());
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item SAND = block("sand", Blocks.SAND);
    public static final Item GRAVEL = block("gravel", Blocks.GRAVEL);
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN);
    public static final Item ANCIENT_DEBRIS = block("ancient_debris", Blocks.ANCIENT_DEBRIS);
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG);
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item CHEST = block("chest", Blocks.CHEST);
    public static final Item WHEAT_SEEDS = block("wheat_seeds", Blocks.WHEAT);
    public static final Item CARROT = block("carrot", Blocks.CARROTS);
    public static final Item WHEAT = item("wheat", new Item());
    public static final Item COAL = item("coal", new Item());
    public static final Item RAW_IRON = item("raw_iron", new Item());
    public static final Item RAW_GOLD = item("raw_gold", new Item());
    public static final Item REDSTONE = item("redstone", new Item());
    public static final Item DIAMOND = item("diamond", new Item());
    public static final Item EMERALD = item("emerald", new Item());
    public static final Item STONE_PICKAXE = item("stone_pickaxe", new Item(ItemTags.PICKAXES, BlockTags.MINEABLE_WITH_PICKAXE, 1, 4f, 131));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", new Item(ItemTags.PICKAXES, BlockTags.MINEABLE_WITH_PICKAXE, 2, 6f, 250));
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", new Item(ItemTags.PICKAXES, BlockTags.MINEABLE_WITH_PICKAXE, 3, 8f, 1561));
    public static final Item NETHERITE_PICKAXE = item("netherite_pickaxe", new Item(ItemTags.PICKAXES, BlockTags.MINEABLE_WITH_PICKAXE, 4, 9f, 2031));
    public static final Item NETHERITE_AXE = item("netherite_axe", new Item(ItemTags.AXES, BlockTags.MINEABLE_WITH_AXE, 4, 9f, 2031));
    public static final Item IRON_HOE = item("iron_hoe", new Item(ItemTags.HOES, BlockTags.MINEABLE_WITH_HOE, 2, 6f, 250));
    public static final Item NETHERITE_HOE = item("netherite_hoe", new Item(ItemTags.HOES, BlockTags.MINEABLE_WITH_HOE, 4, 9f, 2031));

    private Items() {}

    /** The item that places this block, or air. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, AIR); }

    private static Item block(String id, Block block) {
        Item item = item(id, new Item());
        BY_BLOCK.put(block, item);
        return item;
    }

    private static Item item(String id, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), item);
    }
}
