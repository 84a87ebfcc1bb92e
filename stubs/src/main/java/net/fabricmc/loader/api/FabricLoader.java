// Stand-in for the Fabric loader: the game folder the host chooses, and starting every mod on
// the class path the way the loader does (each fabric.mod.json, "main" entrypoints, then
// "client" ones).
package net.fabricmc.loader.api;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of(".");

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return dir;
    }

    /** Starts the mods found on the class path with gameDir as the game folder; returns their ids. */
    public List<String> launch(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(in).getAsJsonObject());
            }
        }
        List<String> ids = new ArrayList<>();
        for (JsonObject mod : mods) {
            ids.add(mod.get("id").getAsString());
            for (Object entry : entrypoints(mod, "main")) ((ModInitializer) entry).onInitialize();
        }
        for (JsonObject mod : mods) {
            for (Object entry : entrypoints(mod, "client")) ((ClientModInitializer) entry).onInitializeClient();
        }
        return ids;
    }

    private static List<Object> entrypoints(JsonObject mod, String kind) throws Exception {
        List<Object> out = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return out;
        for (JsonElement name : all.getAsJsonArray(kind)) {
            out.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return out;
    }
}
