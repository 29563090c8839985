/*
 * Tests the tile store, which keeps one folder per server and dimension. The folder holds 16 by 16
 * colour tiles as "x_z.bin" files that are read back by block coordinates, plus the waypoint and
 * death files. The test also checks the AtlasMath conversions between panel pixels and blocks.
 * Writes and loads finish only some time after the call, so the checks poll with eventually or
 * sleep before looking at files.
 */
package com.tornelix.integratedatlas;

import static com.tornelix.integratedatlas.IntegratedAtlasTest.eventually;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtlasStoreTest {
    @TempDir Path dir;

    /**
     * Fills a 256-entry tile with one colour and gives index 17 its own colour, so pixel
     * addressing can be checked; in a 16-wide tile, index 17 is row 1, column 1.
     */
    static int[] tile(int color) { int[] tile = new int[256]; Arrays.fill(tile, color); tile[17] = 0xFF0000FF; return tile; }

    @Test void tilesAreSavedReadBackByCoordinatesAndAnIdenticalTileIsNotRewritten() throws Exception {
        AtlasStore store = new AtlasStore(dir, "host", "minecraft:overworld");
        store.put(-1, 2, tile(0xFF112233));
        // Tile (-1, 2) covers blocks x -16 to -1 and z 32 to 47, so block (-16, 32) is its pixel
        // 0.
        assertEquals(0xFF112233, store.color(-16, 32));
        assertEquals(0xFF0000FF, store.color(-15, 33), "x = -15 is pixel 1 of tile -1");
        assertTrue(store.known(-1, 2));
        // The store creates exactly one subfolder under dir for this server and dimension, and the
        // test finds its name by listing.
        eventually(() -> dir.toFile().list().length == 1);
        Path file = dir.resolve(dir.toFile().list()[0]).resolve("-1_2.bin");
        eventually(() -> Files.exists(file));
        // The pause lets any pending write settle before the file is removed, so a file that
        // appears later can only come from the second put.
        Thread.sleep(100);
        Files.delete(file);
        store.put(-1, 2, tile(0xFF112233));
        Thread.sleep(200);
        assertFalse(Files.exists(file), "an identical tile is not written again");
        // A tile must have exactly 256 entries.
        assertThrows(IllegalArgumentException.class, () -> store.put(0, 0, new int[255]));

        store.put(-1, 2, tile(0xFF445566));
        eventually(() -> Files.exists(file));
        // 1028 bytes is four more than 256 four-byte colours and passes the size check, so only
        // the header check can refuse this file.
        Files.write(file.resolveSibling("3_3.bin"), new byte[1028]);           // wrong magic
        Files.write(file.resolveSibling("4_4.bin"), new byte[12]);             // wrong size
        Files.writeString(file.resolveSibling("x_4.bin"), "not a tile name");
        AtlasStore reopened = new AtlasStore(dir, "host", "minecraft:overworld");
        // Loading runs in the background, so the restored tile is awaited, while the three bad
        // files stay unknown.
        reopened.loadExisting();
        eventually(() -> reopened.known(-1, 2));
        assertEquals(0xFF445566, reopened.color(-16, 32));
        assertFalse(reopened.known(3, 3) || reopened.known(4, 4));
        AtlasStore requested = new AtlasStore(dir, "host", "minecraft:overworld");
        // request reads a single tile from disk on demand and, like loadExisting, leaves a corrupt
        // file unknown.
        requested.request(-1, 2);
        requested.request(3, 3);
        eventually(() -> requested.known(-1, 2));
        assertFalse(requested.known(3, 3));
        // A different server name gives a different folder, and a tile never stored reads as
        // colour 0.
        assertEquals(0, new AtlasStore(dir, "other host", "minecraft:overworld").color(-16, 32), "each server and dimension has its own tiles");
    }

    @Test void waypointAndDeathAreValidatedOnBothWays() throws Exception {
        AtlasStore store = new AtlasStore(dir, "host", "minecraft:the_nether");
        assertNull(store.waypoint());
        // A coordinate of magnitude 3e7 is accepted, while 3.1e7 is refused below, so the bound
        // lies between them.
        store.waypoint(new double[] {12.5, -3e7});
        eventually(() -> store.waypoint() != null);
        assertArrayEquals(new double[] {12.5, -3e7}, store.waypoint());
        store.death(new double[] {1, 2, 3});
        eventually(() -> store.death() != null);
        Path folder = dir.resolve(dir.toFile().list()[0]);
        // waypoint.txt must hold exactly two comma-separated finite numbers in range; one value,
        // NaN, 3.1E7, a non-number or three values each read back as null.
        for (String bad : new String[] {"1", "1,NaN", "1,3.1E7", "1,x", "1,2,3"}) {
            Files.writeString(folder.resolve("waypoint.txt"), bad);
            assertNull(store.waypoint(), bad);
        }
        // death.txt needs exactly three values under the same rules.
        for (String bad : new String[] {"1,2", "1,2,Infinity", "1,2,-3.1E7", "1,2,3,4"}) {
            Files.writeString(folder.resolve("death.txt"), bad);
            assertNull(store.death(), bad);
        }
        // The setter throws on null, on a wrong length, on NaN and on a coordinate of 3.5e7.
        for (double[] bad : new double[][] {null, {1, 2}, {1, Double.NaN, 3}, {3.5e7, 0, 0}}) assertThrows(IllegalArgumentException.class, () -> store.death(bad));
        // Passing null clears the waypoint by deleting its file.
        store.waypoint(null);
        eventually(() -> !Files.exists(folder.resolve("waypoint.txt")));
    }

    @Test void atlasMathMapsPixelsAndBlocksBothWays() {
        // With 128 pixels showing 256 blocks, each pixel is two blocks, so pixel 96, which is 32
        // px right of mid-panel 64, is block 64; the next line maps that block back.
        assertEquals(64, AtlasMath.world(96, 0, 128, 0, 256));
        assertEquals(96, AtlasMath.pixel(64, 0, 256, 0, 128));
        // Block 5 in a view centred on 5 falls on the panel middle: panel start 10 plus half of
        // 128.
        assertEquals(10 + 64, AtlasMath.pixel(5, 5, 256, 10, 128), "the centre lands mid-panel");
        assertTrue(AtlasMath.inside(0, 0, 0, 0, 1));
        // The inside check is half-open, so a point on the far edge is outside.
        assertFalse(AtlasMath.inside(1, 0, 0, 0, 1), "right and bottom edges are outside");
        // A value below the lower bound is raised to that bound.
        assertEquals(0.82, AtlasMath.clamp(0.805, 0.82, 1));
    }
}
