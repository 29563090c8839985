/*
 * Converts between screen pixels and world coordinates for a map view centred on cx that spans
 * zoom world units across width pixels; pixel is the rounded inverse of world, and inside tests a
 * square.
 */
package com.tornelix.questatlas;

public final class AtlasMath {
    private AtlasMath() {}

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double world(double px, double x, double width, double cx, double zoom) {
        return cx + (px - x - width / 2) * zoom / width;
    }

    public static int pixel(double world, double cx, double zoom, int x, int width) {
        return x + (int) Math.round(width * .5 + (world - cx) * width / zoom);
    }

    public static boolean inside(int px, int py, int x, int y, int size) {
        return px >= x && py >= y && px < x + size && py < y + size;
    }
}
