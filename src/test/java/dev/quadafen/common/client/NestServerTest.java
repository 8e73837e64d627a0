/*
 * Exercises nest slots, lifecycle and vault transfers end to end against a server process started
 * by StandIn. Each test joins control clients, drives them by sending typed JSON messages, and
 * blocks on next until a reply of the wanted type passes a check. World files go to and from the
 * vault through WorldSync, using the tokens the server hands out in nest_lease and nest_download
 * replies. The order of steps matters: a slot (the trial) is granted before nest_create, and the
 * first upload needs the token of the create lease.
 */
package dev.quadafen.common.client;

import com.google.gson.JsonObject;

import dev.quadafen.common.Wire;
import dev.quadafen.common.vault.Manifest;
import dev.quadafen.common.vault.VaultIO;
import dev.quadafen.common.vault.WorldSync;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Nests, slots and the vault against the server stand-in, through the mod's own WorldSync. */
@Timeout(60)
class NestServerTest {

    @Test
    void uploadedWorldComesBackIdenticalAndASaveSendsOnlyChangedBlocks(@TempDir Path tmp) throws Exception {
        // Every test starts its own server in try-with-resources, so close stops the clients and
        // deletes that server's data folder even when an assertion fails.
        try (StandIn server = StandIn.start()) {
            StandIn.Client alice = server.client("Alice", false);
            alice.awaitState(ControlClient.State.ONLINE);
            alice.control.send("slot_trial", null);
            // Only a slot_result with ok true is accepted; a refusal is dropped, and the test
            // fails when next times out after 10 seconds.
            alice.next("slot_result", r -> Wire.bool(r, "ok", false));
            alice.control.send("nest_create", m -> m.addProperty("name", "Vault"));
            // The lease with role create carries both the token for the first upload and the nest
            // object whose id later messages name.
            JsonObject lease = alice.next("nest_lease", l -> "create".equals(Wire.str(l, "role", "")));
            String id = Wire.str(Wire.obj(lease, "nest"), "id", "");
            WorldSync.Target vault = vault(server);

            Path world = tmp.resolve("world");
            Files.createDirectories(world.resolve("region"));
            Files.write(world.resolve("level.dat"), bytes(1, 900));
            // The region file is three whole blocks plus 77 bytes, so it does not end on a block
            // boundary.
            Files.write(world.resolve("region/r.0.0.mca"), bytes(2, 3 * Manifest.BLOCK + 77));
            // This first upload starts from 0 and is expected to return 1; the save further down
            // passes 1 and expects 2 back.
            assertEquals(1, WorldSync.upload(vault, Wire.str(lease, "token", ""), world, 0, "create", null));
            alice.control.send("nest_release", m -> m.addProperty("nest", id));

            alice.control.send("nest_download", m -> m.addProperty("nest", id));
            // An error reply passes the check too; its missing token reads as an empty string, and
            // the download then fails the assertion below instead of hanging.
            JsonObject dl = alice.next("nest_download", r -> r.has("token") || r.has("error"));
            Path copy = tmp.resolve("copy");
            assertEquals(1, WorldSync.download(vault, Wire.str(dl, "token", ""), copy, 0, null));
            // files() leaves out paths that WorldSync.skipped names, so only the files the vault
            // carries are compared.
            assertEquals(files(world), files(copy));

            // Hosting the copy: of a changed region file only the changed block goes up.
            byte[] region = Files.readAllBytes(copy.resolve("region/r.0.0.mca"));
            // Offset BLOCK + 5 lies in the second block, so flipping one bit there changes exactly
            // one block of the file.
            region[Manifest.BLOCK + 5] ^= 1;
            Files.write(copy.resolve("region/r.0.0.mca"), region);
            alice.control.send("nest_play", m -> m.addProperty("nest", id));
            // Playing the nest yields a lease with role host, and its token authorises the save.
            JsonObject host = alice.next("nest_lease", l -> "host".equals(Wire.str(l, "role", "")));
            List<Long> sent = new ArrayList<>();
            WorldSync.Saved saved = WorldSync.uploadSaved(vault, Wire.str(host, "token", ""), copy, 1, "auto",
                    (stage, done, total) -> {
                        // Only totals reported for the upload stage are recorded, so the list
                        // shows how many bytes each upload carried.
                        if (stage.equals("upload")) sent.add(total);
                    }, 0);
            assertEquals(new WorldSync.Saved(2, 2, false), saved);
            // A single upload of exactly one block proves that the unchanged blocks and level.dat
            // were not sent again.
            assertEquals(List.of((long) Manifest.BLOCK), sent);
        }
    }

    @Test
    void creatingWithoutASlotIsRefusedAndOnlyTheOneTrialIsGiven() throws Exception {
        try (StandIn server = StandIn.start()) {
            StandIn.Client bob = server.client("Bob", false);
            bob.awaitState(ControlClient.State.ONLINE);
            bob.control.send("nest_create", m -> m.addProperty("name", "Nest"));
            // Without a slot, nest_create is answered by nest_refused with reason no_slot.
            assertEquals("no_slot", Wire.str(bob.next("nest_refused", r -> true), "reason", ""));
            bob.control.send("slot_redeem", m -> m.addProperty("code", "ABCD-EFGH-JKMN"));
            JsonObject code = bob.next("slot_result", r -> true);
            // The default of true means a reply that lacks ok fails here rather than passing.
            assertFalse(Wire.bool(code, "ok", true));
            bob.control.send("slot_trial", null);
            assertEquals(7, Wire.num(bob.next("slot_result", r -> Wire.bool(r, "ok", false)), "days", 0));
            // Waits for a social update in which slots.canCreate has become true, showing that the
            // trial took effect.
            bob.next("social", s -> Wire.bool(Wire.obj(s, "slots"), "canCreate", false));
            bob.control.send("slot_trial", null);
            JsonObject again = bob.next("slot_result", r -> true);
            assertFalse(Wire.bool(again, "ok", true));
            // A second trial request is refused with reason unavailable.
            assertEquals("unavailable", Wire.str(again, "reason", ""));
        }
    }

    @Test
    void aTrialServerLocksWhenItsSlotRunsOut(@TempDir Path world) throws Exception {
        try (StandIn server = StandIn.start()) {
            StandIn.Client alice = server.client("Alice", false);
            alice.awaitState(ControlClient.State.ONLINE);
            alice.control.send("slot_trial", null);
            alice.next("slot_result", r -> Wire.bool(r, "ok", false));
            alice.control.send("nest_create", m -> m.addProperty("name", "Trial"));
            JsonObject lease = alice.next("nest_lease", l -> "create".equals(Wire.str(l, "role", "")));
            String id = Wire.str(Wire.obj(lease, "nest"), "id", "");
            Files.write(world.resolve("level.dat"), bytes(3, 500));
            WorldSync.upload(vault(server), Wire.str(lease, "token", ""), world, 0, "create", null);
            alice.control.send("nest_release", m -> m.addProperty("nest", id));
            // Waits until the server reports the released nest as joinable and idle, so the clock
            // jump below starts from that state.
            alice.next("social", s -> Wire.bool(nest(s), "joinable", false) && "idle".equals(Wire.str(nest(s), "state", "")));

            // Eight days is more than the 7-day trial granted above, so the slot runs out.
            server.clock(8);
            JsonObject v = nest(alice.next("social", s -> Wire.bool(nest(s), "locked", false)));
            assertEquals("locked", Wire.str(v, "state", ""));
            assertFalse(Wire.bool(v, "joinable", true));
            // The server answers the jump with a countdown of 59 days until deletion.
            assertEquals(59, Wire.num(v, "deleteInDays", 0));
            alice.control.send("nest_play", m -> m.addProperty("nest", id));
            // Trying to play a locked nest is answered by join_rejected with reason locked.
            assertEquals("locked", Wire.str(alice.next("join_rejected", r -> true), "reason", ""));
        }
    }

    private static JsonObject nest(JsonObject social) {
        List<JsonObject> nests = Wire.objs(social, "nests");
        // An empty list gives an empty object, so the Wire lookups on it return their defaults
        // instead of throwing.
        return nests.isEmpty() ? new JsonObject() : nests.get(0);
    }

    private static WorldSync.Target vault(StandIn server) {
        // ControlClient.Target.parse splits the server's address into host and port, so the vault
        // is reached at the same host, port and fingerprint as the control connection.
        ControlClient.Target c = ControlClient.Target.parse(server.address, server.fingerprint);
        return new WorldSync.Target(c.host(), c.port(), c.fingerprint());
    }

    private static byte[] bytes(long seed, int n) {
        byte[] b = new byte[n];
        // The fixed seed makes the content identical on every run.
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Path to content hash of every file the vault carries. */
    private static Map<String, String> files(Path dir) throws Exception {
        // A TreeMap keeps the paths sorted, so a failed comparison lists them in order.
        Map<String, String> out = new TreeMap<>();
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                // Relative paths are written with forward slashes on every OS, so both folders
                // produce the same keys.
                String rel = dir.relativize(f).toString().replace('\\', '/');
                byte[] b = Files.readAllBytes(f);
                if (!WorldSync.skipped(rel)) out.put(rel, VaultIO.sha256(b, 0, b.length));
            }
        }
        return out;
    }
}
