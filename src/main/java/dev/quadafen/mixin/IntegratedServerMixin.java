package dev.quadafen.mixin;

import dev.quadafen.client.Hosting;
import dev.quadafen.common.client.Sessions;

import java.net.InetAddress;

import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * A world published by {@link Hosting#open} listens on the loopback address only: guests reach it through the tunnels.
 */
@Mixin(IntegratedServer.class)
public abstract class IntegratedServerMixin {

    @ModifyArg(method = "publishServer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerConnectionListener;startTcpServerListener(Ljava/net/InetAddress;I)V"), index = 0)
    private InetAddress quadafen$loopback(InetAddress address) {
        return Hosting.loopbackPublish ? Sessions.LOOPBACK : address;
    }
}
