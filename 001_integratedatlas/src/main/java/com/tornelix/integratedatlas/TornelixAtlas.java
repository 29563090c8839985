/*
 * Adds a client-side atlas: a corner minimap on the HUD and a full-screen map, both painted from
 * colors that the tick handler samples from loaded chunks and hands to an AtlasStore. Each tick
 * first compares the client's level object with the last one seen. On a change it tears down the
 * store and textures, opens a new store keyed by server address or singleplayer path plus
 * dimension id, and reloads the waypoint, the death point and the base map. After that each tick
 * records deaths and scans two chunks. The HUD and AtlasScreen share the store, destination,
 * deathPoint and the two lazily created Surface textures.
 */
package com.tornelix.integratedatlas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4208;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import org.lwjgl.glfw.GLFW;

public final class TornelixAtlas implements ClientModInitializer {
    /**
     * Registered once in onInitializeClient: open (M) opens and also closes the atlas screen, and
     * toggle (N) flips minimap visibility.
     */
    private class_304 open, toggle;
    /**
     * Persisted inverted in hidden.txt under dir: the file holds true when the minimap is hidden.
     */
    private boolean visible = true;
    private AtlasStore store;
    /**
     * Compared by identity each tick, so joining, leaving or changing dimension all reset the
     * per-level state.
     */
    private Object level;
    private int cursor, ticks;
    /**
     * destination holds {x, z} of the right-click waypoint, while deathPoint holds {x, y, z};
     * either is null when unset.
     */
    private double[] destination, deathPoint;
    /**
     * wasDead keeps the previous tick's flag so a death is stored only on the transition;
     * observedDeath keeps the last reported death location so each distinct one is handled once.
     */
    private boolean wasDead;
    private class_4208 observedDeath;
    /**
     * Created on first draw: mini at 256 pixels for the HUD, big at 768 for the screen; clear
     * releases both textures.
     */
    private Surface mini, big;
    private final Path dir = FabricLoader.getInstance().getConfigDir().resolve("tornelix-atlas");

    public void onInitializeClient() {
        // When a mod with the id tornelix_atlas is loaded, nothing here is registered: no keys,
        // no tick handler, no HUD element.
        if (FabricLoader.getInstance().isModLoaded("tornelix_atlas")) return;
        // Any read failure, including a missing file, leaves the minimap visible; only the exact
        // text true after trimming hides it.
        try { visible = !Files.readString(dir.resolve("hidden.txt")).trim().equals("true"); } catch (Exception ignored) {}
        class_304.class_11900 category = class_304.class_11900.method_74698(id("controls"));
        open = KeyBindingHelper.registerKeyBinding(new class_304("key.tornelix_atlas.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, category));
        toggle = KeyBindingHelper.registerKeyBinding(new class_304("key.tornelix_atlas.toggle", class_3675.class_307.field_1668, GLFW.GLFW_KEY_N, category));
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("minimap"), (context, tickCounter) -> hud(context));
    }

    private static class_2960 id(String path) { return class_2960.method_60655("tornelix_atlas", path); }

    /**
     * Resets cursor so a new scan starts at the grid corner. After a disconnect level is already
     * null, so the next tick sees no change and does not clear again.
     */
    private void clear() {
        if (store != null) store.close();
        store = null; level = null; destination = null; deathPoint = null; wasDead = false; observedDeath = null; cursor = 0;
        if (mini != null) mini.release(); if (big != null) big.release(); mini = null; big = null;
    }

    private void tick(class_310 client) {
        if (client.field_1687 != level) {
            clear(); level = client.field_1687;
            if (client.field_1687 != null) {
                // The store key is the trimmed, lowercased server address, otherwise single: plus
                // a normalized absolute path taken from the integrated server, otherwise local.
                String key = client.method_1558() != null ? client.method_1558().field_3761.trim().toLowerCase(Locale.ROOT)
                    : client.method_1576() != null ? "single:" + client.method_1576().method_27050(class_5218.field_24188).toAbsolutePath().normalize().toString() : "local";
                store = new AtlasStore(dir.resolve("maps"), key, client.field_1687.method_27983().method_29177().toString());
                destination = store.waypoint(); deathPoint = store.death();
                // Strips the default port so that, for example, a host given with :25565 matches
                // the bare host names below.
                String host = key.replaceFirst(":25565$", "");
                // The prepared base map only exists for the overworld of the home server
                boolean baseAllowed = (host.equals("blockrealm.example") || host.equals("www.blockrealm.example") || host.equals("203.0.113.42"))
                    && client.field_1687.method_27983().method_29177().toString().equals("minecraft:overworld");
                store.enableBase(baseAllowed); store.loadBase(); store.loadExisting();
            }
        }
        while (open.method_1436()) if (client.field_1724 != null && client.field_1755 == null) client.method_1507(new AtlasScreen());
        while (toggle.method_1436()) if (client.field_1724 != null && client.field_1755 == null) {
            visible = !visible;
            // Write failures are ignored, so the toggle still applies for this session.
            try { Files.createDirectories(dir); Files.writeString(dir.resolve("hidden.txt"), Boolean.toString(!visible)); } catch (Exception ignored) {}
        }
        // Everything below needs both a player and a store.
        if (client.field_1724 == null || store == null) return;
        ticks++;
        // The reported death location is recorded only when it lies in the current dimension,
        // using its block coordinates.
        class_4208 death = client.field_1724.method_43122().orElse(null);
        if (death != null && !death.equals(observedDeath)) {
            observedDeath = death;
            if (death.comp_2207().equals(client.field_1687.method_27983())) { class_2338 point = death.comp_2208(); rememberDeath(point.method_10263(), point.method_10264(), point.method_10260()); }
        }
        boolean dead = client.field_1724.method_29504();
        // Also stores the exact position on the tick the player turns dead; rememberDeath drops a
        // point equal to the current one.
        if (dead && !wasDead) rememberDeath(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
        wasDead = dead;
        // Shifting by 4 turns block into chunk coordinates, rounding down: block 33 gives chunk 2,
        // block -1 gives chunk -1.
        int centerX = client.field_1724.method_24515().method_10263() >> 4, centerZ = client.field_1724.method_24515().method_10260() >> 4;
        // Scan two chunks per tick, cycling through the 17x17 chunks around the player
        for (int k = 0; k < 2; k++) {
            // Index 0..288 maps to offsets -8..8 on each axis. For example, index 20 gives column
            // 3, so x offset -5, and row 1, so z offset -7. Two slots per tick complete the grid
            // in 145 ticks.
            int index = cursor++ % 289, chunkX = centerX + index % 17 - 8, chunkZ = centerZ + index / 17 - 8;
            // An unloaded chunk is skipped, but the cursor still advances, so it is retried on the
            // next pass.
            if (!client.field_1687.method_8393(chunkX, chunkZ)) continue;
            // One ARGB value per column at index z*16+x; columns never filled stay 0.
            int[] colors = new int[256]; class_2338.class_2339 pos = new class_2338.class_2339();
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int blockX = chunkX * 16 + x, blockZ = chunkZ * 16 + z;
                // Starts one below the height returned for the column, then steps down at most 48
                // blocks while the state reports empty and y is above the level minimum.
                int y = client.field_1687.method_8624(class_2902.class_2903.field_13202, blockX, blockZ) - 1;
                pos.method_10103(blockX, y, blockZ); class_2680 state = client.field_1687.method_8320(pos);
                for (int steps = 0; steps < 48 && state.method_26215() && y > client.field_1687.method_31607(); steps++, state = client.field_1687.method_8320(pos)) pos.method_33098(--y);
                // A column still empty after the search stays 0, which Surface draws as
                // unexplored.
                if (state.method_26215()) continue;
                // A zero map color is replaced with a fixed grey, so a real block is never stored
                // as 0.
                int color = state.method_26205(client.field_1687, pos).field_16011; if (color == 0) color = 0x687176;
                // y%4 gives shades 0.88, 0.905, 0.93 or 0.955. For negative y the remainder is
                // negative: y = -3 gives 0.805, which the clamp raises to 0.82.
                double shade = AtlasMath.clamp(0.88 + (y % 4) * 0.025, 0.82, 1);
                // Scales each channel and forces alpha to 255: red 200 at shade 0.88 becomes 176.
                colors[z * 16 + x] = 0xFF000000 | ((int) (((color >> 16) & 255) * shade) << 16) | ((int) (((color >> 8) & 255) * shade) << 8) | (int) ((color & 255) * shade);
            }
            store.put(chunkX, chunkZ, colors);
        }
    }

    private void rememberDeath(double x, double y, double z) {
        double[] point = {x, y, z};
        if (!Arrays.equals(deathPoint, point)) { deathPoint = point; store.death(point); }
    }

    /**
     * Draws an 11x11 dark square centered on x, y, a bone-colored skull shape inside it, and three
     * hollow cut-outs for the eyes and nose.
     */
    private static void skull(class_332 context, int x, int y) {
        int bone = 0xFFFFE5C3, hollow = 0xFF411C25;
        context.method_25294(x - 5, y - 5, x + 6, y + 6, 0xFF461E25); context.method_25294(x - 3, y - 4, x + 4, y + 2, bone); context.method_25294(x - 2, y + 2, x + 3, y + 4, bone);
        context.method_25294(x - 2, y - 2, x, y, hollow); context.method_25294(x + 1, y - 2, x + 3, y, hollow); context.method_25294(x, y + 1, x + 1, y + 3, hollow);
    }

    private static void text(class_332 context, String text, int x, int y, int color) {
        context.method_51433(class_310.method_1551().field_1772, text, x, y, color, false);
    }

    private void hud(class_332 context) {
        class_310 client = class_310.method_1551();
        // No minimap while hidden, before a store exists, with no player, when field_1842 is set,
        // or while any screen is open.
        if (!visible || store == null || client.field_1724 == null || client.field_1690.field_1842 || client.field_1755 != null) return;
        // The side is a third of the smaller scaled window dimension, capped at 112: a
        // 270-pixel-high window gives 90, and anything under 64 hides the minimap.
        int size = Math.min(112, Math.min(client.method_22683().method_4486() / 3, client.method_22683().method_4502() / 3));
        if (size < 64) return;
        int x = client.method_22683().method_4486() - size - 9, y = 18;
        if (mini == null) mini = new Surface("mini", 256);
        // The minimap always spans 192 blocks, so each of its 256 texture pixels covers 0.75
        // block.
        mini.draw(context, x, y, size, client.field_1724.method_23317(), client.field_1724.method_23321(), 192);
        text(context, "N", x + size / 2 - 3, y - 11, 0xFFE9D49D);
        text(context, client.field_1724.method_24515().method_10263() + "  /  " + client.field_1724.method_24515().method_10260(), x + 4, y + size + 5, 0xFFEEE5D5);
        // Distances are horizontal only; height is shown separately.
        if (deathPoint != null) text(context, "Смерть: " + (int) Math.hypot(deathPoint[0] - client.field_1724.method_23317(), deathPoint[2] - client.field_1724.method_23321()) + " м · Y " + (int) deathPoint[1], x + 4, y + size + 27, 0xFFFFB4A9);
        // Here z comes from index 1, because destination holds only x and z.
        if (destination != null) text(context, "Метка: " + (int) Math.hypot(destination[0] - client.field_1724.method_23317(), destination[1] - client.field_1724.method_23321()) + " м", x + 4, y + size + 16, 0xFFE7BA65);
    }

    /**
     * Owns a size-by-size image registered as a dynamic texture under id(name). draw recomputes
     * its pixels from the store when needed, uploads them, and stretches the texture onto a
     * screenSize square.
     */
    private final class Surface {
        final int size; final class_2960 texture; final class_1011 pixels; final class_1043 image; long last;
        /**
         * The NaN start value forces a repaint on the first draw.
         */
        double lastX = Double.NaN, lastZ, lastSpan;
        Surface(String name, int size) {
            this.size = size; texture = id(name); pixels = new class_1011(this.size, this.size, false);
            image = new class_1043(() -> "Tornelix atlas " + name, pixels); class_310.method_1551().method_1531().method_4616(texture, image);
        }
        void release() { class_310.method_1551().method_1531().method_4615(texture); }
        void draw(class_332 context, int x, int y, int screenSize, double playerX, double playerZ, double viewSpan) {
            long now = System.nanoTime() / 1000000;
            // Repaint at most every 350 ms unless the view moved by more than a pixel or changed scale
            if (now - last > 350 || lastSpan != viewSpan || Math.abs(lastX - playerX) > viewSpan / size || Math.abs(lastZ - playerZ) > viewSpan / size || Double.isNaN(lastX)) {
                for (int row = 0; row < size; row++) for (int col = 0; col < size; col++) {
                    // Samples at each pixel's center. With size 256 and span 192, col 0 maps to
                    // playerX - 95.625 and col 128 to playerX + 0.375.
                    int worldX = (int) Math.floor(playerX + (col + 0.5 - size * 0.5) * viewSpan / size), worldZ = (int) Math.floor(playerZ + (row + 0.5 - size * 0.5) * viewSpan / size);
                    int color = store.color(worldX, worldZ);
                    // A stored color of 0 means no data, so the pixel gets a dark checkerboard of
                    // 16-block squares, alternating by the parity of the chunk coordinate sum.
                    if (color == 0) color = (((Math.floorDiv(worldX, 16) + Math.floorDiv(worldZ, 16)) & 1) == 0 ? 0xFF18222B : 0xFF1B2630);
                    pixels.method_61941(col, row, color);
                }
                // Records the view the pixels were built for, so later calls can skip repainting.
                image.method_4524(); last = now; lastX = playerX; lastZ = playerZ; lastSpan = viewSpan;
            }
            // A 1-pixel gold rim, then a 2-pixel dark frame, with the texture drawn over the
            // middle.
            context.method_25294(x - 3, y - 3, x + screenSize + 3, y + screenSize + 3, 0xFFA98950);
            context.method_25294(x - 2, y - 2, x + screenSize + 2, y + screenSize + 2, 0xFF11191E);
            context.method_25302(class_10799.field_56883, texture, x, y, 0.0F, 0.0F, screenSize, screenSize, size, size, size, size);
            class_310 client = class_310.method_1551();
            if (destination != null) {
                // Markers are positioned relative to the view center, and each is drawn only
                // inside an inset of the map so it stays off the frame.
                int pixelX = AtlasMath.pixel(destination[0], playerX, viewSpan, x, screenSize), pixelY = AtlasMath.pixel(destination[1], playerZ, viewSpan, y, screenSize);
                if (AtlasMath.inside(pixelX, pixelY, x + 3, y + 3, screenSize - 6)) {
                    context.method_25294(pixelX - 3, pixelY - 3, pixelX + 4, pixelY + 4, 0xFF1B1710); context.method_25294(pixelX - 1, pixelY - 4, pixelX + 2, pixelY + 5, 0xFFFFCC66); context.method_25294(pixelX - 4, pixelY - 1, pixelX + 5, pixelY + 2, 0xFFFFCC66);
                }
            }
            if (deathPoint != null) {
                int pixelX = AtlasMath.pixel(deathPoint[0], playerX, viewSpan, x, screenSize), pixelY = AtlasMath.pixel(deathPoint[2], playerZ, viewSpan, y, screenSize);
                // On the minimap the death marker sticks to the edge when out of range
                if (size == 256) { pixelX = (int) AtlasMath.clamp(pixelX, x + 6, x + screenSize - 7); pixelY = (int) AtlasMath.clamp(pixelY, y + 6, y + screenSize - 7); }
                if (AtlasMath.inside(pixelX, pixelY, x + 5, y + 5, screenSize - 10)) skull(context, pixelX, pixelY);
            }
            if (client.field_1724 != null) {
                int pixelX = AtlasMath.pixel(client.field_1724.method_23317(), playerX, viewSpan, x, screenSize), pixelY = AtlasMath.pixel(client.field_1724.method_23321(), playerZ, viewSpan, y, screenSize);
                if (AtlasMath.inside(pixelX, pixelY, x + 7, y + 7, screenSize - 14)) {
                    context.method_25294(pixelX - 3, pixelY - 3, pixelX + 4, pixelY + 4, 0xFF07151C); context.method_25294(pixelX - 2, pixelY - 2, pixelX + 3, pixelY + 3, 0xFFB4EFFF);
                    // Draws five 2x2 heading dots 3..7 pixels out. Yaw 0 gives sin 0 and cos 1, so
                    // the dots run downward; yaw 90 puts them to the left.
                    double yaw = Math.toRadians(client.field_1724.method_36454());
                    for (int step = 3; step < 8; step++) { int dotX = pixelX - (int) Math.round(Math.sin(yaw) * step), dotY = pixelY + (int) Math.round(Math.cos(yaw) * step); context.method_25294(dotX, dotY, dotX + 2, dotY + 2, 0xFFD8F8FF); }
                }
            }
        }
    }

    /**
     * Full-screen map centered on cx, cz with span blocks across, starting on the player at 3072.
     */
    private final class AtlasScreen extends class_437 {
        double cx, cz, span = 3072; int x, y, size; boolean dragging;
        AtlasScreen() { super(class_2561.method_43470("Атлас Рифттерры")); cx = class_310.method_1551().field_1724.method_23317(); cz = class_310.method_1551().field_1724.method_23321(); }
        @Override public boolean method_25421() { return false; }
        @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            // Closes itself if the store was cleared or the player disappeared while it was open.
            if (store == null || field_22787.field_1724 == null) { method_25419(); return; }
            // The side is the smaller of width minus 36 and height minus 86, at least 32. x, y and
            // size are reused by the mouse handlers, so those act on the last rendered layout.
            context.method_25294(0, 0, field_22789, field_22790, 0xEF0A121B); size = Math.max(32, Math.min(field_22789 - 36, field_22790 - 86)); x = (field_22789 - size) / 2; y = 38;
            text(context, "РИФТТЕРРА  /  АТЛАС", 18, 12, 0xFFEDD8A9); text(context, "N", x + size / 2 - 3, y - 14, 0xFFD5DCE2);
            if (deathPoint != null) text(context, field_22787.field_1772.method_27523("Смерть: " + (int) deathPoint[0] + " / " + (int) deathPoint[1] + " / " + (int) deathPoint[2], field_22789 - 20), 10, 23, 0xFFFFB4A9);
            if (big == null) big = new Surface("world", 768);
            big.draw(context, x, y, size, cx, cz, span);
            // In base mode the label reads loading until the base is loaded; otherwise only
            // explored tiles are meant.
            text(context, (store.baseEnabled() ? (store.baseLoaded() ? "Мир · " : "Загрузка · ") : "Исследовано · ") + (int) span + " блоков", x, y + size + 8, 0xFFBDC8D3);
            text(context, field_22787.field_1772.method_27523("ЛКМ: сдвиг · ПКМ: метка · колесо: масштаб", field_22789 - 20), 10, field_22790 - 24, 0xFFD9D0BD);
            text(context, field_22787.field_1772.method_27523("C: я · D: смерть · F: мир · B: основа · Del: метка · Esc: выход", field_22789 - 20), 10, field_22790 - 12, 0xFFB7C3CB);
        }
        @Override public boolean method_25402(class_11909 event, boolean doubled) {
            if (AtlasMath.inside((int) event.comp_4798(), (int) event.comp_4799(), x, y, size)) {
                // Button 0 starts a drag. Button 1 turns the click into world x, z and saves a
                // clone, so the store never shares the array held here.
                if (event.method_74245() == 0) { dragging = true; return true; }
                if (event.method_74245() == 1) { destination = new double[]{AtlasMath.world(event.comp_4798(), x, size, cx, span), AtlasMath.world(event.comp_4799(), y, size, cz, span)}; store.waypoint(destination.clone()); return true; }
            }
            return super.method_25402(event, doubled);
        }
        @Override public boolean method_25403(class_11909 event, double dragX, double dragY) {
            if (!dragging || event.method_74245() != 0) return false;
            // The center moves opposite the mouse, scaled by blocks per pixel: span 3072 on a
            // 512-pixel map moves 6 blocks per dragged pixel, within ±30,000,000.
            cx = AtlasMath.clamp(cx - dragX * span / size, -3e7, 3e7); cz = AtlasMath.clamp(cz - dragY * span / size, -3e7, 3e7); return true;
        }
        @Override public boolean method_25406(class_11909 event) { dragging = false; return super.method_25406(event); }
        @Override public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
            if (!AtlasMath.inside((int) mouseX, (int) mouseY, x, y, size)) return false;
            // One notch up (vertical 1) divides span by the square root of 2, so two notches halve
            // it, for example 3072 to 1536; the result is kept within 128..8192.
            span = AtlasMath.clamp(span * Math.pow(2, -vertical * 0.5), 128, 8192); return true;
        }
        @Override public boolean method_25404(class_11908 input) {
            // The open key also closes the atlas.
            if (open.method_1417(input) || input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
            if (input.comp_4795() == GLFW.GLFW_KEY_C) { cx = field_22787.field_1724.method_23317(); cz = field_22787.field_1724.method_23321(); return true; }
            // Flips base mode on the shared store, so the minimap changes too.
            if (input.comp_4795() == GLFW.GLFW_KEY_B) { store.enableBase(!store.baseEnabled()); return true; }
            if (input.comp_4795() == GLFW.GLFW_KEY_F) { cx = 0; cz = 0; span = 4096; return true; }
            if (input.comp_4795() == GLFW.GLFW_KEY_D && deathPoint != null) { cx = deathPoint[0]; cz = deathPoint[2]; return true; }
            // Clears the waypoint both here and in the store.
            if (input.comp_4795() == GLFW.GLFW_KEY_DELETE) { destination = null; store.waypoint(null); return true; }
            return super.method_25404(input);
        }
    }
}
