/*
 * Example: starts the Tornelix mods in the stand-in host, as Fabric Loader and Minecraft would, and drives them.
 * Usage: Example OUT_DIR FIRST|SECOND (config folder from -Dfabric.configDir). Screens go to OUT_DIR as PNG files.
 */
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

/**
 * Starts every client entrypoint, then creates the 480 by 270 client. It connects the quest server
 * only when the quest map mod is loaded, joins the server, and plays one of two scripted runs.
 * Both runs share the static client and output folder for their ticks, key presses, clicks and
 * screenshots. After disconnecting it waits, then prints the saved tile count and the config
 * folder's text files.
 */
public final class Example {
    static Path out;
    static class_310 client;

    public static void main(String[] args) throws Exception {
        out = Files.createDirectories(Path.of(args[0]));
        boolean first = args[1].equals("FIRST");
        // Fabric Loader's part: every client entrypoint of every fabric.mod.json on the class path.
        for (String name : FabricLoader.getInstance().entrypoints("client")) {
            System.out.println("entrypoint " + name);
            ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        System.out.println("HUD layers: " + HudElementRegistry.layers());
        client = new class_310(480, 270);
        boolean quests = FabricLoader.getInstance().isModLoaded("tornelix_questmap");
        if (quests) QuestServer.connect(client);
        client.join("blockrealm.example:25565", null, "minecraft:overworld", 7);
        if (first) firstStart(quests); else secondStart();
        client.disconnect();
        Thread.sleep(1000); // the atlas writes its files on a background thread
        try (Stream<Path> files = Files.walk(FabricLoader.getInstance().getConfigDir())) {
            System.out.println("saved: " + countTiles() + " tiles, " + files.map(Path::getFileName).map(Path::toString)
                .filter(name -> name.endsWith(".txt")).toList());
        }
    }

    static void firstStart(boolean quests) throws Exception {
        for (int tick = 0; tick < 160; tick++) {
            if (tick == 100) client.field_1724.die(client.field_1687);
            if (tick == 105) client.field_1724.respawn(client.field_1687, 0.5, 0.5);
            if (tick < 100) client.field_1724.moveTo(client.field_1687, 0.5 + tick, 0.5 + tick / 3.0);
            tick(quests ? 25 : 0);
        }
        shot("1-hud");
        press(GLFW.GLFW_KEY_M);
        shot("2-atlas");
        client.click(240, 120, 0); client.drag(250, 125, 0, 10, 5); client.release(250, 125, 0);
        for (int notch = 0; notch < 4; notch++) client.scroll(200, 120, 1);
        client.click(210, 100, 1);
        shot("3-atlas-dragged-zoomed-waypoint");
        for (int key : new int[] {GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_F, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_DELETE}) press(key);
        shot("4-atlas-after-C-D-F-B-Delete");
        press(GLFW.GLFW_KEY_C);
        client.click(260, 110, 1);
        if (quests) QuestServer.explore(client);
        press(GLFW.GLFW_KEY_ESCAPE);
        System.out.println("after Escape the screen is " + client.field_1755);
        press(GLFW.GLFW_KEY_M); press(GLFW.GLFW_KEY_M);
        System.out.println("M opens and M closes: screen is " + client.field_1755);
        if (quests) QuestServer.staleness(client);
        press(GLFW.GLFW_KEY_N);
        shot("9-hud-hidden");
    }

    static void secondStart() throws Exception {
        for (int tick = 0; tick < 10; tick++) tick(50);
        shot("1-second-start-hidden");
        press(GLFW.GLFW_KEY_N);
        shot("2-second-start-read-back");
    }

    static int countTiles() throws IOException {
        Path maps = FabricLoader.getInstance().getConfigDir().resolve("tornelix-atlas/maps");
        if (!Files.isDirectory(maps)) return 0;
        try (Stream<Path> files = Files.walk(maps)) { return (int) files.filter(file -> file.toString().endsWith(".bin")).count(); }
    }

    static void tick(long sleep) throws InterruptedException {
        client.tick();
        if (sleep > 0) Thread.sleep(sleep);
    }

    static void press(int key) throws InterruptedException {
        client.key(key);
        tick(0);
    }

    static void shot(String name) throws IOException { shot(name, 250, 150); }

    static void shot(String name, int mouseX, int mouseY) throws IOException {
        ImageIO.write(client.render(mouseX, mouseY), "png", out.resolve(name + ".png").toFile());
        System.out.println("screen " + name + ".png: " + (client.field_1755 == null ? "HUD" : client.field_1755.getClass().getName()));
    }
}
