// Stand-in of the Quadafen server's launch slots (billing): it answers unpaid, with one free trial per account.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** A nest needs a live slot of its owner's; an expired slot locks its nest. Guarded by the Hub's lock. */
final class Slots {
    static final long DAY = 86_400_000L;
    static final int TRIAL_DAYS = 7;

    static final class Slot {
        final String id;
        long expires;
        /** The nest on this slot, null while free. */
        String nest;

        Slot(String id, long expires) {
            this.id = id;
            this.expires = expires;
        }
    }

    private final Hub hub;
    private final Map<UUID, List<Slot>> slots = new LinkedHashMap<>();
    private final Set<UUID> trialUsed = new HashSet<>();
    private int seq;

    Slots(Hub hub) {
        this.hub = hub;
    }

    boolean live(Slot s) {
        return s != null && hub.now() < s.expires;
    }

    /** Whole days left until {@code until}, rounded up; 0 once it has passed. */
    int daysLeft(long until) {
        long left = until - hub.now();
        return left <= 0 ? 0 : (int) ((left + Slots.DAY - 1) / Slots.DAY);
    }

    private List<Slot> of(UUID owner) {
        return slots.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    /** A live slot of the owner's that holds no nest, preferring {@code wanted}; null when none. */
    Slot free(UUID owner, Slot wanted) {
        if (wanted != null && wanted.nest == null && live(wanted) && of(owner).contains(wanted)) return wanted;
        for (Slot s : of(owner)) if (s.nest == null && live(s)) return s;
        return null;
    }

    void forget(UUID owner, Slot s) {
        of(owner).remove(s);
    }

    /** slot_trial and slot_redeem. */
    void handle(Account a, JsonObject m) {
        JsonObject r = Wire.msg(Proto.SLOT_RESULT);
        if (Proto.SLOT_TRIAL.equals(Wire.type(m))) {
            r.addProperty("action", "trial");
            if (trialUsed.add(a.uuid)) {
                of(a.uuid).add(new Slot("s" + ++seq, hub.now() + TRIAL_DAYS * Slots.DAY));
                r.addProperty("ok", true);
                r.addProperty("days", TRIAL_DAYS);
                Nests.log(a.name + " took the " + TRIAL_DAYS + "-day trial slot");
            } else {
                r.addProperty("ok", false);
                r.addProperty("reason", "unavailable");
            }
        } else {
            // No code exists: the stand-in sells nothing.
            r.addProperty("action", "redeem");
            r.addProperty("ok", false);
            r.addProperty("reason", "invalid");
        }
        a.send(r);
    }

    /** The {@code slots} object of a's social snapshot; expired slots show only while they hold a nest. */
    JsonObject view(Account a, Function<String, String> nestName) {
        JsonObject o = new JsonObject();
        o.addProperty("required", true);
        JsonArray list = new JsonArray();
        int free = 0;
        for (Slot s : of(a.uuid)) {
            boolean live = live(s);
            if (!live && s.nest == null) continue;
            JsonObject x = new JsonObject();
            x.addProperty("id", s.id);
            if (s.nest != null) {
                x.addProperty("nest", s.nest);
                x.addProperty("nestName", nestName.apply(s.nest));
            } else {
                free++;
            }
            x.addProperty("live", live);
            x.addProperty("daysLeft", daysLeft(s.expires));
            list.add(x);
        }
        o.addProperty("canCreate", free > 0);
        o.addProperty("free", free);
        o.add("list", list);
        JsonObject trial = new JsonObject();
        trial.addProperty("available", !trialUsed.contains(a.uuid));
        trial.addProperty("days", TRIAL_DAYS);
        o.add("trial", trial);
        return o;
    }
}
