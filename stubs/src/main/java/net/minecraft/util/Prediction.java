// Stand-in for Minecraft's Prediction: how a dropped item is predicted on the client.
package net.minecraft.util;

public enum Prediction { SERVER_ONLY }
