/*
 * Checks how Settings reads, clamps and validates launcher.properties, and how a new Launcher
 * window shows those values. The saved helper overwrites a single properties file in the temporary
 * folder, so each call replaces the previous contents.
 */
package com.tornelix.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window opens with the saved settings or the defaults, and the settings rules. */
class SettingsTest {
    @TempDir Path dir;

    Settings saved(String properties) throws Exception {
        Files.writeString(dir.resolve("launcher.properties"), properties);
        return Settings.read(dir);
    }

    @Test void windowOpensWithTheSavedSettingsOrTheDefaults() throws Exception {
        Launcher fresh = new Launcher(dir.resolve("new"));
        // A folder with no properties file gives an empty name, the default server and memory
        // index 1.
        assertEquals("", fresh.name.getText());
        assertEquals("203.0.113.10:25565", fresh.server.getText());
        assertEquals(1, fresh.memory.getSelectedIndex());
        assertEquals("https://updates.tornelix.example/client/latest.json", fresh.settings.updateUrl);
        saved("nickname=Mario\nserver=play.example\nmemory=6144\ngraphics=BEAUTIFUL\nreuse=/games/mc\n");
        Launcher launcher = new Launcher(dir);
        assertEquals("Mario", launcher.name.getText());
        assertEquals("play.example", launcher.server.getText());
        // 6144 MB selects index 3 of the memory choices.
        assertEquals(3, launcher.memory.getSelectedIndex());
        assertEquals(Settings.Graphics.BEAUTIFUL, launcher.graphics.getSelectedItem());
        assertEquals("Источник: /games/mc", launcher.reuseInfo.getText());
        saved("memory=5000\n");
        // 5000 MB passes reading but is not one of the offered sizes, so the list falls back to
        // index 1, the 3 GB entry.
        assertEquals(1, new Launcher(dir).memory.getSelectedIndex(), "a memory size not offered shows 3 GB");
    }

    @Test void savedValuesAreCheckedAndClamped() throws Exception {
        // Memory is clamped: 16000 becomes 8192 and 1024 becomes 2048, and text that is not a
        // number gives 3072.
        assertEquals(8192, saved("memory=16000").memory);
        assertEquals(2048, saved("memory=1024").memory);
        assertEquals(3072, saved("memory=lots").memory);
        // Graphics names match case-sensitively, so balanced is unknown and falls back to FAST.
        assertEquals(Settings.Graphics.FAST, saved("graphics=balanced").graphics);
        assertEquals(Settings.Graphics.BALANCED, saved("graphics=BALANCED").graphics);
        assertEquals("https://mirror.example/latest.json", saved("updateUrl=https://mirror.example/latest.json").updateUrl);
        // A custom update URL is kept, but one on the replaced channel host is swapped for the
        // default.
        assertEquals("https://updates.tornelix.example/client/latest.json", saved("updateUrl=https://old.tornelix.example/client/latest.json").updateUrl, "a replaced channel gives way");
        // Nicknames of two or seventeen characters, non-Latin letters, punctuation and null are
        // all refused; letters, digits and underscore pass.
        for (String bad : new String[] {"ab", "a".repeat(17), "Марио", "Mario!", null}) assertThrows(IllegalArgumentException.class, () -> Settings.nickname(bad));
        assertEquals("Mario_1", Settings.nickname("Mario_1"));
        // The offline UUID depends on the exact case of the name.
        assertNotEquals(Settings.offlineUuid("Mario"), Settings.offlineUuid("mario"));
        Settings settings = Settings.read(dir.resolve("empty"));
        settings.nickname = "x";
        // save validates before it writes: a bad nickname, or port 0 in the server, throws and
        // leaves no file behind.
        assertThrows(IllegalArgumentException.class, () -> settings.save(dir.resolve("empty")));
        settings.nickname = "Mario";
        settings.server = "host:0";
        assertThrows(IllegalArgumentException.class, () -> settings.save(dir.resolve("empty")));
        assertFalse(Files.exists(dir.resolve("empty/launcher.properties")), "nothing is saved");
        settings.server = "host:25566";
        settings.save(dir.resolve("empty"));
        assertEquals("host:25566", Settings.read(dir.resolve("empty")).server);
    }
}
