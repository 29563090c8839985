/* Stand-in for Minecraft's Screen (class_437): holds the client and its scaled size; Escape or close() sets no screen. */
package net.minecraft;

public abstract class class_437 {
    protected final class_2561 title;
    public class_310 field_22787;
    public int field_22789, field_22790;

    protected class_437(class_2561 title) { this.title = title; }

    /** Host: the screen was opened on CLIENT at width × height scaled pixels. */
    public void init(class_310 client, int width, int height) { field_22787 = client; field_22789 = width; field_22790 = height; }

    public boolean method_25421() { return true; }
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {}
    public boolean method_25402(class_11909 click, boolean doubled) { return false; }
    public boolean method_25403(class_11909 click, double dragX, double dragY) { return false; }
    public boolean method_25406(class_11909 click) { return false; }
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() != 256) return false;
        method_25419();
        return true;
    }

    public void method_25419() { field_22787.method_1507(null); }
}
