package dev.quadafen.mixin;

import com.mojang.authlib.GameProfile;

import dev.quadafen.client.NestPerms;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The hosted world's operator plan answers a player's permission level first, before the ops list catches up.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    @Inject(method = "getProfilePermissions", at = @At("HEAD"), cancellable = true)
    private void quadafen$planLevel(GameProfile profile, CallbackInfoReturnable<Integer> cir) {
        int level = NestPerms.levelFor((MinecraftServer) (Object) this, profile);
        // -1: the plan has no say, so the game's own answer stands.
        if (level >= 0) cir.setReturnValue(level);
    }
}
