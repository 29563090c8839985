/*
 * Stand-in for Fabric Loader's FabricLoader: the mods known from the fabric.mod.json files on the class path,
 * by id and by "provides", their entrypoints, and the config folder (setting fabric.configDir, default ./config).
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream input = url.openStream()) {
                    mods.add(JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }
        } catch (java.io.IOException e) { throw new UncheckedIOException(e); }
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Path.of(System.getProperty("fabric.configDir", "config")).toAbsolutePath(); }

    public boolean isModLoaded(String id) {
        for (JsonObject mod : mods) {
            if (mod.get("id").getAsString().equals(id)) return true;
            if (mod.has("provides")) for (var provided : mod.getAsJsonArray("provides")) if (provided.getAsString().equals(id)) return true;
        }
        return false;
    }

    /** The class names that the mods list under entrypoints.TYPE, in class path order. */
    public List<String> entrypoints(String type) {
        List<String> names = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has(type))
                for (var name : mod.getAsJsonObject("entrypoints").getAsJsonArray(type)) names.add(name.getAsString());
        }
        return names;
    }
}
