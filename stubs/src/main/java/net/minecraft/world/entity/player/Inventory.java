// Stand-in for Minecraft's Inventory: a player's 36 slots with a selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private int selected;

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }

    public int getSelectedSlot() { return selected; }

    public ItemStack getSelectedItem() { return items[selected]; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    /** Adds the stack, topping up matching stacks first; true when all of it fitted. */
    public boolean add(ItemStack stack) {
        // Matching stacks are topped up from slot 0 upward, then empty slots filled, where the
        // game tries the selected and offhand slots first.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack cur = items[i];
                if (pass == 0 && !cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, stack)) {
                    int n = Math.min(cur.getMaxStackSize() - cur.getCount(), stack.getCount());
                    cur.grow(n);
                    stack.shrink(n);
                } else if (pass == 1 && cur.isEmpty()) {
                    int n = Math.min(stack.getMaxStackSize(), stack.getCount());
                    items[i] = stack.copyWithCount(n);
                    stack.shrink(n);
                }
            }
        }
        return stack.isEmpty();
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (!items[i].isEmpty() && ItemStack.isSameItemSameComponents(items[i], stack)) return i;
        }
        return -1;
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack cur = items[slot];
        int n = Math.min(count, cur.getCount());
        ItemStack out = cur.copyWithCount(n);
        cur.shrink(n);
        return out;
    }

    public int countItem(Item item) {
        int n = 0;
        for (ItemStack s : items) if (s.is(item)) n += s.getCount();
        return n;
    }

    /**
     * Does nothing here; the game's version counts each change.
     */
    public void setChanged() {}
}
