// Stand-in for Minecraft's MenuProvider: a block entity that opens a menu when used.
package net.minecraft.world;

public interface MenuProvider {
}
