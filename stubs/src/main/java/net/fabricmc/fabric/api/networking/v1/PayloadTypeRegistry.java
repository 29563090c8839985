/* Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, one registry per direction. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry(), S2C = new PayloadTypeRegistry();
    private final Map<class_2960, class_9139<class_9129, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry playC2S() { return C2S; }
    public static PayloadTypeRegistry playS2C() { return S2C; }

    /**
     * Returns nothing in this stub, unlike Fabric API, whose register gives back the payload's
     * type.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<class_9129, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) throw new IllegalArgumentException("Payload already registered: " + id.id());
    }

    /** The codec registered for ID, or null. */
    @SuppressWarnings("unchecked")
    public <T extends class_8710> class_9139<class_9129, T> codec(class_2960 id) { return (class_9139<class_9129, T>) codecs.get(id); }
}
