/* Stand-in for Minecraft's RegistryByteBuf (class_9129): a Netty buffer that payload codecs read and write. */
package net.minecraft;

import io.netty.buffer.ByteBuf;

public final class class_9129 {
    private final ByteBuf buf;

    public class_9129(ByteBuf buf) { this.buf = buf; }

    public int readableBytes() { return buf.readableBytes(); }
    public class_9129 method_52979(byte[] target) { buf.readBytes(target); return this; }
    public class_9129 method_52983(byte[] source) { buf.writeBytes(source); return this; }
}
