// Stand-in for Minecraft's ServerPlayer: a player on the server, with an operator level.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) level; }

    public PermissionSet permissions() { return PermissionSet.ofLevel(server.getPlayerList().getOpLevel(getUUID())); }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, server); }
}
