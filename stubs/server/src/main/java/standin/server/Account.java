// Stand-in of the Quadafen server's account: one per player name, online while its control connection lives.
package standin.server;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Account {
    final UUID uuid;
    final String name;
    volatile boolean online;
    volatile boolean owner;
    volatile int dv;
    volatile boolean hideIp;

    // The fields below are guarded by the Hub.
    final Set<UUID> friends = new LinkedHashSet<>();
    /** Friend requests this account has sent. */
    final Set<UUID> outgoing = new LinkedHashSet<>();
    final Map<UUID, String> blocked = new LinkedHashMap<>();
    String state = "menu";
    Worlds.World world;
    String lastSocial;
    volatile Control conn;

    Account(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** Queued on the control connection; dropped while offline. */
    void send(JsonObject m) {
        Control c = conn;
        if (c != null) c.queue(m);
    }

    JsonObject who() {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid.toString());
        o.addProperty("name", name);
        return o;
    }
}
