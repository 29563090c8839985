/*
 * Builds launcher jars as zips holding class entries, version metadata and an embedded public key,
 * and signs release payloads into envelopes with the fixtures' key. It then checks each
 * self-update step against them. A release is first verified and compared with the installed
 * sequence and version. Its jar is then downloaded into the cache and checked against the plan,
 * and finally a helper job swaps the installed jar and can restore it. Openers are lambdas that
 * serve a given JSON or file, so no network is used.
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
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launcher self-update: the signed launcher feed, the staged jar, and the helper's swap and rollback. */
class AppUpdatesTest {
    @TempDir Path dir;

    /** A launcher jar of VERSION and SEQUENCE carrying KEY; without the helper class when HELPER is false. */
    static Path launcher(Path file, String version, long sequence, byte[] key, boolean helper) throws Exception {
        // Entries come as alternating names and contents; without the helper, its class entry is
        // renamed "other" so the jar lacks that class.
        return zip(file, "com/tornelix/launcher/Launcher.class", "x", helper ? "com/tornelix/launcher/AppUpdateHelper.class" : "other", "x",
            "meta/launcher-version.json", "{\"version\": \"" + version + "\", \"applicationSequence\": " + sequence + ", \"selfUpdateProtocol\": 1, \"updateProtocol\": 3}",
            "meta/update-public.der", key);
    }

    /**
     * The hash, size and url are computed from the actual jar, so verification and staging see a
     * consistent release unless a test changes one part.
     */
    static String payload(long sequence, String version, Path jar, String notes) throws Exception {
        String sha = Fileset.hash(jar, "SHA-256");
        return "{\"schema\": 1, \"purpose\": \"tornelix-launcher-self-update\", \"updaterProtocol\": 1, \"java\": 21, \"sequence\": " + sequence + ", \"version\": \"" + version
            + "\", \"sha256\": \"" + sha + "\", \"size\": " + Files.size(jar) + ", \"url\": \"files/" + sha + "/TornelixLauncher-" + version + ".jar\", \"notes\": \"" + notes + "\"}";
    }

    /**
     * Every URL opened during the check returns the given feed, and DATA holds the accepted.json
     * that records releases already seen.
     */
    static AppUpdates.Plan check(Path data, JsonObject feed, long sequence, String version) throws Exception {
        return AppUpdates.check(data, AppUpdates.origin(), url -> new java.io.ByteArrayInputStream(feed.toString().getBytes()), ClientUpdates.readKey(), sequence, version);
    }

    @Test void theFeedOffersOnlyNewerSignedReleasesAndNeverRollsBack() throws Exception {
        Path jar = launcher(dir.resolve("new.jar"), "0.2.5", 2, ClientUpdates.readKey().getEncoded(), true);
        JsonObject release = envelope(standInKey(), payload(2, "0.2.5", jar, "fixes"));
        // Installed sequence 1 at 0.2.4, checked against a signed sequence 2 at 0.2.5, yields a
        // plan, and the acceptance is written to disk.
        AppUpdates.Plan plan = check(dir.resolve("a"), release, 1, "0.2.4");
        assertEquals("0.2.5", plan.version());
        assertTrue(Files.exists(dir.resolve("a/launcher-updates/accepted.json")));
        assertNull(check(dir.resolve("a"), release, 2, "0.2.5"), "the installed release is not offered again");
        // These two refusals rest on accepted.json in folder a: one has a lower sequence, the
        // other has different content under sequence 2.
        assertThrows(IOException.class, () -> check(dir.resolve("a"), envelope(standInKey(), payload(1, "0.2.4", jar, "")), 1, "0.2.4"), "accepted.json refuses an older release");
        assertThrows(IOException.class, () -> check(dir.resolve("a"), envelope(standInKey(), payload(2, "0.2.5", jar, "changed")), 1, "0.2.4"), "a changed release under a seen number");
        // Folder b has no history, so these refusals come from the installed release alone: one is
        // sequence 3 with an older version 0.2.3, the other claims 0.2.5 under sequence 1, which
        // is installed as 0.2.4.
        assertThrows(IOException.class, () -> check(dir.resolve("b"), envelope(standInKey(), payload(3, "0.2.3", jar, "")), 1, "0.2.4"), "an older version");
        assertThrows(IOException.class, () -> check(dir.resolve("b"), envelope(standInKey(), payload(1, "0.2.5", jar, "")), 1, "0.2.4"), "one number, two versions");
        var foreign = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
        // Each refused envelope changes one thing: a foreign signing key, the purpose, Java 17
        // instead of 21, a two-part version, 1501 characters of notes, a url climbing out with
        // "..", or sequence 2L << 32 = 8589934592.
        for (JsonObject bad : new JsonObject[] {envelope(foreign, payload(2, "0.2.5", jar, "")), envelope(standInKey(), payload(2, "0.2.5", jar, "").replace("self-update", "other")),
                envelope(standInKey(), payload(2, "0.2.5", jar, "").replace("\"java\": 21", "\"java\": 17")), envelope(standInKey(), payload(2, "0.2", jar, "")),
                envelope(standInKey(), payload(2, "0.2.5", jar, "x".repeat(1501))), envelope(standInKey(), payload(2, "0.2.5", jar, "").replace("files/", "../files/")),
                envelope(standInKey(), payload(2L << 32, "0.2.5", jar, ""))})
            assertThrows(IOException.class, () -> AppUpdates.verify(AppUpdates.origin(), bad, ClientUpdates.readKey()), bad.toString());
        // The client channel address is not accepted as the launcher feed.
        assertThrows(IOException.class, () -> AppUpdates.feed("https://updates.tornelix.example/client/latest.json"));
        // Versions compare by numeric parts, so 10 beats 9, unlike in string order.
        assertTrue(AppUpdates.compare("1.10.0", "1.9.0") > 0);
    }

    @Test void aStagedJarMustMatchItsReleaseAndCarryTheSameKey() throws Exception {
        byte[] key = ClientUpdates.readKey().getEncoded();
        Path good = launcher(dir.resolve("good.jar"), "0.2.5", 2, key, true);
        AppUpdates.Plan plan = AppUpdates.verify(AppUpdates.origin(), envelope(standInKey(), payload(2, "0.2.5", good, "")), ClientUpdates.readKey());
        // The download url must be files/<sha>/TornelixLauncher-0.2.5.jar resolved against the
        // origin, and the jar is stored in the cache under its hash.
        Path staged = AppUpdates.stage(dir, plan, url -> {
            assertEquals(AppUpdates.origin().resolve("files/" + plan.sha() + "/TornelixLauncher-0.2.5.jar"), url);
            return Files.newInputStream(good);
        }, ClientUpdates.readKey(), line -> {});
        assertEquals(dir.resolve("launcher-updates/cache/" + plan.sha() + ".jar"), staged);
        // Each bad jar gets a plan built from its own hash, so only its contents can be refused:
        // no helper class, version 0.2.6, sequence 3, or another embedded key.
        for (Path bad : new Path[] {launcher(dir.resolve("1.jar"), "0.2.5", 2, key, false), launcher(dir.resolve("2.jar"), "0.2.6", 2, key, true),
                launcher(dir.resolve("3.jar"), "0.2.5", 3, key, true), launcher(dir.resolve("4.jar"), "0.2.5", 2, KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded(), true)}) {
            AppUpdates.Plan other = AppUpdates.verify(AppUpdates.origin(), envelope(standInKey(), payload(2, "0.2.5", bad, "")), ClientUpdates.readKey());
            assertThrows(IOException.class, () -> AppUpdates.jar(bad, other, ClientUpdates.readKey()), bad.toString());
        }
        // One appended byte makes the staged file differ from the signed hash.
        Files.write(staged, new byte[] {0}, java.nio.file.StandardOpenOption.APPEND);
        assertThrows(IOException.class, () -> AppUpdates.jar(staged, plan, ClientUpdates.readKey()), "another file than the signed one");
    }

    @Test void theHelperSwapsTheJarAndRestoresTheOldOneWhenTheNewOneFails() throws Exception {
        // The installed jar is version 0.2.4 at sequence 1, and its hash is kept as the ticket's
        // before value.
        Path install = Files.createDirectories(dir.resolve("app")), profile = dir.resolve("profile"), target = install.resolve("TornelixLauncher.jar");
        launcher(target, "0.2.4", 1, ClientUpdates.readKey().getEncoded(), true);
        String before = Fileset.hash(target, "SHA-256");
        Path next = launcher(dir.resolve("next.jar"), "0.2.5", 2, ClientUpdates.readKey().getEncoded(), true);
        JsonObject release = envelope(standInKey(), payload(2, "0.2.5", next, ""));
        AppUpdates.Plan plan = AppUpdates.verify(AppUpdates.origin(), release, ClientUpdates.readKey());
        // A job lives in launcher-updates/jobs/<uuid> under the profile. It holds helper.jar,
        // while the new jar sits in the cache under its hash. Its ticket.json carries the target,
        // profile, before hash, parent, resume mode, origin and the signed release.
        Path job = Files.createDirectories(profile.resolve("launcher-updates/jobs/" + UUID.randomUUID()));
        Files.copy(target, job.resolve("helper.jar"));
        Files.createDirectories(profile.resolve("launcher-updates/cache"));
        Files.copy(next, profile.resolve("launcher-updates/cache/" + plan.sha() + ".jar"));
        JsonObject ticket = json("{\"target\": \"" + target + "\", \"profile\": \"" + profile + "\", \"before\": \"" + before + "\", \"parent\": 1, \"resumeMode\": 0, \"origin\": \"" + AppUpdates.origin() + "\"}");
        ticket.add("release", release);
        Fileset.json(job.resolve("ticket.json"), ticket);

        // replace puts the cached jar in place of the target, and childTicket then reports that
        // the new launcher started from this job.
        AppUpdateHelper.Job read = AppUpdateHelper.read(job);
        AppUpdateHelper.replace(read);
        assertEquals(plan.sha(), Fileset.hash(target, "SHA-256"));
        assertTrue(AppUpdateHelper.childTicket(target, profile, job), "the new version recognises its restart");
        // A second replace from the same job is refused while one is pending.
        assertThrows(IOException.class, () -> AppUpdateHelper.replace(read), "one update at a time");
        // restore brings back the before jar and removes launcher-update.json beside it. It also
        // records the failed release hash and writes a result message saying the previous version
        // was restored.
        AppUpdateHelper.restore(read);
        assertEquals(before, Fileset.hash(target, "SHA-256"));
        assertFalse(Files.exists(install.resolve("launcher-update.json")));
        assertEquals(plan.sha(), Files.readString(profile.resolve("launcher-updates/failed-release.txt")));
        assertTrue(Files.readString(profile.resolve("launcher-updates/last-result.txt")).contains("восстановлена предыдущая версия"));

        // read checks helper.jar, so a changed file makes it fail.
        Files.writeString(job.resolve("helper.jar"), "changed");
        assertThrows(IOException.class, () -> AppUpdateHelper.read(job), "a changed helper");
        // A job folder outside the profile's launcher-updates tree is refused even with a valid
        // ticket.
        Path misplaced = Files.createDirectories(dir.resolve("jobs/" + UUID.randomUUID()));
        Fileset.json(misplaced.resolve("ticket.json"), ticket);
        assertThrows(IOException.class, () -> AppUpdateHelper.read(misplaced), "a job outside the profile");
    }
}
