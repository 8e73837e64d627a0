// Stand-in of the Quadafen server's groups: members, invitations, owner hand-over, group webhooks.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Guarded by the Hub's lock. */
final class Groups {
    static final int MAX_MEMBERS = 20;

    static final class Group {
        final String id;
        String name;
        UUID owner;
        final Set<UUID> members = new LinkedHashSet<>();
        /** Invitee to inviter. */
        final Map<UUID, UUID> invites = new LinkedHashMap<>();
        String webhook;

        Group(String id) {
            this.id = id;
        }
    }

    private final Hub hub;
    private final Map<String, Group> groups = new LinkedHashMap<>();

    Groups(Hub hub) {
        this.hub = hub;
    }

    Group get(String id) {
        return id == null ? null : groups.get(id);
    }

    Set<UUID> members(String id) {
        Group g = get(id);
        return g == null ? Set.of() : Set.copyOf(g.members);
    }

    void handle(Account a, JsonObject m) {
        String t = Wire.type(m);
        if (t.equals(Proto.GROUP_CREATE)) {
            String name = Wire.str(m, "name", "").trim();
            if (name.isEmpty() || name.length() > 24) return;
            Group g = new Group(Worlds.token());
            g.name = name;
            g.owner = a.uuid;
            g.members.add(a.uuid);
            groups.put(g.id, g);
            return;
        }
        Group g = get(Wire.str(m, "group", null));
        if (g == null) return;
        boolean owner = a.uuid.equals(g.owner);
        Account other = hub.account(Wire.str(m, "uuid", ""));
        switch (t) {
            case Proto.GROUP_RENAME -> {
                String name = Wire.str(m, "name", "").trim();
                if (owner && !name.isEmpty() && name.length() <= 24) g.name = name;
            }
            case Proto.GROUP_INVITE -> {
                Account b = hub.byName(Wire.str(m, "name", ""));
                if (owner && b != null && !g.members.contains(b.uuid) && !hub.blockedEither(a, b)
                        && g.members.size() + g.invites.size() < MAX_MEMBERS) {
                    g.invites.put(b.uuid, a.uuid);
                }
            }
            case Proto.GROUP_ACCEPT -> {
                if (g.invites.remove(a.uuid) != null && g.members.size() < MAX_MEMBERS) g.members.add(a.uuid);
            }
            case Proto.GROUP_DECLINE -> g.invites.remove(a.uuid);
            case Proto.GROUP_LEAVE -> {
                if (!owner) g.members.remove(a.uuid);
            }
            case Proto.GROUP_REMOVE -> {
                if (owner && other != null && other != a) g.members.remove(other.uuid);
            }
            case Proto.GROUP_TRANSFER -> {
                if (owner && other != null && g.members.contains(other.uuid)) g.owner = other.uuid;
            }
            case Proto.GROUP_DELETE -> {
                if (owner) groups.remove(g.id);
            }
            case Proto.WEBHOOK_SET -> {
                String url = Wire.str(m, "url", "").trim();
                if (owner && url.isEmpty()) g.webhook = null;
                else if (owner && Hub.validUrl(url)) g.webhook = url;
            }
            case Proto.WEBHOOK_TEST -> {
                if (owner && g.webhook != null) {
                    JsonObject body = new JsonObject();
                    body.addProperty("content", "Quadafen webhook test for the group " + g.name + ", sent by " + a.name + ".");
                    body.addProperty("group", g.name);
                    hub.postWebhook(g.webhook, body);
                }
            }
            default -> { }
        }
    }

    void fill(Account a, JsonObject social) {
        JsonArray list = new JsonArray();
        JsonArray invites = new JsonArray();
        for (Group g : groups.values()) {
            if (g.members.contains(a.uuid)) list.add(view(g, a));
            UUID from = g.invites.get(a.uuid);
            if (from != null) {
                JsonObject o = new JsonObject();
                o.addProperty("group", g.id);
                o.addProperty("name", g.name);
                Account f = hub.account(from);
                if (f != null) o.add("from", f.who());
                invites.add(o);
            }
        }
        social.add("groups", list);
        social.add("groupInvites", invites);
    }

    private JsonObject view(Group g, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("role", a.uuid.equals(g.owner) ? "owner" : "member");
        Account owner = hub.account(g.owner);
        if (owner != null) o.add("owner", owner.who());
        o.addProperty("max", MAX_MEMBERS);
        JsonArray members = new JsonArray();
        for (UUID id : g.members) {
            Account b = hub.account(id);
            if (b == null) continue;
            JsonObject p = b.who();
            p.addProperty("online", b.online);
            p.addProperty("state", b.online ? b.state : "offline");
            p.addProperty("owner", id.equals(g.owner));
            members.add(p);
        }
        o.add("members", members);
        o.add("worlds", hub.worlds.groupWorlds(g, a));
        if (g.webhook != null && a.uuid.equals(g.owner)) {
            JsonObject h = new JsonObject();
            h.addProperty("masked", hub.maskUrl(g.webhook));
            o.add("webhook", h);
        }
        return o;
    }
}
