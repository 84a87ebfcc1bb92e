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
public final class XpWeights_fabric {
    /** Per-player fractional XP carry; flushes to whole payout when ≥ 1. */
    private static final Map<UUID, Double> CARRY = new ConcurrentHashMap<>();

    private XpWeights_fabric() {}

    /** Resolve the weight for a given block-state. */
    public static double weightFor(BlockState state) {
        Map<String, Double> map = OreVeinCommon_fabric.getConfig() != null
            ? OreVeinCommon_fabric.getConfig().xpWeights : null;
        // A missing config or empty map skips all lookups and pays the flat default.
        if (map == null || map.isEmpty()) return 1.0;

        Block block = state.getBlock();
        Identifier rkey = BuiltInRegistries.BLOCK.getKey(block);
        String exact = rkey.toString();

        // First pass: exact match (highest priority).
        Double weight = map.get(exact);

        // Deepslate ores fall back to their base id when the deepslate
        // variant has no explicit entry, so the player can write
        // `"minecraft:diamond_ore": 4` and have it cover both stone and
        // deepslate diamonds.
        if (weight == null) {
            String path = rkey.getPath();
            // The fallback applies only to paths that both start with "deepslate_" and end in
            // "_ore". For example, "deepslate_diamond_ore" looks up "minecraft:diamond_ore" in the
            // same namespace.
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
        // Carry 0.7 plus weight 0.5 gives 1.2, so 1 XP is awarded and about 0.2 is kept for the
        // next break.
        int whole = (int) Math.floor(total);
        double remainder = total - whole;
        // Removing the entry once nothing is left means whole-number weights never leave a zero
        // carry stored per player.
        if (remainder > 0) CARRY.put(playerId, remainder);
        else CARRY.remove(playerId);
        return whole;
    }

    private static double clamp(Double v) {
        // Null, NaN or negative weights pay nothing rather than taking XP away. A null can reach
        // here only from a tag entry's value.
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
