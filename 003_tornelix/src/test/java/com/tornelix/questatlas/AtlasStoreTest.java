/*
 * Tests AtlasStore's tile storage and its waypoint and death files. Writes happen in the
 * background, so the tests poll with eventually, and sleep where a write must have finished or
 * must not happen. Each store keeps one subfolder per host and dimension key inside the folder it
 * is given.
 */
package com.tornelix.questatlas;

import static com.tornelix.questatlas.QuestHost.eventually;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtlasStoreTest {
    @TempDir Path dir;

    @Test void tilesRoundTripAndBadFilesAreSkipped() throws Exception {
        AtlasStore store = new AtlasStore(dir, "host", "minecraft:overworld#world");
        int[] tile = new int[256];
        // A tile is 16 × 16 ARGB pixels in 256 ints, so the last index, 255, is pixel (15, 15).
        Arrays.fill(tile, 0xFF101010);
        tile[255] = 0xFF202020;
        store.put(-2, -1, tile);
        // Tiles use floor division by 16: x -17 lies in tile -2 at offset 15, and z -1 in tile -1
        // at offset 15.
        assertEquals(0xFF202020, store.color(-17, -1), "-17 is pixel 15 of tile -2");
        eventually(() -> dir.toFile().list().length == 1);
        Path folder = dir.resolve(dir.toFile().list()[0]);
        eventually(() -> Files.exists(folder.resolve("-2_-1.bin")));
        // The sleep lets the first write finish before the file is deleted. Putting equal pixels
        // again must then not recreate it.
        Thread.sleep(100);
        Files.delete(folder.resolve("-2_-1.bin"));
        store.put(-2, -1, tile.clone());
        Thread.sleep(200);
        assertFalse(Files.exists(folder.resolve("-2_-1.bin")), "an identical tile is not written again");
        tile[0] = 0xFF303030;
        store.put(-2, -1, tile);
        // Two malformed tile files that loadExisting must skip while still loading the valid tile.
        Files.write(folder.resolve("1_1.bin"), new byte[1028]);
        Files.write(folder.resolve("2_2.bin"), new byte[8]);
        eventually(() -> Files.exists(folder.resolve("-2_-1.bin")));
        AtlasStore reopened = new AtlasStore(dir, "host", "minecraft:overworld#world");
        reopened.loadExisting();
        eventually(() -> reopened.known(-2, -1));
        // (-32, -16) is pixel 0 of tile (-2, -1), the pixel changed before reopening.
        assertEquals(0xFF303030, reopened.color(-32, -16));
        assertFalse(reopened.known(1, 1) || reopened.known(2, 2));
    }

    @Test void waypointAndDeathRejectCorruptValues() throws Exception {
        AtlasStore store = new AtlasStore(dir, "host", "minecraft:overworld");
        store.death(new double[] {1, 2, 3});
        eventually(() -> store.death() != null);
        Path folder = dir.resolve(dir.toFile().list()[0]);
        // A waypoint needs exactly two finite numbers within ±3.0E7. Just past the bound fails,
        // while exactly 3.0E7 passes.
        for (String bad : new String[] {"1", "1,2,3", "NaN,1", "1,-3.0000001E7"}) {
            Files.writeString(folder.resolve("waypoint.txt"), bad);
            assertNull(store.waypoint(), bad);
        }
        Files.writeString(folder.resolve("waypoint.txt"), "3.0E7,-5");
        assertArrayEquals(new double[] {3e7, -5}, store.waypoint());
        for (String bad : new String[] {"1,2", "1,2,x", "1,2,Infinity", "1,2,3,4"}) {
            Files.writeString(folder.resolve("death.txt"), bad);
            assertNull(store.death(), bad);
        }
        // Writing a death is checked the same way: exactly three finite values inside the bound,
        // or IllegalArgumentException.
        for (double[] bad : new double[][] {null, {1, 2}, {1, 2, Double.NaN}, {-3.1e7, 0, 0}}) assertThrows(IllegalArgumentException.class, () -> store.death(bad));
    }
}
