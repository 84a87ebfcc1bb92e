// Stand-in for Minecraft's MouseHandler. A scroll here would turn the hotbar; the host can't
// weave mixins into it, so a scroll calls what the woven mixin would call instead.
package net.minecraft.client;

public class MouseHandler {
    public void onScroll(long window, double horizontal, double vertical) {}
}
