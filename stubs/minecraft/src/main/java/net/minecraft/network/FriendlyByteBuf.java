// Stand-in of Minecraft's FriendlyByteBuf: the wire encodings of the game (VarInt, UTF, UUID...) over a netty ByteBuf.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() { return source; }

    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) {
        int n = readVarInt();
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (n > source.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + n + ", but got " + source.readableBytes());
        String s = source.toString(source.readerIndex(), n, StandardCharsets.UTF_8);
        source.skipBytes(n);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() { return readByteArray(source.readableBytes()); }

    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        if (n < 0 || n > source.readableBytes()) throw new IllegalStateException("ByteArray with size " + n + " but " + source.readableBytes() + " bytes left");
        byte[] bytes = new byte[n];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public ResourceLocation readResourceLocation() {
        String s = readUtf();
        int colon = s.indexOf(':');
        // A string without a namespace, such as "stone" or ":stone", is rejected here, whereas
        // Minecraft reads it in the minecraft namespace as minecraft:stone.
        if (colon <= 0) throw new IllegalStateException("Bad resource location: " + s);
        return ResourceLocation.fromNamespaceAndPath(s.substring(0, colon), s.substring(colon + 1));
    }

    /** A component as contents (literal text, or a key with arguments), colour and siblings. */
    public FriendlyByteBuf writeComponent(Component c) {
        // This layout is the stub's own, whereas Minecraft sends components as NBT, so the bytes
        // differ from the game's.
        if (c.getContents() instanceof TranslatableContents t) {
            writeByte(1).writeUtf(t.getKey()).writeVarInt(t.getArgs().length);
            for (Object a : t.getArgs()) {
                if (a instanceof Component ac) writeBoolean(true).writeComponent(ac);
                else writeBoolean(false).writeUtf(String.valueOf(a));
            }
        } else {
            writeByte(0).writeUtf(c.getContents().resolve());
        }
        TextColor color = c.getStyle().getColor();
        writeBoolean(color != null);
        if (color != null) writeInt(color.getValue());
        writeVarInt(c.getSiblings().size());
        for (Component s : c.getSiblings()) writeComponent(s);
        return this;
    }

    public Component readComponent() { return readComponent(0); }

    private MutableComponent readComponent(int depth) {
        if (depth > 64) throw new IllegalStateException("Component nested too deep");
        MutableComponent c;
        if (readByte() == 1) {
            String key = readUtf();
            Object[] args = new Object[count(readVarInt())];
            for (int i = 0; i < args.length; i++) args[i] = readBoolean() ? readComponent(depth + 1) : readUtf();
            c = Component.translatable(key, args);
        } else {
            c = Component.literal(readUtf());
        }
        if (readBoolean()) c.setStyle(Style.EMPTY.withColor(TextColor.fromRgb(readInt())));
        for (int i = count(readVarInt()); i > 0; i--) c.append(readComponent(depth + 1));
        return c;
    }

    private int count(int n) {
        if (n < 0 || n > source.readableBytes()) throw new IllegalStateException("Bad count " + n);
        return n;
    }

    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }
}
