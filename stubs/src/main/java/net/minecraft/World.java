/*
 * Stand-in for Minecraft's client world: a simple generated terrain (rolling hills, sea at 62, sand shores, stone
 * and snow tops, a glass pane now and then that has no map colour), bottom -64, and the chunks loaded around the player.
 */
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class World {
    public static final int BOTTOM = -64, SEA = 62;
    private final RegistryKey key;
    private final long seed;
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    public World(String dimension, long seed) { this.key = new RegistryKey(class_2960.method_60654(dimension)); this.seed = seed; }

    public RegistryKey method_27983() { return key; }
    public int method_31607() { return BOTTOM; }

    public boolean method_8393(int chunkX, int chunkZ) { return loaded.contains(((long) chunkX << 32) | (chunkZ & 0xffffffffL)); }

    /** Host: loads every chunk within RADIUS chunks of the block position. */
    public void loadAround(class_2338 pos, int radius) {
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++)
            loaded.add(((long) ((pos.method_10263() >> 4) + x) << 32) | (((pos.method_10260() >> 4) + z) & 0xffffffffL));
    }

    /** The ground's top block at x, z. */
    private int ground(int x, int z) {
        double phase = seed % 1000;
        return 64 + (int) Math.round(10 * Math.sin(x * 0.045 + phase) + 7 * Math.cos(z * 0.037 - phase) + 4 * Math.sin((x + z) * 0.11));
    }

    /** One above the highest non-air block, as Minecraft's heightmaps count. */
    public int method_8624(class_2902.class_2903 type, int x, int z) { return Math.max(ground(x, z), SEA) + 1 + (glass(x, z) ? 1 : 0); }

    private boolean glass(int x, int z) { return Math.floorMod(x * 31 + z * 17, 97) == 0 && ground(x, z) > SEA; }

    public class_2680 method_8320(class_2338 pos) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260(), top = ground(x, z);
        if (y < BOTTOM) return class_2680.AIR;
        if (y == top + 1 && glass(x, z)) return new class_2680(MapColor.CLEAR);
        if (y < top) return new class_2680(y < top - 3 ? MapColor.STONE : MapColor.DIRT);
        if (y == top) return new class_2680(top <= SEA + 1 ? MapColor.SAND : top > 78 ? MapColor.SNOW : top > 74 ? MapColor.STONE : MapColor.GRASS);
        return y <= SEA ? new class_2680(MapColor.WATER) : class_2680.AIR;
    }
}
