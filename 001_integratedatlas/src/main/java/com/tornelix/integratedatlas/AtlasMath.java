package com.tornelix.integratedatlas;

/** Pure coordinate helpers with no Minecraft dependency. */
public final class AtlasMath {
    private AtlasMath() {}

    /** Clamp a value between min and max. */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Convert a screen pixel to a fractional block coordinate. */
    public static double world(double pixel, double origin, double size, double center, double blocks) {
        // The panel centre, origin + size/2, maps to center. For example, with size 128 and blocks
        // 256, a pixel 96 past origin gives center + 32 * 2 = center + 64.
        return center + (pixel - origin - size / 2.0) * blocks / size;
    }

    /** Convert a block coordinate to one screen row or column. */
    public static int pixel(double value, double center, double blocks, int origin, int size) {
        // This is the inverse of world, rounded to the nearest pixel. A value equal to center
        // lands at origin + size/2.
        return origin + (int)Math.round(size * 0.5 + (value - center) * size / blocks);
    }

    /** True when a pixel lies inside a square panel. */
    public static boolean inside(int x, int y, int panelX, int panelY, int size) {
        return x >= panelX && y >= panelY && x < panelX + size && y < panelY + size;
    }
}
