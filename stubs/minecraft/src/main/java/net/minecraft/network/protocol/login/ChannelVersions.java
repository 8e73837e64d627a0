// Stand-in helper: the payload channels (id -> version) a side registered, as the login packets carry them.
package net.minecraft.network.protocol.login;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

final class ChannelVersions {
    private ChannelVersions() {}

    static void write(FriendlyByteBuf b, Map<ResourceLocation, String> channels) {
        b.writeVarInt(channels.size());
        channels.forEach((id, v) -> { b.writeResourceLocation(id); b.writeUtf(v, 64); });
    }

    static Map<ResourceLocation, String> read(FriendlyByteBuf b) {
        int n = b.readVarInt();
        if (n < 0 || n > 4096) throw new IllegalStateException("Too many channels: " + n);
        Map<ResourceLocation, String> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) m.put(b.readResourceLocation(), b.readUtf(64));
        return m;
    }
}
