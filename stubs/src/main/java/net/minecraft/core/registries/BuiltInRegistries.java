// Stand-in for Minecraft's BuiltInRegistries: blocks, items and (here built in) enchantments.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, null);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, null);
    /**
     * Minecraft's BuiltInRegistries has no enchantment registry; there enchantments are
     * data-driven.
     */
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Registries.ENCHANTMENT, id -> new Enchantment());

    private BuiltInRegistries() {}
}
