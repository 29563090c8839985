/*
 * Starts the mod through its declared client entry points with a temporary config folder. It then
 * drives one shared client object by joining servers, ticking, pressing keys, clicking and
 * rendering. Results are checked through the files the mod writes under tornelix-atlas, read back
 * with AtlasStore, and through rendered frames. All tests share the client and the config folder,
 * so each test joins its own server name and disconnects at its end.
 */
package com.tornelix.integratedatlas;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The minimap, atlas screen, hide toggle, death marker and base map, with the mod started by the stand-in host from its fabric.mod.json. */
class IntegratedAtlasTest {
    static Path config;
    static class_310 client;

    /**
     * The config property is set before any entry point runs, so the mod picks up the temporary
     * folder when it initialises.
     */
    @BeforeAll static void start() throws Exception {
        config = Files.createTempDirectory("atlas-config");
        System.setProperty("fabric.configDir", config.toString());
        // Each class listed under the "client" entry point is built through its no-argument
        // constructor and then initialised.
        for (String name : FabricLoader.getInstance().entrypoints("client"))
            ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
        client = new class_310(480, 270);
    }

    /**
     * Polls up to 200 times at 20 ms intervals, about four seconds in all, then asserts once more,
     * so a condition that turns true at the last moment still passes.
     */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns NaN when no waypoint is stored, so comparisons inside eventually come out false
     * instead of throwing.
     */
    static double waypointX(String server) { double[] waypoint = store(server).waypoint(); return waypoint == null ? Double.NaN : waypoint[0]; }

    static AtlasStore store(String server) { return new AtlasStore(config.resolve("tornelix-atlas/maps"), server, "minecraft:overworld"); }

    /**
     * A folder name is the lowercase hex SHA-256 of the server, a newline and the dimension.
     * Callers pass the server in lower case because the mod stores "Scan.Example:25565" under
     * "scan.example:25565".
     */
    static String folder(String server) throws Exception {
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest((server + "\nminecraft:overworld").getBytes()));
    }

    static void ticks(int count) { for (int i = 0; i < count; i++) client.tick(); }

    /**
     * The tick after the key lets the key take effect before the caller checks.
     */
    static void press(int key) { client.key(key); client.tick(); }

    /**
     * Any pixel in the area x 700 to 949, y 40 to 239 that differs from 0xFF6B8CB5 counts as the
     * minimap being drawn.
     */
    static boolean drawn(BufferedImage image) {
        for (int y = 40; y < 240; y++) for (int x = 700; x < 950; x++) if (image.getRGB(x, y) != 0xFF6B8CB5) return true;
        return false;
    }

    /** The colour the scan gives a column: the map colour of its top block (grey for none), shaded by height. */
    static int scanned(int x, int z) {
        // The height reported for the column is one above its top block, hence the minus one.
        int y = client.field_1687.method_8624(class_2902.class_2903.field_13202, x, z) - 1;
        int color = client.field_1687.method_8320(new class_2338(x, y, z)).method_26205(client.field_1687, null).field_16011;
        if (color == 0) color = 0x687176;
        // The factor is 0.88 plus 0.025 per step of y modulo 4, clamped to 0.82 to 1. Java's
        // remainder is negative for negative y, so y = -3 gives 0.805, which becomes 0.82, while y
        // = 65 gives 0.905.
        double shade = Math.max(0.82, Math.min(1, 0.88 + (y % 4) * 0.025));
        // Each channel is scaled and truncated by the int cast, and alpha is forced to opaque.
        return 0xFF000000 | (int) ((color >> 16 & 255) * shade) << 16 | (int) ((color >> 8 & 255) * shade) << 8 | (int) ((color & 255) * shade);
    }

    @Test void minimapScansTheChunksAroundThePlayerIntoSavedTiles() throws Exception {
        client.join("Scan.Example:25565", null, "minecraft:overworld", 3);
        ticks(145);
        Path tiles = config.resolve("tornelix-atlas/maps").resolve(folder("scan.example:25565"));
        // 17 by 17 tiles are eight chunks on each side of the player's chunk plus that chunk.
        eventually(() -> { String[] names = tiles.toFile().list((dir, name) -> name.endsWith(".bin")); return names != null && names.length == 17 * 17; });
        AtlasStore saved = store("scan.example:25565");
        saved.loadExisting();
        // -117, 65 has a glass pane, whose map colour is none; the others are ground and sea.
        int[][] columns = {{5, 7}, {-117, 65}, {-120, -100}, {135, 135}};
        // Waiting until every checked column is non-zero avoids comparing before loading finishes.
        eventually(() -> java.util.Arrays.stream(columns).allMatch(column -> saved.color(column[0], column[1]) != 0));
        for (int[] column : columns) assertEquals(scanned(column[0], column[1]), saved.color(column[0], column[1]));
        // Block x 200 lies in chunk 12, past the eight scanned chunks.
        assertEquals(0, saved.color(200, 0), "beyond eight chunks nothing is scanned");
        assertTrue(drawn(client.render(0, 0)));
        client.disconnect();
    }

    @Test void deathIsRecordedOnceWhenThePlayerDiesAndKeptForTheNextStart() throws Exception {
        client.join("death.example", null, "minecraft:overworld", 3);
        client.field_1724.moveTo(client.field_1687, 10.5, 3.25);
        ticks(1);
        client.field_1724.die(client.field_1687);
        ticks(1);
        Path death = config.resolve("tornelix-atlas/maps").resolve(folder("death.example")).resolve("death.txt");
        // The last death position (block 10, 3) is stored first, then the exact position on dying.
        double[] exact = {10.5, client.field_1724.method_23318(), 3.25};
        eventually(() -> java.util.Arrays.equals(exact, store("death.example").death()));
        // Deleting the file and ticking again shows that no second record is made while the player
        // stays dead.
        Files.delete(death);
        ticks(5);
        Thread.sleep(200);
        assertFalse(Files.exists(death), "staying dead records nothing more");
        // Respawning and dying again writes a new record at x 40.5.
        client.field_1724.respawn(client.field_1687, 40.5, 40.5);
        ticks(2);
        client.field_1724.die(client.field_1687);
        ticks(1);
        eventually(() -> store("death.example").death() != null && store("death.example").death()[0] == 40.5);
        client.disconnect();
    }

    @Test void atlasScreenDragsZoomsSetsAndClearsTheWaypoint() throws Exception {
        client.join("waypoint.example", null, "minecraft:overworld", 3);
        ticks(1);
        press(GLFW.GLFW_KEY_M);
        assertNotNull(client.field_1755);
        client.render(0, 0);
        // The map is 184 px wide at x 148, y 38, and spans 3072 blocks around the player at 0.5, 0.5.
        client.click(240, 130, 1);
        eventually(() -> waypointX("waypoint.example") == 0.5);
        assertArrayEquals(new double[] {0.5, 0.5}, store("waypoint.example").waypoint(), 1e-9);
        // A 10 px drag moves the view about 167 blocks (10 times 3072 / 184) towards lower x.
        // Scrolling by 2 halves the span to 1536, so a right click 10 px right of centre lands
        // near 0.5 - 166.96 + 83.48 = -82.98.
        client.click(240, 130, 0); client.drag(250, 130, 0, 10, 0); client.release(250, 130, 0);
        client.scroll(240, 130, 2);
        client.click(250, 130, 1);
        eventually(() -> Math.abs(waypointX("waypoint.example") - (0.5 - 10 * 3072 / 184.0 + 10 * 1536 / 184.0)) < 1e-9);
        // After F, the panel middle maps to x 0.
        client.key(GLFW.GLFW_KEY_F);
        client.click(240, 130, 1);
        eventually(() -> waypointX("waypoint.example") == 0);
        client.key(GLFW.GLFW_KEY_DELETE);
        eventually(() -> store("waypoint.example").waypoint() == null);
        // M closes the open atlas even without a tick.
        client.key(GLFW.GLFW_KEY_M);
        assertNull(client.field_1755, "M closes the atlas");
        press(GLFW.GLFW_KEY_M);
        client.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.field_1755, "Escape closes the atlas");
        client.disconnect();
    }

    @Test void nTogglesTheMinimapAndHiddenTxtKeepsIt() throws Exception {
        client.join("toggle.example", null, "minecraft:overworld", 3);
        ticks(1);
        press(GLFW.GLFW_KEY_N);
        // N writes the hidden state to hidden.txt, and a hidden minimap leaves the checked area
        // untouched.
        assertEquals("true", Files.readString(config.resolve("tornelix-atlas/hidden.txt")));
        assertFalse(drawn(client.render(0, 0)));
        press(GLFW.GLFW_KEY_N);
        assertEquals("false", Files.readString(config.resolve("tornelix-atlas/hidden.txt")));
        assertTrue(drawn(client.render(0, 0)));
        client.disconnect();
    }

    /**
     * The scanned colour at block (3, 3) must survive both with the base map enabled and after the
     * base map is disabled.
     */
    @Test void baseMapLoadsTheBundledRegionsAndLetsScannedTilesShowThroughItsTransparentPixels() throws Exception {
        AtlasStore base = store("base.example");
        int[] tile = new int[256];
        java.util.Arrays.fill(tile, 0xFF123456);
        base.put(0, 0, tile);
        base.enableBase(true);
        base.loadBase();
        eventually(base::baseLoaded);
        assertEquals(0xFF123456, base.color(3, 3));
        base.enableBase(false);
        assertFalse(base.baseEnabled());
        assertEquals(0xFF123456, base.color(3, 3));
    }
}
