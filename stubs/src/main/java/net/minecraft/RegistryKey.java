/* Stand-in for Minecraft's RegistryKey of a world: the dimension id. */
package net.minecraft;

public record RegistryKey(class_2960 value) {
    public class_2960 method_29177() { return value; }
}
