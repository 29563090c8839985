/*
 * Keeps map colours for one world and player, stored as 16×16 tiles of ARGB ints. The constructor
 * names a storage directory, and the tiles are cached in memory under an access-ordered map capped
 * at 65536 entries. All disk work runs on one daemon thread in submission order: put writes a
 * tile, request and loadExisting read tiles, and the waypoint and death setters write their
 * markers. When enabled, bundled 512×512 base regions loaded by loadBase take priority in color().
 * close stops new work from being queued.
 */
package com.tornelix.integratedatlas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class AtlasStore implements AutoCloseable {
    /**
     * Written as the first int of every tile file; reads skip any file whose first int differs.
     */
    private static final int MAGIC = 0x52415431;
    /**
     * Each tile file is 4 header bytes plus 256 ints, so 1028 bytes.
     */
    private static final int SIDE = 16;
    private static final int PIXELS = SIDE * SIDE;
    private static final int BASE_SIDE = 512;
    /**
     * Caps how many tile files loadExisting reads.
     */
    private static final int MAX_SCANS = 65536;
    /**
     * Filled by the worker thread without holding the object lock, so it needs a concurrent map.
     */
    private final Map<Long, int[]> baseTiles = new ConcurrentHashMap<>();
    /**
     * Volatile so that flags set on one thread are visible to readers on other threads.
     */
    private volatile boolean baseEnabled, baseLoaded;

    /** Show or hide the bundled base map without discarding local tiles. */
    public void enableBase(boolean enabled) {
        baseEnabled = enabled;
    }

    /** Return true when the bundled base map is shown. */
    public boolean baseEnabled() {
        return baseEnabled;
    }

    /** Return true once the bundled base tiles have loaded. */
    public boolean baseLoaded() {
        return baseLoaded;
    }

    /** Load the bundled base tiles in the background. */
    public void loadBase() {
        // If the worker queue is full, DiscardPolicy drops this task silently and baseLoaded stays
        // false.
        io.execute(() -> {
            try (var index = AtlasStore.class.getResourceAsStream("/assets/tornelix_atlas/world/index.txt")) {
                if (index == null) return;
                // Trimming removes a trailing carriage return. A line without exactly two comma
                // parts is skipped, but a non-numeric part throws and ends the whole load without
                // setting baseLoaded.
                for (var line : new String(index.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    var parts = line.trim().split(",");
                    if (parts.length != 2) continue;
                    int regionX = Integer.parseInt(parts[0]), regionY = Integer.parseInt(parts[1]);
                    try (var input = AtlasStore.class.getResourceAsStream("/assets/tornelix_atlas/world/" + regionX + "_" + regionY + ".png")) {
                        if (input == null) continue;
                        var image = ImageIO.read(input);
                        // getRGB returns the pixels row by row with a stride of 512, matching the
                        // y * 512 + x indexing in color().
                        if (image == null || image.getWidth() != BASE_SIDE || image.getHeight() != BASE_SIDE) continue;
                        baseTiles.put(key(regionX, regionY), image.getRGB(0, 0, BASE_SIDE, BASE_SIDE, null, 0, BASE_SIDE));
                    }
                }
                // Reached only when the index exists and every line was handled without an
                // exception.
                baseLoaded = true;
            } catch (Exception ignored) {}
        });
    }
    private final Path root;
    /**
     * Access order puts the least recently used key first, which is what cache evicts. Because get
     * also reorders the map, every access holds the object lock.
     */
    private final Map<Long, int[]> tiles = new LinkedHashMap<>(256, .75f, true);
    /**
     * Keys whose disk read is queued, so repeated requests for them queue nothing.
     */
    private final Set<Long> requested = new HashSet<>();
    /**
     * One thread and a 4096-slot queue. Once the queue is full, further tasks are dropped without
     * an exception. The daemon flag keeps the thread from holding the JVM open.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(4096), r -> {
            var t = new Thread(r, "Tornelix atlas cache"); t.setDaemon(true); return t;
        }, new ThreadPoolExecutor.DiscardPolicy());

    /** Create a namespace for one local player and one exact Tornelix world. */
    public AtlasStore(Path atlasDir, String world, String player) {
        try {
            // The hash makes the directory name 64 hex characters for each world and player pair.
            var digest = MessageDigest.getInstance("SHA-256").digest((world + "\n" + player).getBytes(StandardCharsets.UTF_8));
            root = atlasDir.resolve(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** Pack signed tile coordinates into one map key. */
    public static long key(int x, int y) { return ((long)x << 32) | (y & 0xffffffffL); }

    /** Return a cached colour, preferring the bundled base when it is enabled. */
    public synchronized int color(int x, int y) {
        if (baseEnabled) {
            // floorDiv and floorMod keep negative blocks correct. For example, x = -1 gives region
            // -1 and column 511.
            var base = baseTiles.get(key(Math.floorDiv(x, BASE_SIDE), Math.floorDiv(y, BASE_SIDE)));
            if (base != null) {
                int c = base[Math.floorMod(y, BASE_SIDE) * BASE_SIDE + Math.floorMod(x, BASE_SIDE)];
                // Base pixels with zero alpha fall through to the local tiles.
                if (c >>> 24 != 0) return c;
            }
        }
        // Example: x = -17 gives tile -2 and column 15. An uncached tile yields 0 and does not
        // start a load.
        var t = tiles.get(key(Math.floorDiv(x, SIDE), Math.floorDiv(y, SIDE)));
        return t == null ? 0 : t[Math.floorMod(y, SIDE) * SIDE + Math.floorMod(x, SIDE)];
    }

    /** Return true when a colour tile is cached. */
    public synchronized boolean known(int x, int y) { return tiles.containsKey(key(x, y)); }

    /**
     * Evicts from the front while the map holds more than 65536 tiles, so the least recently
     * accessed tiles go first.
     */
    private synchronized void cache(int x, int y, int[] colors) {
        tiles.put(key(x, y), colors);
        while (tiles.size() > 65536) tiles.remove(tiles.keySet().iterator().next());
    }

    /** Persist a tile without blocking Minecraft's client thread. */
    public void put(int x, int y, int[] colors) {
        // Coordinates are tile coordinates. The colours are 256 values in row-major order, indexed
        // y * 16 + x.
        if (colors.length != PIXELS) throw new IllegalArgumentException();
        // The copy keeps later changes by the caller out of both the cache and the file.
        int[] copy = colors.clone();
        synchronized (this) {
            // Arrays.equals treats a missing tile (null) as unequal, so only an unchanged cached
            // tile skips the write.
            if (Arrays.equals(tiles.get(key(x, y)), copy)) return;
        }
        cache(x, y, copy);
        // The memory cache is updated even if the queue is full and this write is dropped.
        io.execute(() -> {
            try {
                Files.createDirectories(root);
                // The temp file sits in the same directory so the move can be atomic.
                // DataOutputStream writes the magic value and colours big-endian.
                var out = root.resolve(x + "_" + y + ".bin"); var temp = Files.createTempFile(root, "tile-", ".tmp");
                try (var data = new DataOutputStream(Files.newOutputStream(temp))) {
                    data.writeInt(MAGIC); for (int c : copy) data.writeInt(c);
                }
                // An atomic replace keeps readers from ever seeing a half-written tile. The plain
                // move is the fallback where atomic moves are unsupported.
                try { Files.move(temp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException e) { Files.move(temp, out, StandardCopyOption.REPLACE_EXISTING); }
            } catch (IOException ignored) {}
        });
    }

    /** Load a distant tile lazily without allowing unbounded queue growth. */
    public synchronized void request(int x, int y) {
        long k = key(x, y);
        // When the queue is full, the key is not marked as requested, so a later call can try
        // again.
        if (tiles.containsKey(k) || requested.contains(k) || io.getQueue().remainingCapacity() < 1) return;
        requested.add(k);
        // A finally block clears the pending mark even if the read fails, which allows a retry.
        io.execute(() -> {
            try {
                var p = root.resolve(x + "_" + y + ".bin");
                // Checking the size first rejects truncated files before any bytes are read.
                if (Files.isRegularFile(p) && Files.size(p) == PIXELS * 4L + 4) {
                try (var data = new DataInputStream(Files.newInputStream(p))) {
                    if (data.readInt() == MAGIC) {
                        int[] colors = new int[PIXELS]; for (int i = 0; i < PIXELS; i++) colors[i] = data.readInt();
                        // A tile cached by put while this read ran is newer, so it is kept.
                        synchronized (this) { if (!tiles.containsKey(k)) cache(x, y, colors); }
                    }
                } }
            } catch (IOException ignored) {}
            finally { synchronized (this) { requested.remove(k); } }
        });
    }

    /** Load a bounded subset of persisted tiles. */
    public void loadExisting() {
        io.execute(() -> {
            // If the directory does not exist yet, Files.list throws and nothing is loaded.
            try (var files = Files.list(root)) {
                // Accepts names such as "-3_12.bin" only. The cast lets the filtered and limited
                // stream drive a for-each loop.
                for (var p : (Iterable<Path>)files.filter(f -> f.getFileName().toString().matches("-?[0-9]+_-?[0-9]+\\.bin")).limit(MAX_SCANS)::iterator) {
                    try (var data = new DataInputStream(Files.newInputStream(p))) {
                        // Any failure on one file skips only that file.
                        if (Files.size(p) != PIXELS * 4L + 4 || data.readInt() != MAGIC) continue;
                        String[] name = p.getFileName().toString().replace(".bin", "").split("_");
                        int x = Integer.parseInt(name[0]), y = Integer.parseInt(name[1]);
                        int[] colors = new int[PIXELS];
                        for (int i = 0; i < PIXELS; i++) colors[i] = data.readInt();
                        // Tiles already in memory are never replaced by their disk copies.
                        synchronized (this) { if (!tiles.containsKey(key(x, y))) cache(x, y, colors); }
                    } catch (Exception ignored) {}
                }
            } catch (IOException ignored) {}
        });
    }

    /** Load the one private waypoint, rejecting corrupt coordinates from disk. */
    public double[] waypoint() {
        try {
            var parts = Files.readString(root.resolve("waypoint.txt")).trim().split(",");
            // The parts are parsed before the length check, so a line with fewer than two parts
            // throws and returns null.
            double x = Double.parseDouble(parts[0]), z = Double.parseDouble(parts[1]);
            // Also rejects extra parts, infinities, NaN and magnitudes above 3.0E7.
            return parts.length == 2 && Double.isFinite(x) && Double.isFinite(z)
                    && Math.abs(x) <= 3.0E7 && Math.abs(z) <= 3.0E7 ? new double[]{x, z} : null;
        } catch (Exception e) { return null; }
    }

    /** Persist or clear the one private waypoint without blocking the client thread. */
    public void waypoint(double[] mark) {
        // The write is queued, so a waypoint() call made before the task runs still reads the
        // previous file.
        io.execute(() -> {
            try {
                Files.createDirectories(root); var out = root.resolve("waypoint.txt");
                // A null mark deletes the file.
                if (mark == null) Files.deleteIfExists(out); else Files.writeString(out, mark[0] + "," + mark[1]);
            } catch (IOException ignored) {}
        });
    }

    /** Load the saved death marker, rejecting corrupt values from disk. */
    public double[] death() {
        try {
            var parts = Files.readString(root.resolve("death.txt")).trim().split(",");
            if (parts.length != 3) return null;
            var point = new double[3];
            for (int i = 0; i < 3; i++) {
                point[i] = Double.parseDouble(parts[i]);
                // Any one bad value rejects the whole marker.
                if (!Double.isFinite(point[i]) || Math.abs(point[i]) > 3.0E7) return null;
            }
            return point;
        } catch (Exception e) { return null; }
    }

    /** Persist a single crash-safe death marker. */
    public void death(double[] point) {
        // Validation runs on the caller's thread and applies the same limits that death() applies
        // on read.
        if (point == null || point.length != 3) throw new IllegalArgumentException();
        var copy = point.clone();
        for (double value : copy) if (!Double.isFinite(value) || Math.abs(value) > 3.0E7) throw new IllegalArgumentException();
        io.execute(() -> {
            try {
                // Uses the same temp-file-then-move step as tile writes, so a crash cannot leave a
                // partial death.txt.
                Files.createDirectories(root); var temp = Files.createTempFile(root, "death-", ".tmp");
                Files.writeString(temp, copy[0] + "," + copy[1] + "," + copy[2]);
                try {
                    Files.move(temp, root.resolve("death.txt"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp, root.resolve("death.txt"), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignored) {}
        });
    }

    /** Stop accepting new disk work. */
    @Override public void close() { io.shutdown(); }
}
