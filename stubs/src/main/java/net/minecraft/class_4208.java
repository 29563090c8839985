/* Stand-in for Minecraft's GlobalPos (class_4208): a dimension and a block position. */
package net.minecraft;

public record class_4208(RegistryKey comp_2207, class_2338 comp_2208) {}
