/*
 * Stand-in for Minecraft's DrawContext (class_332): draws in scaled GUI pixels into a java.awt image, SCALE image
 * pixels each. Fills, text, registered textures scaled, tooltips and a scissor stack.
 */
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class class_332 {
    private final Graphics2D graphics;
    private final TextureManager textures;
    private final int width, height;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public class_332(BufferedImage image, int scale, TextureManager textures) {
        this.textures = textures;
        width = image.getWidth() / scale; height = image.getHeight() / scale;
        graphics = image.createGraphics();
        graphics.scale(scale, scale);
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setFont(TextRenderer.FONT);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * The shadow flag is ignored in this stub, so no shadow is ever drawn, unlike Minecraft, which
     * draws a darker offset copy under the text when it is true.
     */
    public int method_51433(TextRenderer renderer, String text, int x, int y, int argb, boolean shadow) {
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 7);
        return x + renderer.method_1727(text);
    }

    public int method_51430(TextRenderer renderer, class_5481 text, int x, int y, int argb, boolean shadow) {
        return method_51433(renderer, text.text(), x, y, argb, shadow);
    }

    /** Draws the region (u, v, regionWidth, regionHeight) of a registered texture stretched over width × height. */
    public void method_25302(String pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // The pipeline argument is ignored in this stub, unlike Minecraft, which draws the texture
        // through the given render pipeline.
        class_1043 registered = textures.get(texture);
        if (registered == null) throw new IllegalStateException("Texture not registered: " + texture);
        graphics.drawImage(registered.uploaded(), x, y, x + width, y + height, (int) u, (int) v, (int) u + regionWidth, (int) v + regionHeight, null);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) area = area.intersection(scissors.peek());
        scissors.push(area);
        graphics.setClip(area);
    }

    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
        graphics.setClip(scissors.peek());
    }

    /** A tooltip box beside the pointer, kept on screen. */
    public void method_51447(TextRenderer renderer, List<class_5481> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int boxWidth = lines.stream().mapToInt(line -> renderer.method_1727(line.text())).max().orElse(0), boxHeight = lines.size() * 10 - 2;
        int left = Math.max(4, Math.min(x + 12, width - boxWidth - 4)), top = Math.max(4, Math.min(y - 12, height - boxHeight - 4));
        method_25294(left - 3, top - 3, left + boxWidth + 3, top + boxHeight + 3, 0xF0100010);
        method_25294(left - 3, top - 3, left + boxWidth + 3, top - 2, 0xFF5000FF);
        for (int i = 0; i < lines.size(); i++) method_51430(renderer, lines.get(i), left, top + i * 10, 0xFFFFFFFF, true);
    }
}
