/* Stand-in for Minecraft's BlockState (class_2680): air, or a block with a map colour. */
package net.minecraft;

public final class class_2680 {
    public static final class_2680 AIR = new class_2680(null);
    private final MapColor color;

    public class_2680(MapColor color) { this.color = color; }

    public boolean method_26215() { return color == null; }

    public MapColor method_26205(World world, class_2338 pos) { return color == null ? MapColor.CLEAR : color; }
}
