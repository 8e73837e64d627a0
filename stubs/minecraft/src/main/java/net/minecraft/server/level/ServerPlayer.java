// Stand-in of Minecraft's ServerPlayer: a player on a server: its connection, game mode, names, position and saved data.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameModePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private volatile Component tabListDisplayName;
    private volatile boolean hasTabListName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** Asks PlayerEvent.TabListNameFormat for the tab-list name again and tells every player. */
    public void refreshTabListName() {
        tabListDisplayName = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName();
        hasTabListName = true;
        server.getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(List.of(tabListEntry())));
    }

    /** The tab-list name (null: the plain name), asked of TabListNameFormat the first time. */
    public Component getTabListDisplayName() {
        if (!hasTabListName) {
            tabListDisplayName = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName();
            hasTabListName = true;
        }
        return tabListDisplayName;
    }

    public ClientboundPlayerInfoUpdatePacket.Entry tabListEntry() {
        return new ClientboundPlayerInfoUpdatePacket.Entry(getUUID(), getGameProfile().getName(),
                gameMode.getGameModeForPlayer().getId(), getTabListDisplayName());
    }

    public ClientboundTeleportEntityPacket positionPacket() {
        return new ClientboundTeleportEntityPacket(getUUID(), getX(), getY(), getZ(), getYRot());
    }

    /** Changes the game mode and tells the player and the tab lists; false when it already was this mode. */
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        if (connection != null) connection.send(new ClientboundGameModePacket(mode.getId()));
        server.getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(List.of(tabListEntry())));
        return true;
    }

    /** Moves the player and tells every client (its own one too). */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        server.getPlayerList().broadcastAll(positionPacket());
    }

    /**
     * Only position, rotation and game mode are written here, while Minecraft's saveWithoutId also
     * stores the UUID, motion, health, inventory and the other entity and player fields.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(getYRot()));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Only the yaw is read back, so the saved pitch in Rotation is dropped in this stub, while
        // Minecraft's Entity.load restores both angles.
        if (rot.size() == 2) setYRot((float) ((FloatTag) rot.get(0)).getAsDouble());
        if (tag.contains("playerGameType")) gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
    }
}
