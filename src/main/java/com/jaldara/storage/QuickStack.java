package com.jaldara.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes the holder's inventory into a container.
 *
 * "Match" mode deposits every main inventory slot (except the held one)
 * whose item the container already holds. "Dump all" deposits every
 * non-empty slot except the held one. Items are placed by hand: matching
 * stacks are topped up first, then empty slots the container accepts are
 * filled.
 */
public final class QuickStack {
    private static final Logger LOGGER = LoggerFactory.getLogger("orevein/stack");

    private QuickStack() {
    }

    /** The container at pos, resolving a double chest into one container. */
    public static Container containerAt(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof Container container) {
            BlockState state = level.getBlockState(pos);

            if (state.getBlock() instanceof ChestBlock chest) {
                // For a double chest this returns both halves as one container, so matching and
                // filling span all its slots; when it yields null, the single block's container is
                // used.
                Container joined = ChestBlock.getContainer(chest, state, level, pos, false);

                if (joined != null) {
                    return joined;
                }
            }

            return container;
        }

        return null;
    }

    /**
     * Deposit the player's stacks. Returns true when pos held a container,
     * even if nothing moved. dumpAll picks between dump-all and
     * match-the-container matching.
     */
    public static boolean deposit(ServerLevel level, ServerPlayer player, BlockPos pos,
            boolean dumpAll) {
        Container target = containerAt(level, pos);

        if (target == null) {
            return false;
        }

        // The lock check uses the block entity at pos itself, not the joined double-chest
        // container.
        if (level.getBlockEntity(pos) instanceof BaseContainerBlockEntity blockEntity
                && !blockEntity.canOpen(player)) {
            // Locked: nothing moves, but the container still counts as handled.
            return true;
        }

        if (!target.stillValid(player)) {
            return true;
        }

        Inventory inv = player.getInventory();
        int moved = 0;
        int kept = 0;
        boolean hadCandidate = false;
        int held = inv.getSelectedSlot();

        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            if (slot == held) {
                continue; // never move the held item
            }

            ItemStack stack = inv.getItem(slot);

            if (stack.isEmpty() || !(dumpAll || holds(target, stack))) {
                continue;
            }

            hadCandidate = true;

            int before = stack.getCount();
            ItemStack rest = insert(target, stack);

            // Example: 64 before and 10 left gives moved 54, kept 10.
            moved += before - rest.getCount();
            kept += rest.getCount();
            inv.setItem(slot, rest);
        }

        // Both sides are marked changed only when at least one item actually moved.
        if (moved > 0) {
            target.setChanged();
            inv.setChanged();
        }

        String mode = dumpAll ? "dump all" : "match";

        LOGGER.info("{} quick stack ({}) at {}: moved {}, kept {}",
                player.getName().getString(), mode, pos, moved, kept);

        // hadCandidate false means no slot qualified, which is different from qualifying slots
        // that found no room.
        if (!hadCandidate) {
            player.sendOverlayMessage(Component.literal(dumpAll
                    ? "§7[OreVein] Nothing to store"
                    : "§7[OreVein] Nothing matches what this container holds (scroll up for dump all)"));
        } else if (kept > 0) {
            player.sendOverlayMessage(Component.literal("§e[OreVein] Container full: stored "
                    + moved + ", kept " + kept));
        } else {
            player.sendOverlayMessage(Component.literal("§a[OreVein] Stored "
                    + moved + " items (" + mode + ")"));
        }

        return true;
    }

    private static boolean holds(Container c, ItemStack stack) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (ItemStack.isSameItemSameComponents(c.getItem(i), stack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fill matching stacks first, then empty slots that pass canPlaceItem.
     * Returns what was left over.
     */
    private static ItemStack insert(Container c, ItemStack stack) {
        // The copy is filled into the container, so the player's stack is replaced only through
        // setItem on the returned remainder.
        ItemStack rest = stack.copy();
        int size = c.getContainerSize();

        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack cur = c.getItem(i);

            if (cur.isEmpty() || !ItemStack.isSameItemSameComponents(cur, rest)) {
                continue;
            }

            // getMaxStackSize(cur) applies the container's limit as well as the item's, so room
            // can be zero even below the item maximum.
            int room = c.getMaxStackSize(cur) - cur.getCount();

            if (room > 0) {
                int n = Math.min(room, rest.getCount());

                cur.grow(n);
                rest.shrink(n);
                // The stack was grown in place, and setting it back lets the container see the
                // change.
                c.setItem(i, cur);
            }
        }

        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (c.getItem(i).isEmpty() && c.canPlaceItem(i, rest)) {
                // Each empty slot takes at most one full stack; 40 items with a 16 maximum fill
                // three slots as 16, 16 and 8.
                int n = Math.min(c.getMaxStackSize(rest), rest.getCount());

                c.setItem(i, rest.copyWithCount(n));
                rest.shrink(n);
            }
        }

        return rest;
    }
}
