/*
 * Drives ReleasePublisher.main in its keygen and publish modes, and checks the output with the
 * launcher's own verifier. The publish arguments are the private key, the output folder, the
 * client jar, the quest map jar, a sequence number and a final string. The jar paths point at
 * sibling modules' target folders, so those jars must be built first.
 */
package com.tornelix.launcher;

import static com.tornelix.launcher.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ReleasePublisher: keygen and publishing a release. */
class ReleasePublisherTest {
    @TempDir Path dir;
    static final String CLIENT = "../001_integratedatlas/target/TornelixClient-0.1.2-atlas.jar", QUESTMAP = "../003_tornelix/target/TornelixQuestMap-0.1.2.jar";

    @Test void keygenMakesAPairAndNeverOverwritesOne() throws Exception {
        ReleasePublisher.main(new String[] {"keygen", dir.resolve("private.key").toString(), dir.resolve("public.der").toString()});
        assertEquals(44, Files.size(dir.resolve("public.der")));
        // A second keygen onto an existing private key must refuse rather than replace it.
        assertThrows(IllegalArgumentException.class, () -> ReleasePublisher.main(new String[] {"keygen", dir.resolve("private.key").toString(), dir.resolve("other.der").toString()}));
        // A newly made key is refused for publishing, and the refusal comes before latest.json is
        // written.
        assertThrows(IllegalArgumentException.class, () -> ReleasePublisher.main(new String[] {dir.resolve("private.key").toString(), dir.resolve("out").toString(), CLIENT, QUESTMAP, "1", "1.0"}),
            "a key the launcher does not trust");
        assertFalse(Files.exists(dir.resolve("out/latest.json")));
    }

    @Test void aPublishedReleaseIsOneTheLauncherAccepts() throws Exception {
        Path out = dir.resolve("channel");
        // Argument order matters: the client jar must come third and the quest map jar fourth.
        assertThrows(IllegalArgumentException.class, () -> ReleasePublisher.main(new String[] {"../stubs/server/release-signing.key", out.toString(), QUESTMAP, CLIENT, "1", "1.0"}), "swapped jars");
        // A sequence number of 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> ReleasePublisher.main(new String[] {"../stubs/server/release-signing.key", out.toString(), CLIENT, QUESTMAP, "0", "1.0"}));
        ReleasePublisher.main(new String[] {"../stubs/server/release-signing.key", out.toString(), CLIENT, QUESTMAP, "4", "2026.12"});
        URI origin = URI.create("https://updates.tornelix.example/client/latest.json");
        // The engine has no source, so verify works only on the JSON given here. The origin is the
        // same URL that Settings uses as its default update channel.
        var plan = new ClientUpdates(engine(dir.resolve("data"), null, null)).verify(origin, json(Files.readString(out.resolve("latest.json"))));
        assertEquals(4, plan.sequence());
        assertEquals("0.1.2-atlas", plan.manifest().get("clientVersion").getAsString());
        for (var file : plan.manifest().getAsJsonArray("files")) {
            // File URLs in the manifest are relative, and resolve inside the output folder beside
            // latest.json.
            Path published = out.resolve(file.getAsJsonObject().get("url").getAsString());
            assertTrue(Fileset.valid(published, file.getAsJsonObject().get("sha256").getAsString(), "SHA-256", file.getAsJsonObject().get("size").getAsLong()), published.toString());
        }
    }
}
