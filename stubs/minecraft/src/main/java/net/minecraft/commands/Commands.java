// Stand-in of Minecraft's Commands: the few commands the mod's runs type (gamemode, tp), each needing permission level 2.
package net.minecraft.commands;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class Commands {
    private Commands() {}

    /** Runs a command typed by {@code player} (without the slash), on the server thread; the answer goes to the player. */
    public static void perform(ServerPlayer player, String command) {
        String[] a = command.trim().split(" +");
        String name = a[0].toLowerCase(Locale.ROOT);
        if (!name.equals("gamemode") && !name.equals("tp")) {
            player.sendSystemMessage(Component.translatable("command.unknown.command"));
            return;
        }
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.translatable("command.unknown.command"));
            return;
        }
        try {
            if (name.equals("gamemode")) {
                GameType mode = GameType.byName(a[1], null);
                if (mode == null) throw new IllegalArgumentException(a[1]);
                player.setGameMode(mode);
                player.sendSystemMessage(Component.translatable("commands.gamemode.success.self", mode.getName()));
            } else {
                int i = a.length == 5 && a[1].equals("@s") ? 2 : 1;
                player.teleportTo(Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
                player.sendSystemMessage(Component.translatable("commands.teleport.success.location.single",
                        player.getGameProfile().getName(), a[i], a[i + 1], a[i + 2]));
            }
        } catch (RuntimeException e) {
            player.sendSystemMessage(Component.translatable("command.unknown.argument"));
        }
    }
}
