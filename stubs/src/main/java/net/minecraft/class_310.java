/*
 * Stand-in for Minecraft's client (MinecraftClient, class_310): world, player, screen, server entry or integrated
 * server, options, scaled window, text renderer, textures and a task queue. The host side joins and leaves a world,
 * runs ticks, renders the HUD and the open screen to an image, and feeds keys and the mouse to them.
 */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public final class class_310 {
    public static final int SCALE = 2;
    private static volatile class_310 instance;

    public volatile World field_1687;
    public volatile Player field_1724;
    public volatile class_437 field_1755;
    public final Options field_1690 = new Options();
    public final TextRenderer field_1772 = new TextRenderer();
    private final TextureManager textures = new TextureManager();
    private final Window window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerInfo server;
    private IntegratedServer integrated;

    public static final class ServerInfo {
        public final String field_3761;
        public ServerInfo(String address) { field_3761 = address; }
    }
    public record IntegratedServer(Path save) {
        public Path method_27050(class_5218 path) { return save.resolve(path.relative()); }
    }
    public static final class Options { public volatile boolean field_1842; }
    public record Window(int method_4486, int method_4502) {}

    public class_310(int scaledWidth, int scaledHeight) { window = new Window(scaledWidth, scaledHeight); instance = this; }

    public static class_310 method_1551() { return instance; }

    public ServerInfo method_1558() { return server; }
    public IntegratedServer method_1576() { return integrated; }
    public Window method_22683() { return window; }
    public TextureManager method_1531() { return textures; }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** Host: joins the server ADDRESS (or, with null, a single-player SAVE) in a new world; fires JOIN. */
    public void join(String address, Path save, String dimension, long seed) {
        server = address == null ? null : new ServerInfo(address);
        integrated = address == null ? new IntegratedServer(save) : null;
        field_1687 = new World(dimension, seed);
        Player player = new Player();
        player.moveTo(field_1687, 0.5, 0.5);
        field_1724 = player;
        field_1755 = null;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, this);
    }

    /** Host: leaves the world; fires DISCONNECT. */
    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, this);
        field_1687 = null; field_1724 = null; field_1755 = null; server = null; integrated = null;
    }

    /** Host: one client tick: queued tasks, chunk loading around the player, then END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null;) task.run();
        if (field_1687 != null && field_1724 != null) field_1687.loadAround(field_1724.method_24515(), 10);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host: one frame: the HUD layers, then the open screen, with the pointer at mouseX, mouseY. */
    public BufferedImage render(int mouseX, int mouseY) {
        BufferedImage image = new BufferedImage(window.method_4486() * SCALE, window.method_4502() * SCALE, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(image, SCALE, textures);
        context.method_25294(0, 0, window.method_4486(), window.method_4502(), 0xFF6B8CB5);
        if (!field_1690.field_1842) HudElementRegistry.render(context, 0);
        class_437 screen = field_1755;
        if (screen != null) screen.method_25394(context, mouseX, mouseY, 0);
        return image;
    }

    /** Host: a key went down: to the open screen, else to the key bindings. */
    public void key(int code) {
        class_437 screen = field_1755;
        if (screen != null) screen.method_25404(new class_11908(code));
        else KeyBindingHelper.press(code);
    }

    /** Host: a mouse button went down at x, y. */
    public boolean click(double x, double y, int button) { class_437 screen = field_1755; return screen != null && screen.method_25402(new class_11909(x, y, button), false); }

    /** Host: the pointer moved by dx, dy with BUTTON held, to x, y. */
    public boolean drag(double x, double y, int button, double dx, double dy) { class_437 screen = field_1755; return screen != null && screen.method_25403(new class_11909(x, y, button), dx, dy); }

    /** Host: a mouse button went up at x, y. */
    public boolean release(double x, double y, int button) { class_437 screen = field_1755; return screen != null && screen.method_25406(new class_11909(x, y, button)); }

    /** Host: the wheel turned by AMOUNT notches (up is positive) at x, y. */
    public boolean scroll(double x, double y, double amount) { class_437 screen = field_1755; return screen != null && screen.method_25401(x, y, 0, amount); }
}
