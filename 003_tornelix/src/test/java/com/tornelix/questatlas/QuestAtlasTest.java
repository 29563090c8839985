/*
 * Runs the quest atlas inside the QuestHost harness, started once for the class. QuestHost
 * supplies client, send, last, config, city, WORLD and eventually. The tests join a server, call
 * send, press keys, click at screen coordinates, and read the atlas's selection through last().
 * The second test clears the shared city flag and sets it again at its end.
 */
package com.tornelix.questatlas;

import static com.tornelix.questatlas.QuestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.HexFormat;
import java.security.MessageDigest;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The quest atlas, started by the quest map beside the client mod, whose own atlas steps aside. */
class QuestAtlasTest {
    @BeforeAll static void host() throws Exception { start(); }

    /**
     * A tick follows each key press so the press is handled before the next assertion.
     */
    static void key(int code) { client.key(code); client.tick(); }

    @Test void onlyTheQuestAtlasRegisters() {
        // Exactly one HUD layer name contains minimap, and a layer of TornelixAtlas exists, so
        // only one atlas registered.
        assertEquals(1, HudElementRegistry.layers().stream().filter(layer -> layer.contains("minimap")).count());
        assertTrue(HudElementRegistry.layers().stream().anyMatch(layer -> layer.contains("com.tornelix.questatlas.TornelixAtlas")));
    }

    @Test void questListFiltersSelectsCyclesClustersAndOpensWhenTheServerAsks() throws Exception {
        client.join("atlas.example", null, "minecraft:overworld", 1);
        client.tick();
        send(0, false);
        client.tick();
        key(GLFW.GLFW_KEY_M);
        // M opens the atlas; field_1755 holding a screen is what the test checks, and Escape later
        // clears it.
        assertNotNull(client.field_1755);
        // Rendering lays out the screen so the later clicks land at known positions.
        client.render(0, 0);
        // 480 × 270: the map is 8..344 × 30..250; the panel at 352 is 120 wide, filters at y 30, rows of 18 from y 48.
        key(GLFW.GLFW_KEY_DOWN);
        assertEquals(1, last().selection(), "the list puts ready quests first, then by number");
        key(GLFW.GLFW_KEY_DOWN);
        assertEquals(7, last().selection());
        key(GLFW.GLFW_KEY_UP);
        assertEquals(1, last().selection());
        client.render(0, 0);
        // (176, 140) is the centre of the map area 8..344 × 30..250, where a cluster sits; each
        // click moves to its next quest.
        client.click(176, 140, 0);
        client.tick();
        assertEquals(4, last().selection(), "a click on a cluster moves to its next quest");
        client.click(176, 140, 0);
        client.tick();
        assertEquals(1, last().selection(), "and cycles back");
        key(GLFW.GLFW_KEY_TAB);
        key(GLFW.GLFW_KEY_UP);
        assertEquals(4, last().selection(), "Tab shows the taken quests: 2 and 4; with neither selected, Up picks the last");
        key(GLFW.GLFW_KEY_UP);
        key(GLFW.GLFW_KEY_UP);
        assertEquals(4, last().selection(), "Up wraps past the top");
        // x 445 (355 + 90) is inside the panel, which spans 352..472, on the filter row at y 30.
        // The next click, at y 71 (48 + 18 + 5), falls in the second row, 66..84.
        client.click(355 + 90, 35, 0);
        client.click(400, 48 + 18 + 5, 0);
        assertEquals(7, last().selection(), "the ? filter shows the ready quests: 1 and 7");
        // y 240 lies below the listed rows, so the selection is unchanged.
        client.click(400, 240, 0);
        assertEquals(7, last().selection(), "below the rows nothing is selected");
        // After (460, 15) collapses the panel, a row click changes nothing. After a click at (440,
        // 15) the same row click selects again.
        client.click(460, 15, 0);
        client.click(400, 48 + 5, 0);
        assertEquals(7, last().selection(), "the collapsed panel leaves the map there");
        client.click(440, 15, 0);
        client.click(400, 48 + 5, 0);
        assertEquals(1, last().selection());
        // After a scroll, a right click at the map centre writes waypoint.txt. It goes into a
        // folder named by the SHA-256 hex of the host, a newline and the dimension.
        client.scroll(100, 100, 2);
        client.click(176, 140, 1);
        String folder = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("atlas.example\nminecraft:overworld".getBytes()));
        eventually(() -> Files.exists(config.resolve("tornelix-atlas/maps").resolve(folder).resolve("waypoint.txt")));
        // Delete removes the waypoint file.
        key(GLFW.GLFW_KEY_DELETE);
        eventually(() -> !Files.exists(config.resolve("tornelix-atlas/maps").resolve(folder).resolve("waypoint.txt")));
        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.field_1755);
        // send with true has the atlas open without a key press.
        send(1, true);
        client.tick();
        assertNotNull(client.field_1755, "the server can open the atlas");
        client.disconnect();
    }

    @Test void outsideTheCityEachWorldHasItsOwnMapWithScannedColoursAndDeath() throws Exception {
        // Clearing city changes the harness behaviour for this test; it is set back at the end.
        city = false;
        client.join("worlds.example", null, "minecraft:overworld", 1);
        client.tick();
        send(0, false);
        for (int i = 0; i < 145; i++) client.tick();
        client.field_1724.moveTo(client.field_1687, 5.5, 7.5);
        client.field_1724.die(client.field_1687);
        client.tick();
        // A second store on the same folder, host and world-qualified dimension reads what the
        // running atlas wrote.
        AtlasStore store = new AtlasStore(config.resolve("tornelix-atlas/maps"), "worlds.example", "minecraft:overworld#" + WORLD);
        double[] exact = {5.5, client.field_1724.method_23318(), 7.5};
        eventually(() -> java.util.Arrays.equals(exact, store.death()));
        store.loadExisting();
        eventually(() -> store.color(-100, 120) != 0 && store.color(5, 7) != 0);
        for (int[] column : new int[][] {{5, 7}, {-100, 120}}) {
            // The heightmap value minus one gives the column's top block, whose map colour is the
            // expected base.
            int y = client.field_1687.method_8624(class_2902.class_2903.field_13202, column[0], column[1]) - 1;
            int color = client.field_1687.method_8320(new class_2338(column[0], y, column[1])).method_26205(client.field_1687, null).field_16011;
            // The shade follows y mod 4 and stays within 0.82..1. For example, y 64 gives 0.88, y
            // 67 gives 0.955, and y -1 gives 0.855. Each channel is scaled and truncated, and
            // alpha is forced opaque.
            double shade = AtlasMath.clamp(0.88 + (y % 4) * 0.025, 0.82, 1);
            assertEquals(0xFF000000 | (int) ((color >> 16 & 255) * shade) << 16 | (int) ((color >> 8 & 255) * shade) << 8 | (int) ((color & 255) * shade), store.color(column[0], column[1]));
        }
        city = true;
        client.disconnect();
    }
}
