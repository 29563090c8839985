/* Stand-in for Minecraft's TextRenderer: measures, trims and wraps with the font that DrawContext draws with. */
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

public final class TextRenderer {
    public static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    public int method_1727(String text) { return (int) Math.ceil(FONT.getStringBounds(text, CONTEXT).getWidth()); }

    /** The longest start of TEXT that fits in WIDTH. */
    public String method_27523(String text, int width) {
        int end = text.length();
        while (end > 0 && method_1727(text.substring(0, end)) > width) end--;
        return text.substring(0, end);
    }

    /** Word-wrapped lines no wider than WIDTH; a word longer than a line is cut. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (method_1727(joined) <= width) { line = joined; continue; }
                if (!line.isEmpty()) lines.add(new class_5481(line));
                line = word;
                while (method_1727(line) > width && line.length() > 1) {
                    String head = method_27523(line, width);
                    if (head.isEmpty()) head = line.substring(0, 1);
                    lines.add(new class_5481(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(new class_5481(line));
        }
        return lines;
    }
}
