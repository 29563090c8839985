/*
 * Stand-in for Fabric API's ClientPlayNetworking. Every payload passes as bytes through its registered codec:
 * send encodes to the host's connection, receive decodes what the host's server sent and calls the receiver.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }
    public record Context(class_310 client) {}

    private static final Map<class_2960, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();
    private static volatile BiConsumer<class_2960, byte[]> connection;

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(id.id(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        return connection != null && PayloadTypeRegistry.playC2S().codec(id.id()) != null;
    }

    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        BiConsumer<class_2960, byte[]> target = connection;
        if (codec == null || target == null) throw new IllegalStateException("Cannot send " + id);
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.method_52979(bytes);
        target.accept(id, bytes);
    }

    /** Host: the server's end of the connection, or null once disconnected. */
    public static void connect(BiConsumer<class_2960, byte[]> server) { connection = server; }

    /** Host: bytes from the server on channel ID, decoded and handed to its receiver (none: dropped). */
    @SuppressWarnings("unchecked")
    public static void receive(class_310 client, class_2960 id, byte[] bytes) {
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) receivers.get(id);
        if (codec == null || handler == null) return;
        handler.receive(codec.decode(new class_9129(Unpooled.wrappedBuffer(bytes))), new Context(client));
    }
}
