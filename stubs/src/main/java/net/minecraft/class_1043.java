/* Stand-in for Minecraft's NativeImageBackedTexture (class_1043): what was last uploaded is what gets drawn. */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

public final class class_1043 {
    private final Supplier<String> name;
    private final class_1011 image;
    private final BufferedImage uploaded;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name; this.image = image;
        uploaded = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB);
        method_4524();
    }

    /**
     * Copies the pixels into a Java image here, where Minecraft uploads them to the GPU.
     */
    public synchronized void method_4524() { uploaded.setRGB(0, 0, image.width, image.height, image.pixels, 0, image.width); }

    synchronized BufferedImage uploaded() { return uploaded; }

    @Override public String toString() { return name.get(); }
}
