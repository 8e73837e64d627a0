// Stand-in only (no Minecraft counterpart): the console's world commands: list, create and open worlds, leave, stand somewhere, tab list.
package net.minecraft.client.main;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageException;
import net.minecraft.world.level.storage.LevelSummary;

/**
 * world (list: id and name), world create NAME, world open ID, leave, pos [X Y Z] (where the player stands, or go there),
 * tab (the tab list: name, display name, position when in this world).
 */
final class WorldCommands {
    private WorldCommands() {}

    static String run(Minecraft mc, String cmd, String arg) {
        StringBuilder b = new StringBuilder();
        switch (cmd) {
            case "world" -> {
                String[] a = arg.split(" +", 2);
                if (arg.isEmpty()) {
                    List<LevelSummary> all;
                    try {
                        all = mc.getLevelSource().loadLevelSummaries(mc.getLevelSource().findLevelCandidates()).join();
                    } catch (LevelStorageException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    for (LevelSummary s : all) b.append("world ").append(s.getLevelId()).append(" \"").append(s.getLevelName()).append("\"\n");
                } else if (a[0].equals("create") && a.length > 1) {
                    String id = a[1].replaceAll("[^A-Za-z0-9_-]", "_");
                    for (int n = 2; mc.getLevelSource().levelExists(id); n++) id = a[1].replaceAll("[^A-Za-z0-9_-]", "_") + "_" + n;
                    LevelSettings settings = new LevelSettings(a[1], GameType.SURVIVAL, false, Difficulty.NORMAL, false,
                            new GameRules(), WorldDataConfiguration.DEFAULT);
                    mc.createWorldOpenFlows().createFreshLevel(id, settings, new WorldOptions(ThreadLocalRandom.current().nextLong(), true, false),
                            r -> r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.NORMAL).value().createWorldDimensions(),
                            new TitleScreen());
                    b.append("world ").append(id).append('\n');
                } else if (a[0].equals("open") && a.length > 1) {
                    boolean[] failed = new boolean[1];
                    mc.createWorldOpenFlows().openWorld(a[1], () -> failed[0] = true);
                    if (failed[0]) throw new IllegalStateException("cannot open " + a[1]);
                } else {
                    throw new IllegalArgumentException("world [create NAME | open ID]");
                }
            }
            case "leave" -> {
                if (mc.level == null) throw new IllegalStateException("not in a world");
                boolean local = mc.isLocalServer();
                mc.level.disconnect();
                mc.disconnect(local ? new GenericMessageScreen(Component.translatable("menu.savingLevel")) : new TitleScreen());
                mc.setScreen(new TitleScreen());
            }
            case "pos" -> {
                if (mc.player == null) throw new IllegalStateException("not in a world");
                if (!arg.isEmpty()) {
                    String[] p = arg.split(" +");
                    mc.player.moveTo(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
                }
                b.append(String.format(Locale.ROOT, "pos %.2f %.2f %.2f%n", mc.player.getX(), mc.player.getY(), mc.player.getZ()));
            }
            case "tab" -> {
                if (mc.getConnection() == null) throw new IllegalStateException("not in a world");
                List<PlayerInfo> rows = mc.getConnection().getOnlinePlayers().stream()
                        .sorted(Comparator.comparing(i -> i.getProfile().getName())).toList();
                for (PlayerInfo i : rows) {
                    Component shown = i.getTabListDisplayName();
                    b.append("tab ").append(i.getProfile().getName()).append(" \"")
                            .append(shown == null ? i.getProfile().getName() : shown.getString()).append('"');
                    Player p = mc.level == null ? null : mc.level.getPlayerByUUID(i.getProfile().getId());
                    if (p != null) b.append(String.format(Locale.ROOT, " at %.2f %.2f %.2f", p.getX(), p.getY(), p.getZ()));
                    b.append('\n');
                }
            }
            default -> throw new IllegalArgumentException(cmd);
        }
        return b.toString();
    }
}
