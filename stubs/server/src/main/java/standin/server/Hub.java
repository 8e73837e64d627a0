// Stand-in of the Quadafen server's core: accounts, friends, groups, worlds, sessions.
package standin.server;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Hub {
    final Nests nests;
    final Vault vault;
    private final Path data;
    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();
    private volatile long clockOffset;

    Hub(Path data) {
        this.data = data;
        this.nests = new Nests(this);
        this.vault = new Vault(this);
    }

    Path data() {
        return data;
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    Account account(UUID id) {
        return accounts.get(id);
    }

    Account byName(String name) {
        if (name == null) return null;
        for (Account a : accounts.values()) if (a.name.equalsIgnoreCase(name.trim())) return a;
        return null;
    }

    Collection<Account> accounts() {
        return accounts.values();
    }

    synchronized void pushSocial(Account a) {
    }

    synchronized boolean friends(Account a, Account b) {
        return false;
    }

    synchronized Set<UUID> groupMembers(String groupId) {
        return Set.of();
    }

    synchronized void joinWorld(Account guest, String worldId, JsonObject joinMsg) {
    }

    synchronized String worldOfNest(String nestId) {
        return null;
    }

    String maskUrl(String url) {
        return url == null ? null : url.toLowerCase(Locale.ROOT);
    }

    void postWebhook(String url, JsonObject body) {
    }
}
