/*
 * Checks what happens when a server's host dies while a friend plays on it. Alice turns a new
 * world into a server, starts it and waits until Bob has joined and the Servers tab shows 2/8. Her
 * game is then killed, and a fresh game for Alice comes back online straight away. Bob's game
 * lives in the outer try, so it outlasts both of Alice's games. The test passes only if Bob's chat
 * announces that he now hosts Moor and the returning Alice sees the server hosted by Bob.
 */
package dev.quadafen.client;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.quadafen.common.client.StandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static dev.quadafen.client.Game.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A server's host lost while a guest plays in it. */
@Timeout(120)
class HostLostGameTest {
    @TempDir
    Path tmp;

    /**
     * Unlike GameTest, tmp is an instance field here, so each test run gets a fresh folder;
     * Game.online receives the server the test started itself.
     */
    private Game online(StandIn server, String name) throws Exception {
        return Game.online(server, Files.createDirectories(tmp.resolve(name)), name);
    }

    @Test
    void theGuestTakesOverWhenTheHostCrashesEvenIfTheHostsGameIsBackAtOnce() throws Exception {
        try (StandIn server = StandIn.start(); Game bob = online(server, "Bob")) {
            try (Game alice = online(server, "Alice")) {
                // Bob must be a friend before the server exists, because he later finds it on his
                // own Servers tab.
                alice.befriend(bob, "Bob");
                alice.run("press ESCAPE");
                alice.run("world create Moor");
                alice.showUntil(has("screen none"));
                // The world is left at once, so it can be picked from the world list in the server
                // flow.
                alice.run("leave");
                alice.run("click Friends");
                alice.run("click Servers");
                alice.run("click New server");
                alice.run("click Get a slot");
                alice.run("click Start a 7-day trial");
                // The trial click leads to the "already used" message here, and the flow goes on
                // after Close to the world picker.
                alice.showUntil(has("You have used your free trial."));
                alice.run("click Close");
                alice.showUntil(has("Pick the world"));
                // "0" is the first row of the world picker, which here holds only Moor.
                alice.run("click 0");
                alice.run("click Create server");
                alice.showUntil(has("Moor is now a server."));
                alice.run("click Close");
                alice.run("click Back");
                alice.run("click Back");
                alice.showUntil(has("PxButton \"Play\""));
                alice.run("click Play");
                bob.run("click Servers");
                bob.showUntil(has("PxButton \"Join\""));
                bob.run("click Join");
                bob.showUntil(has("screen none"));
                alice.showUntil(has("screen none"));
                alice.run("press I");
                alice.showUntil(has("screen FriendsScreen"));
                alice.run("click Servers");
                // " 2/8" shows that both Alice and Bob are counted on the server before the host
                // is killed.
                alice.showUntil(has(" 2/8"));
                // kill ends Alice's game while it hosts, unlike close at the end of the try, so
                // the server loses its host without any shutdown.
                alice.kill();
            }
            // A new game under the same name comes online at once, so the handover must happen
            // even though Alice is back.
            try (Game back = online(server, "Alice")) {
                long until = System.currentTimeMillis() + 40_000;
                // Polls Bob's chat every 200 ms for up to 40 s, then checks once more so a failure
                // reports "Bob took over".
                while (!bob.run("chat").contains("chat You are now hosting Moor.") && System.currentTimeMillis() < until)
                    Thread.sleep(200);
                assertTrue(bob.run("chat").contains("chat You are now hosting Moor."), "Bob took over");
                back.run("click Servers");
                // Alice's returning game must list the server as hosted by Bob, not by herself.
                back.showUntil(has("Hosted by Bob"));
            }
        }
    }
}
