package com.jaldara.mining;

import com.jaldara.OreVeinCommon_fabric;
import com.jaldara.OreVeinConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vein mining: after the origin block broke, the connected blocks of its kind break one at a
 * time, nearest first, each after the time the held tool takes to mine it. The waits run on
 * {@link #scheduler()}; every break runs on the server thread.
 */
public class VeinMiner_fabric {

    private static final Logger LOGGER = LoggerFactory.getLogger("orevein/vein");
    private static OreVeinConfig config;
    private static ScheduledExecutorService scheduler;
    private static final Map<UUID, Chain_fabric> chains = new ConcurrentHashMap<>();

    /** Each family has its own cap on the vein size. */
    private enum Family_fabric { ORES, LOGS, LEAVES, STONE }

    /** One player's running vein: what is left to break, and the tool it started with. */
    private static final class Chain_fabric {
        final UUID playerId;
        final ServerLevel level;
        final String kind;
        final ArrayDeque<BlockPos> pending;
        final ItemStack tool;
        volatile ScheduledFuture<?> future;
        volatile boolean cancelled;

        Chain_fabric(UUID playerId, ServerLevel level, String kind, List<BlockPos> pending, ItemStack tool) {
            this.playerId = playerId;
            this.level = level;
            this.kind = kind;
            this.pending = new ArrayDeque<>(pending);
            this.tool = tool;
        }
    }

    public static void setConfig(OreVeinConfig cfg) { config = cfg; }

    /** The thread that waits out mining delays; made again after a shutdown. */
    public static synchronized ScheduledExecutorService scheduler() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "orevein-scheduler");
                t.setDaemon(true);
                return t;
            });
        }
        return scheduler;
    }

    /** Stops every chain and the scheduler. */
    public static synchronized void shutdown() {
        for (UUID id : new ArrayList<>(chains.keySet())) cancelPlayerTasks(id);
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    public static void cancelPlayerTasks(UUID id) {
        Chain_fabric chain = chains.remove(id);
        if (chain != null) {
            chain.cancelled = true;
            ScheduledFuture<?> future = chain.future;
            if (future != null) future.cancel(false);
        }
    }

    public static boolean isVeinMinable(BlockState state) {
        return family(state) != null;
    }

    /**
     * Ores and ancient debris, logs, leaves, and stone- and dirt-like blocks; the blacklists leave
     * blocks out and the whitelists add them (as bulk blocks).
     */
    private static Family_fabric family(BlockState state) {
        if (state.isAir()) return null;
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        if (config != null && (config.blockBlacklist.contains(id) || hasAnyTag(state, config.tagBlacklist))) return null;
        if (id.endsWith("_ore") || state.is(Blocks.ANCIENT_DEBRIS)) return Family_fabric.ORES;
        if (state.is(BlockTags.LOGS)) return Family_fabric.LOGS;
        if (state.is(BlockTags.LEAVES)) return Family_fabric.LEAVES;
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT) || state.is(Blocks.OBSIDIAN)) {
            return Family_fabric.STONE;
        }
        if (config != null && (config.blockWhitelist.contains(id) || hasAnyTag(state, config.tagWhitelist))) {
            return Family_fabric.STONE;
        }
        return null;
    }

    private static boolean hasAnyTag(BlockState state, List<String> tags) {
        for (String tag : tags) {
            try {
                Identifier name = Identifier.parse(tag.startsWith("#") ? tag.substring(1) : tag);
                if (state.is(TagKey.create(Registries.BLOCK, name))) return true;
            } catch (Exception e) {
                // A malformed tag in the config matches nothing.
            }
        }
        return false;
    }

    /** Blocks of one kind join a vein; the stone and deepslate variants of an ore are one kind. */
    private static String kind(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return id.endsWith("_ore") ? id.replace(":deepslate_", ":") : id;
    }

    private static int maxVeinSize(Family_fabric family) {
        if (config == null) return 64;
        return switch (family) {
            case ORES -> config.maxVeinSizeOres;
            case LOGS -> config.maxVeinSizeLogs;
            case LEAVES -> config.maxVeinSizeLeaves;
            case STONE -> config.maxVeinSizeStone;
        };
    }

    /** Iron pickaxe or better for gold and redstone, diamond for diamond and emerald, netherite for debris and obsidian. */
    private static boolean toolTierAllows(ItemStack tool, BlockState state) {
        if (config != null && !config.enforceToolTiers) return true;
        int tier = tool.is(Items.NETHERITE_PICKAXE) ? 4 : tool.is(Items.DIAMOND_PICKAXE) ? 3
                : tool.is(Items.IRON_PICKAXE) ? 2 : 1;
        int needed = state.is(Blocks.ANCIENT_DEBRIS) || state.is(Blocks.OBSIDIAN) ? 4
                : state.is(BlockTags.DIAMOND_ORES) || state.is(BlockTags.EMERALD_ORES) ? 3
                : state.is(BlockTags.GOLD_ORES) || state.is(BlockTags.REDSTONE_ORES) ? 2 : 0;
        return tier >= needed;
    }

    /** Starts breaking the vein around origin, whose block (state) has just broken. */
    public static void processVeinMining(ServerLevel level, ServerPlayer player, BlockPos origin, BlockState state) {
        Family_fabric family = family(state);
        if (family == null || !toolTierAllows(player.getMainHandItem(), state)) return;
        String kind = kind(state);
        List<BlockPos> vein = findVein(level, origin, s -> !s.isAir() && kind(s).equals(kind), maxVeinSize(family) - 1);
        if (vein.isEmpty()) return;
        UUID id = player.getUUID();
        cancelPlayerTasks(id);
        Chain_fabric chain = new Chain_fabric(id, level, kind, vein, player.getMainHandItem());
        chains.put(id, chain);
        LOGGER.info("Vein of {} {} for {}", vein.size() + 1, kind, player.getName().getString());
        scheduleNext(chain, player);
    }

    /** Up to limit connected blocks that match (touching by a face, edge or corner), nearest first. */
    static List<BlockPos> findVein(ServerLevel level, BlockPos origin, Predicate<BlockState> matches, int limit) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(origin);
        queue.add(origin);
        while (!queue.isEmpty() && found.size() < limit) {
            BlockPos at = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = at.offset(dx, dy, dz);
                        if (found.size() >= limit || !seen.add(next)) continue;
                        if (matches.test(level.getBlockState(next))) {
                            found.add(next);
                            queue.add(next);
                        }
                    }
                }
            }
        }
        found.sort(Comparator.comparingDouble(p -> p.distSqr(origin)));
        return found;
    }

    private static void scheduleNext(Chain_fabric chain, ServerPlayer player) {
        BlockPos next = chain.pending.peek();
        if (next == null) {
            chains.remove(chain.playerId, chain);
            return;
        }
        long delay = calculateMiningDelay(chain.level, player, chain.level.getBlockState(next), next);
        chain.future = scheduler().schedule(
                () -> chain.level.getServer().execute(() -> breakNext(chain)), delay, TimeUnit.MILLISECONDS);
    }

    private static void breakNext(Chain_fabric chain) {
        if (chain.cancelled || chains.get(chain.playerId) != chain) return;
        ServerPlayer player = chain.level.getServer().getPlayerList().getPlayer(chain.playerId);
        ItemStack tool = chain.tool;
        // The chain ends when the player is gone, or the tool broke or left the hand.
        if (player == null || !player.isAlive() || tool.isEmpty() || player.getMainHandItem() != tool) {
            cancelPlayerTasks(chain.playerId);
            return;
        }
        if (tool.isDamageableItem() && config != null && !config.allowToolBreak
                && tool.getDamageValue() >= tool.getMaxDamage() - config.stopAtDurability) {
            cancelPlayerTasks(chain.playerId);
            player.sendOverlayMessage(Component.literal("§e[OreVein] Vein mining stopped: tool durability low"));
            return;
        }
        BlockPos pos = chain.pending.poll();
        BlockState state = chain.level.getBlockState(pos);
        // The world may have changed during the wait.
        if (!state.isAir() && kind(state).equals(chain.kind)) breakBlock(chain.level, player, pos, state, tool);
        scheduleNext(chain, player);
    }

    private static void breakBlock(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, ItemStack tool) {
        List<ItemStack> drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos), player, tool);
        level.levelEvent(2001, pos, Block.getId(state));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        deliverDrops(level, player, pos, drops);
        if (tool.isDamageableItem() && state.getDestroySpeed(level, pos) > 0) {
            tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
    }

    /** Drops go into the inventory with auto-collect on (what doesn't fit falls at the player), else at pos. */
    static void deliverDrops(ServerLevel level, ServerPlayer player, BlockPos pos, List<ItemStack> drops) {
        boolean collect = OreVeinCommon_fabric.isItemTeleportEnabled(player.getUUID());
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            if (!collect) {
                level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
            } else if (!player.getInventory().add(drop)) {
                player.drop(drop, false, Prediction.SERVER_ONLY);
            }
        }
    }

    /**
     * Milliseconds the held tool takes to break the block by hand (50 per tick); without vanilla
     * mining speed, clamped to the configured minimum and maximum.
     */
    public static long calculateMiningDelay(ServerLevel level, ServerPlayer player, BlockState state, BlockPos pos) {
        float progress = state.getDestroyProgress(player, level, pos);
        long ms = progress > 0 ? (long) Math.ceil(1.0 / progress) * 50L : 0L;
        if (config == null || config.vanillaMiningSpeed) return ms;
        return Math.max(config.minDelayMs, Math.min(config.maxDelayMs, ms));
    }
}
