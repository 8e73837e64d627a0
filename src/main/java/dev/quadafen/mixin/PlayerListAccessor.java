package dev.quadafen.mixin;

import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a setter for the player list's max-players field.
 */
@Mixin(PlayerList.class)
public interface PlayerListAccessor {

    @Mutable
    @Accessor("maxPlayers")
    void quadafen$setMaxPlayers(int maxPlayers);
}
