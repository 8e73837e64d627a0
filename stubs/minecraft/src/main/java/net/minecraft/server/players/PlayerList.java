// Stand-in of Minecraft's PlayerList: the players on a server (login, leave, saves), its limit, operators and broadcasts.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundGameModePacket;
import net.minecraft.network.protocol.game.ClientboundPermissionLevelPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;

public class PlayerList {
    private static final Logger LOG = LogUtils.getLogger();
    protected final MinecraftServer server;
    /** Not final here: what the accessor mixin's @Mutable setter makes of vanilla's final field. */
    protected int maxPlayers;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops = new ServerOpList();
    private volatile boolean allowCommandsForAllPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public ServerOpList getOps() {
        return ops;
    }

    /** Listed as operator, the owner of a world with commands on, or anyone while commands are on for all. */
    public boolean isOp(GameProfile profile) {
        return ops.get(profile) != null || server.isSingleplayerOwner(profile) && server.getWorldData().isAllowCommands()
                || allowCommandsForAllPlayers;
    }

    public void setAllowCommandsForAllPlayers(boolean b) {
        allowCommandsForAllPlayers = b;
    }

    public boolean isAllowCommandsForAllPlayers() {
        return allowCommandsForAllPlayers;
    }

    /** Tells the player's client its permission level. */
    public void sendPlayerPermissionLevel(ServerPlayer p) {
        // Minecraft's sends the level as an entity event and resends the command tree; this stub
        // sends one permission-level packet instead.
        if (p.connection != null) p.connection.send(new ClientboundPermissionLevelPacket(server.getProfilePermissions(p.getGameProfile())));
    }

    /** Why this profile may not join now, or null: the limit (operators that bypass it and the owner excepted). */
    public Component canPlayerLogin(GameProfile profile) {
        // Only the player limit is checked here; Minecraft's also refuses banned or unwhitelisted
        // profiles and banned addresses.
        ServerOpListEntry op = ops.get(profile);
        boolean bypass = server.isSingleplayerOwner(profile) || op != null && op.getBypassesPlayerLimit();
        if (players.size() >= maxPlayers && !bypass) return Component.translatable("multiplayer.disconnect.server_full");
        return null;
    }

    /** On the server thread: a logged-in connection becomes a player in the world, or is refused. */
    public void login(Connection connection, GameProfile profile) {
        if (!connection.isConnected()) return;
        Component refused = canPlayerLogin(profile);
        if (refused != null) {
            connection.disconnect(refused);
            return;
        }
        for (ServerPlayer old : players) {
            // Names also match here, ignoring case; Minecraft's duplicate-login check goes by UUID
            // only.
            if (old.getUUID().equals(profile.getId()) || old.getGameProfile().getName().equalsIgnoreCase(profile.getName())) {
                old.connection.disconnect(Component.translatable("multiplayer.disconnect.duplicate_login"));
                remove(old);
            }
        }
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
        p.connection = new ServerGamePacketListenerImpl(server, connection, p);
        connection.setListener(p.connection);
        connection.send(new ClientboundGameProfilePacket(profile.getId(), profile.getName(), NetworkRegistry.channels()));
        placeNewPlayer(p);
    }

    /**
     * Fewer steps than Minecraft's, which also sends the login, difficulty and abilities packets
     * and adds the player to the level.
     */
    private void placeNewPlayer(ServerPlayer p) {
        server.getProfileCache().add(p.getGameProfile());
        CompoundTag saved = load(p);
        GameType forced = server.getForcedGameType();
        if (forced != null) p.gameMode.changeGameModeForPlayer(forced);
        else if (saved == null) p.gameMode.changeGameModeForPlayer(server.getDefaultGameType());
        players.add(p);
        LOG.info("{} joined the game", p.getGameProfile().getName());
        p.connection.send(new ClientboundGameModePacket(p.gameMode.getGameModeForPlayer().getId()));
        sendPlayerPermissionLevel(p);
        List<ClientboundPlayerInfoUpdatePacket.Entry> all = new ArrayList<>();
        for (ServerPlayer o : players) all.add(o.tabListEntry());
        p.connection.send(new ClientboundPlayerInfoUpdatePacket(all));
        for (ServerPlayer o : players) if (o != p) p.connection.send(o.positionPacket());
        broadcastAll(new ClientboundPlayerInfoUpdatePacket(List.of(p.tabListEntry())), p);
        broadcastAll(p.positionPacket());
        broadcastSystemMessage(Component.translatable("multiplayer.player.joined", p.getDisplayName()), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    /** On the server thread: the player leaves (saved, others told). Does nothing for a player already gone. */
    public void remove(ServerPlayer p) {
        if (!players.contains(p)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        save(p);
        players.remove(p);
        LOG.info("{} left the game", p.getGameProfile().getName());
        broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(p.getUUID())));
        broadcastSystemMessage(Component.translatable("multiplayer.player.left", p.getDisplayName()), false);
    }

    public void broadcastAll(Packet<?> packet) {
        broadcastAll(packet, null);
    }

    private void broadcastAll(Packet<?> packet, ServerPlayer except) {
        for (ServerPlayer p : players) if (p != except && p.connection != null) p.connection.send(packet);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    private Path file(ServerPlayer p) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getUUID() + ".dat");
    }

    /** playerdata/<uuid>.dat, or level.dat's Player for the owner. */
    private CompoundTag load(ServerPlayer p) {
        CompoundTag tag = server.isSingleplayerOwner(p.getGameProfile()) ? server.getWorldData().getLoadedPlayerTag() : null;
        Path f = file(p);
        try {
            if (tag == null && Files.exists(f)) tag = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            LOG.warn("Failed to load player data for {}", p.getGameProfile().getName(), e);
        }
        if (tag != null) p.load(tag);
        else {
            double[] spawn = server.getWorldData().getSpawn();
            p.setPos(spawn[0], spawn[1], spawn[2]);
        }
        return tag;
    }

    /** playerdata/<uuid>.dat; the owner's also goes into level.dat at the next save. */
    private void save(ServerPlayer p) {
        CompoundTag tag = p.saveWithoutId(new CompoundTag());
        if (server.isSingleplayerOwner(p.getGameProfile())) server.getWorldData().setPlayerTag(tag);
        try {
            // No .dat_old backup is kept here; Minecraft's player storage keeps the previous file.
            Path f = file(p), tmp = f.resolveSibling(p.getUUID() + ".dat_new");
            Files.createDirectories(f.getParent());
            NbtIo.writeCompressed(tag, tmp);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.warn("Failed to save player data for {}", p.getGameProfile().getName(), e);
        }
    }
}
