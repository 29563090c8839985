/* Stand-in for Minecraft's NativeImage (class_1011): ARGB pixels in memory. */
package net.minecraft;

public final class class_1011 {
    final int width, height;
    final int[] pixels;

    /**
     * Ignores useStb and keeps the pixels in a Java array, not native memory.
     */
    public class_1011(int width, int height, boolean useStb) { this.width = width; this.height = height; pixels = new int[width * height]; }

    public void method_61941(int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Outside the image: " + x + ", " + y);
        pixels[y * width + x] = argb;
    }
}
