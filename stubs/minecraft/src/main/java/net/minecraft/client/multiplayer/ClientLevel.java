// Stand-in of Minecraft's ClientLevel: the world as the client sees it: no terrain, the players the server told of.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    /** Every player in this world, the local one included. */
    public List<AbstractClientPlayer> players() {
        return players;
    }

    public Player getPlayerByUUID(UUID id) {
        for (AbstractClientPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public void addPlayer(AbstractClientPlayer p) {
        if (getPlayerByUUID(p.getUUID()) == null) players.add(p);
    }

    public void removePlayer(UUID id) {
        players.removeIf(p -> p.getUUID().equals(id));
    }

    /** Closes the connection to the server (the caller then calls Minecraft.disconnect). */
    public void disconnect() {
        connection.close();
    }
}
