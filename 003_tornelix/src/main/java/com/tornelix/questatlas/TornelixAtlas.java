/*
 * Client-side map add-on that builds a top-down colour map from the chunks around the player and
 * shows it in a HUD corner and in a full-screen screen. Each client tick scans two chunks and
 * hands 16x16 colour tiles to an AtlasStore keyed by server and dimension; both views sample that
 * store into textures through the inner Surface class. Quest entries, the selection and the city
 * flag come from QuestMapClient and are drawn over the map by questMarks. The store, the waypoint,
 * the death point and both textures share one lifetime: clear() drops them all whenever the world
 * or the quest-map world changes.
 */
package com.tornelix.questatlas;

import com.tornelix.questmap.QuestMapWire;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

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
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4208;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

public final class TornelixAtlas implements ClientModInitializer {
	/**
	 * Last quest-map world id seen; a change forces clear() so tiles from another world are not
	 * mixed in.
	 */
	private UUID serverWorld;
	private class_304 open;
	private class_304 toggle;
	private boolean visible = true;
	private AtlasStore store;
	/**
	 * Identity of the client level the store was built for, compared by reference each tick to
	 * detect world or dimension switches.
	 */
	private Object level;
	/**
	 * Ever-increasing scan position; its value modulo 289 picks the next chunk in the 17x17 area.
	 */
	private int cursor;
	private int ticks;
	/**
	 * Player waypoint as {x, z}; null when none is set.
	 */
	private double[] destination;
	/**
	 * Death location as {x, y, z}; index 2 is z, unlike destination.
	 */
	private double[] deathPoint;
	private boolean wasDead;
	/**
	 * Last death location reported by the player, kept so the same report is not recorded again
	 * every tick.
	 */
	private class_4208 observedDeath;
	private Surface mini;
	private Surface big;
	private final Path dir = FabricLoader.getInstance().getConfigDir().resolve("tornelix-atlas");
	private boolean panelCollapsed;
	@Override public void onInitializeClient() {
		try {
			// A missing or unreadable file throws and leaves the map visible; only the exact text
			// "true" hides it.
			visible = !Files.readString(dir.resolve("hidden.txt")).trim().equals("true");
		} catch (Exception ignored) {
		}
		class_304.class_11900 category = class_304.class_11900.method_74698(id("controls"));
		open = KeyBindingHelper.registerKeyBinding(new class_304("key.tornelix_atlas.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, category));
		toggle = KeyBindingHelper.registerKeyBinding(new class_304("key.tornelix_atlas.toggle", class_3675.class_307.field_1668, GLFW.GLFW_KEY_N, category));
		ClientTickEvents.END_CLIENT_TICK.register(this::tick);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
		HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("minimap"), (graphics, tickCounter) -> hud(graphics));
	}

	private static class_2960 id(String path) {
		return class_2960.method_60655("tornelix_atlas", path);
	}

	/**
	 * Resets all per-world state, closing the store and releasing both textures so the next tick
	 * or draw recreates them. Also nulls level, which makes the next level check in tick() rebuild
	 * the store.
	 */
	private void clear() {
		if (store != null) store.close();
		store = null;
		level = null;
		destination = null;
		deathPoint = null;
		wasDead = false;
		observedDeath = null;
		cursor = 0;
		if (mini != null) mini.release();
		if (big != null) big.release();
		mini = null;
		big = null;
	}

	private void tick(class_310 client) {
		// When the quest-map world changes, clear() also resets level, so the block below rebuilds
		// the store in the same tick with the new dimension key.
		if (QuestMapClient.fresh() && !Objects.equals(serverWorld, QuestMapClient.world)) {
			serverWorld = QuestMapClient.world;
			clear();
		}
		if (client.field_1687 != level) {
			clear();
			level = client.field_1687;
			if (client.field_1687 != null) {
				// Store key for the server: the trimmed, lower-cased server address, else the
				// absolute save path prefixed "single:", else "local".
				String server = client.method_1558() != null
					? client.method_1558().field_3761.trim().toLowerCase(Locale.ROOT)
					: client.method_1576() != null
						? "single:" + client.method_1576().method_27050(class_5218.field_24188).toAbsolutePath().normalize().toString()
						: "local";
				// Outside the city the quest-map world id is appended after "#", giving each such
				// world its own tile set within one dimension.
				String dimension = client.field_1687.method_27983().method_29177().toString()
					+ (QuestMapClient.fresh() && !QuestMapClient.city ? "#" + QuestMapClient.world : "");
				store = new AtlasStore(dir.resolve("maps"), server, dimension);
				destination = store.waypoint();
				deathPoint = store.death();
				// Strips the default port so an address typed with or without it matches the fixed
				// host list below.
				String host = server.replaceFirst(":25565$", "");
				boolean tornelix = (host.equals("atlas-home.example") || host.equals("www.atlas-home.example") || host.equals("203.0.113.10"))
					&& client.field_1687.method_27983().method_29177().toString().equals("minecraft:overworld");
				// The base layer is enabled only when quest data is fresh, the player is in the
				// city and on one of the listed hosts in the overworld.
				store.enableBase(QuestMapClient.fresh() && QuestMapClient.city && tornelix);
				store.loadBase();
				store.loadExisting();
			}
		}
		// A one-shot open request from the quest side is consumed here, and only once a player
		// exists.
		if (QuestMapClient.open && client.field_1724 != null) {
			QuestMapClient.open = false;
			client.method_1507(new AtlasScreen());
		}
		while (open.method_1436()) if (client.field_1724 != null && client.field_1755 == null) client.method_1507(new AtlasScreen());
		// Each toggle persists the new state, writing the inverse of visible so the file matches
		// what onInitializeClient reads back.
		while (toggle.method_1436()) if (client.field_1724 != null && client.field_1755 == null) {
			visible = !visible;
			try {
				Files.createDirectories(dir);
				Files.writeString(dir.resolve("hidden.txt"), Boolean.toString(!visible));
			} catch (Exception ignored) {
			}
		}
		// Everything below needs both a player and a store; without them no scan or death tracking
		// runs.
		if (client.field_1724 == null || store == null) return;
		ticks++;
		class_4208 death = client.field_1724.method_43122().orElse(null);
		// Only a new death report in the current dimension is recorded; reports from other
		// dimensions just update observedDeath.
		if (death != null && !death.equals(observedDeath)) {
			observedDeath = death;
			if (death.comp_2207().equals(client.field_1687.method_27983())) rememberDeath(death.comp_2208().method_10263(), death.comp_2208().method_10264(), death.comp_2208().method_10260());
		}
		boolean dead = client.field_1724.method_29504();
		// Rising edge of the dead flag records the live position, covering deaths the report above
		// has not yet reflected.
		if (dead && !wasDead) rememberDeath(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
		wasDead = dead;
		int cx = client.field_1724.method_24515().method_10263() >> 4;
		int cz = client.field_1724.method_24515().method_10260() >> 4;
		// Scan two chunks per tick out of the 17x17 chunk area around the player.
		for (int n = 0; n < 2; n++) {
			// Offsets run -8..8 in each axis: i = 0 gives (cx-8, cz-8), i = 288 gives (cx+8,
			// cz+8). At two chunks per tick one full sweep takes 145 ticks.
			int i = cursor++ % 289;
			int x = cx + (i % 17) - 8;
			int z = cz + (i / 17) - 8;
			// Chunks that method_8393 rejects are skipped without storing, so tiles already in the
			// store are kept.
			if (!client.field_1687.method_8393(x, z)) continue;
			int[] pixels = new int[256];
			class_2338.class_2339 pos = new class_2338.class_2339();
			for (int dz = 0; dz < 16; dz++) for (int dx = 0; dx < 16; dx++) {
				int wx = x * 16 + dx;
				int wz = z * 16 + dz;
				// Starts one block below the heightmap value and walks down at most 48 blocks,
				// stopping at the world bottom, to find a non-air block.
				int y = client.field_1687.method_8624(class_2902.class_2903.field_13202, wx, wz) - 1;
				pos.method_10103(wx, y, wz);
				var state = client.field_1687.method_8320(pos);
				for (int steps = 0; steps < 48 && state.method_26215() && y > client.field_1687.method_31607(); steps++) {
					pos.method_33098(--y);
					state = client.field_1687.method_8320(pos);
				}
				// Columns still air after the walk stay 0 in the tile, which the map draws as the
				// empty checkerboard.
				if (state.method_26215()) continue;
				int c = state.method_26205(client.field_1687, pos).field_16011;
				// A zero colour is replaced by a fixed grey so that block is not treated as empty.
				if (c == 0) c = 0x687176;
				// Stripes by height: y = 65 gives 65 % 4 = 1, shade 0.905, so a channel of 200
				// becomes 181. Negative y gives a negative remainder; y = -3 gives 0.805, clamped
				// to 0.82.
				double shade = AtlasMath.clamp(0.88 + (y % 4) * 0.025, 0.82, 1.0);
				pixels[dz * 16 + dx] = 0xFF000000 | (((int) (((c >> 16) & 0xFF) * shade)) << 16) | (((int) (((c >> 8) & 0xFF) * shade)) << 8) | ((int) ((c & 0xFF) * shade));
			}
			store.put(x, z, pixels);
		}
	}

	/**
	 * Stores and persists a death point only when it differs from the current one, so repeated
	 * reports of the same spot do not rewrite the store.
	 */
	private void rememberDeath(double x, double y, double z) {
		double[] point = { x, y, z };
		if (!Arrays.equals(deathPoint, point)) {
			deathPoint = point;
			store.death(point);
		}
	}

	private static void skull(class_332 graphics, int x, int y) {
		graphics.method_25294(x - 5, y - 5, x + 6, y + 6, 0xFF461E25);
		graphics.method_25294(x - 3, y - 4, x + 4, y + 2, 0xFFFFE5C3);
		graphics.method_25294(x - 2, y + 2, x + 3, y + 4, 0xFFFFE5C3);
		graphics.method_25294(x - 2, y - 2, x, y, 0xFF411C25);
		graphics.method_25294(x + 1, y - 2, x + 3, y, 0xFF411C25);
		graphics.method_25294(x, y + 1, x + 1, y + 3, 0xFF411C25);
	}

	private static void text(class_332 graphics, String value, int x, int y, int color) {
		graphics.method_51433(class_310.method_1551().field_1772, value, x, y, color, false);
	}

	/**
	 * Skipped while hidden, with no store or player, while a screen is open, or when field_1842 is
	 * set.
	 */
	private void hud(class_332 graphics) {
		class_310 client = class_310.method_1551();
		if (!visible || store == null || client.field_1724 == null || client.field_1690.field_1842 || client.field_1755 != null) return;
		// Square side is a third of the smaller screen dimension, capped at 112; a 480x270 window
		// gives min(112, 160, 90) = 90, and anything under 64 hides the map.
		int side = Math.min(112, Math.min(client.method_22683().method_4486() / 3, client.method_22683().method_4502() / 3));
		if (side < 64) return;
		int x = client.method_22683().method_4486() - side - 9;
		int y = 18;
		if (mini == null) mini = new Surface("mini", 256);
		// Covers 192 blocks across; quest marks go between the texture and the overlays so the
		// player arrow and markers stay on top.
		mini.draw(graphics, x, y, side, side, client.field_1724.method_23317(), client.field_1724.method_23321(), 192);
		questMarks(graphics, x, y, side, side, client.field_1724.method_23317(), client.field_1724.method_23321(), 192, false, QuestMapClient.entries);
		mini.overlays(graphics, x, y, side, side, client.field_1724.method_23317(), client.field_1724.method_23321(), 192);
		text(graphics, "N", x + side / 2 - 3, y - 11, 0xFFE9D49D);
		text(graphics, client.field_1724.method_24515().method_10263() + "  /  " + client.field_1724.method_24515().method_10260(), x + 4, y + side + 5, 0xFFEEE5D5);
		if (deathPoint != null) {
			// Horizontal distance only, using x and z from the three-element death point.
			int distance = (int) Math.hypot(deathPoint[0] - client.field_1724.method_23317(), deathPoint[2] - client.field_1724.method_23321());
			text(graphics, "Смерть: " + distance + " м · Y " + (int) deathPoint[1], x + 4, y + side + 27, 0xFFFFB4A9);
		}
		if (destination != null) {
			// The waypoint holds {x, z}, so index 1 is the z coordinate here.
			int distance = (int) Math.hypot(destination[0] - client.field_1724.method_23317(), destination[1] - client.field_1724.method_23321());
			text(graphics, "Метка: " + distance + " м", x + 4, y + side + 16, 0xFFE7BA65);
		}
	}

	/**
	 * Owns one square dynamic texture of size texels registered under a mod id, and redraws it
	 * from the store when the view moves. HUD uses size 256 and the full screen 768; size also
	 * selects the death-marker pinning in overlays.
	 */
	private final class Surface {
		final int size;
		final class_2960 texture;
		final class_1011 pixels;
		final class_1043 image;
		long last;
		/**
		 * NaN marks "never drawn"; every comparison with NaN is false, so draw() checks it
		 * explicitly to force the first redraw.
		 */
		double lastX = Double.NaN;
		double lastZ;
		double lastSpan;
		double lastSpanZ;

		Surface(String id, int size) {
			this.size = size;
			texture = TornelixAtlas.id(id);
			pixels = new class_1011(this.size, this.size, false);
			image = new class_1043(() -> "Tornelix atlas " + id, pixels);
			class_310.method_1551().method_1531().method_4616(texture, image);
		}

		/**
		 * Must be called before dropping the Surface so the registered texture is freed; clear()
		 * does this for both.
		 */
		void release() {
			class_310.method_1551().method_1531().method_4615(texture);
		}

		void draw(class_332 graphics, int x, int y, int width, int height, double cx, double cz, double span) {
			// Vertical span keeps texels square: a 400x300 map at span 768 covers 576 blocks in z.
			double spanZ = span * height / width;
			long now = System.nanoTime() / 1_000_000L;
			// Redraw the texture only when it is stale or the view moved by more than one texel.
			if (now - last > 350L || lastSpan != span || lastSpanZ != spanZ || Math.abs(lastX - cx) > span / size || Math.abs(lastZ - cz) > spanZ / size || Double.isNaN(lastX)) {
			for (int row = 0; row < size; row++) for (int col = 0; col < size; col++) {
				// Samples the centre of each texel. For the HUD (size 256, span 192) each texel is
				// 0.75 blocks, and column 0 sits 95.625 blocks left of cx.
				int wx = (int) Math.floor(cx + ((col + 0.5 - size * 0.5) * span / size));
				int wz = (int) Math.floor(cz + ((row + 0.5 - size * 0.5) * spanZ / size));
				int value = store.color(wx, wz);
				// Unmapped blocks get a two-tone checkerboard alternating per 16-block chunk,
				// using floorDiv so negative coordinates align.
				if (value == 0) value = ((Math.floorDiv(wx, 16) + Math.floorDiv(wz, 16)) & 1) == 0 ? 0xFF18222B : 0xFF1B2630;
				pixels.method_61941(col, row, value);
			}
			// Pushes the updated pixel buffer after the whole grid is filled, then records time
			// and view so small moves reuse the texture.
			image.method_4524();
			last = now;
			lastX = cx;
			lastZ = cz;
			lastSpan = span;
			lastSpanZ = spanZ;
			}
			graphics.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF50616C);
			// The size x size texture is stretched to the requested rectangle, so width and height
			// may differ from size.
			graphics.method_25302(class_10799.field_56883, texture, x, y, 0.0F, 0.0F, width, height, size, size, size, size);
		}

		void overlays(class_332 graphics, int x, int y, int width, int height, double cx, double cz, double span) {
			double spanZ = span * height / width;
			class_310 client = class_310.method_1551();
			if (destination != null) {
				// Waypoint drawn as a cross only when it lies at least 4 px inside the map edge;
				// otherwise it is omitted.
				int pixelX = AtlasMath.pixel(destination[0], cx, span, x, width);
				int pixelY = AtlasMath.pixel(destination[1], cz, spanZ, y, height);
				if (inside(pixelX, pixelY, x + 4, y + 4, width - 8, height - 8)) {
					graphics.method_25294(pixelX - 3, pixelY - 3, pixelX + 4, pixelY + 4, 0xFF1B1710);
					graphics.method_25294(pixelX - 1, pixelY - 4, pixelX + 2, pixelY + 5, 0xFFFFCC66);
					graphics.method_25294(pixelX - 4, pixelY - 1, pixelX + 5, pixelY + 2, 0xFFFFCC66);
				}
			}
			if (deathPoint != null) {
				int pixelX = AtlasMath.pixel(deathPoint[0], cx, span, x, width);
				int pixelY = AtlasMath.pixel(deathPoint[2], cz, spanZ, y, height);
				// The compact HUD map pins the death marker to its edge.
				if (size == 256) {
					// Clamping keeps the skull 6 px inside the frame, so the inside() test below
					// always passes on the HUD; on the large map an off-screen death is hidden.
					pixelX = (int) AtlasMath.clamp(pixelX, x + 6, x + width - 7);
					pixelY = (int) AtlasMath.clamp(pixelY, y + 6, y + height - 7);
				}
				if (inside(pixelX, pixelY, x + 5, y + 5, width - 10, height - 10)) skull(graphics, pixelX, pixelY);
			}
			if (client.field_1724 != null) {
				int pixelX = AtlasMath.pixel(client.field_1724.method_23317(), cx, span, x, width);
				int pixelY = AtlasMath.pixel(client.field_1724.method_23321(), cz, spanZ, y, height);
				// The player is drawn only 7 px inside the edge, which on the large map hides the
				// marker when panned away.
				if (inside(pixelX, pixelY, x + 7, y + 7, width - 14, height - 14)) {
					graphics.method_25294(pixelX - 3, pixelY - 3, pixelX + 4, pixelY + 4, 0xFF07151C);
					graphics.method_25294(pixelX - 2, pixelY - 2, pixelX + 3, pixelY + 3, 0xFFB4EFFF);
					double yaw = Math.toRadians(client.field_1724.method_36454());
					// Five dots at radii 3..7 from the centre form a heading line; yaw 0 points
					// toward +z (down on the map), since x uses -sin and y uses +cos.
					for (int i = 3; i < 8; i++) {
						int dotX = pixelX - (int) Math.round(Math.sin(yaw) * i);
						int dotY = pixelY + (int) Math.round(Math.cos(yaw) * i);
						graphics.method_25294(dotX, dotY, dotX + 2, dotY + 2, 0xFFD8F8FF);
					}
				}
			}
		}
	}

	/**
	 * Half-open rectangle test: left and top edges count as inside, right and bottom do not.
	 */
	private static boolean inside(double x, double y, int left, int top, int width, int height) {
		return x >= left && y >= top && x < left + width && y < top + height;
	}

	private static int questColor(QuestMapWire.Entry entry) {
		// Status 0 and 2 get their own colours; every other status shares the third.
		return entry.status() == 0 ? 0xFFFFCC60 : entry.status() == 2 ? 0xFF8BE0A5 : 0xFF86CBFF;
	}

	/**
	 * Draws quest markers for the given entries clipped to the map rectangle and returns the label
	 * groups so callers can hit-test them. Returns an empty list, drawing nothing, unless quest
	 * data is fresh and the player is in the city. The large flag enables area boxes, full labels
	 * for every group and cluster badges.
	 */
	private List<QuestMapMarkers.Group> questMarks(class_332 graphics, int x, int y, int width, int height, double cx, double cz, double span, boolean large, List<QuestMapWire.Entry> entries) {
		if (!QuestMapClient.fresh() || !QuestMapClient.city) return List.of();
		double spanZ = span * height / width;
		QuestMapWire.Entry selected = entries.stream().filter(entry -> entry.number() == QuestMapClient.selected).findFirst().orElse(null);
		// Grouping is passed the inverse of large, so the HUD asks for compact grouping; text
		// width is measured with the same font used to draw labels.
		List<QuestMapMarkers.Group> groups = QuestMapMarkers.group(entries, QuestMapClient.selected, x, y, width, height, cx, cz, span, !large, class_310.method_1551().field_1772::method_1727);
		// The clip set here is undone in the finally block, so a failure while drawing cannot
		// leave later HUD or screen drawing clipped.
		graphics.method_44379(x, y, x + width, y + height);
		try {
		if (large && selected != null) for (QuestMapWire.Mark mark : selected.marks()) {
			// Only marks of kind 1 carry an area; each is drawn as a square of side 2 x radius
			// around its point with a faint fill and stronger borders.
			if (mark.kind() != 1) continue;
			int left = AtlasMath.pixel(mark.x() - mark.radius(), cx, span, x, width);
			int right = AtlasMath.pixel(mark.x() + mark.radius(), cx, span, x, width);
			int top = AtlasMath.pixel(mark.z() - mark.radius(), cz, spanZ, y, height);
			int bottom = AtlasMath.pixel(mark.z() + mark.radius(), cz, spanZ, y, height);
			int color = questColor(selected) & 0x00FFFFFF;
			graphics.method_25294(left, top, right + 1, bottom + 1, 0x18000000 | color);
			graphics.method_25294(left, top, right + 1, top + 1, 0x99000000 | color);
			graphics.method_25294(left, bottom, right + 1, bottom + 1, 0x99000000 | color);
			graphics.method_25294(left, top, left + 1, bottom + 1, 0x99000000 | color);
			graphics.method_25294(right, top, right + 1, bottom + 1, 0x99000000 | color);
		}
		// Контекст только выбранного задания.
		if (selected != null) for (int i = 1; i < selected.marks().size(); i++) {
			QuestMapWire.Mark mark = selected.marks().get(i);
			int pixelX = AtlasMath.pixel(mark.x(), cx, span, x, width);
			int pixelY = AtlasMath.pixel(mark.z(), cz, spanZ, y, height);
			int color = questColor(selected);
			graphics.method_25294(pixelX - 2, pixelY - 2, pixelX + 3, pixelY - 1, color);
			graphics.method_25294(pixelX - 2, pixelY + 2, pixelX + 3, pixelY + 3, color);
			graphics.method_25294(pixelX - 2, pixelY - 1, pixelX - 1, pixelY + 2, color);
			graphics.method_25294(pixelX + 2, pixelY - 1, pixelX + 3, pixelY + 2, color);
		}
		for (QuestMapMarkers.Group group : groups) {
			QuestMapWire.Entry entry = group.first();
			int pixelX = group.x();
			int pixelY = group.y();
			int half = group.halfWidth();
			int color = questColor(entry);
			boolean active = entry.number() == QuestMapClient.selected;
			// On the HUD every group but the selected one is reduced to a small dot without a
			// number.
			if (!large && !active) {
				graphics.method_25294(pixelX - 2, pixelY - 2, pixelX + 3, pixelY + 3, 0xBB07151D);
				graphics.method_25294(pixelX - 1, pixelY - 1, pixelX + 2, pixelY + 2, color);
				continue;
			}
			if (active) {
				graphics.method_25294(pixelX - half - 1, pixelY - 6, pixelX + half + 2, pixelY + 6, color);
				graphics.method_25294(pixelX - half, pixelY - 5, pixelX + half + 1, pixelY + 5, 0xDD102431);
			} else graphics.method_25294(pixelX - half, pixelY - 5, pixelX + half + 1, pixelY + 5, 0xB30A1720);
			String label = Integer.toString(entry.number());
			text(graphics, label, pixelX - class_310.method_1551().field_1772.method_1727(label) / 2, pixelY - 4, active ? 0xFFFFFFFF : color);
			// A small corner badge flags groups that merge several entries, and only on the full
			// screen.
			if (large && group.entries().size() > 1) {
				graphics.method_25294(pixelX + half + 2, pixelY - 5, pixelX + half + 5, pixelY - 2, 0xDD091722);
				graphics.method_25294(pixelX + half + 3, pixelY - 4, pixelX + half + 5, pixelY - 2, color);
			}
		}} finally { graphics.method_44380(); }
		return groups;
	}

	/**
	 * Full-screen map with a collapsible quest list. Each render and input handler calls layout()
	 * first, because the window size, panel state and selection can change between calls. cx, cz
	 * and span describe the view in blocks; offset and filter drive the list.
	 */
	private final class AtlasScreen extends class_437 {
		double cx;
		double cz;
		double span = 768;
		int x;
		int y;
		int mapWidth;
		int mapHeight;
		int panelX;
		int panelW;
		int listY;
		int listBottom;
		int rowHeight = 18;
		int offset;
		int filter;
		boolean dragging;
		/**
		 * Identity of the last quest point the view was centred on; render recentres only when it
		 * changes, so panning afterwards is not undone every frame.
		 */
		String focus = "";
		QuestMapLayout bounds;
		/**
		 * Filtered and sorted list from the last render or click, used for hit tests and keyboard
		 * navigation.
		 */
		List<QuestMapWire.Entry> shown = List.of();
		List<QuestMapMarkers.Group> groups = List.of();

		AtlasScreen() {
			super(class_2561.method_43470("Карта и задания"));
			class_310 client = class_310.method_1551();
			cx = client.field_1724.method_23317();
			cz = client.field_1724.method_23321();
		}

		@Override public boolean method_25421() {
			return false;
		}

		private void layout() {
			// The selection flag is passed in because the panel layout differs when a quest is
			// selected.
			bounds = QuestMapLayout.fit(field_22789, field_22790, panelCollapsed, QuestMapClient.selected != 0);
			x = bounds.x();
			y = bounds.y();
			mapWidth = bounds.mapWidth();
			mapHeight = bounds.mapHeight();
			panelX = bounds.panelX();
			panelW = bounds.panelWidth();
			listY = bounds.listY();
			listBottom = bounds.listBottom();
			rowHeight = bounds.rowHeight();
		}

		/**
		 * Filter 0 shows all, 1 status 1, 2 status 0 and 3 status 2. Sorting puts status 2 first,
		 * then 1, then the rest, each by number.
		 */
		private List<QuestMapWire.Entry> filtered() {
			return QuestMapClient.entries.stream()
				.filter(entry -> filter == 0
					|| filter == 1 && entry.status() == 1
					|| filter == 2 && entry.status() == 0
					|| filter == 3 && entry.status() == 2)
				.sorted(Comparator
					.comparingInt((QuestMapWire.Entry entry) -> entry.status() == 2 ? 0 : entry.status() == 1 ? 1 : 2)
					.thenComparingInt(QuestMapWire.Entry::number))
				.toList();
		}

		private void fitOffset() {
			// Clamps offset to 0..size-visibleRows: 10 entries with 6 visible rows allow 0..4, and
			// a list shorter than the view forces 0.
			offset = Math.max(0, Math.min(offset, Math.max(0, shown.size() - bounds.visibleRows())));
		}

		/**
		 * Selects the entry, in the city centres the view on its first mark and zooms to at most
		 * 512 blocks, then scrolls the list the least amount that shows the row: offset 0, 6 rows,
		 * index 8 gives offset 3.
		 */
		private void focus(QuestMapWire.Entry entry) {
			QuestMapClient.select(entry.number());
			if (QuestMapClient.city && !entry.marks().isEmpty()) {
				QuestMapWire.Mark mark = entry.marks().getFirst();
				cx = mark.x();
				cz = mark.z();
				span = Math.min(span, 512);
			}
			int index = shown.indexOf(entry);
			if (index >= 0) {
				int visible = bounds.visibleRows();
				if (index < offset) offset = index;
				else if (index >= offset + visible) offset = index - visible + 1;
			}
		}

		private void line(class_332 graphics, String value, int left, int top, int maxWidth, int color) {
			// Widths under 8 px are raised to 8. When the text does not fit it is cut 6 px shorter
			// so the ellipsis fits in the remaining space.
			String fitted = field_22787.field_1772.method_27523(value, Math.max(8, maxWidth));
			if (!fitted.equals(value)) fitted = field_22787.field_1772.method_27523(value, Math.max(8, maxWidth - 6)) + "…";
			text(graphics, fitted, left, top, color);
		}

		private int wrap(class_332 graphics, String value, int left, int top, int maxWidth, int maxLines, int color) {
			int lines = 0;
			for (class_5481 formatted : field_22787.field_1772.method_1728(class_2561.method_43470(value), Math.max(16, maxWidth))) {
				if (lines++ >= maxLines) break;
				graphics.method_51430(field_22787.field_1772, formatted, left, top, color, false);
				top += 10;
			}
			return top;
		}

		private void tip(class_332 graphics, List<String> lines, int mouseX, int mouseY) {
			List<class_5481> formatted = new ArrayList<>();
			// Tooltip width stays between 100 and 240 px, narrower only on windows under 124 px
			// wide.
			for (String line : lines) formatted.addAll(field_22787.field_1772.method_1728(class_2561.method_43470(line), Math.min(240, Math.max(100, field_22789 - 24))));
			graphics.method_51447(field_22787.field_1772, formatted, mouseX, mouseY);
		}

		private List<String> description(QuestMapWire.Entry entry) {
			return List.of(
				entry.number() + " · " + entry.title(),
				entry.status() == 0
					? "Доступно · " + entry.region()
					: entry.status() == 2 ? "Можно сдать · " + entry.region()
						: entry.current() + "/" + entry.total() + " · " + entry.region(), entry.objective());
		}

		/**
		 * The toggle sits at the top right of the panel, or as a 72 px tab at the right edge when
		 * the panel is collapsed.
		 */
		private int toggleX() {
			return panelCollapsed ? field_22789 - 80 : panelX + panelW - 18;
		}

		private int toggleWidth() {
			return panelCollapsed ? 72 : 18;
		}

		@Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
			// Closes itself when the world is gone, since drawing needs the store and player.
			if (store == null || field_22787.field_1724 == null) {
				method_25419();
				return;
			}
			layout();
			shown = filtered();
			fitOffset();
			QuestMapWire.Entry selected = QuestMapClient.entries.stream().filter(entry -> entry.number() == QuestMapClient.selected).findFirst().orElse(null);
			if (selected != null && !selected.marks().isEmpty() && QuestMapClient.city) {
				QuestMapWire.Mark mark = selected.marks().getFirst();
				// Built from the number and the first mark's coordinates, so a moved mark or a new
				// selection recentres the view once.
				String identity = selected.number() + ":" + mark.x() + ":" + mark.y() + ":" + mark.z();
				if (!focus.equals(identity)) {
					focus = identity;
					cx = mark.x();
					cz = mark.z();
				}
			}
			graphics.method_25294(0, 0, field_22789, field_22790, 0xF20A121B);
			line(graphics, "КАРТА · " + (QuestMapClient.fresh() ? QuestMapClient.city ? "BreadBuilds" : "Текущий мир" : "Ожидание заданий…")
				+ " · " + (int) span + " м", x, 11, panelCollapsed ? mapWidth - 80 : mapWidth, 0xFFD6E4E9);
			int tx = toggleX();
			int tw = toggleWidth();
			graphics.method_25294(tx, 8, tx + tw, 23, 0xFF1D3442);
			line(graphics, panelCollapsed ? "Задания ›" : "›", tx + 5, 11, tw - 8, 0xFFE3EDF0);
			// Created lazily and kept until clear(), so reopening the screen reuses the texture.
			if (big == null) big = new Surface("world", 768);
			big.draw(graphics, x, y, mapWidth, mapHeight, cx, cz, span);
			// Groups are kept for the hover test at the end of this method and are drawn before
			// overlays so player and markers stay on top.
			groups = questMarks(graphics, x, y, mapWidth, mapHeight, cx, cz, span, true, shown);
			big.overlays(graphics, x, y, mapWidth, mapHeight, cx, cz, span);
			if (!QuestMapClient.city && QuestMapClient.fresh()) {
				graphics.method_25294(x + 4, y + 4, x + Math.min(mapWidth - 4, 230), y + 18, 0xAA0B1822);
				line(graphics, "Цели поселений — в BreadBuilds", x + 7, y + 7, Math.min(mapWidth - 14, 218), 0xFFFFCE88);
			}
			QuestMapWire.Entry hovered = null;
			if (!panelCollapsed) {
				line(graphics, "Задания · " + shown.size(), panelX, 11, panelW - 22, 0xFFE2D4B1);
				String[] names = { "Все", "Взяты", "!", "?" };
				// Four equal filter buttons; the last 2 px of each are left as a gap.
				int buttonW = panelW / 4;
				for (int i = 0; i < 4; i++) {
					int left = panelX + i * buttonW;
					graphics.method_25294(left, bounds.filterY(), left + buttonW - 2, bounds.filterY() + 14, i == filter ? 0xFF365467 : 0xFF172C39);
					line(graphics, names[i], left + 3, bounds.filterY() + 3, buttonW - 6, 0xFFDCE7EE);
				}
				graphics.method_44379(panelX, listY, panelX + panelW, listBottom);
				try {
				for (int i = offset; i < shown.size(); i++) {
					int rowY = listY + (i - offset) * rowHeight;
					// Rows that would cross listBottom are not drawn, even partly.
					if (rowY + rowHeight > listBottom) break;
					QuestMapWire.Entry entry = shown.get(i);
					boolean active = entry.number() == QuestMapClient.selected;
					boolean inside = inside(mouseX, mouseY, panelX, rowY, panelW, rowHeight);
					if (inside) hovered = entry;
					graphics.method_25294(panelX, rowY, panelX + panelW, rowY + rowHeight - 1, active ? 0xFF243F4D : inside ? 0xFF1C3442 : 0xA510202B);
					if (active) graphics.method_25294(panelX, rowY, panelX + 2, rowY + rowHeight - 1, questColor(entry));
					text(graphics, Integer.toString(entry.number()), panelX + 4, rowY + 4, questColor(entry));
					line(graphics, (entry.status() == 0 ? "! " : entry.status() == 2 ? "? " : "") + entry.title(), panelX + 27, rowY + 4, panelW - 31, 0xFFE7EDF0);
					// Progress bar length scales with current/total using long arithmetic; 3 of 12
					// on a 169 px bar gives 42 px.
					if (entry.status() == 1) graphics.method_25294(panelX + 27, rowY + rowHeight - 3, panelX + 27 + (int) ((long) (panelW - 31) * entry.current() / entry.total()), rowY + rowHeight - 2, 0xFF548297);
				}
				} finally { graphics.method_44380(); }
				if (shown.isEmpty()) wrap(graphics, QuestMapClient.fresh() ? "Нет заданий этого типа." : "Подключение к заданиям…", panelX + 3, listY + 4, panelW - 6, 3, 0xFFA9BBC7);
				// Range shown is 1-based: offset 4 with 6 rows of 15 gives "5–10 / 15".
				if (shown.size() > bounds.visibleRows()) line(graphics, (offset + 1) + "–" + Math.min(shown.size(), offset + bounds.visibleRows()) + " / " + shown.size() + " · колесо", panelX, listBottom + 1, panelW, 0xFF829CAA);
				int detailY = bounds.detailY();
				graphics.method_25294(panelX, detailY, panelX + panelW, bounds.bottom(), 0xBB10202A);
				if (selected != null) {
					int cursor = wrap(graphics, selected.number() + " · " + selected.title(), panelX + 4, detailY + 4, panelW - 8, 2, questColor(selected));
					line(graphics, selected.status() == 0 ? "Доступно" : selected.status() == 2 ? "Можно сдать" : selected.current() + " / " + selected.total(), panelX + 4, cursor + 1, panelW - 8, 0xFFA5BDC9);
					// Remaining height sets the line budget at 10 px per line, never less than one
					// line.
					wrap(graphics, selected.objective(), panelX + 4, cursor + 13, panelW - 8, Math.max(1, (bounds.bottom() - cursor - 16) / 10), 0xFFD3E0E6);
					if (inside(mouseX, mouseY, panelX, detailY, panelW, bounds.bottom() - detailY)) hovered = selected;
				} else wrap(graphics, "Выбери номер или строку.", panelX + 4, detailY + 4, panelW - 8, 2, 0xFF9FB4C1);
			}
			String hint = "ЛКМ: цель · колесо: масштаб/список · C: я · F: мир · D: смерть · Esc: выход";
			line(graphics, hint, x, field_22790 - 12, field_22789 - 16, 0xFF90A7B4);
			// Only one tooltip is shown; list and detail hover beat the toggle, then the hint bar,
			// then map groups and the selected quest's extra marks.
			if (hovered != null) tip(graphics, description(hovered), mouseX, mouseY);
			else if (inside(mouseX, mouseY, tx, 8, tw, 15)) tip(graphics, List.of(panelCollapsed ? "Показать список заданий" : "Свернуть список — больше места карте"), mouseX, mouseY);
			else if (mouseY >= field_22790 - 17) tip(graphics, List.of(hint, "ПКМ: своя метка · Delete: убрать метку · Tab: фильтр", "Скопление меток: повторный ЛКМ переключает задания"), mouseX, mouseY);
			else if (bounds.inMap(mouseX, mouseY)) {
				QuestMapMarkers.Group group = groups.stream().filter(value -> value.hit(mouseX, mouseY)).findFirst().orElse(null);
				if (group != null) {
					// A cluster tooltip lists at most six entries and counts the rest.
					if (group.entries().size() == 1) tip(graphics, description(group.first()), mouseX, mouseY);
					else {
						List<String> lines = new ArrayList<>();
						lines.add("Задания рядом · ЛКМ: следующее");
						group.entries().stream().limit(6).forEach(entry -> lines.add(entry.number() + " · " + entry.title()));
						if (group.entries().size() > 6) lines.add("Ещё " + (group.entries().size() - 6) + " · все задания в списке");
						tip(graphics, lines, mouseX, mouseY);
					}
				} else if (selected != null && QuestMapClient.city) {
					for (int i = 1; i < selected.marks().size(); i++) {
						QuestMapWire.Mark mark = selected.marks().get(i);
						int px = AtlasMath.pixel(mark.x(), cx, span, x, mapWidth);
						int py = AtlasMath.pixel(mark.z(), cz, bounds.verticalSpan(span), y, mapHeight);
						// Hover area for an extra mark is 5 px each way around its point, using
						// the same vertical span as the map.
						if (Math.abs(mouseX - px) <= 5 && Math.abs(mouseY - py) <= 5) {
							tip(graphics, List.of(mark.label()), mouseX, mouseY);
							break;
						}
					}
				}
			}
		}

		@Override public boolean method_25402(class_11909 click, boolean doubled) {
			// Layout and list are rebuilt here because a click can arrive before the next render
			// after a resize or filter change.
			layout();
			shown = filtered();
			fitOffset();
			int mouseX = (int) click.comp_4798();
			int mouseY = (int) click.comp_4799();
			if (click.method_74245() == 0 && inside(mouseX, mouseY, toggleX(), 8, toggleWidth(), 15)) {
				panelCollapsed = !panelCollapsed;
				// Group positions belong to the old layout, so they are dropped until the next
				// render recomputes them.
				groups = List.of();
				layout();
				return true;
			}
			if (!panelCollapsed && click.method_74245() == 0 && mouseX >= panelX && mouseX < panelX + panelW) {
				if (mouseY >= bounds.filterY() && mouseY < bounds.filterY() + 14) {
					// Button index from the x offset: panelW 200 gives 50 px buttons, and an
					// offset of 130 selects filter 2; the min keeps the remainder pixels on button
					// 3.
					filter = Math.min(3, (mouseX - panelX) / Math.max(1, panelW / 4));
					offset = 0;
					return true;
				}
				if (mouseY >= listY && mouseY < listY + bounds.visibleRows() * rowHeight) {
					// Row index adds the scroll offset; clicks below the last entry are consumed
					// without changing the selection.
					int index = offset + (mouseY - listY) / rowHeight;
					if (index < shown.size()) focus(shown.get(index));
					return true;
				}
			}
			if (bounds.inMap(mouseX, mouseY)) {
				if (click.method_74245() == 0) {
					if (QuestMapClient.fresh() && QuestMapClient.city) {
						// Groups are recomputed with the current layout rather than taken from the
						// last render, and in large mode to match the drawn labels; a hit cycles
						// to the group's next entry after the current selection.
						QuestMapMarkers.Group group = QuestMapMarkers.group(shown, QuestMapClient.selected, x, y, mapWidth, mapHeight, cx, cz, span, false, field_22787.field_1772::method_1727)
							.stream().filter(value -> value.hit(mouseX, mouseY)).findFirst().orElse(null);
						if (group != null) {
							focus(group.next(QuestMapClient.selected));
							return true;
						}
					}
					// A left click on empty map starts a pan that method_25403 applies until
					// release.
					dragging = true;
					return true;
				}
				if (click.method_74245() == 1) {
					// Right click converts the pointer to world x and z and persists a copy, so
					// later edits of destination do not reach the store.
					destination = new double[] { AtlasMath.world(click.comp_4798(), x, mapWidth, cx, span), AtlasMath.world(click.comp_4799(), y, mapHeight, cz, bounds.verticalSpan(span)) };
					store.waypoint(destination.clone());
					return true;
				}
			}
			return super.method_25402(click, doubled);
		}

		@Override public boolean method_25403(class_11909 click, double dragX, double dragY) {
			if (dragging && click.method_74245() == 0) {
				// Moves the centre against the drag, scaled by blocks per pixel: span 768 over a
				// 384 px map moves 2 blocks per pixel. Limits are ±30,000,000.
				cx = AtlasMath.clamp(cx - dragX * span / mapWidth, -30_000_000, 30_000_000);
				cz = AtlasMath.clamp(cz - dragY * bounds.verticalSpan(span) / mapHeight, -30_000_000, 30_000_000);
				return true;
			}
			return false;
		}

		@Override public boolean method_25406(class_11909 click) {
			dragging = false;
			return super.method_25406(click);
		}

		@Override public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
			layout();
			if (!panelCollapsed && inside(mouseX, mouseY, panelX, listY, panelW, listBottom - listY)) {
				// Scrolling the list moves by one row per event regardless of scroll size.
				offset += scrollY < 0 ? 1 : -1;
				fitOffset();
				return true;
			}
			if (bounds.inMap(mouseX, mouseY)) {
				// Zoom around the point under the cursor.
				double wx = AtlasMath.world(mouseX, x, mapWidth, cx, span);
				double wz = AtlasMath.world(mouseY, y, mapHeight, cz, bounds.verticalSpan(span));
				// Each unit of scrollY scales span by 2^-0.5, so one notch up from 768 gives about
				// 543; bounds are 64 blocks and the larger of 8192 or 3072 times the aspect ratio.
				span = AtlasMath.clamp(span * Math.pow(2, -scrollY * 0.5), 64, Math.max(8192, 3072.0 * mapWidth / mapHeight));
				// Shifts the centre by how far the point under the cursor moved, so that world
				// point stays under the pointer after the zoom.
				cx += wx - AtlasMath.world(mouseX, x, mapWidth, cx, span);
				cz += wz - AtlasMath.world(mouseY, y, mapHeight, cz, bounds.verticalSpan(span));
				return true;
			}
			return false;
		}

		@Override public boolean method_25404(class_11908 input) {
			layout();
			// The open key closes the screen as well as Escape.
			if (open.method_1417(input) || input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
				method_25419();
				return true;
			}
			if (input.comp_4795() == GLFW.GLFW_KEY_C) {
				cx = field_22787.field_1724.method_23317();
				cz = field_22787.field_1724.method_23321();
				return true;
			}
			if (input.comp_4795() == GLFW.GLFW_KEY_F) {
				cx = 0;
				cz = 0;
				// Overview view around 0,0 at least 3072 blocks wide, widened so a wide window
				// still shows 3072 blocks vertically.
				span = Math.max(3072, 3072.0 * mapWidth / mapHeight);
				return true;
			}
			if (input.comp_4795() == GLFW.GLFW_KEY_D && deathPoint != null) {
				cx = deathPoint[0];
				cz = deathPoint[2];
				return true;
			}
			if (input.comp_4795() == GLFW.GLFW_KEY_DELETE) {
				// Clears both the in-memory waypoint and the stored one.
				destination = null;
				store.waypoint(null);
				return true;
			}
			if (input.comp_4795() == GLFW.GLFW_KEY_TAB) {
				// Cycles the same four filters as the buttons and resets scrolling to the top.
				filter = (filter + 1) % 4;
				offset = 0;
				return true;
			}
			if (input.comp_4795() == GLFW.GLFW_KEY_UP || input.comp_4795() == GLFW.GLFW_KEY_DOWN) {
				// The list is refreshed here because key events can arrive without a preceding
				// click or render.
				shown = filtered();
				int current = -1;
				// Scans the whole list so the matching index is found wherever the selection is.
				for (int i = 0; i < shown.size(); i++) if (shown.get(i).number() == QuestMapClient.selected) current = i;
				if (!shown.isEmpty()) {
					// floorMod wraps past either end of the list. With nothing selected, Down
					// picks the first entry and Up the last.
					if (current < 0 && input.comp_4795() == GLFW.GLFW_KEY_UP) current = shown.size();
					QuestMapWire.Entry target = shown.get(Math.floorMod(current + (input.comp_4795() == GLFW.GLFW_KEY_UP ? -1 : 1), shown.size()));
					focus(target);
				}
				return true;
			}
			return super.method_25404(input);
		}
	}
}
