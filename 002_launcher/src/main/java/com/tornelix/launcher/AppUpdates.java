/*
 * Implements the launcher's self-update: it reads the installed version and sequence from bundled
 * metadata, fetches a signed release envelope from one fixed HTTPS feed, and checks it before
 * anything is downloaded. The intended order is check, then stage, then startHelper. check
 * verifies the Ed25519 signature and the manifest, blocks downgrades and persists the accepted
 * envelope. stage downloads the jar into a cache keyed by its SHA-256 and inspects its contents.
 * startHelper copies the running jar into a fresh job directory and launches it as a separate
 * helper process, which replaces the target jar once it signals readiness.
 */
package com.tornelix.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class AppUpdates {
    /**
     * Upper bound on the downloaded jar size in bytes (64 MiB), enforced against the signed
     * manifest's size field.
     */
    static final int MAX_JAR = 64 * 1024 * 1024;
    /**
     * Upper bound (128 KiB) shared by the fetched feed response, the serialized envelope and the
     * persisted accepted.json.
     */
    static final int MAX_FEED = 128 * 1024;

    /**
     * origin is the feed URI and envelope is the raw signed wrapper; manifest is the decoded
     * payload that verify has already validated, so these accessors assume the fields exist and
     * are well formed.
     */
    record Plan(URI origin, JsonObject envelope, JsonObject manifest) {
        long sequence() { return manifest.get("sequence").getAsLong(); }

        String version() { return manifest.get("version").getAsString(); }

        String sha() { return manifest.get("sha256").getAsString(); }

        long size() { return manifest.get("size").getAsLong(); }
    }

    /**
     * Turns every failed precondition into an IOException whose message is the user-facing text.
     */
    static void require(boolean ok, String text) throws IOException {
        if (!ok) throw new IOException(text);
    }

    static String version() throws Exception {
        return Fileset.text(Fileset.resource("/meta/launcher-version.json"),
                "version");
    }

    static long sequence() throws Exception {
        return Fileset.number(Fileset.resource("/meta/launcher-version.json"),
                "applicationSequence");
    }

    static URI origin() throws Exception {
        return feed(Fileset.text(Fileset.resource("/meta/application-channel.json"), "url"));
    }

    static URI feed(String text) throws Exception {
        URI uri = URI.create(text);
        require("https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null && uri.getPort() == -1
                && uri.getQuery() == null && uri.getFragment() == null
                && uri.getRawPath().equals("/launcher-updates/latest.json"),
                "Некорректный адрес обновлений лаунчера");
        return uri;
    }

    /**
     * Each URI requested through the returned Source is rechecked against the declared feed
     * origin, so manifest-relative downloads cannot move to another host or scheme.
     */
    static Fileset.Source network(URI declared) {
        return uri -> {
            require(Fileset.sameOrigin(declared, uri)
                    && "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && uri.getQuery() == null && uri.getFragment() == null,
                    "Изменился источник обновления лаунчера");
            HttpURLConnection connection =
                    (HttpURLConnection) uri.toURL().openConnection();
            // With redirects disabled, a 3xx response falls through to the non-200 error below
            // instead of being followed to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "TornelixLauncher/0.2.4");
            int status;
            // Any failure before a status arrives, or a non-200 status, disconnects at once,
            // because no stream exists yet whose close would release the connection.
            try {
                status = connection.getResponseCode();
            } catch (Exception e) {
                connection.disconnect();
                throw e;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("Канал лаунчера: HTTP " + status);
            }
            try {
                // Closing the stream also releases the connection.
                return new FilterInputStream(connection.getInputStream()) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            connection.disconnect();
                        }
                    }
                };
            } catch (Exception e) {
                connection.disconnect();
                throw e;
            }
        };
    }

    /**
     * Re-validates the expected feed URI, then verifies the signature over the raw payload bytes
     * before parsing them, so only signed JSON is interpreted.
     */
    static Plan verify(URI expected, JsonObject envelope,
                       PublicKey key) throws Exception {
        feed(expected.toString());
        // Measures the envelope by its re-serialized JSON text, which keeps envelopes loaded from
        // disk to the same limit as fetched ones.
        require(envelope.toString().length() <= MAX_FEED,
                "Слишком большой ответ обновления");
        byte[] data = Base64.getDecoder().decode(envelope.get("payload")
                .getAsString());
        byte[] sign = Base64.getDecoder().decode(envelope.get("signature")
                .getAsString());
        // Ed25519 signatures are always 64 bytes, so any other decoded length is rejected before
        // verification.
        require(data.length <= 65536 && sign.length == 64,
                "Некорректная подпись обновления");
        Signature signature = Signature.getInstance("Ed25519");
        signature.initVerify(key);
        signature.update(data);
        require(signature.verify(sign),
                "Подпись обновления лаунчера не прошла проверку");
        JsonObject payload = JsonParser.parseString(new String(data,
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Pins schema, purpose, updater protocol and Java version, so a release signed for a
        // different mechanism or runtime is refused even when its signature is valid.
        require(payload.get("schema").getAsInt() == 1
                        && payload.get("purpose").getAsString()
                        .equals("tornelix-launcher-self-update")
                        && payload.get("updaterProtocol").getAsInt() == 1
                        && payload.get("java").getAsInt() == 21,
                "Этот выпуск требует другого механизма обновления");
        // The sequence must fit in 1..Integer.MAX_VALUE; it is still read as a long everywhere
        // else.
        require(payload.get("sequence").getAsLong() > 0
                        && payload.get("sequence").getAsLong() <= Integer.MAX_VALUE,
                "Некорректный номер выпуска");
        String version = payload.get("version").getAsString();
        String sha = payload.get("sha256").getAsString();
        long size = payload.get("size").getAsLong();
        // Version must be three dot-separated numbers of at most four digits each, such as 1.2.3;
        // the SHA-256 must be 64 lowercase hex characters.
        require(version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                        && sha.matches("[a-f0-9]{64}") && size > 0
                        && size <= MAX_JAR,
                "Некорректные параметры обновления");
        // The download path is fully determined by the signed hash and version, e.g.
        // files/<sha>/TornelixLauncher-1.2.3.jar, so the url field cannot name an arbitrary file.
        String expectedPath = "files/" + sha + "/TornelixLauncher-"
                + version + ".jar";
        require(payload.get("url").getAsString().equals(expectedPath),
                "Некорректный путь обновления");
        require(payload.get("notes").getAsString().length() <= 1500,
                "Слишком длинное описание обновления");
        // deepCopy detaches the stored envelope from the caller's object, so later edits to the
        // parsed tree do not alter the Plan.
        return new Plan(expected, envelope.deepCopy(), payload);
    }

    /**
     * Compares the first three components numerically rather than as text: "1.10.0" against
     * "1.9.3" compares 10 with 9 and returns a positive value. A part that is not a number throws.
     */
    static int compare(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < 3; i++) {
            int value = Integer.compare(Integer.parseInt(a[i]),
                    Integer.parseInt(b[i]));
            if (value != 0) return value;
        }
        return 0;
    }

    static Plan check(Path data, URI origin, Fileset.Source source,
                      PublicKey key, long installedSequence,
                      String installedVersion) throws Exception {
        JsonObject envelope = Fileset.fetchJson(source, origin.toString(),
                MAX_FEED).getAsJsonObject();
        // Both the sequence and the version must be at least the installed ones; then the boolean
        // == ties them together, so equal sequences require equal versions and a higher sequence
        // requires a different version.
        Plan candidate = verify(origin, envelope, key);
        require(candidate.sequence() >= installedSequence
                        && compare(candidate.version(), installedVersion) >= 0,
                "Канал предлагает устаревший лаунчер");
        // Same sequence must mean same version, and a new sequence a new version.
        require(candidate.sequence() == installedSequence
                        == candidate.version().equals(installedVersion),
                "Номер и версия выпуска не согласованы");
        // accepted.json records the newest envelope already accepted, which lets a later check
        // detect a feed that rolls back or rewrites a release.
        Path accepted = Fileset.safe(data, "launcher-updates/accepted.json");
        if (Files.exists(accepted)) {
            // The stored envelope is re-verified with the same key before its sequence is trusted.
            Plan previous = verify(origin, read(accepted), key);
            require(candidate.sequence() >= previous.sequence(),
                    "Отклонён возврат к старому выпуску лаунчера");
            // Reusing an accepted sequence is allowed only when the payload is byte-identical; the
            // same number with changed contents is rejected.
            require(candidate.sequence() != previous.sequence()
                            || candidate.envelope().get("payload")
                            .equals(previous.envelope().get("payload")),
                    "Состав уже принятого выпуска изменился");
        }
        // The candidate is persisted even when it matches the installed release; null then means
        // that nothing newer exists.
        Fileset.json(accepted, candidate.envelope());
        if (candidate.sequence() <= installedSequence) return null;
        return candidate;
    }

    static JsonObject read(Path file) throws Exception {
        // NOFOLLOW_LINKS makes a symlink fail the regular-file test, and the size check runs
        // before the file is read.
        require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && Files.size(file) <= MAX_FEED,
                "Некорректный файл обновления");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Runs after the hash and size match the signed manifest, and checks that the jar contains the
     * update machinery, matching metadata and the same update public key.
     */
    static void jar(Path file, Plan plan, PublicKey key) throws Exception {
        require(Fileset.valid(file, plan.sha(), "SHA-256", plan.size()),
                "Новый лаунчер повреждён");
        try (ZipFile zip = new ZipFile(file.toFile())) {
            Set<String> entries = new HashSet<>();
            Enumeration<? extends ZipEntry> names = zip.entries();
            while (names.hasMoreElements()) {
                // Set.add returns false for a name already seen, so any duplicated entry name
                // rejects the archive.
                require(entries.add(names.nextElement().getName()),
                        "Повторяющиеся записи в лаунчере");
            }
            require(entries.contains("com/tornelix/launcher/Launcher.class")
                            && entries.contains(
                                    "com/tornelix/launcher/AppUpdateHelper.class"),
                    "В выпуске отсутствует механизм обновления");
            ZipEntry versionEntry = zip.getEntry("meta/launcher-version.json");
            require(versionEntry != null && versionEntry.getSize() < 4096,
                    "Отсутствует версия программы");
            JsonObject version;
            try (InputStream input = zip.getInputStream(versionEntry)) {
                // readNBytes(4097) bounds the amount read independently of the size the entry
                // header declares.
                version = JsonParser.parseString(new String(input.readNBytes(4097),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            }
            require(version.get("version").getAsString().equals(plan.version())
                            && version.get("applicationSequence").getAsLong()
                            == plan.sequence()
                            && version.get("selfUpdateProtocol").getAsInt() == 1
                            && version.get("updateProtocol").getAsInt() == 3,
                    "Версия программы не совпала с подписанным выпуском");
            ZipEntry keyEntry = zip.getEntry("meta/update-public.der");
            require(keyEntry != null && keyEntry.getSize() < 256,
                    "Отсутствует ключ обновлений");
            try (InputStream input = zip.getInputStream(keyEntry)) {
                // Reading at most 257 bytes means an entry longer than the 256-byte limit cannot
                // compare equal to the encoded key.
                require(Arrays.equals(input.readNBytes(257), key.getEncoded()),
                        "Ключ обновления программы изменился");
            }
        }
    }

    static Path stage(Path data, Plan plan, Fileset.Source source,
                      PublicKey key, Consumer<String> phase) throws Exception {
        Path cached = Fileset.safe(data, "launcher-updates/cache/"
                + plan.sha() + ".jar");
        URI url = plan.origin().resolve(plan.manifest().get("url").getAsString());
        Fileset.ensure(source, cached, url, plan.sha(), "SHA-256",
                plan.size(), null, phase);
        // The cached jar is inspected after every ensure call, so a previously cached file still
        // passes through jar().
        jar(cached, plan, key);
        return cached;
    }

    static Path runningJar() throws Exception {
        // Locates the jar this class was loaded from and requires it to be a regular file named
        // TornelixLauncher.jar, so updates run only from the installed launcher.
        Path jar = Path.of(Launcher.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI()).toAbsolutePath().normalize();
        require(Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)
                        && jar.getFileName().toString().equals("TornelixLauncher.jar"),
                "Обновление доступно из установленного лаунчера. Открой обычный ярлык Tornelix.");
        return jar;
    }

    static Path javaBinary(boolean windowed) {
        // On Windows, the windowed flag picks javaw.exe, which starts without a console window;
        // other systems always use bin/java.
        return Path.of(System.getProperty("java.home"), "bin").resolve(
                System.getProperty("os.name").startsWith("Windows")
                        ? (windowed ? "javaw.exe" : "java.exe") : "java");
    }

    static Path startHelper(Path data, Plan plan, Path jar,
                            int resumeMode) throws Exception {
        Path target = runningJar();
        // The staged jar is verified again right before installation, this time against the key
        // returned by ClientUpdates.readKey.
        jar(jar, plan, ClientUpdates.readKey());
        AppUpdateHelper.plain(target);
        AppUpdateHelper.plain(data);
        Path jobs = Fileset.safe(data, "launcher-updates/jobs/"
                + UUID.randomUUID());
        Files.createDirectories(jobs);
        String beforeHash = Fileset.hash(target, "SHA-256");
        Path helper = jobs.resolve("helper.jar");
        // The helper runs from a copy inside the job directory, so it does not execute from the
        // target jar it replaces; the hash comparison confirms that the copy is identical.
        Files.copy(target, helper);
        require(Fileset.hash(helper, "SHA-256").equals(beforeHash),
                "Не удалось подготовить установку");
        // The ticket passes the helper its target path, profile directory, the target's pre-update
        // hash, the parent PID, the resume mode and the signed release.
        JsonObject ticket = new JsonObject();
        ticket.addProperty("target", target.toString());
        ticket.addProperty("profile", data.toAbsolutePath().normalize().toString());
        ticket.addProperty("before", beforeHash);
        ticket.addProperty("parent", ProcessHandle.current().pid());
        ticket.addProperty("resumeMode", resumeMode);
        ticket.addProperty("origin", plan.origin().toString());
        ticket.add("release", plan.envelope());
        Fileset.json(jobs.resolve("ticket.json"), ticket);
        // The helper's combined stdout and stderr go to helper.log in the job directory.
        new ProcessBuilder(javaBinary(true).toString(), "-XX:-UsePerfData",
                "-cp", helper.toString(), AppUpdateHelper.class.getName(),
                jobs.toString()).redirectErrorStream(true)
                .redirectOutput(jobs.resolve("helper.log").toFile()).start();
        // Wait up to 15 seconds for the helper to report readiness or an error.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < deadline) {
            if (Files.exists(jobs.resolve("ready"))) return jobs;
            // The helper reports its state through files in the job directory: a ready file
            // returns the job path, and error.txt becomes the thrown message.
            if (Files.exists(jobs.resolve("error.txt"))) {
                throw new IOException(Files.readString(jobs.resolve("error.txt")));
            }
            Thread.sleep(100);
        }
        throw new IOException("Установщик не запустился. Текущий лаунчер сохранён; "
                + "попробуй ещё раз.");
    }
}
