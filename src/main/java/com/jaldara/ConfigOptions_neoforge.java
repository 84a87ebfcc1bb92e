/*
 * Holds a fixed table of config options and applies text values to a live OreVeinConfig. Each
 * entry bundles a key, a control kind, a tab, a label, a tooltip, an integer range and a
 * getter/setter pair. The two private factories wrap typed field lambdas into Object-typed
 * accessors, so every row has the same record shape. Callers find a row with byKey, read it with
 * getBool, getInt or isDefault, and write it through apply. apply parses the string, clamps
 * integers to the row's range, skips writes that would not change anything and reports whether the
 * field changed. The only mutable state touched is the config object the caller passes in.
 */
package com.jaldara;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Pure data: every config option, its control type, its tab and its accessors.
 */
public final class ConfigOptions_neoforge {

    /**
     * Private constructor, so the class is only ever used through its static members.
     */
    private ConfigOptions_neoforge() {}

    /**
     * The kind decides how apply parses incoming text, and whether getBool or getInt is the
     * accessor that matches a row.
     */
    public enum Kind_neoforge { BOOL, INT }

    /**
     * Every row in ALL stores one of these three strings in its tab field, set when the row is
     * built.
     */
    public static final String TAB_GENERAL  = "General";
    public static final String TAB_TUNNEL   = "Tunnel";
    public static final String TAB_HARDMODE = "Hard Mode";

    /**
     * One config knob. Generic getter/setter pair so {@link #apply} can dispatch without
     * instanceof-chains. {@code min}/{@code max} are only meaningful for INT rows.
     */
    public record Option_neoforge(
            String key,
            Kind_neoforge kind,
            String tab,
            String label,
            String tooltip,
            int min,
            int max,
            Function<OreVeinConfig, Object> getter,
            BiConsumer<OreVeinConfig, Object> setter) {

        /**
         * The getter returns a boxed Boolean for BOOL rows. Calling this on an INT row fails with
         * a ClassCastException, because the boxed value is an Integer.
         */
        public boolean getBool(OreVeinConfig c) { return (Boolean) getter.apply(c); }

        /**
         * Unboxes the Integer from an INT row's getter. Calling it on a BOOL row throws a
         * ClassCastException, just as getBool does the other way round.
         */
        public int getInt(OreVeinConfig c) { return (Integer) getter.apply(c); }

        /** True when the live value equals the built-in default. */
        public boolean isDefault(OreVeinConfig c) {
            // Reads the same field from the live config and from the shared DEFAULTS instance and
            // compares the boxed values with equals. Two Integers holding 64 therefore count as
            // equal even when they are different objects.
            return getter.apply(c).equals(getter.apply(OreVeinConfig.DEFAULTS));
        }
    }

    /** Every option. */
    public static final List<Option_neoforge> ALL = List.of(
            // ================= General =================
            bool("enforceToolTiers", TAB_GENERAL, "Enforce Tool Tiers",
                    "Require the correct tool tier to vein mine: iron+ for gold/redstone, "
                    + "diamond+ for diamond/emerald, netherite for debris and obsidian.",
                    c -> c.enforceToolTiers, (c, v) -> c.enforceToolTiers = v),
            bool("defaultItemTeleport", TAB_GENERAL, "Auto-Collect Default",
                    "Default Auto-Collect (drops go straight to the inventory) for players who "
                    + "never toggled it themselves.",
                    c -> c.defaultItemTeleport, (c, v) -> c.defaultItemTeleport = v),
            integer("maxVeinSizeOres", TAB_GENERAL, "Max Vein: Ores", 1, 4096,
                    "Maximum blocks broken per vein for ores and ancient debris.",
                    c -> c.maxVeinSizeOres, (c, v) -> c.maxVeinSizeOres = v),
            integer("maxVeinSizeLogs", TAB_GENERAL, "Max Vein: Logs", 1, 4096,
                    "Maximum blocks broken per vein for logs, wood, stems and hyphae.",
                    c -> c.maxVeinSizeLogs, (c, v) -> c.maxVeinSizeLogs = v),
            integer("maxVeinSizeLeaves", TAB_GENERAL, "Max Vein: Leaves", 1, 4096,
                    "Maximum blocks broken per vein for leaves.",
                    c -> c.maxVeinSizeLeaves, (c, v) -> c.maxVeinSizeLeaves = v),
            integer("maxVeinSizeStone", TAB_GENERAL, "Max Vein: Stone", 1, 4096,
                    "Maximum blocks broken per vein for stone, dirt and other bulk blocks.",
                    c -> c.maxVeinSizeStone, (c, v) -> c.maxVeinSizeStone = v),
            integer("maxVeinSizeCrops", TAB_GENERAL, "Max Vein: Crops", 1, 4096,
                    "Maximum crops harvested per vein-harvest sweep (sneak + break with a hoe).",
                    c -> c.maxVeinSizeCrops, (c, v) -> c.maxVeinSizeCrops = v),
            bool("vanillaMiningSpeed", TAB_GENERAL, "Vanilla Mining Speed",
                    "Each vein-mined block takes as long as breaking it by hand with the held "
                    + "tool. Tunnels stay instant. Off uses the min/max delay clamp below.",
                    c -> c.vanillaMiningSpeed, (c, v) -> c.vanillaMiningSpeed = v),
            integer("minDelayMs", TAB_GENERAL, "Min Block Delay (ms)", 0, 5000,
                    "Fastest allowed delay between vein-mined blocks. 50 ms = 1 game tick.",
                    c -> c.minDelayMs, (c, v) -> c.minDelayMs = v),
            integer("maxDelayMs", TAB_GENERAL, "Max Block Delay (ms)", 0, 5000,
                    "Slowest allowed delay between vein-mined blocks (hard blocks with a weak tool).",
                    c -> c.maxDelayMs, (c, v) -> c.maxDelayMs = v),
            integer("stopAtDurability", TAB_GENERAL, "Stop At Durability", 0, 1000,
                    "Stop auto-mining when the tool has this much durability left, so it never breaks.",
                    c -> c.stopAtDurability, (c, v) -> c.stopAtDurability = v),
            bool("allowToolBreak", TAB_GENERAL, "Allow Tool Break",
                    "Ignore Stop At Durability: every mined block costs durability and the tool "
                    + "can break mid-vein, like vanilla.",
                    c -> c.allowToolBreak, (c, v) -> c.allowToolBreak = v),
            bool("enableTorchPlacement", TAB_GENERAL, "Torch Placement",
                    "Sneak + right-click with a Netherite Pickaxe or Axe places a torch from your inventory.",
                    c -> c.enableTorchPlacement, (c, v) -> c.enableTorchPlacement = v),
            bool("enableQuickStack", TAB_GENERAL, "Quick Stack",
                    "Sneak + right-click a chest with a pickaxe to store items in it. "
                    + "Sneak + scroll on the chest picks match or dump all.",
                    c -> c.enableQuickStack, (c, v) -> c.enableQuickStack = v),

            // ================= Tunnel =================
            bool("enable1x2Tunnel", TAB_TUNNEL, "Enable 1×2 Tunnel",
                    "Allow the 1×2 tunnel mode (player-height corridor).",
                    c -> c.enable1x2Tunnel, (c, v) -> c.enable1x2Tunnel = v),
            bool("enable3x3Tunnel", TAB_TUNNEL, "Enable 3×3 Tunnel",
                    "Allow the 3×3 tunnel mode.",
                    c -> c.enable3x3Tunnel, (c, v) -> c.enable3x3Tunnel = v),
            bool("enable5x5Tunnel", TAB_TUNNEL, "Enable 5×5 Tunnel",
                    "Allow the 5×5 tunnel mode.",
                    c -> c.enable5x5Tunnel, (c, v) -> c.enable5x5Tunnel = v),
            integer("tunnel1x2UnlockXP", TAB_TUNNEL, "1×2 Unlock XP", 0, 1000000,
                    "Mining XP required to use the 1×2 tunnel mode.",
                    c -> c.tunnel1x2UnlockXP, (c, v) -> c.tunnel1x2UnlockXP = v),
            integer("tunnel3x3UnlockXP", TAB_TUNNEL, "3×3 Unlock XP", 0, 1000000,
                    "Mining XP required to use the 3×3 tunnel mode.",
                    c -> c.tunnel3x3UnlockXP, (c, v) -> c.tunnel3x3UnlockXP = v),
            integer("tunnel5x5UnlockXP", TAB_TUNNEL, "5×5 Unlock XP", 0, 1000000,
                    "Mining XP required to use the 5×5 tunnel mode.",
                    c -> c.tunnel5x5UnlockXP, (c, v) -> c.tunnel5x5UnlockXP = v),
            integer("customSizeUnlockXP", TAB_TUNNEL, "Custom Size Unlock XP", 0, 1000000,
                    "Mining XP required to use the Custom Size tunnel mode.",
                    c -> c.customSizeUnlockXP, (c, v) -> c.customSizeUnlockXP = v),
            integer("maxCustomSize", TAB_TUNNEL, "Max Custom Size", 1, 99,
                    "Largest allowed Custom Size dimension per axis.",
                    c -> c.maxCustomSize, (c, v) -> c.maxCustomSize = v),
            bool("continuousTunnels", TAB_TUNNEL, "Continuous Tunnels",
                    "Sneak + swing in any tunnel mode keeps digging forward, one block at a time, "
                    + "until you let go of sneak.",
                    c -> c.continuousTunnels, (c, v) -> c.continuousTunnels = v),
            integer("maxContinuousBlocks", TAB_TUNNEL, "Max Continuous Blocks", 1, 100000,
                    "Blocks a single continuous run may break before it stops on its own.",
                    c -> c.maxContinuousBlocks, (c, v) -> c.maxContinuousBlocks = v),
            integer("continuousTunnelRange", TAB_TUNNEL, "Continuous Range", 1, 128,
                    "A continuous run stops once its front is this many blocks from you.",
                    c -> c.continuousTunnelRange, (c, v) -> c.continuousTunnelRange = v),
            integer("stairSlope", TAB_TUNNEL, "Stairs Slope", 1, 4,
                    "Stairs shape: blocks forward for every one-block drop.",
                    c -> c.stairSlope, (c, v) -> c.stairSlope = v),
            integer("branchSpacing", TAB_TUNNEL, "Branch Spacing", 2, 6,
                    "Branch shape: blocks of corridor between side stubs.",
                    c -> c.branchSpacing, (c, v) -> c.branchSpacing = v),
            integer("maxShapeSize", TAB_TUNNEL, "Max Shape Size", 1, 4096,
                    "Largest sneak + scroll size for a shape. Circle and Cross never pass 64.",
                    c -> c.maxShapeSize, (c, v) -> c.maxShapeSize = v),
            integer("shapeWearStep", TAB_TUNNEL, "Shape Wear Step", 0, 64,
                    "Every this many sizes above a shape's minimum adds one durability per block. 0 turns it off.",
                    c -> c.shapeWearStep, (c, v) -> c.shapeWearStep = v),
            bool("enableMassTill", TAB_TUNNEL, "Enable Mass Till",
                    "Sneak + right-click with a Netherite Hoe tills an area instead of one block.",
                    c -> c.enableMassTill, (c, v) -> c.enableMassTill = v),
            bool("enableVeinHarvest", TAB_TUNNEL, "Enable Vein Harvest",
                    "Sneak + break a grown crop with a hoe harvests the connected patch and replants it.",
                    c -> c.enableVeinHarvest, (c, v) -> c.enableVeinHarvest = v),

            // ================= Hard Mode =================
            bool("hardModeEnabled", TAB_HARDMODE, "Hard Mode",
                    "Master switch for the hostile-world layer: tougher mobs, harder hits, vampire "
                    + "bats, baby zombie plague — plus bonus mining XP. Off = pure vanilla.",
                    c -> c.hardModeEnabled, (c, v) -> c.hardModeEnabled = v),
            integer("hardModeHealthPercent", TAB_HARDMODE, "Mob Health %", 100, 500,
                    "Hostile mob max health, as a percent (150 = ×1.5). Applies to monsters when "
                    + "they spawn or next load; no armor or equipment changes.",
                    c -> c.hardModeHealthPercent, (c, v) -> c.hardModeHealthPercent = v),
            integer("hardModeDamagePercent", TAB_HARDMODE, "Mob Damage %", 100, 500,
                    "Damage mobs deal to players, villagers and iron golems, as a percent "
                    + "(150 = ×1.5). Covers melee, arrows and creeper explosions. Gear up before "
                    + "relying on iron farms.",
                    c -> c.hardModeDamagePercent, (c, v) -> c.hardModeDamagePercent = v),
            bool("hardModeBatBite", TAB_HARDMODE, "Vampire Bats",
                    "Bats bite players within reach for half a heart every couple of seconds. "
                    + "Caves stop being safe ambience.",
                    c -> c.hardModeBatBite, (c, v) -> c.hardModeBatBite = v),
            integer("hardModeBatPoisonChance", TAB_HARDMODE, "Bat Poison %", 0, 100,
                    "Chance a bat bite also applies Poison for 5 seconds.",
                    c -> c.hardModeBatPoisonChance, (c, v) -> c.hardModeBatPoisonChance = v),
            bool("hardModeCreeperRadius", TAB_HARDMODE, "Bigger Creeper Craters",
                    "Creepers spawn with +1 explosion radius — more block damage, not just more hurt.",
                    c -> c.hardModeCreeperRadius, (c, v) -> c.hardModeCreeperRadius = v),
            integer("hardModeBabyZombieChance", TAB_HARDMODE, "Baby Zombie %", 0, 100,
                    "Chance a freshly spawned zombie becomes a baby, on top of vanilla's ~5%. "
                    + "Fast, tiny, hard to hit.",
                    c -> c.hardModeBabyZombieChance, (c, v) -> c.hardModeBabyZombieChance = v),
            integer("hardModeXpBonusChance", TAB_HARDMODE, "Bonus XP %", 0, 100,
                    "The carrot: chance per pickaxe block for +1 extra mining XP while Hard Mode is on.",
                    c -> c.hardModeXpBonusChance, (c, v) -> c.hardModeXpBonusChance = v)
    );

    /**
     * Scans ALL in declaration order and returns the first row whose key matches exactly, case
     * included, so each lookup costs one pass over the list. An unknown key gives null, and so
     * does a null key, since equals(null) is false for every row.
     */
    public static Option_neoforge byKey(String key) {
        for (Option_neoforge o : ALL) if (o.key().equals(key)) return o;
        return null;
    }

    /**
     * Parse {@code value} into the option's native type, clamp INT to [min,max], write it.
     * Booleans accept only "true"/"false"; INTs accept any integer (clamped). Returns
     * whether the value actually changed. Unknown key or unparseable value returns false
     * and touches nothing.
     */
    public static boolean apply(OreVeinConfig cfg, String key, String value) {
        // The lookup runs before the null checks. A null key is still handled, because byKey(null)
        // finds no row and the o == null test then returns false.
        Option_neoforge o = byKey(key);
        if (o == null || cfg == null || value == null) return false;
        Object newValue;
        switch (o.kind()) {
            case BOOL -> {
                // Only the exact lowercase strings "true" and "false" are accepted. "TRUE" or "
                // true" are rejected here, even though Boolean.parseBoolean alone would map them
                // to true or false instead of refusing them.
                if (!"true".equals(value) && !"false".equals(value)) return false;
                newValue = Boolean.parseBoolean(value);
            }
            case INT -> {
                int n;
                try {
                    // trim lets surrounding whitespace through, so " 12 " parses as 12. A number
                    // outside the int range, such as "99999999999", throws NumberFormatException
                    // and returns false rather than being clamped to the bound.
                    n = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                // Clamps into [min, max]. For maxVeinSizeOres (1..4096), "5000" becomes min(4096,
                // 5000) = 4096 and then max(1, 4096) = 4096. "-3" becomes min(4096, -3) = -3 and
                // then max(1, -3) = 1.
                n = Math.max(o.min(), Math.min(o.max(), n));
                newValue = n;
            }
            // With only BOOL and INT defined this branch is not reached, but it lets the compiler
            // treat newValue as definitely assigned after the switch.
            default -> { return false; }
        }
        // No-op detection: identical to the live value.
        if (newValue.equals(o.getter().apply(cfg))) return false;
        // BOOL rows always produce a Boolean here and INT rows an Integer. That keeps the cast
        // inside the wrapped setter built by bool or integer in line with the row's kind.
        o.setter().accept(cfg, newValue);
        // A false result can still follow a valid input. If maxVeinSizeOres is already 4096,
        // applying "5000" clamps to 4096, matches the live value and returns false without
        // writing.
        return true;
    }

    /**
     * BOOL rows get min and max of 0 because apply never clamps them. get::apply widens the
     * Boolean getter to the Object-typed field the record needs. The setter casts the Object back
     * to Boolean before calling the typed field assignment.
     */
    private static Option_neoforge bool(String key, String tab, String label, String tooltip,
            Function<OreVeinConfig, Boolean> get, BiConsumer<OreVeinConfig, Boolean> set) {
        return new Option_neoforge(key, Kind_neoforge.BOOL, tab, label, tooltip, 0, 0,
                get::apply, (c, v) -> set.accept(c, (Boolean) v));
    }

    /**
     * Unlike bool, the range comes before the tooltip in the argument list. The factory does not
     * check that min is at most max, nor that the field's current value lies in the range. The
     * range only takes effect when apply clamps a parsed value.
     */
    private static Option_neoforge integer(String key, String tab, String label, int min, int max,
            String tooltip, Function<OreVeinConfig, Integer> get, BiConsumer<OreVeinConfig, Integer> set) {
        // The integer getter is widened to Object the same way as in bool. The setter casts back
        // to Integer, which apply guarantees by only passing clamped Integers to INT rows.
        return new Option_neoforge(key, Kind_neoforge.INT, tab, label, tooltip, min, max,
                get::apply, (c, v) -> set.accept(c, (Integer) v));
    }
}
