package com.jaldara;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every setting of the mod, kept in {@code orevein.json} in the config folder. The field names
 * are the keys of {@link ConfigOptions_fabric} and of the file.
 */
public class OreVeinConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("orevein/config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String FILE_NAME = "orevein.json";

    /** The defaults, compared against by {@code Option_fabric.isDefault}; never written to. */
    public static final OreVeinConfig DEFAULTS = new OreVeinConfig();

    // -- General
    public boolean enforceToolTiers = true;
    public boolean defaultItemTeleport = false;
    public int maxVeinSizeOres = 64;
    public int maxVeinSizeLogs = 128;
    public int maxVeinSizeLeaves = 128;
    public int maxVeinSizeStone = 64;
    public int maxVeinSizeCrops = 128;
    public boolean vanillaMiningSpeed = true;
    public int minDelayMs = 50;
    public int maxDelayMs = 500;
    public int stopAtDurability = 10;
    public boolean allowToolBreak = false;
    public boolean enableTorchPlacement = true;
    public boolean enableQuickStack = true;

    // -- Tunnel
    public boolean enable1x2Tunnel = true;
    public boolean enable3x3Tunnel = true;
    public boolean enable5x5Tunnel = true;
    public int tunnel1x2UnlockXP = 500;
    public int tunnel3x3UnlockXP = 2000;
    public int tunnel5x5UnlockXP = 5000;
    public int customSizeUnlockXP = 7500;
    public int maxCustomSize = 9;
    public boolean continuousTunnels = true;
    public int maxContinuousBlocks = 256;
    public int continuousTunnelRange = 24;
    public int stairSlope = 2;
    public int branchSpacing = 3;
    public int maxShapeSize = 256;
    public int shapeWearStep = 2;
    public boolean enableMassTill = true;
    public boolean enableVeinHarvest = true;

    // -- Hard Mode
    public boolean hardModeEnabled = false;
    public int hardModeHealthPercent = 150;
    public int hardModeDamagePercent = 150;
    public boolean hardModeBatBite = true;
    public int hardModeBatPoisonChance = 25;
    public boolean hardModeCreeperRadius = true;
    public int hardModeBabyZombieChance = 10;
    public int hardModeXpBonusChance = 25;

    /** Block id or "#tag" to XP per break (see {@link XpWeights_fabric}). */
    @SerializedName("xp_weights")
    public Map<String, Double> xpWeights = new HashMap<>();

    /** Block ids and block tags that vein mining adds or leaves out. */
    public List<String> blockWhitelist = new ArrayList<>();
    public List<String> blockBlacklist = new ArrayList<>();
    public List<String> tagWhitelist = new ArrayList<>();
    public List<String> tagBlacklist = new ArrayList<>();

    /** The file this config was read from and is saved to; null for a client's copy. */
    private transient Path file;

    /**
     * Reads {@code orevein.json} in configDir; when it is absent, writes the defaults there first.
     * A file that can't be read leaves the defaults in force, and the file as it is.
     */
    public static OreVeinConfig load(Path configDir) {
        Path path = configDir.resolve(FILE_NAME);
        boolean exists = Files.exists(path);
        OreVeinConfig config = null;
        if (exists) {
            try (Reader in = Files.newBufferedReader(path)) {
                config = GSON.fromJson(in, OreVeinConfig.class);
            } catch (IOException | JsonParseException e) {
                LOGGER.error("Could not read {}, using the defaults", path, e);
            }
        }
        if (config == null) config = new OreVeinConfig();
        config.file = path;
        if (!exists) config.save();
        return config;
    }

    /** Reads the file again. */
    public static OreVeinConfig reload(Path configDir) {
        return load(configDir);
    }

    /** Writes this config back to its file. */
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this));
        } catch (IOException e) {
            LOGGER.error("Could not save {}", file, e);
        }
    }

    /** The JSON that {@code ConfigSyncPayload} carries to clients. */
    public static String toJsonSnapshot(OreVeinConfig config) {
        return GSON.toJson(config);
    }

    /** The config a client rebuilds from {@link #toJsonSnapshot}. */
    public static OreVeinConfig fromJsonSnapshot(String json) {
        return GSON.fromJson(json, OreVeinConfig.class);
    }
}
