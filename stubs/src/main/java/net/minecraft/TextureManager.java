/* Stand-in for Minecraft's TextureManager: textures registered under their ids. */
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TextureManager {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    /**
     * Closes no texture that it replaces or removes, unlike Minecraft.
     */
    public void method_4616(class_2960 id, class_1043 texture) { textures.put(id, texture); }
    public void method_4615(class_2960 id) { textures.remove(id); }
    public class_1043 get(class_2960 id) { return textures.get(id); }
}
