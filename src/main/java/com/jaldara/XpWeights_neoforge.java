package com.jaldara;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-block-weighted XP: each block type pays a configurable
 * number of XP units per break.
 *
 * Two valid config forms, both in `xp_weights`:
 *   "minecraft:diamond_ore": 4         // exact block id
 *   "#minecraft:iron_ores":  0.5        // block tag (any matching block)
 *
 * An exact id wins; tags are only checked if no exact match exists,
 * and the first matching tag is used.
 *
 * Empty map: every block pays 1.0 XP per break.
 *
 * Per-player carry buffer keeps fractional XP (e.g. coal weight 0.1) adding up
 * across many veins so a player still accrues whole XP eventually.
 */
public final class XpWeights_neoforge {
    /** Per-player fractional XP carry; flushes to whole payout when ≥ 1. */
    private static final Map<UUID, Double> CARRY = new ConcurrentHashMap<>();

    private XpWeights_neoforge() {}

    /** Resolve the weight for a given block-state. */
    public static double weightFor(BlockState state) {
        Map<String, Double> map = OreVeinCommon_fabric.getConfig() != null
            ? OreVeinCommon_fabric.getConfig().xpWeights : null;
        // No config or no entries means a flat 1.0 per break with no registry or tag lookups.
        if (map == null || map.isEmpty()) return 1.0;

        Block block = state.getBlock();
        var rkey = BuiltInRegistries.BLOCK.getKey(block);
        String exact = rkey.toString();

        // First pass: exact match (highest priority).
        Double weight = map.get(exact);

        // Deepslate ores fall back to their base id when the deepslate
        // variant has no explicit entry, so the player can write
        // `"minecraft:diamond_ore": 4` and have it cover both stone and
        // deepslate diamonds.
        if (weight == null) {
            String path = rkey.getPath();
            // Only paths with a "deepslate_" prefix and an "_ore" suffix get this fallback. For
            // example, "deepslate_iron_ore" becomes "minecraft:iron_ore" in the same namespace.
            if (path.startsWith("deepslate_") && path.endsWith("_ore")) {
                String baseId = rkey.getNamespace() + ":"
                    + path.substring("deepslate_".length());
                weight = map.get(baseId);
            }
        }
        if (weight != null) return clamp(weight);

        // Second pass: first matching tag (treated as a single weight,
        // not multiplicative across multiple tags).
        for (Map.Entry<String, Double> e : map.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith("#")) continue;
            if (hasTag(block, key.substring(1))) {
                return clamp(e.getValue());
            }
        }
        // No entry matched: default 1 XP per break.
        return 1.0;
    }

    /**
     * Adds a player's fractional XP to their carry; returns the whole
     * number of XP units to award.
     */
    public static int payout(UUID playerId, double weight) {
        double total = CARRY.getOrDefault(playerId, 0.0) + weight;
        // Carry 0.6 plus weight 0.1 gives 0.7, so nothing is awarded and 0.7 is kept. Weight 4
        // with no carry awards 4 and stores nothing.
        int whole = (int) Math.floor(total);
        double remainder = total - whole;
        // When no fraction is left the entry is removed, so whole weights never leave a stored
        // zero behind.
        if (remainder > 0) CARRY.put(playerId, remainder);
        else CARRY.remove(playerId);
        return whole;
    }

    private static double clamp(Double v) {
        // Null, NaN or negative weights pay zero instead of subtracting XP. A null can reach here
        // only from a tag entry's value.
        if (v == null || v.isNaN() || v < 0) return 0.0;
        // Cap absurd values to keep payouts sane if a misconfigured value slips in.
        return Math.min(v, 1000.0);
    }

    private static boolean hasTag(Block block, String tagName) {
        try {
            // Parse "minecraft:diamond_ores" or "modded:gems/diamond" into a tag key.
            TagKey<Block> tagKey = TagKey.create(
                Registries.BLOCK,
                Identifier.parse(tagName)
            );
            return block.builtInRegistryHolder().is(tagKey);
        } catch (Exception e) {
            // Malformed tag id in config; treat as no match.
            return false;
        }
    }
}
