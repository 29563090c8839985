/*
 * Provides the launcher's shared file and download helpers. Downloads go through a Source, and the
 * Network source follows redirects only to allowlisted https hosts. ensure streams a download into
 * a temporary file beside the target, checks its size and hex digest, then swaps it in with
 * replace. safe keeps relative paths inside a base directory, and write and json use the same
 * temp-then-move pattern for generated files. Progress goes to the per-thread TRANSFERS callback,
 * and the JSON helpers read bundled resources, size-capped service responses and object fields.
 */
package com.tornelix.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

final class Fileset {
    static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Progress snapshot; total is -1 when the expected size is unknown, because ensure passes its
     * size through unchanged.
     */
    record Transfer(String file, long done, long total, double bytesPerSecond) {}
    /**
     * Inheritable, so a callback set on one thread is also seen by threads it starts afterwards;
     * with no callback set, progress is dropped.
     */
    static final InheritableThreadLocal<Consumer<Transfer>> TRANSFERS = new InheritableThreadLocal<>();
    /**
     * Speed is bytes divided by seconds since started, with elapsed time floored at 1 ms so the
     * first report cannot divide by zero; e.g. 5,000,000 bytes after 2 s gives 2,500,000 bytes per
     * second.
     */
    static void transferred(Path file, long done, long total, long started) {
        var callback = TRANSFERS.get();
        if (callback != null) callback.accept(new Transfer(file.getFileName().toString(), done, total,
                done / Math.max(0.001, (System.nanoTime() - started) / 1_000_000_000.0)));
    }

    interface Source { InputStream open(URI url) throws Exception; }

    /**
     * With the no-argument constructor only the fixed hosts in allowed are reachable; the other
     * constructor also admits one extra https origin.
     */
    static final class Network implements Source {
        private final URI extraOrigin;

        Network() { this.extraOrigin = null; }
        Network(URI extraOrigin) { this.extraOrigin = extraOrigin; }

        /**
         * Each pass requests one URL, so at most six requests are made and five redirects
         * followed; every hop, redirect targets included, is checked again before connecting.
         */
        @Override public InputStream open(URI start) throws Exception {
            var url = start;
            for (int redirects = 0; redirects < 6; redirects++) {
                try {
                    allowed(url);
                } catch (IOException hostError) {
                    // The extra origin is accepted over plain https without credentials
                    if (extraOrigin == null || !sameOrigin(extraOrigin, url)
                            || !"https".equals(url.getScheme()) || url.getUserInfo() != null) throw hostError;
                }
                var connection = (HttpURLConnection) url.toURL().openConnection();
                // Redirects are followed by the loop rather than by HttpURLConnection, so that
                // each Location passes the host check.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(60_000);
                connection.setRequestProperty("User-Agent", "TornelixLauncher/0.2.4 (private server playtest)");
                int status;
                try { status = connection.getResponseCode(); }
                catch (Exception error) { connection.disconnect(); throw error; }
                if (status == 200) {
                    InputStream stream;
                    try { stream = connection.getInputStream(); } catch (Exception error) { connection.disconnect(); throw error; }
                    // The returned stream owns the connection: closing it also disconnects, so
                    // callers must close it.
                    return new FilterInputStream(stream) {
                        @Override public void close() throws IOException {
                            try { super.close(); } finally { connection.disconnect(); }
                        }
                    };
                }
                var location = connection.getHeaderField("Location");
                connection.disconnect();
                // Any status outside 200 and 3xx, e.g. 404 or 500, fails at once.
                if (status < 300 || status >= 400) throw new IOException("Загрузка с " + url.getHost() + ": HTTP " + status);
                if (location == null) throw new IOException("Нет адреса перенаправления");
                // A relative Location value is resolved against the current URL.
                url = url.resolve(location);
            }
            throw new IOException("Слишком много перенаправлений");
        }

        static void allowed(URI url) throws IOException {
            var allowedHosts = Set.of("piston-data.mojang.com", "piston-meta.mojang.com", "launchermeta.mojang.com",
                    "launcher.mojang.com", "resources.download.minecraft.net", "libraries.minecraft.net",
                    "maven.fabricmc.net", "api.modrinth.com", "cdn.modrinth.com");
            // Rejects non-https schemes, embedded credentials, any explicit port (even 443) and
            // hosts outside the set; the host match is exact, so subdomains are not admitted.
            if (!"https".equals(url.getScheme()) || url.getUserInfo() != null || url.getPort() != -1
                    || !allowedHosts.contains(url.getHost())) {
                throw new IOException("Неизвестный источник загрузки");
            }
        }
    }
    /**
     * Ports are compared literally, so a URL with an explicit :443 and one without a port count as
     * different origins.
     */
    static boolean sameOrigin(URI left, URI right) {
        return Objects.equals(left.getScheme(), right.getScheme()) && Objects.equals(left.getHost(), right.getHost())
                && left.getPort() == right.getPort();
    }

    /**
     * Returns an absolute path strictly inside base; e.g. "mods/../../x" normalizes to outside the
     * root and fails, as does a path equal to the root itself.
     */
    static Path safe(Path base, String relativePath) throws IOException {
        if (relativePath == null || relativePath.isBlank() || relativePath.contains("\\")
                || relativePath.contains(":") || relativePath.startsWith("/")) {
            throw new IOException("Некорректный путь файла");
        }
        var root = base.toAbsolutePath().normalize();
        var path = root.resolve(relativePath).normalize();
        if (path.equals(root) || !path.startsWith(root)) throw new IOException("Путь за пределами сборки");
        // Walks from the result up to and including the root and refuses if any level is a
        // symbolic link, so a link cannot send writes outside base.
        for (var cursor = path; cursor != null && cursor.startsWith(root); cursor = cursor.getParent()) {
            if (Files.isSymbolicLink(cursor)) throw new IOException("Ссылка вместо файла сборки: " + cursor.getFileName());
        }
        return path;
    }

    /**
     * Reads in 128 KiB chunks, checks for interruption between chunks, and returns lowercase hex.
     */
    static String hash(Path file, String algorithm) throws Exception {
        var digest = MessageDigest.getInstance(algorithm);
        try (var input = Files.newInputStream(file)) {
            var buffer = new byte[1 << 17];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Остановлено");
                digest.update(buffer, 0, count);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * A negative expectedSize skips the size check; size is compared before hashing, so a wrongly
     * sized file is rejected without being read, and a symbolic link never counts as valid.
     */
    static boolean valid(Path file, String hash, String algorithm, long expectedSize) throws Exception {
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && (expectedSize < 0 || Files.size(file) == expectedSize)
                && hash(file, algorithm).equalsIgnoreCase(hash);
    }

    /**
     * Falls back to a plain replacing move when the file system cannot move atomically.
     */
    static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void write(Path target, byte[] content) throws IOException {
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target's directory so the move stays on one file system;
        // after a successful move, deleteIfExists finds nothing.
        var temporary = Files.createTempFile(target.getParent(), "rift-write-", ".tmp");
        try { Files.write(temporary, content); replace(temporary, target); }
        finally { Files.deleteIfExists(temporary); }
    }

    static void json(Path target, Object value) throws IOException {
        write(target, JSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Resolved through Class.getResourceAsStream, so the name is relative to this class's package
     * unless it starts with a slash.
     */
    static JsonObject resource(String name) throws IOException {
        try (var input = Fileset.class.getResourceAsStream(name)) {
            if (input == null) throw new IOException("В комплекте отсутствует " + name);
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static JsonElement fetchJson(Source source, String url, int maxBytes) throws Exception {
        try (var input = source.open(URI.create(url))) {
            // Reading one byte past the limit tells a response of exactly maxBytes apart from a
            // longer one.
            var data = input.readNBytes(maxBytes + 1);
            if (data.length > maxBytes) throw new IOException("Слишком большой ответ сервиса");
            return JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns at once if target already matches the hash. Otherwise it fills a temporary file from
     * cachedCopy when that copy is valid, or from source, then verifies it and moves it into
     * place; the temporary file is always removed.
     */
    static void ensure(Source source, Path target, URI url, String hash, String algorithm,
                       long size, Path cachedCopy, Consumer<String> log) throws Exception {
        // Only hex strings of 40, 64 or 128 characters are accepted, the lengths of SHA-1, SHA-256
        // and SHA-512 digests.
        if (hash == null || !hash.matches("[a-fA-F0-9]{40}|[a-fA-F0-9]{64}|[a-fA-F0-9]{128}"))
            throw new IOException("Не задана контрольная сумма");
        if (valid(target, hash, algorithm, size)) return;
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Остановлено");
        Files.createDirectories(target.getParent());
        var temporary = Files.createTempFile(target.getParent(), "rift-download-", ".part");
        try {
            if (cachedCopy != null && valid(cachedCopy, hash, algorithm, size)) {
                Files.copy(cachedCopy, temporary, StandardCopyOption.REPLACE_EXISTING);
                log.accept("Из установленной игры: " + target.getFileName());
            } else {
                log.accept("Загрузка: " + target.getFileName());
                try (var input = source.open(url); var output = Files.newOutputStream(temporary)) {
                    var buffer = new byte[1 << 17]; long done = 0;
                    long started = System.nanoTime(), lastReport = 0;
                    transferred(target, 0, size, started);
                    for (int count; (count = input.read(buffer)) != -1;) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Остановлено");
                        done += count;
                        // Without a known size, downloads are capped at 1 GiB
                        if (done > (size < 0 ? 1 << 30 : size)) throw new IOException("Размер загружаемого файла не совпал");
                        output.write(buffer, 0, count);
                        var now = System.nanoTime();
                        // Progress is reported at most every 200 ms (200,000,000 ns), plus once at
                        // the start and once at the end.
                        if (now - lastReport > 200_000_000) { transferred(target, done, size, started); lastReport = now; }
                    }
                    transferred(target, done, size, started);
                }
            }
            // The temporary file is verified again even when it came from a cached copy, so target
            // is only replaced by matching content.
            if (!valid(temporary, hash, algorithm, size)) throw new IOException("Контрольная сумма не совпала: " + target.getFileName());
            replace(temporary, target);
        } finally { Files.deleteIfExists(temporary); }
    }

    static String text(JsonObject object, String name) { return object.get(name).getAsString(); }
    static long number(JsonObject object, String name) { return object.get(name).getAsLong(); }
    /**
     * Returns false when the array is absent; elements are compared as strings.
     */
    static boolean arrayHas(JsonObject object, String arrayName, String value) {
        if (!object.has(arrayName)) return false;
        for (var item : object.getAsJsonArray(arrayName)) if (item.getAsString().equals(value)) return true;
        return false;
    }
}
