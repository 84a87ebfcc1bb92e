// Stand-in for Fabric API's ServerLifecycleEvents: server started and stopped.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class,
            all -> server -> { for (ServerStarted h : all) h.onServerStarted(server); });
    public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class,
            all -> server -> { for (ServerStopped h : all) h.onServerStopped(server); });

    private ServerLifecycleEvents() {}

    @FunctionalInterface public interface ServerStarted { void onServerStarted(MinecraftServer server); }

    @FunctionalInterface public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
