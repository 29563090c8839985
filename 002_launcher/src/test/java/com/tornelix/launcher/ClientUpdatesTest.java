/*
 * Runs the Tornelix client-mod update against real signed releases that ReleasePublisher writes
 * into folders. The engine's opener serves those folders, so switching the channel field switches
 * what the feed returns. Each run installs a newer verified release, keeps the saved one, or rolls
 * back a failing one. With no feed, a run first recovers an interrupted update from its journal
 * and then installs the bundled pack. The last test calls verify and files directly on hand-built
 * manifests to pin down each refusal before anything is fetched.
 */
package com.tornelix.launcher;

import static com.tornelix.launcher.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Tornelix mods step of preparing the build: signed client releases, saved releases, rollback and recovery, the bundled pack. */
class ClientUpdatesTest {
    static final String URL = "https://updates.tornelix.example/client/latest.json";
    @TempDir Path dir;
    /**
     * The opener lambda reads this field on each call, so reassigning it changes the channel for
     * later runs without building a new engine.
     */
    Path channel;
    Engine engine;

    @BeforeEach void setUp() throws Exception {
        channel = dir.resolve("channel");
        // The feed URL path minus "/client/" is resolved inside the channel folder, so latest.json
        // and files/... come from the published output.
        engine = engine(dir.resolve("data"), null, url -> Files.newInputStream(channel.resolve(url.getPath().substring("/client/".length()))));
        // Places the fabric loader jar at its library path under the data folder before any run.
        Path loader = dir.resolve("data/libraries/net/fabricmc/fabric-loader/0.18.1/fabric-loader-0.18.1.jar");
        Files.createDirectories(loader.getParent());
        Files.copy(LOADER, loader);
    }

    /** Publishes a release of a client mod at VERSION with DEPENDS, and the built quest map, to OUT. */
    Path publish(Path out, long sequence, String version, String depends) throws Exception {
        // The client jar gets the mod id tornelix_client, the given version and an optional
        // depends block, while the quest map jar is taken from the built project.
        Path client = mod(dir.resolve("build/" + version + "/client.jar"), "tornelix_client", version, depends);
        // The arguments are, in order: signing key path, output folder, client jar, quest map jar,
        // sequence and pack version.
        ReleasePublisher.main(new String[] {"../stubs/server/release-signing.key", out.toString(), client.toString(), "../003_tornelix/target/TornelixQuestMap-0.1.2.jar", Long.toString(sequence), "1.0"});
        return out;
    }

    /**
     * engine::bundle is handed over as the fallback that installs the bundled pack.
     */
    void run() throws Exception { new ClientUpdates(engine).run(URL, engine::bundle); }

    long active() throws Exception { return new ClientUpdates(engine).loadActive().sequence(); }

    @Test void aSignedReleaseIsInstalledAndKeptWhenTheChannelFailsOrRollsBack() throws Exception {
        channel = publish(dir.resolve("two"), 2, "0.2.0", null);
        run();
        assertEquals("0.2.0", engine.clientVersion);
        assertEquals(List.of("TornelixClient-0.2.0.jar", "TornelixQuestMap-0.1.2.jar", "fabric-api-0.141.3+1.21.11.jar"), names(engine.game.resolve("mods")));
        assertEquals(2, active());
        // The three channels are an older sequence 1, sequence 2 reused for 0.2.1, and a folder
        // that does not exist, so fetching fails.
        for (Path other : List.of(publish(dir.resolve("one"), 1, "0.1.0", null), publish(dir.resolve("two-again"), 2, "0.2.1", null), dir.resolve("gone"))) {
            channel = other;
            run();
            assertEquals(2, active(), "an older release, a reused number or no channel keep the saved release");
            assertTrue(Files.exists(engine.game.resolve("mods/TornelixClient-0.2.0.jar")));
        }
    }

    @Test void aReleaseThatFailsTheDependencyCheckIsRolledBack() throws Exception {
        channel = publish(dir.resolve("one"), 1, "0.1.0", null);
        run();
        // This release demands Minecraft 1.21.12 while the game is 1.21.11, so it fails the
        // dependency check.
        channel = publish(dir.resolve("two"), 2, "0.2.0", "{\"minecraft\": \"1.21.12\"}");
        run();
        assertEquals(1, active());
        assertEquals(List.of("TornelixClient-0.1.0.jar", "TornelixQuestMap-0.1.2.jar", "fabric-api-0.141.3+1.21.11.jar"), names(engine.game.resolve("mods")));
        // No transaction journal remains after the rollback.
        assertFalse(Files.exists(dir.resolve("data/updates/transaction.json")));
    }

    @Test void anInterruptedUpdateIsRecoveredBeforeTheBundledPackIsInstalled() throws Exception {
        Path mods = Files.createDirectories(engine.game.resolve("mods"));
        // Sets up a half-done update: one overwritten file that has a backup, and one newly added
        // file.
        Files.writeString(mods.resolve("TornelixClient-old.jar"), "half written");
        Files.writeString(mods.resolve("TornelixQuestMap-9.jar"), "new");
        Path backup = dir.resolve("data/updates/backups/1a2b/0.jar");
        Files.createDirectories(backup.getParent());
        Files.writeString(backup, "original");
        // Each restore entry names a path under the game folder. An existing file is put back from
        // its backup, and a file that did not exist is deleted.
        String journal = "{\"restore\": [{\"path\": \"mods/TornelixClient-old.jar\", \"existed\": true, \"backup\": \"updates/backups/1a2b/0.jar\"},"
            + " {\"path\": \"mods/TornelixQuestMap-9.jar\", \"existed\": false}], \"activeExisted\": false}";
        Files.writeString(dir.resolve("data/updates/transaction.json"), journal);
        // With no feed URL, the journal is replayed first and the bundled pack is installed after
        // it.
        new ClientUpdates(engine).run(null, engine::bundle);
        assertEquals(List.of("TornelixClient-0.1.2-atlas.jar", "TornelixQuestMap-0.1.2.jar", "fabric-api-0.141.3+1.21.11.jar"), names(mods));
        try (var saved = Files.list(dir.resolve("data/backups"))) {
            // The restored old client is not part of the pack, so it is moved into data/backups.
            assertEquals("original", Files.readString(saved.filter(file -> file.toString().endsWith("TornelixClient-old.jar")).findFirst().orElseThrow()), "restored, then set aside");
        }
        // A journal path that climbs out of mods with ".." stops the run.
        Files.writeString(dir.resolve("data/updates/transaction.json"), journal.replace("mods/TornelixQuestMap-9.jar", "mods/../x.jar"));
        assertThrows(IOException.class, () -> new ClientUpdates(engine).run(null, engine::bundle));
    }

    /**
     * Builds a manifest with the first FILES entries of client, fabric api and quest map. Each
     * hash is one letter repeated 64 times, and each url embeds that hash.
     */
    static JsonObject manifest(int files) {
        JsonObject manifest = json("{\"schema\": 1, \"sequence\": 5, \"packVersion\": \"1.0\", \"clientVersion\": \"0.2.0\", \"minecraft\": \"1.21.11\", \"loader\": \"0.18.1\", \"minLauncher\": 3, \"files\": []}");
        for (String[] file : List.of(new String[] {"tornelix_client", "TornelixClient-0.2.0.jar", "a"}, new String[] {"fabric-api", "fabric-api-1.jar", "b"}, new String[] {"tornelix_questmap", "TornelixQuestMap-1.jar", "c"}).subList(0, files)) {
            String sha = file[2].repeat(64);
            manifest.getAsJsonArray("files").add(json("{\"id\": \"" + file[0] + "\", \"path\": \"mods/" + file[1] + "\", \"url\": \"files/" + sha + "/" + file[1] + "\", \"sha256\": \"" + sha + "\", \"size\": 10}"));
        }
        return manifest;
    }

    /**
     * Applies one change to the three-file manifest, signs it and expects verify to refuse it.
     */
    void refused(Consumer<JsonObject> change) {
        JsonObject manifest = manifest(3);
        change.accept(manifest);
        assertThrows(IOException.class, () -> new ClientUpdates(engine).verify(URI.create(URL), envelope(standInKey(), manifest.toString())), manifest.toString());
    }

    static JsonObject file(JsonObject manifest, int index) { return manifest.getAsJsonArray("files").get(index).getAsJsonObject(); }

    @Test void releasesAreCheckedBeforeAnythingIsFetched() throws Exception {
        ClientUpdates updates = new ClientUpdates(engine);
        assertEquals(5, updates.verify(URI.create(URL), envelope(standInKey(), manifest(3).toString())).sequence());
        var foreign = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
        assertThrows(IOException.class, () -> updates.verify(URI.create(URL), envelope(foreign, manifest(3).toString())), "signed with another key");
        // Refused in turn: schema 2; sequence 0; minLauncher 4 or 2 for a three-file release;
        // Minecraft 1.21.10; a version with a space; a second tornelix_client id; a path that
        // equals another except in case; a path outside mods; size 0; a url whose hash differs
        // from sha256; a url on another host; a bundle field; and a missing fabric api entry.
        refused(manifest -> manifest.addProperty("schema", 2));
        refused(manifest -> manifest.addProperty("sequence", 0));
        refused(manifest -> manifest.addProperty("minLauncher", 4));
        refused(manifest -> manifest.addProperty("minLauncher", 2));
        refused(manifest -> manifest.addProperty("minecraft", "1.21.10"));
        refused(manifest -> manifest.addProperty("clientVersion", "0.2 beta"));
        refused(manifest -> file(manifest, 2).addProperty("id", "tornelix_client"));
        refused(manifest -> file(manifest, 1).addProperty("path", "mods/TORNELIXCLIENT-0.2.0.jar"));
        refused(manifest -> file(manifest, 0).addProperty("path", "config/x.jar"));
        refused(manifest -> file(manifest, 0).addProperty("size", 0));
        refused(manifest -> file(manifest, 0).addProperty("url", "files/" + "b".repeat(64) + "/TornelixClient-0.2.0.jar"));
        refused(manifest -> file(manifest, 0).addProperty("url", "https://elsewhere.example/x.jar"));
        refused(manifest -> file(manifest, 0).addProperty("bundle", "/bundle/TornelixClient-0.1.2-atlas.jar"));
        refused(manifest -> manifest.getAsJsonArray("files").remove(1));
        // A feed over http, on port 8443, with a query, or with another file name is refused.
        for (String feed : new String[] {"http://updates.tornelix.example/latest.json", "https://updates.tornelix.example:8443/latest.json", "https://updates.tornelix.example/latest.json?x", "https://updates.tornelix.example/feed.json"})
            assertThrows(IOException.class, () -> ClientUpdates.feed(feed), feed);

        // A two-file release takes the quest map from the bundled pack, only beside the bundled client.
        JsonObject two = manifest(2);
        // minLauncher 2 passes verify for a two-file release, unlike the three-file case above.
        two.addProperty("minLauncher", 2);
        // files refuses the two-file release while its client hash differs from the bundled
        // client's.
        assertThrows(IOException.class, () -> updates.files(updates.verify(URI.create(URL), envelope(standInKey(), two.toString()))));
        // The first entry of the bundled pack.json gives the client hash to match.
        JsonObject pack = Fileset.resource("/meta/pack.json").getAsJsonArray("files").get(0).getAsJsonObject();
        file(two, 0).addProperty("sha256", pack.get("hash").getAsString());
        file(two, 0).addProperty("url", "files/" + pack.get("hash").getAsString() + "/TornelixClient-0.2.0.jar");
        var files = updates.files(updates.verify(URI.create(URL), envelope(standInKey(), two.toString())));
        // Once the hashes match, files appends the quest map as a third entry read from /bundle.
        assertEquals("/bundle/TornelixQuestMap-0.1.2.jar", files.get(2).get("bundle").getAsString());
    }
}
