/* Stand-in for Minecraft's MapColor: the RGB colour a block shows on maps (0 for none). */
package net.minecraft;

public final class MapColor {
    public final int field_16011;

    public MapColor(int rgb) { field_16011 = rgb; }

    public static final MapColor CLEAR = new MapColor(0), GRASS = new MapColor(0x7FB238), SAND = new MapColor(0xF7E9A3),
        DIRT = new MapColor(0x976D4D), STONE = new MapColor(0x707070), WATER = new MapColor(0x4040FF), SNOW = new MapColor(0xFFFFFF);
}
