// Stand-in for Minecraft's Player: name, inventory, creative flag and the messages sent to them.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private boolean creative;
    /** Every chat and overlay message this player was sent, in order. */
    public final List<Component> messages = new CopyOnWriteArrayList<>();

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    @Override public Component getName() { return Component.literal(name); }

    public Inventory getInventory() { return inventory; }

    @Override public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    public boolean isCreative() { return creative; }

    public void setCreative(boolean creative) { this.creative = creative; }

    public void sendSystemMessage(Component message) { messages.add(message); }

    /**
     * Lands in the same list as chat, so the two kinds cannot be told apart here.
     */
    public void sendOverlayMessage(Component message) { messages.add(message); }

    /** Throws the stack out at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        // Spawns at the feet with no speed or pickup delay and ignores throwRandomly and
        // prediction, where the game throws it from near eye height.
        ItemEntity entity = new ItemEntity(level, position().x, position().y, position().z, stack);
        level.addFreshEntity(entity);
        return entity;
    }

    public void swing(InteractionHand hand, ItemUseAnimation animation, boolean sendToSwingingEntity) {}

    /**
     * Only the held item's speed; the game also applies Efficiency, Haste, Mining Fatigue and
     * water or air penalties.
     */
    public float getDestroySpeed(BlockState state) { return getMainHandItem().getDestroySpeed(state); }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }
}
