// Stand-in for Minecraft's ItemUseAnimation: an item's use animation.
package net.minecraft.world.item;

public enum ItemUseAnimation { NONE }
