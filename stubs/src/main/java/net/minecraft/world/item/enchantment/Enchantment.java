// Stand-in for Minecraft's Enchantment: here only a registry entry; levels live on the stack.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
