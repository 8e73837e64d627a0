package dev.quadafen.common.client;

import com.google.gson.JsonObject;

import dev.quadafen.common.Wire;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static dev.quadafen.common.client.StandIn.lists;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The control channel against the server stand-in: friends and the gates. */
@Timeout(60)
class ControlServerTest {

    @Test
    void twoAccountsGoOnlineAndBecomeFriends() throws Exception {
        try (StandIn server = StandIn.start()) {
            StandIn.Client alice = server.client("Alice", false), bob = server.client("Bob", false);
            alice.awaitState(ControlClient.State.ONLINE);
            bob.awaitState(ControlClient.State.ONLINE);
            // The name is sent in lower case, and the request still reaches Bob as an incoming
            // entry from Alice.
            alice.control.send("friend_add", m -> m.addProperty("name", "bob"));
            JsonObject social = bob.next("social", s -> lists(s, "incoming", "Alice"));
            // The accept must name the request by the uuid taken from Bob's incoming list, not by
            // a name.
            String uuid = Wire.str(Wire.objs(social, "incoming").get(0), "uuid", "");
            bob.control.send("friend_accept", m -> m.addProperty("uuid", uuid));
            // After the accept, each side lists the other as a friend, and the pending lists on
            // both sides are empty.
            alice.next("social", s -> lists(s, "friends", "Bob") && Wire.objs(s, "outgoing").isEmpty());
            bob.next("social", s -> lists(s, "friends", "Alice") && Wire.objs(s, "incoming").isEmpty());
        }
    }

    @Test
    void betaGateRefusesEveryCode() throws Exception {
        try (StandIn server = StandIn.start("--beta-gate")) {
            StandIn.Client carol = server.client("Carol", false);
            carol.awaitState(ControlClient.State.GATED);
            // The gate message is read off first, so the next read is the redeem result.
            carol.next("beta_gate", m -> true);
            carol.control.send("beta_redeem", m -> m.addProperty("code", "QUADAFEN-BETA"));
            JsonObject r = carol.next("beta_result", m -> true);
            // ok defaults to true when it is absent, so this assertion passes only if the reply
            // says false outright.
            assertFalse(Wire.bool(r, "ok", true));
            assertEquals("invalid", Wire.str(r, "reason", ""));
            // A refused code leaves the client in GATED; it does not go online.
            assertEquals(ControlClient.State.GATED, carol.control.state());
        }
    }

    @Test
    void allowListRefusesAccountsNotOnIt() throws Exception {
        try (StandIn server = StandIn.start("--owner", "Olive")) {
            StandIn.Client olive = server.client("Olive", false);
            olive.awaitState(ControlClient.State.ONLINE);
            // Only the owner, Olive, adds Alice to the list; days is sent as 0.
            olive.control.send("allow_add", m -> {
                m.addProperty("name", "Alice");
                m.addProperty("days", 0);
            });
            // The list must report itself enabled and name Alice before the other accounts
            // connect.
            olive.next("allow_state", m -> Wire.bool(m, "enabled", false) && lists(m, "entries", "Alice"));
            StandIn.Client mallory = server.client("Mallory", false);
            mallory.awaitState(ControlClient.State.REFUSED);
            // An account not on the list is refused with the detail "not_registered".
            assertEquals("not_registered", mallory.detail);
            // Alice, who is on the list, reaches ONLINE on the same server.
            server.client("Alice", false).awaitState(ControlClient.State.ONLINE);
        }
    }
}
