// Stand-in of the Quadafen server's core: accounts, presence, friends, social snapshots, gates, webhooks.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One per server. Every state change happens under this object's lock. */
final class Hub {
    static final long DAY = 86_400_000L;

    final Nests nests;
    final Vault vault;
    final Groups groups = new Groups(this);
    final Worlds worlds = new Worlds(this);
    final Relay relay = new Relay(this);
    final boolean betaGate;
    private final Path data;
    private final String owner;
    private final List<String> stun;
    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();
    /** The owner's allow-list by lower-case name. */
    private final Map<String, Allowed> allow = new LinkedHashMap<>();
    private final HttpClient http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
    private volatile long clockOffset;

    private record Allowed(UUID uuid, String name, long expiresAt) { }

    Hub(Path data, String owner, boolean betaGate, String stunHost, int port) {
        this.data = data;
        this.owner = owner;
        this.betaGate = betaGate;
        this.stun = List.of(stunHost.contains(":") ? "[" + stunHost + "]:" + port : stunHost + ":" + port);
        this.nests = new Nests(this);
        this.vault = new Vault(this);
    }

    Path data() {
        return data;
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    void addClock(double days) {
        clockOffset += (long) (days * DAY);
    }

    Account account(UUID id) {
        return id == null ? null : accounts.get(id);
    }

    Account account(String uuid) {
        return account(uuid(uuid));
    }

    static UUID uuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    Account byName(String name) {
        if (name == null) return null;
        for (Account a : accounts.values()) if (a.name.equalsIgnoreCase(name.trim())) return a;
        return null;
    }

    Collection<Account> accounts() {
        return accounts.values();
    }

    boolean isOwnerName(String name) {
        return owner != null && owner.equalsIgnoreCase(name);
    }

    // ---- login ----

    synchronized boolean admitted(String name) {
        if (allow.isEmpty() || isOwnerName(name)) return true;
        Allowed e = allow.get(name.toLowerCase(Locale.ROOT));
        return e != null && (e.expiresAt == 0 || e.expiresAt > now());
    }

    static JsonObject betaRefusal() {
        JsonObject r = Wire.msg(Proto.BETA_RESULT);
        r.addProperty("ok", false);
        r.addProperty("reason", "invalid");
        return r;
    }

    synchronized Account login(UUID id, String name, JsonObject hello, Control conn) {
        Account a = accounts.computeIfAbsent(id, k -> new Account(id, name));
        Control old = a.conn;
        if (old != null) {
            old.kick("logged_in_elsewhere");
            logout(a, old);
        }
        a.conn = conn;
        a.online = true;
        a.owner = isOwnerName(name);
        a.dv = Wire.num(hello, "dv", 0);
        a.hideIp = Wire.bool(hello, "hideIp", false);
        a.state = "menu";
        a.lastSocial = null;
        JsonObject w = Wire.msg(Proto.WELCOME);
        w.addProperty("uuid", id.toString());
        w.addProperty("name", name);
        w.add("stun", Wire.array(stun));
        w.add("features", Wire.array(List.of(Proto.FEATURE_GROUPS, Proto.FEATURE_GRANTS, Proto.FEATURE_DOWNLOAD,
                Proto.FEATURE_ICONSET, Proto.FEATURE_SLOTS, Proto.FEATURE_WEBHOOK, Proto.FEATURE_ALLOWLIST)));
        w.addProperty("owner", a.owner);
        a.send(w);
        Main.log(name + " online" + (a.owner ? " (owner)" : ""));
        pushAll();
        return a;
    }

    synchronized void logout(Account a, Control conn) {
        if (a.conn != conn) return;
        a.conn = null;
        a.online = false;
        worlds.hostGone(a);
        nests.offline(a);
        Main.log(a.name + " offline");
        pushAll();
    }

    // ---- messages ----

    synchronized void handle(Account a, JsonObject m) {
        String t = Wire.type(m);
        if (t.startsWith("nest_") || t.startsWith("slot_")
                || (t.equals(Proto.WEBHOOK_SET) || t.equals(Proto.WEBHOOK_TEST)) && m.has("nest")) {
            nests.handle(a, m);
        } else if (t.startsWith("group_") || t.equals(Proto.WEBHOOK_SET) || t.equals(Proto.WEBHOOK_TEST)) {
            groups.handle(a, m);
        } else if (!worlds.handle(a, m)) {
            String uuid = Wire.str(m, "uuid", "");
            switch (t) {
                case Proto.STATUS -> {
                    a.state = Wire.str(m, "state", "menu");
                    a.hideIp = Wire.bool(m, "hideIp", a.hideIp);
                }
                case Proto.FRIEND_ADD -> friendAdd(a, byName(Wire.str(m, "name", "")));
                case Proto.FRIEND_ACCEPT -> friendAccept(a, account(uuid));
                case Proto.FRIEND_DECLINE -> {
                    Account b = account(uuid);
                    if (b != null) {
                        b.outgoing.remove(a.uuid);
                        a.outgoing.remove(b.uuid);
                    }
                }
                case Proto.FRIEND_REMOVE -> {
                    Account b = account(uuid);
                    if (b != null) {
                        b.friends.remove(a.uuid);
                        a.friends.remove(b.uuid);
                    }
                }
                case Proto.BLOCK -> block(a, uuid, Wire.str(m, "name", null));
                case Proto.UNBLOCK -> a.blocked.remove(uuid(uuid));
                case Proto.BETA_REDEEM -> a.send(betaRefusal());
                case Proto.ALLOW_LIST, Proto.ALLOW_ADD, Proto.ALLOW_REMOVE -> allow(a, m);
                default -> { }
            }
        }
        pushAll();
    }

    boolean blockedEither(Account a, Account b) {
        return a.blocked.containsKey(b.uuid) || b.blocked.containsKey(a.uuid);
    }

    private void friendAdd(Account a, Account b) {
        if (b == null || b == a || blockedEither(a, b) || a.friends.contains(b.uuid)) return;
        if (b.outgoing.remove(a.uuid)) {
            befriend(a, b);
        } else {
            a.outgoing.add(b.uuid);
        }
    }

    private void friendAccept(Account a, Account b) {
        if (b != null && b.outgoing.remove(a.uuid)) befriend(a, b);
    }

    private void befriend(Account a, Account b) {
        a.outgoing.remove(b.uuid);
        a.friends.add(b.uuid);
        b.friends.add(a.uuid);
        Main.log(a.name + " and " + b.name + " are friends");
    }

    private void block(Account a, String uuid, String name) {
        UUID id = uuid(uuid);
        if (id == null || id.equals(a.uuid)) return;
        Account b = account(id);
        a.blocked.put(id, b != null ? b.name : name == null ? "?" : name);
        a.friends.remove(id);
        a.outgoing.remove(id);
        if (b != null) {
            b.friends.remove(a.uuid);
            b.outgoing.remove(a.uuid);
        }
    }

    synchronized boolean friends(Account a, Account b) {
        return a.friends.contains(b.uuid);
    }

    synchronized Set<UUID> groupMembers(String groupId) {
        return groups.members(groupId);
    }

    synchronized void joinWorld(Account guest, String worldId, JsonObject joinMsg) {
        worlds.join(guest, worldId, null, joinMsg, true);
    }

    /** The guests in the world {@code host} has open, as its game reports them. */
    synchronized List<UUID> guestsOf(Account host) {
        return worlds.guests(host);
    }

    synchronized String worldOfNest(String nestId) {
        return worlds.ofNest(nestId);
    }

    synchronized boolean relayAllowed(String session, String token, String role) {
        return worlds.relayAllowed(session, token, role);
    }

    // ---- social ----

    /** Pushes each online account its snapshot when it differs from the last one it got. */
    synchronized void pushAll() {
        for (Account a : accounts.values()) pushSocial(a);
    }

    synchronized void pushSocial(Account a) {
        if (!a.online) return;
        JsonObject s = Wire.msg(Proto.SOCIAL);
        JsonArray friends = new JsonArray();
        for (UUID id : a.friends) {
            Account f = accounts.get(id);
            JsonObject o = person(f);
            o.addProperty("state", f.online ? f.state : "offline");
            JsonObject w = f.online ? worlds.friendView(f, a) : null;
            if (w != null) o.add("world", w);
            friends.add(o);
        }
        s.add("friends", friends);
        JsonArray incoming = new JsonArray();
        for (Account b : accounts.values()) {
            if (b.outgoing.contains(a.uuid) && !a.blocked.containsKey(b.uuid)) incoming.add(person(b));
        }
        s.add("incoming", incoming);
        JsonArray outgoing = new JsonArray();
        for (UUID id : a.outgoing) outgoing.add(person(accounts.get(id)));
        s.add("outgoing", outgoing);
        JsonArray blocked = new JsonArray();
        a.blocked.forEach((id, name) -> {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", id.toString());
            o.addProperty("name", name);
            blocked.add(o);
        });
        s.add("blocked", blocked);
        s.add("invites", worlds.invites(a));
        groups.fill(a, s);
        nests.fill(a, s);
        String text = s.toString();
        if (text.equals(a.lastSocial)) return;
        a.lastSocial = text;
        a.send(s);
    }

    private static JsonObject person(Account b) {
        JsonObject o = b.who();
        o.addProperty("online", b.online);
        return o;
    }

    // ---- the owner's allow-list ----

    private void allow(Account a, JsonObject m) {
        if (!a.owner) return;
        switch (Wire.type(m)) {
            case Proto.ALLOW_ADD -> {
                String name = Wire.str(m, "name", "");
                if (!name.matches("[A-Za-z0-9_]{1,16}")) break;
                Account known = byName(name);
                int days = Wire.num(m, "days", 0);
                allow.put(name.toLowerCase(Locale.ROOT), new Allowed(
                        known != null ? known.uuid : Control.offlineUuid(name),
                        known != null ? known.name : name,
                        days > 0 ? now() + days * DAY : 0));
            }
            case Proto.ALLOW_REMOVE -> allow.values().removeIf(e -> e.uuid.toString().equals(Wire.str(m, "uuid", "")));
            default -> { }
        }
        JsonObject st = Wire.msg(Proto.ALLOW_STATE);
        st.addProperty("enabled", !allow.isEmpty());
        JsonArray entries = new JsonArray();
        for (Allowed e : allow.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", e.uuid.toString());
            o.addProperty("name", e.name);
            o.addProperty("expiresAt", e.expiresAt);
            o.addProperty("expired", e.expiresAt != 0 && e.expiresAt <= now());
            entries.add(o);
        }
        st.add("entries", entries);
        a.send(st);
    }

    // ---- webhooks ----

    /** Scheme and host, then the last four characters: enough to recognise, not to use. */
    String maskUrl(String url) {
        if (url == null) return null;
        String tail = url.length() > 4 ? url.substring(url.length() - 4) : "";
        try {
            URI u = URI.create(url);
            return u.getScheme() + "://" + u.getHost() + "/…" + tail;
        } catch (RuntimeException e) {
            return "…" + tail;
        }
    }

    static boolean validUrl(String url) {
        try {
            URI u = URI.create(url);
            return ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) && u.getHost() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    void postWebhook(String url, JsonObject body) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).whenComplete((r, e) ->
                Main.log("webhook " + maskUrl(url) + ": " + (e != null ? e.toString() : "HTTP " + r.statusCode())));
    }
}
