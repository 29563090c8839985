/*
 * Downloads, verifies and installs signed client mod releases into the game's mods folder, falling
 * back to the bundled pack when no release can be used. run drives the flow: recover replays any
 * unfinished journal, loadActive re-verifies the saved release, the feed is fetched and checked by
 * verify, cache stores the jars, and install applies them. Changes to mods go through transaction,
 * which backs up every touched jar and writes transaction.json before changing anything, so
 * recover can roll back. active.json holds the origin and signed envelope of the installed
 * release, and it is rewritten only after an install succeeds.
 */
package com.tornelix.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class ClientUpdates {
    /**
     * Mod ids a signed manifest may list. A three-file manifest must contain exactly these.
     */
    static final Set<String> LIVE_IDS = Set.of("tornelix_client", "fabric-api", "tornelix_questmap");
    /**
     * Ids treated as owned by the updater when found in mods. Some of them can never appear in a
     * manifest, so jars carrying them are removed whenever they are not expected.
     */
    static final Set<String> MANAGED_IDS = Set.of("tornelix_client", "tornelix-client", "fabric-api", "tornelix_questmap", "tornelix_atlas");
    final Engine engine;
    final PublicKey key;
    /**
     * Stores the origin and raw envelope of the installed release, not the parsed manifest, so
     * every run can verify the signature again.
     */
    final Path active;

    /**
     * Exists only while a transaction is running or after one was interrupted; recover treats its
     * presence as the signal to roll back.
     */
    final Path journal;

    /**
     * Keeps the envelope next to the parsed manifest so the plan can be saved and re-verified;
     * sequence orders releases from the same feed.
     */
    record Plan(URI origin, JsonObject envelope, JsonObject manifest) {
        long sequence() {
            return Fileset.number(manifest, "sequence");
        }
    }

    ClientUpdates(Engine engine) throws Exception {
        this(engine, readKey());
    }

    ClientUpdates(Engine engine, PublicKey key) throws Exception {
        this.engine = engine;
        this.key = key;
        active = Fileset.safe(engine.root, "updates/active.json");
        journal = Fileset.safe(engine.root, "updates/transaction.json");
    }

    /**
     * Reads an X.509-encoded Ed25519 public key from the classpath; if the resource is missing,
     * the constructor fails.
     */
    static PublicKey readKey() throws Exception {
        try (var key = ClientUpdates.class.getResourceAsStream("/meta/update-public.der")) {
            if (key == null) throw new IOException("Ключ проверки обновлений отсутствует");
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key.readAllBytes()));
        }
    }

    static URI feed(String text) throws IOException {
        URI uri;
        try {
            uri = URI.create(text);
        } catch (Exception exception) {
            throw new IOException("Некорректный адрес обновлений");
        }
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getPort() != -1 || uri.getQuery() != null || uri.getFragment() != null
                || !uri.getPath().endsWith("/latest.json")) {
            throw new IOException("Адрес обновлений должен быть HTTPS и оканчиваться на /latest.json");
        }
        return uri;
    }

    Plan verify(URI origin, JsonObject envelope) throws Exception {
        var payload = Base64.getDecoder().decode(Fileset.text(envelope, "payload"));
        var signature = Base64.getDecoder().decode(Fileset.text(envelope, "signature"));
        // Payload is capped at 131072 bytes, and an Ed25519 signature is always 64 bytes.
        if (payload.length > 131072 || signature.length != 64)
            throw new IOException("Некорректный размер подписанного обновления");
        var verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update(payload);
        // The signature covers the raw payload bytes and is checked before parsing, so every
        // manifest field read below comes from signed data.
        if (!verifier.verify(signature)) throw new IOException("Подпись обновления не прошла проверку");
        var manifest = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        // minLauncher must fall in 1..3. How it must relate to the number of files is checked
        // after the loop.
        if (Fileset.number(manifest, "schema") != 1 || Fileset.number(manifest, "sequence") < 1
                || Fileset.number(manifest, "minLauncher") < 1 || Fileset.number(manifest, "minLauncher") > 3
                || !Fileset.text(manifest, "minecraft").equals("1.21.11")
                || !Fileset.text(manifest, "loader").equals("0.18.1"))
            throw new IOException("Обновление требует другую версию лаунчера или Minecraft");
        for (var field : List.of("packVersion", "clientVersion"))
            if (!Fileset.text(manifest, field).matches("[A-Za-z0-9._+-]{1,60}"))
                throw new IOException("Некорректная версия клиента");
        var ids = new HashSet<String>();
        var paths = new HashSet<String>();
        var files = manifest.getAsJsonArray("files");
        if (files.size() != 2 && files.size() != 3)
            throw new IOException("Неожиданный состав обновления");
        for (var value : files) {
            var file = value.getAsJsonObject();
            var id = Fileset.text(file, "id");
            var path = Fileset.text(file, "path");
            var url = Fileset.text(file, "url");
            // "bundle" is reserved for the local entries that files() builds; seeing it in the
            // feed means the manifest is rejected.
            if (file.has("bundle"))
                throw new IOException("Канал содержит служебное поле локального комплекта");
            // Each entry needs a live id, no repeated id, no path that repeats another when
            // lowercased, a jar directly under mods, a lowercase hex sha256, and a size from 1 to
            // 33554432 bytes.
            if (!LIVE_IDS.contains(id) || !ids.add(id)
                    || !paths.add(path.toLowerCase(Locale.ROOT))
                    || !path.matches("mods/[A-Za-z0-9._+-]+\\.jar")
                    || !Fileset.text(file, "sha256").matches("[0-9a-f]{64}")
                    || Fileset.number(file, "size") < 1 || Fileset.number(file, "size") > 33554432)
                throw new IOException("Обновление содержит неподдерживаемый файл");
            // The URL must sit under files/ followed by the entry's own sha256, so the download
            // location is tied to the signed hash.
            if (!url.matches("files/[0-9a-f]{64}/[A-Za-z0-9._+-]+\\.jar")
                    || !url.startsWith("files/" + Fileset.text(file, "sha256") + "/"))
                throw new IOException("Файл обновления находится вне канала");
            Fileset.safe(engine.game, path);
            // The relative URL is resolved against the feed address and must stay on the same
            // origin.
            if (!Fileset.sameOrigin(origin, origin.resolve(url)))
                throw new IOException("Изменён источник обновления");
        }
        // Three files need all live ids and minLauncher exactly 3. Two files must be the client
        // and fabric-api with minLauncher at most 2. For example, two files with minLauncher 3 are
        // rejected.
        if (files.size() == 3
                ? !ids.equals(LIVE_IDS) || Fileset.number(manifest, "minLauncher") != 3
                : !ids.equals(Set.of("tornelix_client", "fabric-api")) || Fileset.number(manifest, "minLauncher") > 2)
            throw new IOException("Неполный состав обновления карты");
        return new Plan(origin, envelope, manifest);
    }

    /**
     * Returns the manifest entries as they are, except that a two-file manifest gets a third,
     * synthetic quest map entry taken from the bundled pack.
     */
    List<JsonObject> files(Plan plan) throws Exception {
        var out = new ArrayList<JsonObject>();
        for (var file : plan.manifest.getAsJsonArray("files")) out.add(file.getAsJsonObject());
        // Two-file manifests take the quest map from the bundled pack.
        if (out.size() == 2) {
            JsonObject client = null;
            JsonObject map = null;
            for (var value : engine.pack.getAsJsonArray("files")) {
                var file = value.getAsJsonObject();
                if (Fileset.text(file, "path").startsWith("mods/TornelixClient-")) client = file;
                if (Fileset.text(file, "path").startsWith("mods/TornelixQuestMap-")) map = file;
            }
            if (client == null || map == null) throw new IOException("В комплекте отсутствует карта заданий");
            // The bundled map is only paired with the exact client jar the pack ships. A client
            // whose hash differs from the pack's client hash is refused.
            for (var file : out)
                if (Fileset.text(file, "id").equals("tornelix_client")
                        && !Fileset.text(file, "sha256").equals(Fileset.text(client, "hash")))
                    throw new IOException(
                            "Для установленного клиента требуется совместимый выпуск карты; прежние файлы сохранены");
            // This entry carries the reserved "bundle" field, which verify forbids in feed data,
            // so cache knows to read it from the classpath and not from the network.
            var bundle = new JsonObject();
            bundle.addProperty("id", "tornelix_questmap");
            bundle.addProperty("path", Fileset.text(map, "path"));
            bundle.addProperty("sha256", Fileset.text(map, "hash"));
            bundle.addProperty("size", Fileset.number(map, "size"));
            bundle.addProperty("bundle", Fileset.text(map, "bundle"));
            out.add(bundle);
        }
        return out;
    }

    /**
     * A network source is rebound to the release's origin; any other engine source is reused
     * unchanged.
     */
    Fileset.Source source(URI origin) {
        return engine.source instanceof Fileset.Network ? new Fileset.Network(origin) : engine.source;
    }

    /**
     * Returns null when nothing was saved. The stored data goes back through feed and verify, so
     * an edited active.json throws and is not installed.
     */
    Plan loadActive() throws Exception {
        if (!Files.exists(active)) return null;
        try (var reader = Files.newBufferedReader(active, StandardCharsets.UTF_8)) {
            var stored = JsonParser.parseReader(reader).getAsJsonObject();
            return verify(feed(Fileset.text(stored, "origin")), stored.getAsJsonObject("envelope"));
        }
    }

    /**
     * Each file goes through Fileset.ensure with its expected hash and size. Bundled entries use a
     * classpath stream, and the rest use the release's resolved URL.
     */
    void cache(Plan plan) throws Exception {
        for (var file : files(plan)) {
            var cached = cachePath(file);
            var destination = Fileset.safe(engine.game, Fileset.text(file, "path"));
            if (file.has("bundle")) {
                Fileset.ensure(uri -> {
                    var input = ClientUpdates.class.getResourceAsStream(Fileset.text(file, "bundle"));
                    if (input == null) throw new IOException("Нет карты в комплекте");
                    return input;
                }, cached, URI.create("bundle:/questmap"), Fileset.text(file, "sha256"), "SHA-256", Fileset.number(file, "size"), destination, engine.log);
            } else {
                Fileset.ensure(source(plan.origin), cached,
                        plan.origin.resolve(Fileset.text(file, "url")), Fileset.text(file, "sha256"),
                        "SHA-256", Fileset.number(file, "size"), destination, engine.log);
            }
            // A jar whose hash matches can still declare a different mod, so the mod id inside the
            // cached jar must equal the manifest id.
            if (!Engine.modId(cached).equals(Fileset.text(file, "id")))
                throw new IOException("В файле обновления другой мод");
        }
    }

    /**
     * Cache files are named by sha256, so releases that share a jar share one cached copy.
     */
    Path cachePath(JsonObject file) throws Exception {
        return Fileset.safe(engine.root, "updates/cache/" + Fileset.text(file, "sha256") + ".jar");
    }

    interface Install {
        void run() throws Exception;
    }

    /**
     * Order matters: recover first, then the saved plan, then an optional newer release from the
     * feed, then installing whichever plan was chosen, with the pack as the last fallback.
     */
    void run(String updateUrl, Install install) throws Exception {
        recover();
        Plan selected = null;
        try {
            selected = loadActive();
        } catch (Exception exception) {
            engine.log.accept("Сохранённое обновление не прошло проверку; проверяем исходную сборку.");
        }
        var plan = selected;
        if (updateUrl != null && !updateUrl.isBlank()) {
            engine.log.accept("Проверяем обновления Рифттерры…");
            try {
                var origin = feed(updateUrl);
                var current = verify(origin, Fileset.fetchJson(source(origin), origin.toString(), 262144)
                        .getAsJsonObject());
                // A lower sequence than the saved one is refused. For example, with 7 saved, a
                // feed returning 6 is rejected and the plan stays at 7. An equal sequence is
                // accepted only with an identical envelope.
                if (plan != null && current.sequence() < plan.sequence())
                    throw new IOException("Канал вернул устаревший выпуск");
                if (plan != null && current.sequence() == plan.sequence() && !current.envelope.equals(plan.envelope))
                    throw new IOException("Повторно использован номер выпуска");
                cache(current);
                plan = current;
            } catch (Exception exception) {
                engine.log.accept("Обновления сейчас недоступны. Используем сохранённую сборку.");
                engine.log.accept("Проверка канала: " + exception.getClass().getSimpleName() + ": "
                        + Objects.toString(exception.getMessage(), "ошибка ответа"));
            }
        }
        // If a newer plan fails, the previously saved plan is installed instead. If the saved plan
        // itself fails, the method throws. With no saved plan, control falls through to the pack.
        if (plan != null) try {
            install(plan);
            return;
        } catch (Exception exception) {
            engine.log.accept("Новое обновление не установлено; восстанавливаем предыдущую сборку. "
                    + exception.getMessage());
            if (selected != null && plan.sequence() != selected.sequence()) {
                install(selected);
                return;
            }
            if (selected != null) throw new IOException(
                    "Не удалось восстановить установленную версию. Проверь интернет и повтори проверку файлов.");
        }
        var expected = new HashSet<String>();
        var changed = false;
        // Pack fallback: any pack file with the wrong hash or size, or any managed jar the pack
        // does not list, marks the mods folder as changed.
        for (var value : engine.pack.getAsJsonArray("files")) {
            var file = value.getAsJsonObject();
            var path = Fileset.text(file, "path");
            expected.add(path);
            changed |= !Fileset.valid(Fileset.safe(engine.game, path), Fileset.text(file, "hash"), "SHA-256",
                    Fileset.number(file, "size"));
        }
        for (var old : managed()) changed |= !expected.contains("mods/" + old.getFileName());
        // The null plan means the transaction saves no release, and active.json is removed
        // afterwards so the next run starts from the pack.
        if (changed) transaction(install, expected, null);
        else install.run();
        Files.deleteIfExists(active);
    }

    /**
     * Caches the plan, then checks whether mods already match it. If they match, only active.json
     * is written. Otherwise a transaction copies the jars in from the cache, removes stray managed
     * jars, and saves the plan only after success.
     */
    void install(Plan plan) throws Exception {
        cache(plan);
        var files = files(plan);
        var expected = new HashSet<String>();
        for (var file : files) expected.add(Fileset.text(file, "path"));
        var changed = false;
        for (var file : files) changed |= !Fileset.valid(Fileset.safe(engine.game, Fileset.text(file, "path")),
                Fileset.text(file, "sha256"), "SHA-256", Fileset.number(file, "size"));
        for (var old : managed()) changed |= !expected.contains("mods/" + old.getFileName());
        // The source given here always throws, so ensure fails with a cache-damaged error in any
        // case where it would need to fetch instead of using the given cache path.
        if (changed) transaction(() -> {
            for (var file : files) {
                var destination = Fileset.safe(engine.game, Fileset.text(file, "path"));
                Fileset.ensure(uri -> {
                    throw new IOException("Кэш обновления повреждён");
                }, destination, URI.create("cache:/release"), Fileset.text(file, "sha256"), "SHA-256",
                        Fileset.number(file, "size"), cachePath(file), engine.log);
            }
            // Removes managed jars outside the plan, such as an older client jar stored under a
            // different file name.
            for (var old : managed()) if (!expected.contains("mods/" + old.getFileName())) Files.delete(old);
        }, expected, plan);
        else Fileset.json(active, Map.of("origin", plan.origin.toString(), "envelope", plan.envelope));
        engine.clientVersion = Fileset.text(plan.manifest, "clientVersion");
        engine.log.accept("Клиент Рифттерры " + engine.clientVersion + " и карта заданий готовы.");
    }

    /**
     * Creates mods if it is missing and returns each managed jar, resolved again through
     * Fileset.safe.
     */
    List<Path> managed() throws Exception {
        var mods = Fileset.safe(engine.game, "mods");
        Files.createDirectories(mods);
        var paths = new ArrayList<Path>();
        try (var stream = Files.list(mods)) {
            for (var path : stream.toList())
                if (isManaged(path)) paths.add(Fileset.safe(engine.game, "mods/" + path.getFileName()));
        }
        return paths;
    }

    /**
     * A file counts as managed if it ends in .jar, compared case-insensitively, and either
     * Engine.modId reports an id from MANAGED_IDS or its name has one of the two prefixes.
     */
    static boolean isManaged(Path path) {
        var name = path.getFileName().toString();
        return name.toLowerCase(Locale.ROOT).endsWith(".jar")
                && (MANAGED_IDS.contains(Engine.modId(path)) || name.startsWith("TornelixClient-")
                || name.startsWith("fabric-api-"));
    }

    /**
     * Backs up every expected path and every current managed jar into a new UUID directory, and
     * writes the journal before install runs, so a crash mid-install leaves the journal for
     * recover on the next run.
     */
    void transaction(Install install, Set<String> expected, Plan plan) throws Exception {
        var id = UUID.randomUUID().toString();
        Files.createDirectories(Fileset.safe(engine.root, "updates/backups/" + id));
        var restore = new JsonArray();
        var paths = new HashSet<String>(expected);
        for (var old : managed()) paths.add("mods/" + old.getFileName());
        var index = 0;
        for (var value : paths) {
            var target = Fileset.safe(engine.game, value);
            var entry = new JsonObject();
            entry.addProperty("path", value);
            var existed = Files.exists(target);
            entry.addProperty("existed", existed);
            if (existed) {
                // Backups are named by a running index, which is the form recover's pattern
                // checks. The hash is compared on both the copy and the target, so a file that
                // changed during the copy is caught.
                var backup = "updates/backups/" + id + "/" + index++ + ".jar";
                var hash = Fileset.hash(target, "SHA-256");
                var backupPath = Fileset.safe(engine.root, backup);
                Files.copy(target, backupPath);
                if (!hash.equals(Fileset.hash(backupPath, "SHA-256"))
                        || !hash.equals(Fileset.hash(target, "SHA-256")))
                    throw new IOException("Резервная копия мода не прошла проверку");
                entry.addProperty("backup", backup);
                entry.addProperty("sha256", hash);
            }
            restore.add(entry);
        }
        var root = new JsonObject();
        root.add("restore", restore);
        // The previous active.json text is kept so recovery can restore it exactly, or delete it
        // if there was none.
        root.addProperty("activeExisted", Files.exists(active));
        if (Files.exists(active)) root.addProperty("previousActive", Files.readString(active, StandardCharsets.UTF_8));
        Fileset.json(journal, root);
        try {
            install.run();
            // The runtime check runs only when the fabric library list is not empty, and its
            // failure also triggers the rollback below.
            if (!engine.fabric.getAsJsonArray("libraries").isEmpty()) engine.checkRuntimeRequirements(false);
            if (plan != null)
                Fileset.json(active, Map.of("origin", plan.origin.toString(), "envelope", plan.envelope));
            // Deleting the journal is the commit point. Any exception before it restores the
            // backups and is rethrown.
            Files.delete(journal);
        } catch (Exception exception) {
            recover();
            throw exception;
        }
    }

    /**
     * Replays the journal: jars that existed are restored from their backups, jars that did not
     * exist are deleted, and active.json is put back. Restore lists of more than 100 entries are
     * refused, and every path is checked before it is used.
     */
    void recover() throws Exception {
        if (!Files.exists(journal)) return;
        engine.log.accept("Восстанавливаем файлы после незавершённого обновления…");
        JsonObject root;
        try (var reader = Files.newBufferedReader(journal, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        var restore = root.getAsJsonArray("restore");
        if (restore.size() > 100) throw new IOException("Некорректный журнал восстановления");
        for (var value : restore) {
            var entry = value.getAsJsonObject();
            var path = Fileset.text(entry, "path");
            // Only a .jar directly under mods is accepted, so a journal entry cannot point at
            // another folder.
            if (!path.startsWith("mods/") || path.substring(5).contains("/")
                    || !path.toLowerCase(Locale.ROOT).endsWith(".jar"))
                throw new IOException("Некорректный путь восстановления");
            var target = Fileset.safe(engine.game, path);
            if (entry.get("existed").getAsBoolean()) {
                var backup = Fileset.text(entry, "backup");
                if (!backup.matches("updates/backups/[a-f0-9-]+/[0-9]+\\.jar"))
                    throw new IOException("Некорректная резервная копия");
                var backupPath = Fileset.safe(engine.root, backup);
                // Entries without a sha256 are restored without a hash check.
                if (entry.has("sha256") && !Fileset.text(entry, "sha256")
                        .equals(Fileset.hash(backupPath, "SHA-256")))
                    throw new IOException("Повреждена резервная копия; восстановление остановлено");
                Fileset.write(target, Files.readAllBytes(backupPath));
            } else Files.deleteIfExists(target);
        }
        if (root.get("activeExisted").getAsBoolean())
            Fileset.write(active, Fileset.text(root, "previousActive").getBytes(StandardCharsets.UTF_8));
        else Files.deleteIfExists(active);
        // The journal is deleted only after every entry has been restored; a failure partway
        // leaves it in place for the next attempt.
        Files.delete(journal);
    }
}
