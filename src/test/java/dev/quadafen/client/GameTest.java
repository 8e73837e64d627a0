/*
 * Runs the mod in started games against one StandIn server that the whole class shares, and drives
 * each game through console commands such as click, press, type and world. Each test gets its
 * games from game(name), which gives every player its own directory under the class's temporary
 * folder. game(name) returns only once the title screen shows the Friends button, so every test
 * starts from the same screen. Each test closes its games in try-with-resources before stop()
 * closes the server.
 */
package dev.quadafen.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.quadafen.common.client.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static dev.quadafen.client.Game.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod in a started game, driven by its console, against the server stand-in. */
@Timeout(60)
class GameTest {
    /**
     * Static so the single server and every game made in the class share one temporary root, with
     * one subfolder per player name.
     */
    @TempDir
    static Path tmp;
    private static StandIn server;

    @BeforeAll
    static void server() throws Exception {
        server = StandIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static Game game(String name) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve(name));
        Game g = Game.start(server, dir, name);
        // The Friends button is the check that the title screen is up, so callers can issue clicks
        // straight away.
        g.showUntil(has("PxButton \"Friends\""));
        return g;
    }

    private static void openHubOnline(Game g) throws Exception {
        g.run("click Friends");
        // The hub counts as online once some text row ends in " Online"; clicking Friends alone
        // does not wait for the connection.
        g.showUntil(lines -> lines.stream().anyMatch(l -> l.startsWith("text ") && l.endsWith(" Online")));
    }

    @Test
    void startsWithTheModAndGoesOnline() throws Exception {
        try (Game carol = game("Carol")) {
            openHubOnline(carol);
            // The config is read from this player's own directory, so the check covers the file
            // the client wrote for Carol.
            assertTrue(Files.readString(carol.dir.resolve("config/quadafen-client.toml")).contains("maxPlayers = 8"));
        }
    }

    @Test
    void theOpenKeyOpensTheHubInAWorldAndItsTabsSwitch() throws Exception {
        try (Game dave = game("Dave")) {
            // The hub key is only tried inside a world, so a world is created first and the test
            // waits for "screen none", meaning no menu is open.
            dave.run("world create Keys");
            dave.showUntil(has("screen none"));
            dave.run("press I");
            dave.showUntil(has("screen FriendsScreen"));
            // Friends is clicked last so the loop ends on the hub's first tab; each click must
            // leave that tab's button shown as "active selected" before the next.
            for (String tab : List.of("Servers", "Groups", "Requests", "Code", "Friends")) {
                dave.run("click " + tab);
                dave.showUntil(has("\"" + tab + "\" active selected"));
            }
            // Pressing the same key a second time must close the hub and leave no screen open.
            dave.run("press I");
            dave.showUntil(has("screen none"));
        }
    }

    @Test
    void addingAFriendByNameReachesTheOtherSide() throws Exception {
        try (Game alice = game("Alice"); Game bob = game("Bob")) {
            // Bob opens his hub first so that he is online before Alice sends the request by name.
            openHubOnline(bob);
            openHubOnline(alice);
            alice.run("click Add friend");
            alice.run("click Player name");
            alice.run("type Bob");
            alice.run("click Send");
            bob.run("click Requests");
            // Both checks run against the same dump: a text row ending in Alice and an Accept
            // button, so the request has arrived on Bob's Requests tab.
            bob.showUntil(lines -> lines.stream().anyMatch(l -> l.startsWith("text ") && l.endsWith(" Alice"))
                    && has("PxButton \"Accept\"").test(lines));
        }
    }
}
