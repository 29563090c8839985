/*
 * Caches 16x16 colour tiles in memory and saves each as a file in a per-host, per-dimension
 * directory, while optional bundled 512x512 base images are consulted first when colouring. put,
 * request, loadExisting, loadBase and the two setters queue their disk or resource work on a
 * single daemon worker; only the waypoint and death getters read on the caller's thread. tiles and
 * requested are shared with that worker and guarded by the store's monitor.
 */
package com.tornelix.questatlas;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class AtlasStore implements AutoCloseable {
    // Tile files hold a magic header followed by 16x16 ARGB pixels.
    private static final int MAGIC = 0x52415431, BASE = 512, SIZE = 4 + 256 * 4;
    private final Map<Long, int[]> baseTiles = new ConcurrentHashMap<>();
    private volatile boolean baseEnabled;
    private volatile boolean baseLoaded;
    private final Path root;

    public void enableBase(boolean enabled){ baseEnabled = enabled; }
    public boolean baseEnabled(){ return baseEnabled; }
    public boolean baseLoaded(){ return baseLoaded; }
    /**
     * Reads "x,z" index lines and loads each 512x512 PNG, skipping other sizes; a non-numeric
     * field aborts the rest through the outer catch, leaving baseLoaded false just as a missing
     * index does.
     */
    public void loadBase(){
        io.execute(() -> {
            try(InputStream index = AtlasStore.class.getResourceAsStream("/assets/tornelix_atlas/world/index.txt")){
                if(index == null) return;
                for(String line : new String(index.readAllBytes(), StandardCharsets.UTF_8).split("\n")){
                    String[] parts = line.trim().split(",");
                    if(parts.length != 2) continue;
                    int x = Integer.parseInt(parts[0]), z = Integer.parseInt(parts[1]);
                    try(InputStream data = AtlasStore.class.getResourceAsStream("/assets/tornelix_atlas/world/" + x + "_" + z + ".png")){
                        if(data == null) continue;
                        BufferedImage image = ImageIO.read(data);
                        if(image != null && image.getWidth() == BASE && image.getHeight() == BASE) baseTiles.put(key(x, z), image.getRGB(0, 0, BASE, BASE, null, 0, BASE));
                    }
                }
                baseLoaded = true;
            }catch(Exception ignored){}
        });
    }
    /**
     * Access-ordered, so iteration starts at the least recently used tile and even get reorders
     * entries; hence every access holds the lock.
     */
    private final Map<Long, int[]> tiles = new LinkedHashMap<>(256, .75F, true);
    private final Set<Long> requested = new HashSet<>();
    /**
     * One worker with a 4096-slot queue; DiscardPolicy silently drops tasks when that queue is
     * full or after close.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4096), runnable -> { Thread thread = new Thread(runnable, "Tornelix atlas cache"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.DiscardPolicy());

    public AtlasStore(Path games, String host, String dimension){
        // Names the directory with the hex SHA-256 of host, a newline and dimension, giving each
        // pair its own fixed folder.
        try { root = games.resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((host + "\n" + dimension).getBytes(StandardCharsets.UTF_8)))); }
        catch(NoSuchAlgorithmException e){ throw new IllegalStateException(e); }
    }

    /**
     * x fills the high 32 bits and y the low 32; the mask stops a negative y sign-extending over
     * x, so key(-1, 2) = 0xFFFFFFFF00000002.
     */
    public static long key(int x, int y){ return (long)x << 32 | y & 4294967295L; }

    /**
     * Takes pixel coordinates: an opaque base pixel wins, then the cached tile, then 0. For x =
     * -1, y = 17 the tile is (-1, 1) and the index 1*16 + 15 = 31.
     */
    public synchronized int color(int x, int y){
        if(baseEnabled){
            int[] base = baseTiles.get(key(Math.floorDiv(x, BASE), Math.floorDiv(y, BASE)));
            if(base != null){
                int pixel = base[Math.floorMod(y, BASE) * BASE + Math.floorMod(x, BASE)];
                if(pixel >>> 24 != 0) return pixel;
            }
        }
        int[] tile = tiles.get(key(Math.floorDiv(x, 16), Math.floorDiv(y, 16)));
        return tile == null ? 0 : tile[Math.floorMod(y, 16) * 16 + Math.floorMod(x, 16)];
    }

    /**
     * Unlike color, takes tile coordinates.
     */
    public synchronized boolean known(int x, int y){ return tiles.containsKey(key(x, y)); }

    /**
     * Evicts least recently used tiles until at most 65536 remain; callers already hold the
     * reentrant lock.
     */
    private synchronized void cache(int x, int y, int[] pixels){
        tiles.put(key(x, y), pixels);
        while(tiles.size() > 65536) tiles.remove(tiles.keySet().iterator().next());
    }

    /**
     * Requires 256 pixels and clones them so later caller changes reach neither cache nor file; a
     * tile equal to the cached one is neither recached nor written.
     */
    public void put(int x, int y, int[] pixels){
        if(pixels.length != 256) throw new IllegalArgumentException();
        final int[] copy = pixels.clone();
        synchronized(this){ if(Arrays.equals(tiles.get(key(x, y)), copy)) return; }
        cache(x, y, copy);
        io.execute(() -> {
            try {
                Files.createDirectories(root);
                Path file = root.resolve(x + "_" + y + ".bin");
                // Writing a temporary file in the same directory, then moving it over the target,
                // keeps readers from seeing half a tile; the plain move covers file systems
                // without atomic moves.
                Path temporary = Files.createTempFile(root, "tile-", ".tmp");
                try(DataOutputStream out = new DataOutputStream(Files.newOutputStream(temporary))) {
                    out.writeInt(MAGIC);
                    for(int pixel : copy) out.writeInt(pixel);
                }
                try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch(AtomicMoveNotSupportedException e){ Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
            } catch(IOException ignored) { }
        });
    }

    public synchronized void request(int x, int y){
        long key = key(x, y);
        // The capacity check keeps execute from discarding the task, which would leave the key in
        // requested with no finally to clear it and block that tile for good.
        if(tiles.containsKey(key) || requested.contains(key) || io.getQueue().remainingCapacity() < 1) return;
        requested.add(key);
        io.execute(() -> {
            try {
                Path file = root.resolve(x + "_" + y + ".bin");
                if(!Files.isRegularFile(file) || Files.size(file) != SIZE) return;
                try(DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                    if(in.readInt() != MAGIC) return;
                    int[] pixels = new int[256];
                    for(int index = 0; index < pixels.length; index++) pixels[index] = in.readInt();
                    // Rechecked because put may have cached a newer tile during the read, which
                    // the disk copy must not replace.
                    synchronized(this){ if(!tiles.containsKey(key)) cache(x, y, pixels); }
                }
            } catch(IOException ignored) { } finally { synchronized(this) { requested.remove(key); } }
        });
    }

    /**
     * Loads up to 65536 files named like "-3_12.bin", matching the cache's cap; a wrong-sized file
     * or one whose numbers overflow int is skipped alone, and a missing directory ends the task
     * quietly.
     */
    public void loadExisting(){
        io.execute(() -> {
            try(Stream<Path> paths = Files.list(root)) {
                for(Path path : paths.filter(file -> file.getFileName().toString().matches("-?[0-9]+_-?[0-9]+\\.bin")).limit(65536).toList()) {
                    try(DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
                        if(Files.size(path) != SIZE || in.readInt() != MAGIC) continue;
                        String[] id = path.getFileName().toString().replace(".bin", "").split("_");
                        int x = Integer.parseInt(id[0]), y = Integer.parseInt(id[1]);
                        int[] pixels = new int[256];
                        for(int index = 0; index < pixels.length; index++) pixels[index] = in.readInt();
                        synchronized(this) { if(!tiles.containsKey(key(x, y))) cache(x, y, pixels); }
                    } catch(Exception ignored) {}
                }
            } catch(IOException ignored) {}
        });
    }
    /**
     * Returns {x, z}, or null when the file is missing, has other than two fields, or holds a
     * non-finite value or one above 30000000 in magnitude; a single field fails at p[1] and lands
     * in the catch.
     */
    public double[] waypoint(){
        try {
            String[] p = Files.readString(root.resolve("waypoint.txt")).trim().split(",");
            double x = Double.parseDouble(p[0]), z = Double.parseDouble(p[1]);
            return p.length == 2 && Double.isFinite(x) && Double.isFinite(z) && Math.abs(x) <= 30000000 && Math.abs(z) <= 30000000 ? new double[]{x,z} : null;
        } catch(Exception ignored) { return null; }
    }
    /**
     * Null deletes the file; otherwise it is written directly, without the temporary-file move,
     * from the array as it stands when the worker runs.
     */
    public void waypoint(double[] point){
        io.execute(() -> {
            try {
                Files.createDirectories(root); Path file = root.resolve("waypoint.txt");
                if(point == null) Files.deleteIfExists(file); else Files.writeString(file, point[0] + "," + point[1]);
            } catch(IOException ignored) {}
        });
    }
    public double[] death(){
        try {
            String[] p = Files.readString(root.resolve("death.txt")).trim().split(",");
            if(p.length != 3) return null;
            double[] values = new double[3];
            for(int index = 0; index < values.length; index++){
                values[index] = Double.parseDouble(p[index]);
                if(!Double.isFinite(values[index]) || Math.abs(values[index]) > 30000000) return null;
            }
            return values;
        } catch(Exception ignored) { return null; }
    }
    /**
     * Validates on the caller's thread, then saves a copy through a temporary file and move like
     * put.
     */
    public void death(double[] point){
        if(point == null || point.length != 3) throw new IllegalArgumentException();
        double[] copy = point.clone();
        for(double value : copy){
            if(!Double.isFinite(value) || Math.abs(value) > 30000000) throw new IllegalArgumentException();
        }
        io.execute(() -> {
            try {
                Files.createDirectories(root);
                Path temporary = Files.createTempFile(root, "death-", ".tmp");
                Files.writeString(temporary, copy[0] + "," + copy[1] + "," + copy[2]);
                try { Files.move(temporary, root.resolve("death.txt"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch(AtomicMoveNotSupportedException e) { Files.move(temporary, root.resolve("death.txt"), StandardCopyOption.REPLACE_EXISTING); }
            } catch(IOException ignored) {}
        });
    }

    /**
     * Already queued tasks still run after shutdown; the worker is a daemon, so it does not delay
     * JVM exit.
     */
    @Override public void close(){ io.shutdown(); }
}
