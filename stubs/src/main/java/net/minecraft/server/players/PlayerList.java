// Stand-in for Minecraft's PlayerList: the players on the server and their operator levels.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /** The player joins; Fabric's join event fires once they are in the list. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        // The sender passed to join listeners drops every payload here, where the game delivers
        // packets to the player's client.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), payload -> {}, server);
    }

    public void remove(ServerPlayer player) { players.remove(player); }

    /**
     * Always grants level 4, where the game grants the server's configured operator level.
     */
    public void op(UUID uuid) { ops.put(uuid, 4); }

    public int getOpLevel(UUID uuid) { return ops.getOrDefault(uuid, 0); }
}
