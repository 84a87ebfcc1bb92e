package com.jaldara;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;

/** Hard Mode's bonus mining XP. */
public final class HardMode {

    private static OreVeinConfig config;

    private HardMode() {}

    public static void setConfig(OreVeinConfig cfg) { config = cfg; }

    /** 1 with a chance of hardModeXpBonusChance percent while Hard Mode is on, else 0. */
    public static int rollBonusXp(ServerPlayer player) {
        if (config == null || !config.hardModeEnabled) return 0;
        return ThreadLocalRandom.current().nextInt(100) < config.hardModeXpBonusChance ? 1 : 0;
    }
}
