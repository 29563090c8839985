/*
 * Exercises GraphicsInstaller against Modrinth-shaped JSON served from a local map. The helpers
 * write version data and files into served, and the Source from Fixtures answers those URLs live.
 * One test installs a preset, then clears the map and switches preset, so the switch must work
 * from cached data. It then applies a shaders-off preset and checks that the mods are removed and
 * backups remain. The other test gives validate version records that each break one rule.
 */
package com.tornelix.launcher;

import static com.tornelix.launcher.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The graphics step of preparing the build: shader presets from Modrinth, and back to none. */
class GraphicsInstallerTest {
    @TempDir Path dir;
    /**
     * Maps URL to local file. The map is passed to the Source by reference, so later additions and
     * clearing take effect on every fetch.
     */
    final Map<String, Path> served = new HashMap<>();

    /** Modrinth's data for one version of PROJECT, with FILE as its primary file (after a non-primary one). */
    String version(String id, String project, String number, Path file) throws Exception {
        // The download URL embeds the project and version id, so each version gets its own entry
        // in served.
        String url = "https://cdn.modrinth.com/data/" + project + "/versions/" + id + "/" + file.getFileName();
        served.put(url, file);
        // The first file is not primary, so a passing install shows the installer took the entry
        // marked primary. That entry's size and SHA-512 come from the real file, so a correct
        // download passes both checks.
        return "{\"id\": \"" + id + "\", \"project_id\": \"" + project + "\", \"version_number\": \"" + number + "\", \"game_versions\": [\"1.21.11\"], \"loaders\": [\"fabric\", \"iris\"],"
            + " \"dependencies\": [{\"project_id\": \"P7dR8mSH\", \"dependency_type\": \"required\"}], \"files\": ["
            + "{\"url\": \"https://cdn.modrinth.com/x/sources.jar\", \"filename\": \"sources.jar\", \"primary\": false, \"size\": 1, \"hashes\": {\"sha512\": \"" + "0".repeat(128) + "\"}},"
            + "{\"url\": \"" + url + "\", \"filename\": \"" + file.getFileName() + "\", \"primary\": true, \"size\": " + Files.size(file) + ", \"hashes\": {\"sha512\": \"" + Fileset.hash(file, "SHA-512") + "\"}}]}";
    }

    /**
     * The file name comes from the map's size at the moment of the call. version adds its URL
     * first, and the size only grows as new URLs are added, so these files do not overwrite each
     * other.
     */
    void serve(String url, String text) throws IOException { Path file = dir.resolve("api/" + served.size() + ".json"); Files.createDirectories(file.getParent()); Files.writeString(file, text); served.put(url, file); }

    @Test void shaderPresetsInstallIrisSodiumAndAPackAndNoShadersRemovesThem() throws Exception {
        serve("https://api.modrinth.com/v2/version/irisV196", version("irisV196", "YL57xq9U", "1.9.6", mod(dir.resolve("files/iris-1.9.6.jar"), "iris", "1.9.6", null)));
        serve("https://api.modrinth.com/v2/version/sodV0731", version("sodV0731", "AANobbMI", "0.7.3", mod(dir.resolve("files/sodium-0.7.3.jar"), "sodium", "0.7.3", null)));
        // Both listed versions carry the number v10.4, and the first is retagged for another game
        // version. Picking the right one therefore needs a filter on game version, not on the
        // version number alone.
        serve("https://api.modrinth.com/v2/project/mkUp2111/version", "[" + version("old", "mkUp2111", "v10.4", zip(dir.resolve("old/pack.zip"), "shaders/shaders.properties", "")).replace("1.21.11", "1.21.4")
            + ", " + version("mkUp0104", "mkUp2111", "v10.4", zip(dir.resolve("files/MakeUp_10.4.zip"), "shaders/shaders.properties", "")) + "]");
        Engine engine = engine(dir.resolve("data"), null, served(served));
        GraphicsInstaller graphics = new GraphicsInstaller(engine);
        // An older jar with the same mod id is placed in mods first, to show that installing
        // replaces it rather than adding beside it.
        Files.createDirectories(engine.game.resolve("mods"));
        mod(engine.game.resolve("mods/iris-1.8.0.jar"), "iris", "1.8.0", null);
        graphics.apply(Settings.Graphics.BALANCED);
        assertEquals(List.of("iris-1.9.6.jar", "sodium-0.7.3.jar"), names(engine.game.resolve("mods")), "an older Iris is replaced");
        assertEquals(List.of("MakeUp_10.4.zip"), names(engine.game.resolve("shaderpacks")));
        assertEquals(List.of("enableShaders=true", "shaderPack=MakeUp_10.4.zip"), Files.readAllLines(engine.game.resolve("config/iris.properties")).stream().sorted().toList());
        // With no URLs left in the map, the next apply can only succeed from what the first one
        // cached.
        served.clear();
        graphics.apply(Settings.Graphics.BEAUTIFUL);   // from the cached metadata and files
        graphics.apply(Settings.Graphics.FAST);
        assertEquals(List.of(), names(engine.game.resolve("mods")));
        assertEquals(3, names(engine.root.resolve("backups")).size());
        assertTrue(Files.readAllLines(engine.game.resolve("config/iris.properties")).contains("enableShaders=false"));
    }

    @Test void versionDataMustMatchThePackAndLoader() throws Exception {
        // The iris pin names an exact version id, while the shader pin names only a number. That
        // number matches version_number with a leading v: v10.4 passes for 10.4, and 10.5 fails
        // below.
        JsonObject iris = json("{\"project\": \"YL57xq9U\", \"version\": \"irisV196\"}"), shader = json("{\"project\": \"mkUp2111\", \"version_number\": \"10.4\"}");
        String good = "{\"id\": \"irisV196\", \"project_id\": \"YL57xq9U\", \"version_number\": \"v10.4\", \"game_versions\": [\"1.21.11\"], \"loaders\": [\"fabric\"], \"dependencies\": []}";
        GraphicsInstaller.validate(json(good), iris, "iris");
        // A shader version is accepted with the iris loader in place of fabric.
        GraphicsInstaller.validate(json(good.replace("YL57xq9U", "mkUp2111").replace("\"fabric\"", "\"iris\"")), shader, "shader");
        // Each bad record breaks one rule: the wrong project, game version, version id or loader;
        // a required dependency on an unrecognised project; or a dependency with no project id.
        for (String bad : new String[] {good.replace("\"project_id\": \"YL57xq9U\"", "\"project_id\": \"other\""), good.replace("1.21.11", "1.21.10"), good.replace("\"id\": \"irisV196\"", "\"id\": \"other\""),
                good.replace("\"fabric\"", "\"quilt\""), good.replace("[]}", "[{\"project_id\": \"unknown1\", \"dependency_type\": \"required\"}]}"), good.replace("[]}", "[{\"dependency_type\": \"required\"}]}")})
            assertThrows(IOException.class, () -> GraphicsInstaller.validate(json(bad), iris, "iris"), bad);
        assertThrows(IOException.class, () -> GraphicsInstaller.validate(json(good.replace("YL57xq9U", "mkUp2111").replace("v10.4", "10.5")), shader, "shader"));
    }
}
