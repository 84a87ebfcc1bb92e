/*
 * Keeps per-player mining progress and preferences in memory, keyed by UUID, backed by one
 * pretty-printed JSON file in the world's root folder. The constructor loads the file once; every
 * setter changes the in-memory entry and then rewrites the whole file, and shutdown writes it one
 * last time. Any lookup creates a default entry for an unknown player, so a read alone is enough
 * to add a player to the next save. Item teleport has no stored value until the player sets it,
 * and until then it falls back to the current config.
 */
package com.jaldara;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jaldara.mining.TunnelMiner_fabric;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each player's mining XP, modes and sizes, by UUID, kept in one JSON file in the world's folder.
 * The file is read when the server starts and written on every change and on shutdown.
 */
public class PlayerDataManager_fabric {

    private static final Logger LOGGER = LoggerFactory.getLogger("orevein/data");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String FILE_NAME = "orevein_players.json";

    /** One player's state. itemTeleport stays null until the player toggles it. */
    private static final class PlayerData_fabric {
        /**
         * Gson builds entries through the no-argument constructor, so keys missing from the file
         * keep the initial values below.
         */
        int xp;
        String mode = "OFF";
        boolean veinMining;
        /**
         * Boxed, so that null can mean the player never set it; see getItemTeleport.
         */
        Boolean itemTeleport;
        int customX = 1, customY = 1, customZ = 1;
        int shapeSize = 3;
        int shapeHeight = TunnelMiner_fabric.CORRIDOR_HEIGHT;
        boolean quickStackAll;
    }

    private final Path file;
    /**
     * A concurrent map, so computeIfAbsent in data creates one entry per UUID even when lookups
     * overlap.
     */
    private final Map<UUID, PlayerData_fabric> players = new ConcurrentHashMap<>();

    public PlayerDataManager_fabric(MinecraftServer server) {
        file = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                Map<UUID, PlayerData_fabric> saved =
                        GSON.fromJson(in, new TypeToken<Map<UUID, PlayerData_fabric>>() {}.getType());
                // Gson returns null for an empty file, which leaves the map empty.
                if (saved != null) players.putAll(saved);
            } catch (IOException | JsonParseException e) {
                // An unreadable file is only logged, and the map starts empty; the first save
                // after that replaces the file with what is in memory.
                LOGGER.error("Could not read {}", file, e);
            }
        }
    }

    /** Writes every player's state. */
    public void shutdown() {
        save();
    }

    /**
     * Synchronized so that two saves can't write the file at the same time; each call serialises
     * the whole map, so its cost grows with the number of players.
     */
    private synchronized void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(players));
        } catch (IOException e) {
            LOGGER.error("Could not save {}", file, e);
        }
    }

    private PlayerData_fabric data(UUID id) {
        // Creates and stores a default entry for an unknown id, so even a getter call adds the
        // player.
        return players.computeIfAbsent(id, k -> new PlayerData_fabric());
    }

    public int getPlayerXP(UUID id) { return data(id).xp; }

    /**
     * Each setter saves at once; changes are not batched.
     */
    public void setPlayerXP(UUID id, int xp) { data(id).xp = xp; save(); }

    /** On death: XP back to 0 and the tunnel mode off. */
    public void resetPlayerProgress(UUID id) {
        // Only XP and mode are reset; vein mining, sizes, item teleport and quick stack survive
        // death.
        PlayerData_fabric d = data(id);
        d.xp = 0;
        d.mode = "OFF";
        save();
    }

    public String getPlayerMode(UUID id) { return data(id).mode; }

    public void setPlayerMode(UUID id, String mode) { data(id).mode = mode; save(); }

    public boolean isVeinMiningEnabled(UUID id) { return data(id).veinMining; }

    public void setVeinMiningEnabled(UUID id, boolean enabled) { data(id).veinMining = enabled; save(); }

    /** Auto-collect; follows the config's default until the player toggles it. */
    public boolean getItemTeleport(UUID id) {
        Boolean own = data(id).itemTeleport;
        // For example, a player who called setItemTeleport(false) gets false even when
        // defaultItemTeleport is true.
        if (own != null) return own;
        OreVeinConfig config = OreVeinCommon_fabric.getConfig();
        // Without a loaded config, the answer is false.
        return config != null && config.defaultItemTeleport;
    }

    public void setItemTeleport(UUID id, boolean enabled) { data(id).itemTeleport = enabled; save(); }

    public int getCustomSizeX(UUID id) { return data(id).customX; }

    public int getCustomSizeY(UUID id) { return data(id).customY; }

    public int getCustomSizeZ(UUID id) { return data(id).customZ; }

    public void setCustomSize(UUID id, int x, int y, int z) {
        // Stores the sizes as given, with no clamping.
        PlayerData_fabric d = data(id);
        d.customX = x;
        d.customY = y;
        d.customZ = z;
        save();
    }

    public int getShapeSize(UUID id) { return data(id).shapeSize; }

    public void setShapeSize(UUID id, int size) { data(id).shapeSize = size; save(); }

    public int getShapeHeight(UUID id) { return data(id).shapeHeight; }

    public void setShapeHeight(UUID id, int height) { data(id).shapeHeight = height; save(); }

    public boolean isQuickStackAll(UUID id) { return data(id).quickStackAll; }

    public void setQuickStackAll(UUID id, boolean all) { data(id).quickStackAll = all; save(); }
}
