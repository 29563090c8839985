/*
 * Checks the file-safety rules in Fileset. A relative name must resolve inside its base folder
 * with no links on the way. A file is valid only as a regular file whose hash and size match. A
 * download is kept only after its content checks out, and the old file stays otherwise. Network
 * URIs are limited to listed HTTPS hosts, and JSON bodies are bounded in size. Each test gets a
 * fresh temporary folder, so the tests share no state.
 */
package com.tornelix.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesetTest {
    @TempDir Path dir;
    /**
     * Lowercase hex SHA-1 that the tests treat as the digest of the five bytes hello. The second
     * ensure call passes it upper-cased, to show that the case of the hex does not matter.
     */
    static final String HELLO_SHA1 = "aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d";

    @Test void pathsStayInsideTheirBase() throws Exception {
        assertEquals(dir.resolve("a/b.jar"), Fileset.safe(dir, "a/./b.jar"));
        // Each rejected name tests one escape: parent steps, a bare dot, a backslash, a
        // drive-style prefix, an absolute path and a blank name. The name doubles as the failure
        // message, so a failing case can be identified.
        for (String bad : new String[] {"../x", "a/../..", ".", "a\\b", "C:x", "/etc/passwd", " "}) assertThrows(IOException.class, () -> Fileset.safe(dir, bad), bad);
        Files.createDirectories(dir.resolve("real"));
        Files.createSymbolicLink(dir.resolve("link"), dir.resolve("real"));
        // A symbolic link inside the path is refused even though its target lies inside the base.
        assertThrows(IOException.class, () -> Fileset.safe(dir, "link/file.jar"));
        Files.writeString(dir.resolve("real/f"), "hello");
        assertTrue(Fileset.valid(dir.resolve("real/f"), HELLO_SHA1, "SHA-1", 5));
        assertFalse(Fileset.valid(Files.createSymbolicLink(dir.resolve("f"), dir.resolve("real/f")), HELLO_SHA1, "SHA-1", 5), "a link is never valid");
    }

    @Test void ensureWritesOnlyCheckedContentAndKeepsTheOldFileOtherwise() throws Exception {
        Path target = dir.resolve("lib/file.jar");
        // The source lambda ignores its URL and returns the given bytes, so each call exercises
        // only ensure's own checks against the expected hash and the five-byte size.
        Fileset.ensure(url -> new ByteArrayInputStream("hello".getBytes()), target, URI.create("https://x/y"), HELLO_SHA1, "SHA-1", 5, null, line -> {});
        assertEquals("hello", Files.readString(target));
        Fileset.ensure(url -> { throw new AssertionError("a valid file is not fetched again"); }, target, URI.create("https://x/y"), HELLO_SHA1.toUpperCase(), "SHA-1", 5, null, line -> {});
        Files.writeString(target, "old");
        // From here the target holds other content, so ensure must fetch. Each bad download (a
        // wrong byte, one byte too many, a malformed checksum) must throw and leave that content
        // untouched.
        assertThrows(IOException.class, () -> Fileset.ensure(url -> new ByteArrayInputStream("hellx".getBytes()), target, URI.create("https://x/y"), HELLO_SHA1, "SHA-1", 5, null, line -> {}));
        assertThrows(IOException.class, () -> Fileset.ensure(url -> new ByteArrayInputStream("hello!".getBytes()), target, URI.create("https://x/y"), HELLO_SHA1, "SHA-1", 5, null, line -> {}), "longer than its size");
        assertThrows(IOException.class, () -> Fileset.ensure(url -> new ByteArrayInputStream("hello".getBytes()), target, URI.create("https://x/y"), "abc", "SHA-1", 5, null, line -> {}), "no checksum");
        assertEquals("old", Files.readString(target));
        // A single entry in lib means no temporary download file survives the failed attempts.
        assertEquals(1, Fixtures.names(dir.resolve("lib")).size(), "no partial files are left");
    }

    @Test void onlyListedHostsOverPlainHttpsAndBoundedJson() throws Exception {
        Fileset.Network.allowed(URI.create("https://libraries.minecraft.net/a.jar"));
        for (String bad : new String[] {"http://libraries.minecraft.net/a.jar", "https://libraries.minecraft.net:8443/a.jar", "https://user@cdn.modrinth.com/a",
                "https://evil.libraries.minecraft.net/a.jar", "https://updates.tornelix.example/latest.json"})
            assertThrows(IOException.class, () -> Fileset.Network.allowed(URI.create(bad)), bad);
        // Writing the default port 443 explicitly still counts as a different origin, so ports are
        // compared as written. Paths are ignored, as the next check shows.
        assertFalse(Fileset.sameOrigin(URI.create("https://a.example/x"), URI.create("https://a.example:443/x")));
        assertTrue(Fileset.sameOrigin(URI.create("https://a.example/x"), URI.create("https://a.example/y/z")));
        // The body {"a":1} is seven bytes: a limit of 7 parses it and a limit of 6 throws, so the
        // bound is inclusive.
        assertEquals(1, Fileset.fetchJson(url -> new ByteArrayInputStream("{\"a\":1}".getBytes()), "https://x/y", 7).getAsJsonObject().get("a").getAsInt());
        assertThrows(IOException.class, () -> Fileset.fetchJson(url -> new ByteArrayInputStream("{\"a\":1}".getBytes()), "https://x/y", 6));
    }
}
