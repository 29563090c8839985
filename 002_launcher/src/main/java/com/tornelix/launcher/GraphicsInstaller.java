/*
 * Installs the graphics mods and shader pack pinned under "graphics" in the pack, or turns shaders
 * off. version resolves each pinned entry to Modrinth version metadata, caches it on disk and
 * checks it with validate. artifact downloads the primary file into the download cache and checks
 * it. apply fetches all three artifacts before changing the game directory, copies them into mods
 * and shaderpacks through install, removes other iris or sodium jars, and updates iris.properties.
 */
package com.tornelix.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

final class GraphicsInstaller {
    private final Engine engine;
    GraphicsInstaller(Engine engine) { this.engine = engine; }

    /**
     * The entry pins either a version id ("version") or a version number ("version_number"); the
     * value must pass a character check before it becomes part of the cache file name.
     */
    JsonObject version(String loader) throws Exception {
        var entry = engine.pack.getAsJsonObject("graphics").getAsJsonObject(loader);
        var project = Fileset.text(entry, "project");
        var versionId = entry.has("version") ? Fileset.text(entry, "version") : Fileset.text(entry, "version_number");
        if (!versionId.matches("[a-zA-Z0-9._+-]+")) throw new IOException("Некорректная версия графики");
        var metadataPath = Fileset.safe(engine.root, "cache/metadata/" + loader + "-" + versionId + ".json");
        JsonObject metadata = null;
        // An unreadable cache file is ignored, and the metadata is fetched again.
        if (Files.exists(metadataPath)) {
            try (var reader = Files.newBufferedReader(metadataPath, StandardCharsets.UTF_8)) {
                metadata = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception corrupt) {}
        }
        if (metadata == null) {
            if (!entry.has("version")) {
                // With only a version number, the project's version list (capped at 16 MiB) is
                // searched for that number, with a leading v or V stripped, listing game version
                // 1.21.11; e.g. "v5.0" matches a pinned "5.0".
                var list = Fileset.fetchJson(engine.source, "https://api.modrinth.com/v2/project/" + project + "/version",
                        16 << 20).getAsJsonArray();
                for (var item : list) {
                    var candidate = item.getAsJsonObject();
                    if (Fileset.text(candidate, "version_number").replaceFirst("^[vV]", "").equals(versionId)
                            && Fileset.arrayHas(candidate, "game_versions", "1.21.11")) {
                        metadata = candidate; break;
                    }
                }
                if (metadata == null) throw new IOException("MakeUp " + versionId
                        + " для 1.21.11 не найден. Выбери режим без шейдеров.");
            } else {
                metadata = Fileset.fetchJson(engine.source, "https://api.modrinth.com/v2/version/" + versionId, 2 << 20)
                        .getAsJsonObject();
            }
            // Checked before it is written to the cache and again below, so cached metadata that
            // no longer fits the pack is also rejected.
            validate(metadata, entry, loader);
            Fileset.json(metadataPath, metadata);
        }
        validate(metadata, entry, loader);
        return metadata;
    }

    static void validate(JsonObject metadata, JsonObject constraints, String loader) throws IOException {
        if (!Fileset.text(metadata, "project_id").equals(Fileset.text(constraints, "project"))
                || !Fileset.arrayHas(metadata, "game_versions", "1.21.11")) {
            throw new IOException("Версия графики не подходит для этой сборки");
        }
        if (constraints.has("version") && !Fileset.text(metadata, "id").equals(Fileset.text(constraints, "version"))) {
            throw new IOException("Загружена другая версия мода");
        }
        if (constraints.has("version_number")
                && !Fileset.text(metadata, "version_number").replaceFirst("^[vV]", "")
                .equals(Fileset.text(constraints, "version_number"))) {
            throw new IOException("Загружена другая версия шейдеров");
        }
        // Shader packs need no fabric loader entry; mods do.
        if (!"shader".equals(loader) && !Fileset.arrayHas(metadata, "loaders", "fabric"))
            throw new IOException("Нужна версия для Fabric");
        if (metadata.has("dependencies")) for (var item : metadata.getAsJsonArray("dependencies")) {
            var dependency = item.getAsJsonObject();
            if (!"required".equals(Fileset.text(dependency, "dependency_type"))) continue;
            // A required dependency with no project id is checked as an empty string, so it is
            // rejected.
            var projectId = dependency.has("project_id") && !dependency.get("project_id").isJsonNull()
                    ? Fileset.text(dependency, "project_id") : "";
            // Only the known required projects are allowed
            if (!Set.of("YL57xq9U", "AANobbMI", "P7dR8mSH").contains(projectId))
                throw new IOException("У графики есть дополнительная обязательная зависимость. Нужна проверка новой сборки.");
        }
    }

    Path artifact(String loader) throws Exception {
        var metadata = version(loader);
        JsonObject primary = null;
        // The first file is kept as a fallback, and a later file flagged primary replaces it.
        for (var item : metadata.getAsJsonArray("files")) {
            var file = item.getAsJsonObject();
            if (primary == null || file.get("primary").getAsBoolean()) primary = file;
        }
        if (primary == null) throw new IOException("Нет файла графики");
        var fileName = Fileset.text(primary, "filename");
        var extension = "shader".equals(loader) ? ".zip" : ".jar";
        if (!fileName.matches("[A-Za-z0-9_.+() -]+") || !fileName.endsWith(extension))
            throw new IOException("Неожиданное имя файла графики");
        var sha512 = Fileset.text(primary.getAsJsonObject("hashes"), "sha512");
        // The cache name is the first 16 characters of the SHA-512 digest, a dash, then the file
        // name; apply strips this prefix by taking the name from index 17.
        var path = Fileset.safe(engine.root, "cache/downloads/" + sha512.substring(0, 16) + "-" + fileName);
        Fileset.ensure(engine.source, path, URI.create(Fileset.text(primary, "url")), sha512, "SHA-512",
                Fileset.number(primary, "size"), null, engine.log);
        // For mods, Engine.modId of the file must equal the loader key, e.g. "iris"; a shader pack
        // must instead contain shaders/shaders.properties.
        if (!"shader".equals(loader) && !Engine.modId(path).equals(loader))
            throw new IOException("Внутри файла другой мод");
        if ("shader".equals(loader)) {
            try (var zip = new ZipFile(path.toFile())) {
                if (zip.getEntry("shaders/shaders.properties") == null)
                    throw new IOException("Некорректный shader pack");
            }
        }
        return path;
    }

    void apply(Settings.Graphics mode) throws Exception {
        var config = Fileset.safe(engine.game, "config/iris.properties");
        // Turning shaders off only edits an existing config, and it removes every iris or sodium
        // jar because the keep set is empty.
        if (!mode.shaders) {
            if (Files.exists(config)) Engine.mergeLines(config, Map.of("enableShaders", "false"), '=');
            removeOtherVersions(Set.of());
            return;
        }
        var iris = artifact("iris");
        var sodium = artifact("sodium");
        var shaders = artifact("shader");
        var installed = new HashSet<String>();
        for (var mod : List.of(iris, sodium)) {
            // Strip the 16-character hash prefix and its dash from the cached name
            var fileName = mod.getFileName().toString().substring(17);
            var target = Fileset.safe(engine.game, "mods/" + fileName);
            installed.add(fileName);
            install(mod, target);
        }
        // Runs after both mods are installed, so only their current file names are kept.
        removeOtherVersions(installed);
        var shaderName = shaders.getFileName().toString().substring(17);
        install(shaders, Fileset.safe(engine.game, "shaderpacks/" + shaderName));
        Engine.mergeLines(config, Map.of("enableShaders", "true", "shaderPack", shaderName), '=');
    }

    /**
     * Copies a cached file to target unless target already has the same SHA-256 content and size;
     * a differing target is backed up first.
     */
    void install(Path cached, Path target) throws Exception {
        var digest = Fileset.hash(cached, "SHA-256");
        var size = Files.size(cached);
        if (Fileset.valid(target, digest, "SHA-256", size)) return;
        if (Files.exists(target)) engine.backup(target);
        // This source throws on any open, so ensure can only copy from cached, which passes
        // because its digest and size were just computed from it.
        Fileset.ensure(uri -> { throw new IOException("Файл кэша недоступен"); }, target, URI.create("cache:/graphics"),
                digest, "SHA-256", size, cached, engine.log);
    }

    void removeOtherVersions(Set<String> keep) throws Exception {
        var mods = Fileset.safe(engine.game, "mods");
        Files.createDirectories(mods);
        try (var stream = Files.list(mods)) {
            // Only jars whose Engine.modId is iris or sodium are backed up and deleted; other mods
            // are left alone.
            for (var file : stream.toList()) {
                var name = file.getFileName().toString();
                if (!name.endsWith(".jar") || keep.contains(name)) continue;
                var id = Engine.modId(file);
                if (!Set.of("iris", "sodium").contains(id)) continue;
                engine.backup(file);
                Files.delete(file);
            }
        }
    }
}
