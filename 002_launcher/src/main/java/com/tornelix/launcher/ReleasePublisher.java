/*
 * Builds a signed release manifest from the client and quest-map mod JARs, plus a Fabric API JAR
 * copied out of the launcher's own resources, and lays each JAR out under files/<sha256>/ in the
 * output directory. The manifest JSON is serialized once to bytes. Those bytes are signed with the
 * given Ed25519 private key, checked against the key returned by ClientUpdates.readKey, and
 * written to latest.json as a base64 payload and signature. A separate three-argument keygen mode
 * writes a new Ed25519 key pair and returns. The temporary directory holding the extracted Fabric
 * API is removed in a finally block, whether or not the release succeeds.
 */
package com.tornelix.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Собирает подписанный манифест релиза latest.json и раскладывает файлы модов
 * по каталогам с их хэшами; режим keygen создает пару ключей Ed25519.
 */
public final class ReleasePublisher {
    /**
     * Two call forms: "keygen PRIVATE PUBLIC" with exactly three arguments, or six positional
     * release arguments; any other count fails the check at 42.
     */
    public static void main(String[] argument) throws Exception {
        /* Одноразовое создание пары ключей Ed25519. */
        if (argument.length == 3 && argument[0].equals("keygen")) {
            Path privateKey = Path.of(argument[1]), publicKey = Path.of(argument[2]);
            // Refuses to overwrite either file, so rerunning keygen cannot replace a private key
            // that releases are already signed with.
            if (Files.exists(privateKey) || Files.exists(publicKey)) throw new IllegalArgumentException("Signing key already exists");
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            // The private key's encoding is PKCS#8, the same format that the release path reads
            // back with PKCS8EncodedKeySpec.
            Fileset.write(privateKey, pair.getPrivate().getEncoded());
            Fileset.write(publicKey, pair.getPublic().getEncoded());
            System.out.println("Signing key created; keep the private file in the owner package.");
            return;
        }
        if (argument.length != 6) throw new IllegalArgumentException("Usage: PRIVATE_KEY OUTPUT_DIRECTORY CLIENT_JAR QUESTMAP_JAR SEQUENCE PACK_VERSION");
        Path privateKey = Path.of(argument[0]), output = Path.of(argument[1]), clientJar = Path.of(argument[2]), questMapJar = Path.of(argument[3]);
        long sequence = Long.parseLong(argument[4]);
        String version = argument[5];
        // Sequence must be at least 1, and the version must be 1 to 60 characters from the allowed
        // set; for example "2.0.1" passes and "2.0 beta" fails on the space.
        if (sequence < 1 || !version.matches("[a-zA-Z0-9._+-]{1,60}")) throw new IllegalArgumentException("Invalid version / sequence");
        // Checking mod ids before any output is written rejects swapped or wrong JAR arguments
        // early.
        if (!Engine.modId(clientJar).equals("tornelix_client")) throw new IllegalArgumentException("Expected TornelixClient JAR");
        if (!Engine.modId(questMapJar).equals("tornelix_questmap")) throw new IllegalArgumentException("Expected TornelixQuestMap JAR");
        String clientVersion;
        /* Версии берутся из fabric.mod.json. */
        try (ZipFile zip = new ZipFile(clientJar.toFile()); InputStream stream = zip.getInputStream(zip.getEntry("fabric.mod.json"))) {
            // Only the first 1 MiB of fabric.mod.json is read before parsing its "version" string.
            clientVersion = JsonParser.parseString(new String(stream.readNBytes(1024 * 1024), StandardCharsets.UTF_8))
                .getAsJsonObject().get("version").getAsString();
        }
        String mapVersion;
        try (ZipFile zip = new ZipFile(questMapJar.toFile()); InputStream stream = zip.getInputStream(zip.getEntry("fabric.mod.json"))) {
            mapVersion = JsonParser.parseString(new String(stream.readNBytes(1024 * 1024), StandardCharsets.UTF_8))
                .getAsJsonObject().get("version").getAsString();
        }
        JsonObject release = new JsonObject();
        release.addProperty("schema", 1);
        release.addProperty("sequence", sequence);
        release.addProperty("packVersion", version);
        release.addProperty("clientVersion", clientVersion);
        release.addProperty("questMapVersion", mapVersion);
        release.addProperty("minecraft", "1.21.11");
        release.addProperty("loader", "0.18.1");
        release.addProperty("minLauncher", 3);
        JsonArray files = new JsonArray();
        Path temporary = Files.createTempDirectory("tornelix-release-");
        try {
            /* Fabric API берется из встроенного пакета /meta/pack.json. */
            JsonObject embedded = Fileset.resource("/meta/pack.json");
            Path fabricApi = temporary.resolve("fabric-api.jar");
            // Every embedded entry whose path contains "fabric-api" has its bundle resource copied
            // to fabric-api.jar in the temporary directory.
            for (JsonElement element : embedded.getAsJsonArray("files")) {
                JsonObject file = element.getAsJsonObject();
                if (Fileset.text(file, "path").contains("fabric-api")) {
                    try (InputStream stream = ReleasePublisher.class.getResourceAsStream(Fileset.text(file, "bundle"))) {
                        Files.copy(stream, fabricApi);
                    }
                }
            }
            // The files array keeps this order: client, Fabric API, quest map.
            for (Path jar : List.of(clientJar, fabricApi, questMapJar)) {
                String id = Engine.modId(jar); String hash = Fileset.hash(jar, "SHA-256");
                /* Имена файлов строятся по версиям из fabric.mod.json. */
                String fileName = (id.equals("tornelix_client") ? "TornelixClient-" + clientVersion
                    : id.equals("tornelix_questmap") ? "TornelixQuestMap-" + mapVersion : "fabric-api-0.141.3+1.21.11") + ".jar";
                // Rejects versions that yield unusable names; for example, client version "1.0
                // beta" gives "TornelixClient-1.0 beta.jar", which fails on the space.
                if (!fileName.matches("[A-Za-z0-9._+-]+\\.jar")) throw new IllegalArgumentException("Unsupported mod version in filename");
                // The hash makes up the directory, so different contents never share a URL, for
                // example files/<hash>/TornelixClient-1.2.0.jar.
                String url = "files/" + hash + "/" + fileName;
                // REPLACE_EXISTING lets a rerun overwrite a file at the same hash path, which by
                // construction has the same content.
                Path target = Fileset.safe(output, url); Files.createDirectories(target.getParent()); Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                JsonObject entry = new JsonObject();
                // The client installs the file at mods/<fileName>, and size is taken from the
                // source JAR that was hashed.
                entry.addProperty("id", id); entry.addProperty("path", "mods/" + fileName); entry.addProperty("url", url); entry.addProperty("sha256", hash); entry.addProperty("size", Files.size(jar));
                files.add(entry);
            }
            release.add("files", files);
            // These exact bytes are signed, verified and base64-encoded, so the signature covers
            // precisely the payload that is published.
            byte[] payload = Fileset.JSON.toJson(release).getBytes(StandardCharsets.UTF_8);
            PrivateKey signingKey = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKey)));
            Signature signature = Signature.getInstance("Ed25519"); signature.initSign(signingKey); signature.update(payload); byte[] sign = signature.sign();
            // Verifying the fresh signature with the key from ClientUpdates.readKey stops the
            // release when the supplied private key does not pair with it.
            Signature verifier = Signature.getInstance("Ed25519"); verifier.initVerify(ClientUpdates.readKey()); verifier.update(payload);
            if (!verifier.verify(sign)) throw new IllegalArgumentException("Signing key does not match the existing trusted Tornelix key");
            JsonObject latest = new JsonObject();
            latest.addProperty("payload", Base64.getEncoder().encodeToString(payload)); latest.addProperty("signature", Base64.getEncoder().encodeToString(sign));
            // latest.json is written only after verification passes, but the JAR copies under
            // files/ already exist by then.
            Fileset.json(output.resolve("latest.json"), latest);
            System.out.println("Release prepared: " + version + ", sequence " + sequence + ", client " + clientVersion);
        } finally {
            // Reverse order deletes children before their parent directories, because Files.delete
            // fails on a non-empty directory.
            try (Stream<Path> walk = Files.walk(temporary)) { for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path); }
        }
    }
}
