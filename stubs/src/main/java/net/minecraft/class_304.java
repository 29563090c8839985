/* Stand-in for Minecraft's KeyBinding (class_304) and its category (class_11900): counts presses of its key. */
package net.minecraft;

public final class class_304 {
    private final String name;
    private final int code;
    private int presses;

    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) { this.name = name; this.code = code; }

    public String name() { return name; }
    public int code() { return code; }

    /** Host: one press of the bound key. */
    public synchronized void press() { presses++; }

    /** Takes one counted press, if any. */
    public synchronized boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    public boolean method_1417(class_11908 input) { return input.comp_4795() == code; }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
