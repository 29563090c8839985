/*
 * Shared helpers for the launcher tests. The source returned by served answers URLs from local
 * files and records each request. engine builds an Engine with silent callbacks, and settings
 * builds preset Settings. The rest build signed envelopes, zips and mod jars. The fetched list is
 * static and grows across every test that uses served, so a reader of it also sees earlier tests'
 * requests.
 */
package com.tornelix.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers: the stand-in server's files as a Fileset.Source, signing, and small jars. */
final class Fixtures {
    /**
     * Both paths resolve against the process working directory, so the tests must run from the
     * launcher module folder.
     */
    static final Path CONTENT = Path.of("../stubs/server/content"), LOADER = Path.of("../stubs/target/fabric-loader-0.18.1.jar");
    /**
     * Copy-on-write, so adding while another thread iterates the list cannot throw.
     */
    static final List<URI> fetched = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Serves EXTRA by URL, the Fabric loader jar, and the stand-in server's content by host and path; records each URL. */
    static Fileset.Source served(Map<String, Path> extra) {
        return url -> {
            fetched.add(url);
            Path file = extra.containsKey(url.toString()) ? extra.get(url.toString())
                : url.getHost().equals("maven.fabricmc.net") ? LOADER : CONTENT.resolve(url.getHost() + url.getPath());
            // A missing or non-regular file shows up as an IOException worded like an HTTP 404,
            // which is what callers see for any unknown URL.
            if (!Files.isRegularFile(file)) throw new IOException("HTTP 404 " + url);
            return Files.newInputStream(file);
        };
    }

    static Engine engine(Path root, Path reuse, Fileset.Source source) throws Exception {
        // Both callbacks discard their input: log lines, and (done, total) progress.
        return new Engine(root, reuse, source, line -> {}, (done, total) -> {});
    }

    static Settings settings(Settings.Graphics graphics) {
        Settings settings = new Settings();
        settings.nickname = "Mario";
        settings.graphics = graphics;
        return settings;
    }

    static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    static PrivateKey standInKey() throws Exception {
        // Reads a PKCS#8-encoded Ed25519 private key from the shared server folder. The file must
        // exist relative to the working directory.
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of("../stubs/server/release-signing.key"))));
    }

    /** {"payload", "signature"} for PAYLOAD signed with KEY. */
    static JsonObject envelope(PrivateKey key, String payload) throws Exception {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        JsonObject envelope = new JsonObject();
        // Both fields are Base64, and payload holds exactly the UTF-8 bytes that were signed. A
        // verifier must decode payload before checking the signature against it.
        envelope.addProperty("payload", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
        envelope.addProperty("signature", Base64.getEncoder().encodeToString(signature.sign()));
        return envelope;
    }

    /** A zip at FILE holding ENTRIES (name, then content, in turn). */
    static Path zip(Path file, Object... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                // Byte arrays are written as they are; any other value is written as the UTF-8 of
                // its toString. Entries must come in name and content pairs, and an odd count
                // fails when reading entries[i + 1].
                zip.write(entries[i + 1] instanceof byte[] bytes ? bytes : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A mod jar with a fabric.mod.json of ID, VERSION and DEPENDS (a JSON object, or null). */
    static Path mod(Path file, String id, String version, String depends) throws IOException {
        // The values are pasted into the JSON unescaped, so id and version must not contain quotes
        // or backslashes.
        return zip(file, "fabric.mod.json", "{\"id\": \"" + id + "\", \"version\": \"" + version + "\"" + (depends == null ? "" : ", \"depends\": " + depends) + "}");
    }

    static List<String> names(Path folder) throws IOException {
        // Names are sorted so assertions can compare them against fixed lists. The copy into an
        // ArrayList gives callers a list they can change.
        try (var files = Files.list(folder)) { return new ArrayList<>(files.map(file -> file.getFileName().toString()).sorted().toList()); }
    }
}
