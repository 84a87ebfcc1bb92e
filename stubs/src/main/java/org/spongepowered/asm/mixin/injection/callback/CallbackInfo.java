// Stand-in for Mixin's CallbackInfo: lets an injection cancel the rest of the target method
// (nothing is woven here, so there is nothing to cancel).
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    public void cancel() {}
}
