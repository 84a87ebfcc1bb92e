/*
 * Registers the /orevein command tree with Brigadier: reload reads the config again and pushes it
 * to every client, and xp reports the caller's stored mining XP. The data manager comes in through
 * a static setter, so xp fails until one has been set.
 */
package com.jaldara.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.jaldara.OreVeinCommon_fabric;
import com.jaldara.OreVeinConfig;
import com.jaldara.PlayerDataManager_fabric;
import com.jaldara.network.OreVeinPackets_fabric;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** {@code /orevein reload} (operators) and {@code /orevein xp}. */
public final class OreVeinCommands_fabric {

    private static OreVeinConfig config;
    private static PlayerDataManager_fabric dataManager;

    private OreVeinCommands_fabric() {}

    public static void setConfig(OreVeinConfig cfg) { config = cfg; }

    public static void setDataManager(PlayerDataManager_fabric dm) { dataManager = dm; }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext ctx, Commands.CommandSelection selection) {
        dispatcher.register(Commands.literal("orevein")
                .then(Commands.literal("reload")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .executes(c -> {
                            OreVeinCommon_fabric.reloadConfig();
                            // Broadcast after the reload, so that the clients' copies match the
                            // new file.
                            OreVeinPackets_fabric.broadcastConfig(c.getSource().getServer());
                            // true also echoes the message to operators; the §a code colours it
                            // green.
                            c.getSource().sendSuccess(() -> Component.literal("§a[OreVein] Config reloaded"), true);
                            return Command.SINGLE_SUCCESS;
                        }))
                .then(Commands.literal("xp")
                        .executes(c -> {
                            // Null when the source is not a player, such as the server console.
                            ServerPlayer player = c.getSource().getPlayer();
                            if (dataManager == null || player == null) {
                                c.getSource().sendFailure(Component.literal("[OreVein] Mining XP needs a player on a running server"));
                                // 0 tells Brigadier that the command did not succeed.
                                return 0;
                            }
                            int xp = dataManager.getPlayerXP(player.getUUID());
                            // false: only the caller sees the reply.
                            c.getSource().sendSuccess(() -> Component.literal("§a[OreVein] Mining XP: " + xp), false);
                            return Command.SINGLE_SUCCESS;
                        })));
    }
}
