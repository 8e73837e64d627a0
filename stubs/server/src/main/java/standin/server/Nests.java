// Stand-in of the Quadafen server's nests (servers kept as vault versions), slots and downloads.
package standin.server;

import com.google.gson.JsonObject;

final class Nests {
    private final Hub hub;

    Nests(Hub hub) {
        this.hub = hub;
    }

    boolean handle(Account a, JsonObject m) {
        return false;
    }

    void fill(Account a, JsonObject social) {
    }

    void offline(Account a) {
    }

    void worldClosed(String nestId, Account host) {
    }
}
