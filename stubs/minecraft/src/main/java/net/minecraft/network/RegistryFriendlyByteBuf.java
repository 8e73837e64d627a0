// Stand-in of Minecraft's RegistryFriendlyByteBuf: the buffer type payload codecs are written for (no registries here).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
