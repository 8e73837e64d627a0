// Stand-in of the Quadafen server's open worlds: codes, invites, joins and asks, sessions between host and guest.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.quadafen.common.Codes;
import dev.quadafen.common.Proto;
import dev.quadafen.common.Visibility;
import dev.quadafen.common.Wire;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Guarded by the Hub's lock. */
final class Worlds {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long SESSION_KEEP_MS = 10 * 60_000;

    static final class World {
        final String id = token();
        final Account host;
        String code, name, mode, visibility, group, game, nest;
        int max, dv;
        boolean requests;
        JsonArray mods = new JsonArray();
        /** The guests the host's game reports in it (Hosting.players). */
        List<UUID> players = List.of();
        final Set<UUID> invited = new HashSet<>();

        World(Account host) {
            this.host = host;
        }
    }

    private record Ask(String req, Account guest, World world, String via, boolean hideIp) { }

    record Session(String id, String relay, Account host, Account guest, long started) { }

    private final Hub hub;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, World> codes = new LinkedHashMap<>();
    private final Map<String, Ask> asks = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    Worlds(Hub hub) {
        this.hub = hub;
    }

    static String token() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Returns false for messages that are not about worlds, joins or sessions. */
    boolean handle(Account a, JsonObject m) {
        switch (Wire.type(m)) {
            case Proto.WORLD_OPEN -> open(a, m);
            case Proto.WORLD_UPDATE -> update(a, m);
            case Proto.WORLD_CLOSE -> close(a);
            case Proto.INVITE -> invite(a, hub.account(Wire.str(m, "uuid", "")));
            case Proto.JOIN -> join(a, Wire.str(m, "world", null), Wire.str(m, "code", null), m, false);
            case Proto.JOIN_ANSWER -> answer(a, m);
            case Proto.CANDIDATES, Proto.DECISION, Proto.SESSION_END -> forward(a, m);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void open(Account a, JsonObject m) {
        World w = a.world;
        if (w == null) {
            w = new World(a);
            a.world = w;
            worlds.put(w.id, w);
        }
        w.name = Wire.str(m, "name", "World");
        w.mode = Wire.str(m, "mode", "survival");
        w.game = Wire.str(m, "game", "");
        w.nest = Wire.str(m, "nest", null);
        // A hosted nest is joined by the nest's own code; its world has none (HostScreen shows "-").
        if (w.nest != null && w.code != null) {
            codes.remove(w.code);
            w.code = null;
        } else if (w.nest == null && w.code == null) {
            w.code = freshCode();
            codes.put(w.code, w);
            Main.log(a.name + " opened a world, code " + w.code);
        }
        w.dv = a.dv;
        w.mods = array(m, "mods");
        w.players = roster(m);
        w.max = Math.max(2, Wire.num(m, "max", 8));
        w.requests = Wire.bool(m, "requests", true);
        visibility(w, m);
        a.send(opened(w));
    }

    private void update(Account a, JsonObject m) {
        World w = a.world;
        if (w == null) return;
        if (m.has("visibility")) visibility(w, m);
        if (m.has("max")) w.max = Math.max(2, Wire.num(m, "max", w.max));
        if (m.has("requests")) w.requests = Wire.bool(m, "requests", w.requests);
        if (m.has("players")) w.players = roster(m);
        if (Wire.bool(m, "newCode", false) && w.code != null) {
            codes.remove(w.code);
            w.code = freshCode();
            codes.put(w.code, w);
        }
        if (m.has("visibility") || m.has("newCode")) a.send(opened(w));
    }

    private static void visibility(World w, JsonObject m) {
        w.visibility = Visibility.of(Wire.str(m, "visibility", null), Visibility.FRIENDS).id();
        w.group = w.visibility.equals("group") ? Wire.str(m, "group", null) : null;
    }

    private static JsonArray array(JsonObject m, String key) {
        JsonElement e = m.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray().deepCopy() : new JsonArray();
    }

    private static List<UUID> roster(JsonObject m) {
        return Wire.objs(m, "players").stream().map(o -> Hub.uuid(Wire.str(o, "uuid", "")))
                .filter(Objects::nonNull).toList();
    }

    private String freshCode() {
        String c;
        do c = Codes.random(); while (codes.containsKey(c));
        return c;
    }

    private static JsonObject opened(World w) {
        JsonObject o = Wire.msg(Proto.WORLD_OPENED);
        o.addProperty("world", w.id);
        if (w.code != null) o.addProperty("code", w.code);
        o.addProperty("visibility", w.visibility);
        if (w.group != null) o.addProperty("group", w.group);
        return o;
    }

    private void close(Account a) {
        World w = a.world;
        if (w == null) return;
        a.world = null;
        worlds.remove(w.id);
        codes.remove(w.code);
        for (Iterator<Ask> it = asks.values().iterator(); it.hasNext(); ) {
            Ask k = it.next();
            if (k.world != w) continue;
            it.remove();
            rejected(k.guest, "gone");
        }
        Main.log(a.name + " closed the world");
        if (w.nest != null) hub.nests.worldClosed(w.nest, a, w.players);
    }

    /** The host's control connection dropped. */
    void hostGone(Account a) {
        close(a);
        asks.values().removeIf(k -> k.guest == a);
    }

    String ofNest(String nestId) {
        for (World w : worlds.values()) if (nestId.equals(w.nest)) return w.id;
        return null;
    }

    List<UUID> guests(Account host) {
        return host.world == null ? List.of() : host.world.players;
    }

    private void invite(Account host, Account b) {
        World w = host.world;
        if (w == null || b == null || b == host || !hub.friends(host, b) || hub.blockedEither(host, b)) return;
        w.invited.add(b.uuid);
        JsonObject o = Wire.msg(Proto.INVITED);
        o.add("from", host.who());
        o.add("world", view(w, b, false));
        b.send(o);
    }

    // ---- who may see and join ----

    private boolean entitled(World w, Account v) {
        if (hub.blockedEither(w.host, v)) return false;
        if (w.invited.contains(v.uuid)) return true;
        return switch (w.visibility) {
            case "friends" -> w.host.friends.contains(v.uuid);
            case "group" -> {
                Set<UUID> m = hub.groups.members(w.group);
                yield m.contains(v.uuid) && m.contains(w.host.uuid);
            }
            default -> false;
        };
    }

    private static boolean newer(World w, Account v) {
        return w.dv > 0 && v.dv > 0 && w.dv > v.dv;
    }

    private static boolean full(World w) {
        return w.players.size() + 1 >= w.max;
    }

    /** The world as {@code v} may see it; {@code admitted} shows it whole. */
    private JsonObject view(World w, Account v, boolean admitted) {
        boolean self = v == w.host;
        boolean entitled = self || admitted || entitled(w, v);
        JsonObject o = new JsonObject();
        o.addProperty("id", w.id);
        o.add("host", w.host.who());
        o.addProperty("private", !entitled);
        o.addProperty("joinable", !self && entitled && !full(w));
        o.addProperty("requestable", !self && !entitled && w.requests && !full(w)
                && w.host.friends.contains(v.uuid) && !hub.blockedEither(w.host, v));
        if (!entitled) return o;
        o.addProperty("name", w.name);
        o.addProperty("mode", w.mode);
        o.addProperty("game", w.game);
        o.addProperty("visibility", w.visibility);
        if (w.group != null) o.addProperty("group", w.group);
        o.addProperty("players", w.players.size() + 1);
        o.addProperty("max", w.max);
        o.add("mods", w.mods.deepCopy());
        if (w.nest != null) o.addProperty("nest", w.nest);
        return o;
    }

    /** A friend's row: their world, unless it is newer than the viewer's game. */
    JsonObject friendView(Account host, Account v) {
        World w = host.world;
        return w == null || newer(w, v) ? null : view(w, v, false);
    }

    JsonArray invites(Account v) {
        JsonArray a = new JsonArray();
        for (World w : worlds.values()) {
            if (!w.invited.contains(v.uuid) || newer(w, v) || hub.blockedEither(w.host, v)) continue;
            JsonObject o = new JsonObject();
            o.add("from", w.host.who());
            o.add("world", view(w, v, false));
            a.add(o);
        }
        return a;
    }

    JsonArray groupWorlds(Groups.Group g, Account v) {
        JsonArray a = new JsonArray();
        for (World w : worlds.values()) {
            if (g.id.equals(w.group) && g.members.contains(w.host.uuid) && !newer(w, v)
                    && !hub.blockedEither(w.host, v)) a.add(view(w, v, false));
        }
        return a;
    }

    // ---- joins ----

    /**
     * A join by world id or code, or by a nest's code (Nests decides). A join from Nests
     * ({@code nest}) has passed the nest's own access check, so it joins as entitled.
     */
    void join(Account a, String worldId, String code, JsonObject m, boolean nest) {
        String c = code == null ? null : Codes.normalize(code);
        World w = c != null ? codes.get(c) : worldId == null ? null : worlds.get(worldId);
        if (w == null && c != null && hub.nests.joinCode(a, c, m)) return;
        if (w == null || w == a.world || !w.host.online) {
            rejected(a, "gone");
            return;
        }
        if (hub.blockedEither(w.host, a)) {
            rejected(a, "declined");
            return;
        }
        if (newer(w, a)) {
            rejected(a, "incompatible");
            return;
        }
        String via;
        if (nest) via = "nest";
        else if (w.invited.contains(a.uuid)) via = "invite";
        else if (entitled(w, a)) via = w.visibility.equals("group") ? "group" : "friend";
        else if (c != null && !w.requests) via = "code";
        else if (w.requests && (c != null || w.host.friends.contains(a.uuid))) via = "request";
        else {
            rejected(a, "declined");
            return;
        }
        if (full(w)) {
            rejected(a, "full");
            return;
        }
        asks.values().removeIf(k -> k.guest == a);
        Ask k = new Ask(token(), a, w, via, Wire.bool(m, "hideIp", a.hideIp));
        asks.put(k.req, k);
        JsonObject ask = Wire.msg(Proto.JOIN_ASK);
        ask.addProperty("req", k.req);
        ask.addProperty("uuid", a.uuid.toString());
        ask.addProperty("name", a.name);
        ask.addProperty("via", via);
        w.host.send(ask);
        JsonObject waiting = Wire.msg(Proto.JOIN_WAITING);
        waiting.add("world", view(w, a, !via.equals("request")));
        waiting.addProperty("via", via);
        a.send(waiting);
    }

    private static void rejected(Account a, String reason) {
        JsonObject r = Wire.msg(Proto.JOIN_REJECTED);
        r.addProperty("reason", reason);
        a.send(r);
    }

    private void answer(Account host, JsonObject m) {
        Ask k = asks.get(Wire.str(m, "req", ""));
        if (k == null || k.world.host != host) return;
        asks.remove(k.req);
        if (!Wire.bool(m, "accept", false)) {
            rejected(k.guest, Wire.str(m, "reason", "declined"));
        } else if (k.guest.online) {
            start(k, Wire.bool(m, "hideIp", host.hideIp));
        }
    }

    // ---- sessions ----

    private void start(Ask k, boolean hostHidesIp) {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> now - s.started > SESSION_KEEP_MS);
        Account host = k.world.host, guest = k.guest;
        Session s = new Session(token(), token(), host, guest, now);
        sessions.put(s.id, s);
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        boolean relayOnly = hostHidesIp || k.hideIp;
        for (boolean toHost : new boolean[]{true, false}) {
            JsonObject o = Wire.msg(Proto.SESSION);
            o.addProperty("session", s.id);
            o.addProperty("role", toHost ? "host" : "guest");
            o.addProperty("key", Base64.getEncoder().encodeToString(key));
            o.addProperty("relay", s.relay);
            o.addProperty("relayOnly", relayOnly);
            o.add("peer", (toHost ? guest : host).who());
            if (!toHost) o.add("world", view(k.world, guest, true));
            (toHost ? host : guest).send(o);
        }
        k.world.invited.remove(guest.uuid);
        Main.log("session " + host.name + " -> " + guest.name + (relayOnly ? " (relay only)" : ""));
    }

    private void forward(Account a, JsonObject m) {
        Session s = sessions.get(Wire.str(m, "session", ""));
        if (s == null || (a != s.host && a != s.guest)) return;
        if (Proto.DECISION.equals(Wire.type(m)) && a != s.host) return;
        (a == s.host ? s.guest : s.host).send(m.deepCopy());
        if (Proto.SESSION_END.equals(Wire.type(m))) {
            sessions.remove(s.id);
            hub.relay.drop(s.id);
        }
    }

    /** Whether a relay leg may join this session in this role. */
    boolean relayAllowed(String session, String token, String role) {
        Session s = sessions.get(session);
        return s != null && s.relay.equals(token) && (role.equals("host") || role.equals("guest"));
    }
}
