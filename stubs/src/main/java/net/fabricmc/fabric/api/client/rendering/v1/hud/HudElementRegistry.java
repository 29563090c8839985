/* Stand-in for Fabric API's HudElementRegistry: the HUD layers in drawing order, which the host renders each frame. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    public interface HudElement { void render(class_332 context, float tickDelta); }

    private static final List<Map.Entry<class_2960, HudElement>> layers = new ArrayList<>(List.of(
        Map.entry(VanillaHudElements.HOTBAR, (context, delta) -> {}), Map.entry(VanillaHudElements.CHAT, (context, delta) -> {})));

    public static synchronized void attachElementBefore(class_2960 before, class_2960 id, HudElement element) {
        if (layers.stream().anyMatch(layer -> layer.getKey().equals(id))) throw new IllegalArgumentException("Duplicate HUD element: " + id);
        int index = layers.stream().map(Map.Entry::getKey).toList().indexOf(before);
        if (index < 0) throw new IllegalArgumentException("Unknown HUD element: " + before);
        layers.add(index, Map.entry(id, element));
    }

    /** Host: each layer's id and the class that draws it, in drawing order. */
    public static synchronized List<String> layers() { return layers.stream().map(layer -> layer.getKey() + " (" + layer.getValue().getClass().getName().replaceFirst("\\$\\$.*", "") + ")").toList(); }

    /** Host: draws every layer in order. */
    public static void render(class_332 context, float tickDelta) {
        List<Map.Entry<class_2960, HudElement>> current;
        synchronized (HudElementRegistry.class) { current = List.copyOf(layers); }
        for (var layer : current) layer.getValue().render(context, tickDelta);
    }
}
