/*
 * Fabric's common entry point for the mod, run once at startup. It first sets up the shared code
 * with Fabric's config folder, then registers the six custom payload types with their codecs. Next
 * it points the server-side receivers at OreVeinPackets_fabric's handlers and gives that class
 * Fabric's send method. Last, it connects game events (block break, right-click, death, join,
 * command registration, and server start and stop) to static methods of OreVeinCommon_fabric.
 */
package com.jaldara.fabric;

import com.jaldara.OreVeinCommon_fabric;
import com.jaldara.network.OreVeinPackets_fabric;
import com.jaldara.network.OreVeinPackets_fabric.ConfigListEditPayload_fabric;
import com.jaldara.network.OreVeinPackets_fabric.ConfigSyncPayload_fabric;
import com.jaldara.network.OreVeinPackets_fabric.ConfigUpdatePayload_fabric;
import com.jaldara.network.OreVeinPackets_fabric.CustomSizePayload_fabric;
import com.jaldara.network.OreVeinPackets_fabric.SyncStatePayload_fabric;
import com.jaldara.network.OreVeinPackets_fabric.ToggleRequestPayload_fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.InteractionResult;

/** The mod's start under Fabric: config, payloads, packet sender, events and commands. */
public class OreVeinFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Runs first, so the config is loaded before any event or command can read it.
        OreVeinCommon_fabric.init(FabricLoader.getInstance().getConfigDir());

        // Fabric rejects a receiver or a send for a payload type that isn't registered in that
        // direction, so these registrations must come before the receivers below; these first four
        // go from client to server.
        PayloadTypeRegistry.playC2S().register(ToggleRequestPayload_fabric.TYPE, ToggleRequestPayload_fabric.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(CustomSizePayload_fabric.TYPE, CustomSizePayload_fabric.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ConfigUpdatePayload_fabric.TYPE, ConfigUpdatePayload_fabric.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ConfigListEditPayload_fabric.TYPE, ConfigListEditPayload_fabric.STREAM_CODEC);
        // The two types that go from server to client: this player's state and the config
        // snapshot.
        PayloadTypeRegistry.playS2C().register(SyncStatePayload_fabric.TYPE, SyncStatePayload_fabric.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ConfigSyncPayload_fabric.TYPE, ConfigSyncPayload_fabric.STREAM_CODEC);

        // Fabric runs these receivers on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(ToggleRequestPayload_fabric.TYPE,
                (payload, context) -> OreVeinPackets_fabric.handleToggleRequest(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(CustomSizePayload_fabric.TYPE,
                (payload, context) -> OreVeinPackets_fabric.handleCustomSize(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(ConfigUpdatePayload_fabric.TYPE,
                (payload, context) -> OreVeinPackets_fabric.handleConfigUpdate(payload, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(ConfigListEditPayload_fabric.TYPE,
                (payload, context) -> OreVeinPackets_fabric.handleConfigListEdit(payload, context.player()));
        // Shared code sends through this reference instead of calling Fabric directly.
        OreVeinPackets_fabric.setPacketSender(ServerPlayNetworking::send);

        // BEFORE can still cancel the break by returning false; AFTER runs once the block is gone.
        PlayerBlockBreakEvents.BEFORE.register(OreVeinCommon_fabric::onBlockBreakBefore);
        PlayerBlockBreakEvents.AFTER.register(OreVeinCommon_fabric::onBlockBreak);
        // A handled right-click returns SUCCESS, which stops Fabric from passing the click on, so
        // the block's own use, such as opening a chest, doesn't happen; PASS lets it continue.
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                OreVeinCommon_fabric.onRightClickBlock(level, player, hand, hit.getBlockPos(), hit.getDirection())
                        ? InteractionResult.SUCCESS : InteractionResult.PASS);
        // Fires for every living entity that dies, not only for players.
        ServerLivingEntityEvents.AFTER_DEATH.register(OreVeinCommon_fabric::onPlayerDeath);
        // Fires on the server when a player's connection joins.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> OreVeinCommon_fabric.onPlayerJoin(handler.getPlayer()));
        CommandRegistrationCallback.EVENT.register(OreVeinCommon_fabric::registerCommands);
        ServerLifecycleEvents.SERVER_STARTED.register(OreVeinCommon_fabric::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPED.register(OreVeinCommon_fabric::onServerStopped);
    }
}
