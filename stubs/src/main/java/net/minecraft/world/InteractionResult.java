// Stand-in for Minecraft's InteractionResult: an interaction's outcome.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS, FAIL }
