// Stand-in for Minecraft's Options: the key bindings.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Only the attack binding is listed here; Minecraft's Options lists every key binding.
 */
public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>(List.of(keyAttack));
}
