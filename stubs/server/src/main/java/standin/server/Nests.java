// Stand-in of the Quadafen server's nests: worlds kept as vault versions, hosted by one player's game at a time under a lease.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.quadafen.common.Codes;
import dev.quadafen.common.Proto;
import dev.quadafen.common.Visibility;
import dev.quadafen.common.Wire;
import dev.quadafen.common.perm.OpsPlan;
import dev.quadafen.common.vault.Manifest;

import java.net.URI;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Nests, their leases and versions. The lease holder's game runs the world; the stand-in only
 * keeps the books: who may host, which token may put or get what, who waits, and what happens
 * when a host leaves, hands over or is lost. Guarded by the Hub's lock.
 */
final class Nests {
    /** A lease lapses this long after its holder is gone; guests are told it is lost sooner. */
    private static final long GRACE_NS = 60_000_000_000L, LOST_NS = 10_000_000_000L;
    private static final int TRASH_DAYS = 30, DELETE_DAYS = 60;
    private static final List<String> MODES = List.of("survival", "creative", "adventure", "spectator");
    private static final Set<String> HOST_KINDS = Set.of("auto", "close");
    private static final SecureRandom RANDOM = new SecureRandom();

    record Ver(int n, long at, String by, UUID byId, String kind, long size, int dv, Manifest manifest) { }

    static final class Lease {
        final String role, token;
        final Account holder;
        boolean closing, exit, stay, opened, lapsed;
        UUID next;
        /** nanoTime deadlines, 0 when not running. */
        long lostAt, lapseAt;

        Lease(String role, Account holder, String token) {
            this.role = role;
            this.holder = holder;
            this.token = token;
        }
    }

    private static final class Member {
        final String name;
        boolean admin;

        Member(String name) {
            this.name = name;
        }
    }

    private static final class Nest {
        final String id;
        final UUID owner;
        final String ownerName;
        String name, visibility, group, mode, code, webhook, lastHost;
        int max, autosave = 3, icon = -1, dv, head, seq;
        boolean cheats;
        List<String> mods = List.of();
        long lastPlayed, deletedAt, unslotted;
        final Map<UUID, Member> members = new LinkedHashMap<>();
        final Map<UUID, Integer> grants = new LinkedHashMap<>();
        final List<Ver> versions = new ArrayList<>();
        final Map<UUID, Lease> rescues = new HashMap<>();
        /** Who waits for the nest to start. */
        final Set<UUID> waiters = new LinkedHashSet<>();
        /** The guests of its world when that closed with no nest_closing: told when the host is lost. */
        List<UUID> guests = List.of();
        Lease lease;
        Slots.Slot slot;
        /** The time- and world-derived part of the views, as last pushed. */
        String sig = "";

        Nest(String id, Account owner) {
            this.id = id;
            this.owner = owner.uuid;
            this.ownerName = owner.name;
        }
    }

    final Slots slots;
    private final Hub hub;
    private final Map<String, Nest> nests = new LinkedHashMap<>();

    Nests(Hub hub) {
        this.hub = hub;
        this.slots = new Slots(hub);
        Thread t = new Thread(this::run, "nests");
        t.setDaemon(true);
        t.start();
    }

    static void log(String msg) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + msg);
    }

    // ---- messages ----

    boolean handle(Account a, JsonObject m) {
        synchronized (hub) {
            String t = Wire.type(m);
            String id = Wire.str(m, "nest", "");
            Nest n = nests.get(id);
            switch (t) {
                case Proto.SLOT_TRIAL, Proto.SLOT_REDEEM -> slots.handle(a, m);
                case Proto.NEST_CREATE -> create(a, m);
                case Proto.NEST_PLAY -> play(a, n, m);
                case Proto.NEST_RESUME -> resume(a, id, n, m);
                case Proto.NEST_DOWNLOAD -> download(a, id, n, m);
                case Proto.NEST_RELEASE -> release(a, n);
                case Proto.NEST_CLOSING -> closing(a, n, m);
                case Proto.NEST_PROGRESS -> progress(a, n, m);
                case Proto.NEST_UPDATE -> update(a, n, m);
                case Proto.NEST_INVITE -> invite(a, n, m);
                case Proto.NEST_ICON_SET -> icon(a, n, m);
                case Proto.NEST_VERSIONS -> {
                    if (access(a, n)) a.send(versions(n));
                }
                case Proto.NEST_RESTORE -> restore(a, n, m);
                case Proto.NEST_VERSION_DROP -> drop(a, n, m);
                case Proto.NEST_DELETE -> delete(a, n, m);
                case Proto.NEST_UNDELETE -> undelete(a, n);
                case Proto.WEBHOOK_SET, Proto.WEBHOOK_TEST -> webhook(a, n, m);
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    private void create(Account a, JsonObject m) {
        Slots.Slot s = slots.free(a.uuid, null);
        String name = name(Wire.str(m, "name", ""));
        if (s == null || name == null) {
            JsonObject r = Wire.msg(Proto.NEST_REFUSED);
            r.addProperty("reason", s == null ? "no_slot" : "other");
            a.send(r);
            return;
        }
        Nest n = new Nest(newId(), a);
        n.name = name;
        n.visibility = "friends";
        visibility(n, m, true);
        n.max = Math.max(2, Math.min(64, Wire.num(m, "max", 8)));
        n.mode = MODES.contains(Wire.str(m, "mode", "")) ? Wire.str(m, "mode", "") : "survival";
        n.cheats = Wire.bool(m, "cheats", false);
        n.code = Codes.random();
        n.mods = Wire.strs(m, "mods");
        n.dv = Wire.num(m, "dv", a.dv);
        n.slot = s;
        s.nest = n.id;
        nests.put(n.id, n);
        Lease l = new Lease("create", a, hub.vault.issue(Vault.Grant.lease(n.id, a, Set.of("create"), false)));
        n.lease = l;
        Account next = hub.account(uuid(Wire.str(m, "handoff", null)));
        if (Wire.bool(m, "fromWorld", false)) {
            l.stay = Wire.bool(m, "stay", false);
            if (next != null && next != a) {
                l.next = next.uuid;
                if (!access(next, n)) n.members.put(next.uuid, new Member(next.name));
            }
        }
        a.send(leaseMsg(a, n, l, 0));
        // Handed over: the one it goes to and the running world's guests follow once it closes.
        if (l.next != null) {
            for (UUID u : hub.guestsOf(a)) {
                Account g = hub.account(u);
                if (g != null && !access(g, n)) n.members.put(u, new Member(g.name));
            }
            moveGuests(n, a, next);
        }
        log(a.name + " creates the server " + n.name + " (" + n.id + ")");
    }

    private void play(Account a, Nest n, JsonObject m) {
        if (Wire.bool(m, "cancel", false)) {
            if (n != null) n.waiters.remove(a.uuid);
            return;
        }
        if (!access(a, n)) {
            reject(a, "gone");
            return;
        }
        if (newer(n, a)) {
            reject(a, "incompatible");
            return;
        }
        if (locked(n)) {
            reject(a, "locked");
            return;
        }
        Lease l = n.lease;
        if (l != null && l.holder == a && l.lapseAt != 0 && !hub.vault.busy(l.token)) {
            // Back after losing the game that held it: that lease is dead.
            lapse(n);
            l = n.lease;
        }
        if (l == null) {
            if (n.head == 0) reject(a, "gone");
            else grantHost(n, a, false);
            return;
        }
        if (l.holder == a) {
            reject(a, "busy");
            return;
        }
        String world = !l.closing && open(n) ? hub.worldOfNest(n.id) : null;
        if (world != null) {
            n.waiters.remove(a.uuid);
            hub.joinWorld(a, world, m);
            return;
        }
        n.waiters.add(a.uuid);
        JsonObject w = Wire.msg(Proto.JOIN_WAITING);
        w.addProperty("starting", true);
        w.add("nest", view(a, n));
        a.send(w);
    }

    private void release(Account a, Nest n) {
        if (n == null) return;
        Lease r = n.rescues.remove(a.uuid);
        if (r != null) {
            hub.vault.revoke(r.token);
        } else if (n.lease != null && n.lease.holder == a) {
            endLease(n);
        }
    }

    private void closing(Account a, Nest n, JsonObject m) {
        Lease l = n == null ? null : n.lease;
        if (l == null || l.holder != a || !l.role.equals("host") || l.closing) return;
        l.closing = true;
        l.exit = Wire.bool(m, "exit", false);
        l.stay = !l.exit && Wire.bool(m, "stay", false);
        l.lostAt = 0;
        if (a.online) l.lapseAt = 0;
        Account next = hub.account(uuid(Wire.str(m, "next", null)));
        if (next != null && next != a) l.next = next.uuid;
        // Handed over, or the game quits with guests in: they follow to whoever hosts next.
        if (l.next != null || l.exit) moveGuests(n, a, hub.account(l.next));
    }

    /** The next host and the guests in host's world are told the nest moves on, and wait for it. */
    private void moveGuests(Nest n, Account host, Account next) {
        Set<UUID> told = new LinkedHashSet<>();
        if (next != null) told.add(next.uuid);
        told.addAll(hub.guestsOf(host));
        for (UUID u : told) {
            Account g = hub.account(u);
            if (g == null || !g.online || g == host) continue;
            g.send(moving(g, n, next, false));
            n.waiters.add(u);
        }
    }

    /** A join by the nest's own code: the code admits its holder as a member, then it plays. */
    boolean joinCode(Account a, String code, JsonObject m) {
        synchronized (hub) {
            for (Nest n : nests.values()) {
                if (n.deletedAt != 0 || !code.equals(n.code)) continue;
                Account o = hub.account(n.owner);
                if (o != null && hub.blockedEither(o, a)) {
                    reject(a, "declined");
                } else if (locked(n)) {
                    reject(a, "locked");
                } else {
                    if (!access(a, n)) n.members.put(a.uuid, new Member(a.name));
                    play(a, n, m);
                }
                return true;
            }
            return false;
        }
    }

    private void progress(Account a, Nest n, JsonObject m) {
        if (n == null || n.lease == null || n.lease.holder != a) return;
        JsonObject p = Wire.msg(Proto.NEST_PROGRESS);
        p.addProperty("nest", n.id);
        p.addProperty("stage", Wire.str(m, "stage", ""));
        p.addProperty("pct", Math.max(0, Math.min(100, Wire.num(m, "pct", 0))));
        p.add("host", person(a.uuid, a.name));
        for (UUID u : n.waiters) {
            Account w = hub.account(u);
            if (w != null && w.online) w.send(p);
        }
    }

    private void resume(Account a, String id, Nest n, JsonObject m) {
        int base = Wire.num(m, "base", 0);
        Lease l = n == null ? null : n.lease;
        if (Wire.bool(m, "hosting", false)) {
            // A reconnect while hosting: only the holder keeps it, and never as an upload.
            if (l != null && l.holder == a && l.role.equals("host")) {
                l.lostAt = 0;
                l.lapseAt = 0;
                a.send(leaseMsg(a, n, l, base));
            } else {
                stale(a, id, n);
            }
            return;
        }
        if (!access(a, n)) {
            stale(a, id, n);
            return;
        }
        if (l != null && l.holder == a && l.lapseAt != 0 && !hub.vault.busy(l.token)) {
            lapse(n);
            l = n.lease;
        }
        if (l == null && base == n.head) {
            Lease r = new Lease("resume", a, hub.vault.issue(Vault.Grant.lease(n.id, a, Set.of("resume"), false)));
            n.lease = r;
            a.send(leaseMsg(a, n, r, base));
        } else {
            // Someone saved or holds a newer one: the copy is kept as a rescued version.
            Lease old = n.rescues.remove(a.uuid);
            if (old != null) hub.vault.revoke(old.token);
            Lease r = new Lease("rescue", a, hub.vault.issue(Vault.Grant.once(n.id, a, Set.of("resume"), -1, true)));
            n.rescues.put(a.uuid, r);
            a.send(leaseMsg(a, n, r, base));
        }
    }

    private void download(Account a, String id, Nest n, JsonObject m) {
        if (Wire.bool(m, "cancel", false)) return;
        JsonObject r = Wire.msg(Proto.NEST_DOWNLOAD);
        r.addProperty("nest", id);
        int want = Wire.num(m, "version", 0);
        Ver v = n == null ? null : version(id, want);
        String error = !access(a, n) ? "gone"
                : locked(n) && !a.uuid.equals(n.owner) ? "locked"
                : newer(n, a) ? "incompatible"
                : n.head == 0 ? "empty"
                : v == null ? "no_version" : null;
        if (error != null) {
            r.addProperty("error", error);
        } else {
            r.addProperty("token", hub.vault.issue(Vault.Grant.once(n.id, a, null, v.n(), false)));
            r.addProperty("version", v.n());
            r.addProperty("name", n.name);
            r.addProperty("at", v.at());
            r.addProperty("live", open(n));
            r.addProperty("size", v.size());
        }
        a.send(r);
    }

    private void update(Account a, Nest n, JsonObject m) {
        if (!access(a, n) || !staff(a, n) || locked(n)) return;
        boolean owner = a.uuid.equals(n.owner), staffChanged = false;
        String name = name(Wire.str(m, "name", ""));
        if (name != null) n.name = name;
        if (m.has("visibility")) visibility(n, m, owner);
        if (m.has("max")) n.max = Math.max(2, Math.min(64, Wire.num(m, "max", n.max)));
        if (MODES.contains(Wire.str(m, "mode", ""))) n.mode = Wire.str(m, "mode", "");
        if (m.has("cheats")) {
            n.cheats = Wire.bool(m, "cheats", n.cheats);
            staffChanged = true;
        }
        if (m.has("autosave")) n.autosave = Math.max(0, Math.min(60, Wire.num(m, "autosave", 3)));
        if (Wire.bool(m, "newCode", false)) n.code = Codes.random();
        Member gone = n.members.get(uuid(Wire.str(m, "removeMember", null)));
        if (gone != null && (owner || !gone.admin)) {
            UUID u = uuid(Wire.str(m, "removeMember", null));
            n.members.remove(u);
            n.grants.remove(u);
            staffChanged = true;
        }
        JsonObject admin = Wire.obj(m, "admin");
        UUID au = uuid(Wire.str(admin, "uuid", null));
        if (owner && au != null && !au.equals(n.owner)) {
            boolean on = Wire.bool(admin, "on", false);
            Account b = hub.account(au);
            if (on && b != null) n.members.putIfAbsent(au, new Member(b.name));
            if (n.members.containsKey(au)) n.members.get(au).admin = on;
            if (admin.has("level")) grant(n, au, Wire.num(admin, "level", 0));
            staffChanged = true;
        }
        JsonObject g = Wire.obj(m, "grant");
        UUID gu = uuid(Wire.str(g, "uuid", null));
        if (owner && gu != null && !gu.equals(n.owner)) {
            grant(n, gu, Wire.num(g, "level", 0));
            staffChanged = true;
        }
        if (staffChanged && n.lease != null && n.lease.role.equals("host")) {
            JsonObject s = Wire.msg(Proto.NEST_STAFF);
            s.addProperty("nest", n.id);
            addStaff(s, n);
            n.lease.holder.send(s);
        }
    }

    private void invite(Account a, Nest n, JsonObject m) {
        Account b = hub.account(uuid(Wire.str(m, "uuid", null)));
        if (b == null || !access(a, n) || !staff(a, n) || locked(n) || b.uuid.equals(n.owner)) return;
        n.members.putIfAbsent(b.uuid, new Member(b.name));
    }

    private void icon(Account a, Nest n, JsonObject m) {
        // Only an index of the fixed set; picture data is not taken.
        int idx = Wire.num(m, "idx", -1);
        if (access(a, n) && staff(a, n) && idx >= 0 && idx < 16) n.icon = idx;
    }

    private void restore(Account a, Nest n, JsonObject m) {
        Ver v = n == null ? null : find(n, Wire.num(m, "version", 0));
        if (v == null || !access(a, n) || n.lease != null || locked(n) || v.n() == n.head) return;
        if (!staff(a, n) && !(v.kind().equals("rescued") && a.uuid.equals(v.byId()))) return;
        n.head = v.n();
        if (v.dv() > 0) n.dv = v.dv();
        log(a.name + " restored " + n.name + " to version " + v.n());
        a.send(versions(n));
    }

    private void drop(Account a, Nest n, JsonObject m) {
        Ver v = n == null ? null : find(n, Wire.num(m, "version", 0));
        if (v == null || !access(a, n) || !staff(a, n) || !v.kind().equals("rescued") || v.n() == n.head) return;
        n.versions.remove(v);
        a.send(versions(n));
    }

    private void delete(Account a, Nest n, JsonObject m) {
        if (n == null || n.deletedAt != 0 || !a.uuid.equals(n.owner) || n.lease != null
                || !n.name.equals(Wire.str(m, "confirm", null))) return;
        n.deletedAt = hub.now();
        if (n.slot != null) n.slot.nest = null;
        n.slot = null;
        n.waiters.clear();
        log(a.name + " moved " + n.name + " to the trash");
    }

    private void undelete(Account a, Nest n) {
        if (n == null || n.deletedAt == 0 || !a.uuid.equals(n.owner)) return;
        n.deletedAt = 0;
        Slots.Slot s = slots.free(n.owner, null);
        if (s != null) attach(n.id, s);
        else n.unslotted = hub.now();
    }

    private void webhook(Account a, Nest n, JsonObject m) {
        if (n == null || n.deletedAt != 0 || !a.uuid.equals(n.owner)) return;
        if (Proto.WEBHOOK_TEST.equals(Wire.type(m))) {
            if (n.webhook != null) post(n, "Quadafen webhook test for the server " + n.name + ", sent by " + a.name + ".");
            return;
        }
        String url = Wire.str(m, "url", "").trim();
        if (locked(n)) return;
        if (url.isEmpty()) n.webhook = null;
        else if (webUrl(url)) n.webhook = url;
    }

    // ---- from the vault and the Hub ----

    /** A put passed its token: store the version, as the new head or as a rescued copy. */
    JsonObject stored(String token, Vault.Grant g, String kind, int base, int dv, Manifest m) {
        Nest n = nests.get(g.nest());
        if (n == null || n.deletedAt != 0) return null;
        boolean rescued = g.rescue() || base != n.head;
        Ver v = new Ver(++n.seq, hub.now(), g.by().name, g.by().uuid, rescued ? "rescued" : kind,
                m.totalSize(), dv > 0 ? dv : g.by().dv, m);
        n.versions.add(v);
        if (!rescued) {
            n.head = v.n();
            if (v.dv() > 0) n.dv = v.dv();
        }
        log(g.by().name + " saved " + n.name + " as version " + v.n() + " (" + v.kind() + ")");
        JsonObject r = Wire.msg(Proto.VAULT_DONE);
        r.addProperty("version", v.n());
        r.addProperty("head", n.head);
        r.addProperty("rescued", rescued);
        // The quitting game's last save ends its lease even if its release never arrives.
        Lease l = n.lease;
        if (l != null && l.exit && kind.equals("close") && l.token.equals(token)) endLease(n);
        pushAll();
        return r;
    }

    /** Version {@code v} of a nest, the head for 0; null when there is none. */
    Ver version(String id, int v) {
        Nest n = nests.get(id);
        return n == null ? null : find(n, v > 0 ? v : n.head);
    }

    /** Puts the nest on slot {@code s}, freeing the one it had. */
    void attach(String id, Slots.Slot s) {
        Nest n = nests.get(id);
        if (n == null) return;
        if (n.slot != null) n.slot.nest = null;
        n.slot = s;
        s.nest = n.id;
    }

    void fill(Account a, JsonObject social) {
        synchronized (hub) {
            JsonArray list = new JsonArray(), trash = new JsonArray();
            Map<String, String> groups = new HashMap<>();
            for (JsonObject g : Wire.objs(social, "groups")) groups.put(Wire.str(g, "id", ""), Wire.str(g, "name", "?"));
            for (Nest n : nests.values()) {
                if (n.deletedAt != 0) {
                    if (!a.uuid.equals(n.owner)) continue;
                    JsonObject t = new JsonObject();
                    t.addProperty("id", n.id);
                    t.addProperty("name", n.name);
                    t.addProperty("version", n.head);
                    t.addProperty("daysLeft", slots.daysLeft(n.deletedAt + TRASH_DAYS * Slots.DAY));
                    trash.add(t);
                } else if (access(a, n) && (a.uuid.equals(n.owner) || !newer(n, a))) {
                    JsonObject v = view(a, n);
                    if (groups.containsKey(n.group)) v.addProperty("groupName", groups.get(n.group));
                    list.add(v);
                }
            }
            social.add("nests", list);
            social.add("trash", trash);
            social.add("slots", slots.view(a, id -> nests.containsKey(id) ? nests.get(id).name : "?"));
        }
    }

    void offline(Account a) {
        synchronized (hub) {
            for (Nest n : nests.values()) {
                n.waiters.remove(a.uuid);
                Lease r = n.rescues.remove(a.uuid);
                if (r != null) hub.vault.revoke(r.token);
                if (n.lease != null && n.lease.holder == a) hostGone(n);
            }
        }
    }

    void worldClosed(String nestId, Account host, List<UUID> guests) {
        synchronized (hub) {
            Nest n = nests.get(nestId);
            Lease l = n == null ? null : n.lease;
            if (l != null && l.holder == host && !l.closing) {
                n.guests = guests;
                hostGone(n);
            }
        }
    }

    // ---- leases ----

    private void pushAll() {
        for (Account a : hub.accounts()) hub.pushSocial(a);
    }

    private void grantHost(Nest n, Account a, boolean rollback) {
        Lease l = new Lease("host", a, hub.vault.issue(Vault.Grant.lease(n.id, a, HOST_KINDS, true)));
        n.lease = l;
        n.waiters.remove(a.uuid);
        n.guests = List.of();
        n.lastPlayed = hub.now();
        n.lastHost = a.name;
        a.send(leaseMsg(a, n, l, n.head));
        if (rollback) {
            // Whoever starts it now starts from the last stored version.
            JsonObject r = Wire.msg(Proto.NEST_ROLLBACK);
            r.addProperty("name", n.name);
            a.send(r);
            for (UUID u : n.waiters) {
                Account w = hub.account(u);
                if (w != null && w.online) w.send(r);
            }
        }
        log(a.name + " hosts " + n.name + " from version " + n.head);
    }

    /** Ends the lease; the next host is the one it was handed to, then a waiting player. */
    private void endLease(Nest n) {
        Lease l = n.lease;
        n.lease = null;
        hub.vault.revoke(l.token);
        List<UUID> order = new ArrayList<>();
        if (l.next != null) order.add(l.next);
        order.addAll(n.waiters);
        if (l.stay) order.add(l.holder.uuid);
        for (UUID u : order) {
            Account b = hub.account(u);
            if (b != null && b.online && access(b, n) && !newer(n, b) && !locked(n) && n.head > 0) {
                grantHost(n, b, l.lapsed);
                return;
            }
        }
        n.waiters.clear();
        n.guests = List.of();
    }

    private void hostGone(Nest n) {
        Lease l = n.lease;
        if (l.lapseAt != 0) return;
        long now = System.nanoTime();
        l.lapseAt = now + GRACE_NS;
        if (l.role.equals("host") && !l.closing) l.lostAt = now + LOST_NS;
    }

    private void lapse(Nest n) {
        log("the lease of " + n.name + " held by " + n.lease.holder.name + " lapsed");
        // Lapsed early (its holder came back): the guests left behind still go first.
        if (n.lease.lostAt != 0) lost(n);
        n.lease.lapsed = true;
        endLease(n);
    }

    /** Guests of a host that is gone follow at once to whoever takes over. */
    private void lost(Nest n) {
        for (UUID u : n.guests) {
            Account g = hub.account(u);
            if (g == null || !g.online || g == n.lease.holder) continue;
            JsonObject mv = moving(g, n, null, true);
            g.send(mv);
            n.waiters.add(u);
        }
    }

    private void run() {
        while (true) {
            try {
                Thread.sleep(500);
                synchronized (hub) {
                    tick();
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                log("nests: " + e);
            }
        }
    }

    /** Lapses, worlds seen opening, slot expiry and the trash: pushes views that changed. */
    private void tick() {
        long t = System.nanoTime(), now = hub.now();
        boolean changed = false;
        for (Nest n : List.copyOf(nests.values())) {
            long end = n.deletedAt != 0 ? n.deletedAt + TRASH_DAYS * Slots.DAY
                    : locked(n) && n.lease == null ? expires(n) + DELETE_DAYS * Slots.DAY : Long.MAX_VALUE;
            if (now >= end) {
                nests.remove(n.id);
                if (n.slot != null) slots.forget(n.owner, n.slot);
                log(n.name + " deleted for good");
                changed = true;
                continue;
            }
            Lease l = n.lease;
            if (l != null) {
                boolean open = open(n);
                if (open && !l.opened) {
                    l.opened = true;
                    if (n.webhook != null) post(n, l.holder.name + " is hosting the server " + n.name + ".");
                }
                if (open && l.holder.online && !l.closing) l.lostAt = l.lapseAt = 0;
                if (l.lostAt != 0 && t - l.lostAt >= 0) {
                    l.lostAt = 0;
                    lost(n);
                }
                if (l.lapseAt != 0 && t - l.lapseAt >= 0 && !hub.vault.busy(l.token)) lapse(n);
            }
            String sig = state(n) + locked(n) + slots.daysLeft(expires(n)) + n.deletedAt;
            if (!sig.equals(n.sig)) {
                n.sig = sig;
                changed = true;
            }
        }
        if (changed) pushAll();
    }

    // ---- views ----

    private JsonObject view(Account a, Nest n) {
        boolean owner = a.uuid.equals(n.owner), locked = locked(n);
        String state = state(n);
        JsonObject v = new JsonObject();
        v.addProperty("id", n.id);
        v.addProperty("name", n.name);
        v.addProperty("role", role(a, n));
        v.add("owner", person(n.owner, n.ownerName));
        JsonArray members = new JsonArray();
        members.add(member(n.owner, n.ownerName, true, false, 4));
        n.members.forEach((u, mb) -> members.add(member(u, mb.name, false, mb.admin, n.grants.getOrDefault(u, 0))));
        v.add("members", members);
        v.addProperty("state", state);
        if (n.lease != null) v.add("host", person(n.lease.holder.uuid, n.lease.holder.name));
        if (n.lastHost != null) {
            JsonObject h = new JsonObject();
            h.addProperty("name", n.lastHost);
            v.add("lastHost", h);
        }
        v.addProperty("lastPlayed", n.lastPlayed);
        v.addProperty("joinable", !locked && n.head > 0 && !newer(n, a));
        v.addProperty("players", state.equals("hosting") ? 1 + hub.guestsOf(n.lease.holder).size() : 0);
        v.addProperty("locked", locked);
        if (owner) {
            v.addProperty("expiresAt", expires(n));
            if (locked) v.addProperty("deleteInDays", slots.daysLeft(expires(n) + DELETE_DAYS * Slots.DAY));
            else v.addProperty("daysLeft", slots.daysLeft(expires(n)));
        }
        Ver head = find(n, n.head);
        v.addProperty("version", n.head);
        v.addProperty("size", head == null ? 0 : head.size());
        v.addProperty("max", n.max);
        v.addProperty("mode", n.mode);
        v.addProperty("visibility", n.visibility);
        if (n.group != null) v.addProperty("group", n.group);
        v.addProperty("cheats", n.cheats);
        v.addProperty("autosave", n.autosave);
        v.addProperty("code", n.code);
        if (n.icon >= 0) v.addProperty("iconIdx", n.icon);
        if (owner && n.webhook != null) {
            JsonObject h = new JsonObject();
            h.addProperty("masked", hub.maskUrl(n.webhook));
            v.add("webhook", h);
        }
        v.add("mods", Wire.array(n.mods));
        return v;
    }

    private String state(Nest n) {
        Lease l = n.lease;
        if (l == null) return locked(n) ? "locked" : n.head == 0 ? "empty" : "idle";
        return switch (l.role) {
            case "create" -> "creating";
            case "resume" -> "resume";
            default -> l.closing ? "closing" : open(n) ? "hosting" : "preparing";
        };
    }

    private JsonObject leaseMsg(Account to, Nest n, Lease l, int version) {
        JsonObject m = Wire.msg(Proto.NEST_LEASE);
        m.addProperty("role", l.role);
        m.addProperty("token", l.token);
        m.addProperty("version", version);
        m.add("nest", view(to, n));
        addStaff(m, n);
        return m;
    }

    /** staff: the owner and admins; ops: the granted levels with the owner at 4. */
    private static void addStaff(JsonObject m, Nest n) {
        JsonArray staff = new JsonArray();
        staff.add(n.owner.toString());
        n.members.forEach((u, mb) -> {
            if (mb.admin) staff.add(u.toString());
        });
        m.add("staff", staff);
        Map<String, Integer> grants = new LinkedHashMap<>();
        n.grants.forEach((u, l) -> grants.put(u.toString(), l));
        JsonObject ops = new JsonObject();
        OpsPlan.server(n.owner.toString(), grants).forEach(ops::addProperty);
        m.add("ops", ops);
        m.addProperty("cheats", n.cheats);
    }

    private JsonObject moving(Account to, Nest n, Account next, boolean lost) {
        JsonObject mv = Wire.msg(Proto.NEST_MOVING);
        mv.addProperty("nest", n.id);
        mv.add("server", view(to, n));
        if (next != null) {
            JsonObject x = new JsonObject();
            x.addProperty("name", next.name);
            mv.add("next", x);
        }
        if (lost) mv.addProperty("lost", true);
        return mv;
    }

    private JsonObject versions(Nest n) {
        JsonObject r = Wire.msg(Proto.NEST_VERSIONS);
        r.addProperty("nest", n.id);
        JsonArray list = new JsonArray();
        for (int i = n.versions.size() - 1; i >= 0; i--) {
            Ver v = n.versions.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("n", v.n());
            o.addProperty("at", v.at());
            JsonObject by = new JsonObject();
            by.addProperty("name", v.by());
            o.add("by", by);
            o.addProperty("kind", v.kind());
            o.addProperty("size", v.size());
            o.addProperty("head", v.n() == n.head);
            list.add(o);
        }
        r.add("versions", list);
        return r;
    }

    // ---- rules ----

    /** Who may see and play it, before the data-version check. */
    private boolean access(Account a, Nest n) {
        if (n == null || n.deletedAt != 0) return false;
        if (a.uuid.equals(n.owner) || n.members.containsKey(a.uuid)) return true;
        Account o = hub.account(n.owner);
        return switch (n.visibility) {
            case "friends" -> o != null && hub.friends(o, a);
            case "group" -> hub.groupMembers(n.group).contains(a.uuid) && hub.groupMembers(n.group).contains(n.owner);
            default -> false;
        };
    }

    /** Saved by a newer game than a's. */
    private static boolean newer(Nest n, Account a) {
        return n.dv > 0 && a.dv > 0 && n.dv > a.dv;
    }

    private static boolean staff(Account a, Nest n) {
        Member m = n.members.get(a.uuid);
        return a.uuid.equals(n.owner) || m != null && m.admin;
    }

    private static String role(Account a, Nest n) {
        Member m = n.members.get(a.uuid);
        return a.uuid.equals(n.owner) ? "owner" : m == null ? "guest" : m.admin ? "admin" : "member";
    }

    private boolean locked(Nest n) {
        return !slots.live(n.slot);
    }

    private long expires(Nest n) {
        return n.slot != null ? n.slot.expires : n.unslotted;
    }

    private boolean open(Nest n) {
        Lease l = n.lease;
        return l != null && l.role.equals("host") && hub.worldOfNest(n.id) != null;
    }

    private void visibility(Nest n, JsonObject m, boolean owner) {
        Visibility v = Visibility.of(Wire.str(m, "visibility", null), null);
        if (v == null) return;
        String g = Wire.str(m, "group", null);
        if (v == Visibility.GROUP && (!owner || g == null || !hub.groupMembers(g).contains(n.owner))) return;
        n.visibility = v.id();
        n.group = v == Visibility.GROUP ? g : null;
    }

    private static void grant(Nest n, UUID u, int level) {
        int l = OpsPlan.level(level);
        if (l > 0) n.grants.put(u, l);
        else n.grants.remove(u);
    }

    private static Ver find(Nest n, int v) {
        for (Ver x : n.versions) if (x.n() == v) return x;
        return null;
    }

    private void stale(Account a, String id, Nest n) {
        JsonObject s = Wire.msg(Proto.NEST_STALE);
        s.addProperty("nest", id);
        s.addProperty("name", n == null ? "?" : n.name);
        a.send(s);
    }

    private static void reject(Account a, String reason) {
        JsonObject r = Wire.msg(Proto.JOIN_REJECTED);
        r.addProperty("reason", reason);
        a.send(r);
    }

    private void post(Nest n, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("content", text);
        body.addProperty("server", n.name);
        hub.postWebhook(n.webhook, body);
    }

    private static boolean webUrl(String url) {
        try {
            URI u = URI.create(url);
            return ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) && u.getHost() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonObject person(UUID u, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", u.toString());
        o.addProperty("name", name);
        return o;
    }

    private JsonObject member(UUID u, String name, boolean owner, boolean admin, int level) {
        JsonObject o = person(u, name);
        Account b = hub.account(u);
        o.addProperty("online", b != null && b.online);
        o.addProperty("owner", owner);
        o.addProperty("admin", admin);
        o.addProperty("level", level);
        return o;
    }

    private static String name(String s) {
        s = s == null ? "" : s.trim();
        return s.isEmpty() ? null : s.length() > 48 ? s.substring(0, 48) : s;
    }

    private static UUID uuid(String s) {
        String u = OpsPlan.uuid(s);
        return u == null ? null : UUID.fromString(u);
    }

    private String newId() {
        String id;
        do id = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36); while (nests.containsKey(id));
        return id;
    }
}
