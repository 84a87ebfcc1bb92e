package com.jaldara.fabric.mixin;

import com.jaldara.client.OreVeinClientHelper_fabric;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the mouse wheel to the mod first; a scroll it uses doesn't turn the hotbar. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void orevein$onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (OreVeinClientHelper_fabric.handleScroll(vertical)) ci.cancel();
    }
}
