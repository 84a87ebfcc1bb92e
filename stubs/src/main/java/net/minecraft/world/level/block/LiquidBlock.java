// Stand-in for Minecraft's LiquidBlock: water and lava.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock() {
        super(100f);
        replaceable();
        drops(state -> java.util.List.of());
    }
}
