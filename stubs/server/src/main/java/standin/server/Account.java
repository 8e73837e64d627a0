// Stand-in of the Quadafen server's account: one per player name, online while its control connection lives.
package standin.server;

import com.google.gson.JsonObject;

import java.util.UUID;

final class Account {
    final UUID uuid;
    final String name;
    volatile boolean online;
    volatile boolean owner;
    volatile int dv;
    volatile boolean hideIp;

    Account(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    void send(JsonObject m) {
    }
}
