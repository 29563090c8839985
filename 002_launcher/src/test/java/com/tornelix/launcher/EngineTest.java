/*
 * Drives Engine end to end with fixture sources. prepare installs libraries, assets, mods and
 * options and records installed.json. A second engine then reuses the first folder while every
 * download fails. arguments builds the launch command line. The last test pins the helpers these
 * rest on: library rules, Windows native selection, server address checks and merging of key:value
 * option lines.
 */
package com.tornelix.launcher;

import static com.tornelix.launcher.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Preparing the build, launching it and reusing an installed game, and the rules they rest on. */
class EngineTest {
    @TempDir Path dir;

    @Test void prepareInstallsTheBuildFromTheSourcesAndAReusedFolderNeedsNoNetwork() throws Exception {
        // fetched is shared fixture state, so it is cleared before downloads are counted.
        fetched.clear();
        Engine engine = engine(dir.resolve("first"), null, served(Map.of()));
        engine.prepare(settings(Settings.Graphics.FAST));
        var installed = json(Files.readString(dir.resolve("first/installed.json")));
        assertEquals("0.1.2-atlas", installed.get("client").getAsString());
        assertEquals("1.21.11", installed.get("minecraft").getAsString());
        // options.txt starts with the fast preset's lines in this order.
        assertEquals(List.of("lang:ru_ru", "guiScale:3", "simulationDistance:6", "renderDistance:8"), Files.readAllLines(dir.resolve("first/game/options.txt")));
        assertEquals(List.of("TornelixClient-0.1.2-atlas.jar", "TornelixQuestMap-0.1.2.jar", "fabric-api-0.141.3+1.21.11.jar"), names(dir.resolve("first/game/mods")));
        // Only the Windows x64 natives jar sits beside the main lwjgl jar.
        assertEquals(List.of("lwjgl-3.3.3-natives-windows.jar", "lwjgl-3.3.3.jar"), names(dir.resolve("first/libraries/org/lwjgl/lwjgl/3.3.3")), "no arm64 or Linux natives");
        assertEquals(2, fetched.stream().filter(url -> url.getHost().equals("resources.download.minecraft.net")).distinct().count());
        // Two asset names point to one object, and with both counts at 2, no URL was fetched
        // twice.
        assertEquals(2, fetched.stream().filter(url -> url.getHost().equals("resources.download.minecraft.net")).count(), "two names share one object, fetched once");
        // The loader comes first on the classpath, then the libraries, with the game jar last.
        assertEquals(List.of("fabric-loader-0.18.1.jar", "lwjgl-3.3.3.jar", "lwjgl-3.3.3-natives-windows.jar", "1.21.11.jar"), engine.classpath.stream().map(path -> path.getFileName().toString()).toList());

        // The opener throws on every call, so this prepare can pass only by copying from the first
        // folder.
        Engine reused = engine(dir.resolve("second"), dir.resolve("first"), url -> { throw new IOException("no network"); });
        reused.prepare(settings(Settings.Graphics.FAST));
        assertEquals(Files.readString(dir.resolve("first/assets/indexes/29.json")), Files.readString(dir.resolve("second/assets/indexes/29.json")));

        Files.writeString(dir.resolve("first/game/options.txt"), "renderDistance:20\nlang:en_us\n");
        // With the preset unchanged, the player's edited file is left alone. Switching to
        // BEAUTIFUL rewrites renderDistance to 12 and keeps the player's lang.
        engine.options(Settings.Graphics.FAST);
        assertEquals(List.of("renderDistance:20", "lang:en_us"), Files.readAllLines(dir.resolve("first/game/options.txt")), "a player's own change stays until the preset changes");
        engine.options(Settings.Graphics.BEAUTIFUL);
        assertEquals(List.of("renderDistance:12", "lang:en_us"), Files.readAllLines(dir.resolve("first/game/options.txt")));
    }

    @Test void launchArgumentsComeInOrderAndTheGameStartsOnlyOnWindows() throws Exception {
        Engine engine = engine(dir, null, served(Map.of()));
        engine.classpath.add(dir.resolve("a.jar"));
        engine.classpath.add(dir.resolve("b.jar"));
        Settings settings = settings(Settings.Graphics.FAST);
        // The spaces around the address are trimmed before it becomes the quickPlayMultiplayer
        // value.
        List<String> arguments = engine.arguments(settings, " play.example:25565 ");
        // JVM options come first in this order, with the classpath joined by ';'. Then come the
        // main class and the game arguments, starting with the username.
        assertEquals(List.of("-Xms512M", "-Xmx3072M", "-Dfile.encoding=UTF-8", "-Djava.library.path=" + dir.resolve("natives"), "-Dminecraft.launcher.brand=Tornelix",
            "-Dminecraft.launcher.version=0.2.3-test", "-cp", dir.resolve("a.jar") + ";" + dir.resolve("b.jar"),
            "-Dlog4j.configurationFile=" + dir.resolve("assets/log_configs/client-1.21.2.xml"), "net.fabricmc.loader.impl.launch.knot.KnotClient", "--username", "Mario"), arguments.subList(0, 12));
        assertEquals(List.of("--width", "1280", "--height", "720", "--quickPlayMultiplayer", "play.example:25565"), arguments.subList(arguments.size() - 6, arguments.size()));
        // The uuid is the offline UUID derived from the name.
        assertEquals("--uuid", arguments.get(arguments.indexOf(Settings.offlineUuid("Mario").toString()) - 1));
        assertEquals("msa", arguments.get(arguments.indexOf("--userType") + 1));
        // The argument is wrapped in quotes, with backslash, quote and newline escaped, so C:\x
        // "y" followed by a newline becomes "C:\\x \"y\"\n".
        assertEquals("\"C:\\\\x \\\"y\\\"\\n\"", Engine.quoteArgument("C:\\x \"y\"\n"));
        // A ${...} placeholder with no value throws instead of being passed on.
        assertThrows(IOException.class, () -> Engine.expand(array("--${unknown}"), Map.of(), Map.of(), new ArrayList<>()));
        // The test expects this refusal, so it assumes a machine that is not Windows x64; the
        // message reads "This launcher build is meant for Windows x64."
        IOException refused = assertThrows(IOException.class, () -> engine.launch(settings, "play.example"));
        assertEquals("Эта сборка лаунчера рассчитана на Windows x64.", refused.getMessage());
    }

    static JsonArray array(String value) { JsonArray array = new JsonArray(); array.add(value); return array; }

    @Test void rulesAddressesAndMergedLines() throws Exception {
        // No rules means allowed; otherwise the last matching rule decides, and if no rule matches
        // the library is refused.
        assertTrue(Engine.rules(json("{}"), Map.of()));
        assertFalse(Engine.rules(json("{\"rules\": [{\"action\": \"allow\", \"os\": {\"name\": \"osx\"}}]}"), Map.of()), "no matching rule refuses");
        // These cases are judged as for Windows on x86_64: a windows rule matches, and an arch
        // list such as x86_64|amd64 matches too.
        assertFalse(Engine.rules(json("{\"rules\": [{\"action\": \"allow\"}, {\"action\": \"disallow\", \"os\": {\"name\": \"windows\"}}]}"), Map.of()), "the last match decides");
        assertTrue(Engine.rules(json("{\"rules\": [{\"action\": \"allow\", \"os\": {\"arch\": \"x86_64|amd64\"}}]}"), Map.of()));
        // A feature missing from the map counts as false.
        assertFalse(Engine.rules(json("{\"rules\": [{\"action\": \"allow\", \"features\": {\"has_custom_resolution\": true}}]}"), Map.of()), "a missing feature is false");
        assertTrue(Engine.windowsLibrary(json("{\"name\": \"a:b:1:natives-windows\"}")));
        // Only the plain natives-windows classifier counts; the arm64 and x86 variants do not.
        assertFalse(Engine.windowsLibrary(json("{\"name\": \"a:b:1:natives-windows-arm64\"}")));
        assertFalse(Engine.windowsLibrary(json("{\"name\": \"a:b:1:natives-windows-x86\"}")));
        // A host with an optional port from 1 to 65535 is returned unchanged.
        for (String good : new String[] {"host", "host.example:25565", "203.0.113.10:1", "h:65535"}) assertEquals(good, Engine.address(good));
        // Refused: an empty host, port 0 or 70000, a leading dash, a space, and a 254-character
        // name.
        for (String bad : new String[] {":25565", "host:0", "host:70000", "-host", "ho st", "a".repeat(254)}) assertThrows(IllegalArgumentException.class, () -> Engine.address(bad), bad);
        Path file = dir.resolve("options.txt");
        Files.writeString(file, "a:1\nno separator\nb:2\na:3\n");
        // The first "a" line takes the new value in place, the later duplicate "a:3" is dropped,
        // lines without the separator stay, and the new key "c" is appended at the end.
        Engine.mergeLines(file, Map.of("a", "9"), ':');
        Engine.mergeLines(file, Map.of("c", "4"), ':');
        assertEquals(List.of("a:9", "no separator", "b:2", "c:4"), Files.readAllLines(file));
    }
}
