// Stand-in for Minecraft's FriendlyByteBuf: Minecraft's wire encodings (VarInt, UTF, byte arrays,
// identifiers) over a Netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }

    /** Length-prefixed bytes. */
    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    /** Length-prefixed bytes; a length above maxSize (or above what is left) is refused before allocating. */
    public byte[] readByteArray(int maxSize) {
        int length = readVarInt();
        if (length < 0 || length > maxSize || length > readableBytes()) {
            // This stub throws IllegalArgumentException, where Minecraft raises Netty's
            // DecoderException with this message.
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        // Only the byte length is capped here. Minecraft also rejects a decoded string longer than
        // 32767 characters.
        return new String(readByteArray(Short.MAX_VALUE * 3), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }
}
