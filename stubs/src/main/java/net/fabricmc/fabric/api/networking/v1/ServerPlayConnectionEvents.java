// Stand-in for Fabric API's ServerPlayConnectionEvents: a player's connection is ready to play.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            all -> (handler, sender, server) -> { for (Join h : all) h.onPlayReady(handler, sender, server); });

    private ServerPlayConnectionEvents() {}

    @FunctionalInterface public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }
}
