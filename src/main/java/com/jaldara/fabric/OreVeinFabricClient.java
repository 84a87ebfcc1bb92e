/*
 * Client-only startup: it registers the menu key with V as its default and hands it to
 * OreVeinClientHelper_fabric, which polls it at the end of each client tick. The server's state
 * and config payloads are applied to the OreVeinClientState_fabric singleton as they arrive. The
 * helper also receives the block clicks that set a size selection's corners.
 */
package com.jaldara.fabric;

import com.mojang.blaze3d.platform.InputConstants;
import com.jaldara.OreVeinClientState_fabric;
import com.jaldara.client.OreVeinClientHelper_fabric;
import com.jaldara.network.OreVeinPackets_fabric;
import com.jaldara.network.OreVeinPackets_fabric.ConfigSyncPayload_fabric;
import com.jaldara.network.OreVeinPackets_fabric.SyncStatePayload_fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionResult;

/**
 * The client's start: the menu key, the tick that opens and closes the menu, the state and
 * config receivers, and the corner clicks of a size selection. The scroll comes through
 * {@link com.jaldara.fabric.mixin.MouseHandlerMixin}.
 */
public class OreVeinFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The key's first name is its translation key; players can rebind it in the controls menu.
        KeyMapping menuKey = KeyBindingHelper.registerKeyBinding(
                new KeyMapping("key.orevein.menu", InputConstants.KEY_V, "key.categories.orevein"));
        OreVeinClientHelper_fabric.setOpenMenuKey(menuKey);
        // Runs after every client tick, so the helper can react to the key being held or released.
        ClientTickEvents.END_CLIENT_TICK.register(OreVeinClientHelper_fabric::handleMenuTick);

        // applySync replaces the whole state, which overrides any shape size or height the player
        // asked for locally.
        ClientPlayNetworking.registerGlobalReceiver(SyncStatePayload_fabric.TYPE,
                (payload, context) -> OreVeinClientState_fabric.getInstance().applySync(payload));
        ClientPlayNetworking.registerGlobalReceiver(ConfigSyncPayload_fabric.TYPE,
                (payload, context) -> OreVeinClientState_fabric.getInstance().applyConfig(payload));
        // Gives shared client code Fabric's send method.
        OreVeinPackets_fabric.setClientPacketSender(ClientPlayNetworking::send);

        // A consumed corner click goes no further, not even to the server.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) ->
                level.isClientSide() && OreVeinClientHelper_fabric.handleCornerAClick(player, pos)
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        // A right-click on a block sets the second corner in the same way.
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                level.isClientSide() && OreVeinClientHelper_fabric.handleCornerBClick(player, hit.getBlockPos())
                        ? InteractionResult.FAIL : InteractionResult.PASS);
    }
}
