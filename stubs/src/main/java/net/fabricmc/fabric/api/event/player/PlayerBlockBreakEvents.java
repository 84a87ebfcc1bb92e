// Stand-in for Fabric API's PlayerBlockBreakEvents: before (may cancel) and after a player's break.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Fabric API, this stub has no CANCELED event for breaks that a Before callback refuses.
 */
public final class PlayerBlockBreakEvents {
    /** The first callback that returns false cancels the break. */
    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
            all -> (level, player, pos, state, entity) -> {
                for (Before h : all) if (!h.beforeBlockBreak(level, player, pos, state, entity)) return false;
                return true;
            });
    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
            all -> (level, player, pos, state, entity) -> { for (After h : all) h.afterBlockBreak(level, player, pos, state, entity); });

    private PlayerBlockBreakEvents() {}

    @FunctionalInterface public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
