/* Stand-in for Fabric API's KeyBindingHelper: registered key bindings, pressed by the host's keyboard. */
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<class_304> bindings = new CopyOnWriteArrayList<>();

    public static class_304 registerKeyBinding(class_304 binding) {
        if (bindings.stream().anyMatch(other -> other.name().equals(binding.name()))) throw new IllegalArgumentException("Duplicate key: " + binding.name());
        bindings.add(binding);
        return binding;
    }

    /** Host: a key went down with no screen open; every binding on it counts one press. */
    public static void press(int key) { for (class_304 binding : bindings) if (binding.code() == key) binding.press(); }
}
