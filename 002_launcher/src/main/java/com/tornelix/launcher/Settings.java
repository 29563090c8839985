/*
 * Holds the launcher's per-user settings and stores them as launcher.properties in the game
 * directory. read starts from field defaults and the update URL from the embedded
 * /meta/update-channel.json, then overlays stored values. It clamps memory and falls back to
 * defaults on an unparsable number or an unknown graphics name. save validates the nickname and
 * server before writing. offlineUuid derives a stable player UUID from the validated nickname.
 */
package com.tornelix.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.StreamSupport;

final class Settings {
    /**
     * name() is what gets stored in the properties file, while toString returns the title for
     * display.
     */
    enum Graphics {
        FAST("Без шейдеров · 8 чанков", false, 8),
        BALANCED("Шейдеры · 10 чанков", true, 10),
        BEAUTIFUL("Шейдеры · 12 чанков", true, 12);

        final String title; final boolean shaders; final int distance;
        Graphics(String title, boolean shaders, int distance) { this.title = title; this.shaders = shaders; this.distance = distance; }
        @Override public String toString() { return title; }
    }

    /**
     * These initial values apply whenever the properties file or a key is absent.
     */
    String nickname = "";
    String server = "203.0.113.10:25565";
    String reuse = "";
    String updateUrl = "";
    int memory = 3072;
    Graphics graphics = Graphics.FAST;

    static Settings read(Path game) throws IOException {
        Settings settings = new Settings();
        /* Канал обновлений берется из встроенного update-channel.json; сохраненный
           адрес из его списка replaces заменяется рабочим каналом. */
        var channel = Fileset.resource("/meta/update-channel.json");
        // The embedded channel URL is the default update URL even when no properties file exists.
        String live = Fileset.text(channel, "url");
        settings.updateUrl = live;
        Path file = game.resolve("launcher.properties");
        if (!Files.exists(file)) return settings;
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) { properties.load(input); }
        settings.nickname = properties.getProperty("nickname", settings.nickname);
        settings.server = properties.getProperty("server", settings.server);
        settings.reuse = properties.getProperty("reuse", settings.reuse);
        settings.updateUrl = properties.getProperty("updateUrl", settings.updateUrl);
        // A stored URL equal to any entry of "replaces" is reset to the live URL; a stored URL not
        // in that list is kept as is.
        if (channel.has("replaces") && StreamSupport.stream(channel.getAsJsonArray("replaces").spliterator(), false)
            .anyMatch(old -> settings.updateUrl.equals(old.getAsString()))) settings.updateUrl = live;
        // For example, "1024" becomes 2048 and "10000" becomes 8192, while "abc" keeps 3072.
        try { settings.memory = Math.clamp(Integer.parseInt(properties.getProperty("memory", "3072")), 2048, 8192); }
        catch (NumberFormatException ignored) {}
        // valueOf is case-sensitive, so "fast" or any unknown name leaves FAST.
        try { settings.graphics = Graphics.valueOf(properties.getProperty("graphics", Graphics.FAST.name())); }
        catch (IllegalArgumentException ignored) {}
        return settings;
    }

    /**
     * Returns the input unchanged or throws; null is rejected too.
     */
    static String nickname(String nickname) {
        if (nickname == null || !nickname.matches("[A-Za-z0-9_]{3,16}")) throw new IllegalArgumentException("Ник: 3–16 латинских букв, цифр или _. Сохрани прежнее написание ника.");
        return nickname;
    }

    void save(Path game) throws IOException {
        // Both checks run first, so invalid settings throw before the file is touched.
        nickname(nickname); Engine.address(server);
        Properties properties = new Properties();
        properties.setProperty("nickname", nickname); properties.setProperty("memory", Integer.toString(memory));
        properties.setProperty("graphics", graphics.name()); properties.setProperty("server", server);
        properties.setProperty("reuse", reuse);
        properties.setProperty("updateUrl", updateUrl);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        properties.store(output, "Tornelix Launcher; no passwords");
        Fileset.write(game.resolve("launcher.properties"), output.toByteArray());
    }

    /**
     * A name-based UUID from "OfflinePlayer:" plus the nickname: the same spelling always gives
     * the same UUID, while different casing gives a different one.
     */
    static UUID offlineUuid(String nickname) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nickname(nickname)).getBytes(StandardCharsets.UTF_8)); }
}
