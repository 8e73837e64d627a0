/*
 * Plays worlds opened to friends and servers made from worlds, using two games, Alice and Bob,
 * that every test shares, plus a one-off game for Carol. joined() builds the shared setup the
 * first time any test needs it: friendship, Alice's open world Meadow, and Bob inside it. Later
 * tests reuse that state, so each one first brings the game back to its pause menu with pause().
 * until() polls console answers that change over time, such as the tab list and chat. One test
 * needs no game: it checks that the name-table codec caps what it writes at the reader's limit.
 */
package dev.quadafen.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import dev.quadafen.common.client.StandIn;
import dev.quadafen.names.NameStyle;
import dev.quadafen.names.Names;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static dev.quadafen.client.Game.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Worlds opened to friends and servers made from worlds, played by two games through the server stand-in. */
@Timeout(90)
class HostingGameTest {
    @TempDir
    static Path tmp;
    private static StandIn server;
    private static Game alice, bob;
    /**
     * Set only after Bob is in Alice's world, so every test that calls joined() can tell whether
     * the setup already ran.
     */
    private static boolean joined;

    @BeforeAll
    static void start() throws Exception {
        server = StandIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        if (bob != null) bob.close();
        if (alice != null) alice.close();
        server.close();
    }

    private static Game game(String name) throws Exception {
        return Game.online(server, Files.createDirectories(tmp.resolve(name)), name);
    }

    /** Alice opens a new world to her friend Bob (cheats on, no asking) and Bob joins it by the Join button. */
    private static synchronized void joined() throws Exception {
        // An earlier call finished the setup, so it is not repeated.
        if (joined) return;
        // Alice set but joined still false means an earlier call broke off partway; asserting here
        // stops a later test from starting a second Alice.
        assertTrue(alice == null, "the join failed before");
        alice = game("Alice");
        bob = game("Bob");
        alice.befriend(bob, "Bob");
        alice.run("press ESCAPE");
        alice.run("world create Meadow");
        alice.showUntil(has("screen none"));
        // The first ESCAPE goes before the world is created and this one opens the game menu
        // inside Meadow, where "Play with friends" is offered.
        alice.run("press ESCAPE");
        alice.run("click Play with friends");
        alice.run("click Allow cheats");
        alice.run("click Ask before joining");
        alice.run("click Open");
        bob.run("click Friends");
        bob.showUntil(has("PxButton \"Join\""));
        bob.run("click Join");
        bob.showUntil(has("screen none"));
        joined = true;
    }

    /** Runs the console command until its answer passes the check (10 s at most). */
    private static List<String> until(Game g, String command, Predicate<List<String>> check) throws Exception {
        // The command is sent again every 100 ms until the check passes or 10 s have gone by. The
        // last answer goes into the failure message, so a failing check shows what the game
        // actually reported.
        long until = System.currentTimeMillis() + 10_000;
        List<String> lines = g.run(command);
        while (!check.test(lines) && System.currentTimeMillis() < until) {
            Thread.sleep(100);
            lines = g.run(command);
        }
        assertTrue(check.test(lines), command + ": " + lines);
        return lines;
    }

    /** Back in the world with the game menu open. */
    private static void pause(Game g) throws Exception {
        // Presses ESCAPE at most five times, checking the shown screen before each press, so menus
        // stacked a few deep all close back to the pause screen.
        for (int i = 0; i < 5 && !has("screen PauseScreen").test(g.run("show")); i++) g.run("press ESCAPE");
        g.showUntil(has("screen PauseScreen"));
    }

    @Test
    void aWorldOpenedToFriendsGetsACodeAndAFriendJoinsItThroughTheTunnel() throws Exception {
        joined();
        // The world Alice opened to friends must listen on the loopback address in the log, with
        // Bob still able to reach it through the tunnel.
        assertTrue(Files.readString(alice.dir.resolve("game.log")).contains("Started serving on /127.0.0.1:"),
                "the published world listens on 127.0.0.1 only");
        pause(alice);
        alice.run("click Hosting");
        // The friend code is a text row shaped like two groups of three characters, drawn from
        // capital letters and the digits 2 to 9, joined by a hyphen.
        alice.showUntil(lines -> lines.stream().anyMatch(l -> l.matches("text \\d+ \\d+ [A-Z2-9]{3}-[A-Z2-9]{3}")));
        alice.run("click Players");
        alice.showUntil(lines -> has("In this world").test(lines) && lines.stream().anyMatch(l -> l.matches("text \\d+ \\d+ Bob")));
        // Both players must appear at the spawn point 0.50 64.00 0.50 in Bob's tab list; Alice's
        // entry is checked in full with a symbol before her name, while Bob's is matched only by
        // its start and end.
        until(bob, "tab", rows -> rows.contains("tab Alice \"\u265b Alice\" at 0.50 64.00 0.50")
                && rows.stream().anyMatch(r -> r.startsWith("tab Bob ") && r.endsWith(" at 0.50 64.00 0.50")));
    }

    @Test
    void aGrantedPermissionLevelReachesTheGuest() throws Exception {
        joined();
        pause(alice);
        alice.run("click Hosting");
        alice.run("click Players");
        alice.showUntil(has("PxButton \"Player\" active"));
        // Clicking Player raises Bob's level, after which a Cheats button shows on Alice's screen.
        alice.run("click Player");
        alice.showUntil(has("PxButton \"Cheats\""));
        pause(bob);
        bob.run("click Names");
        // Bob's Names screen shows the line for players allowed to edit every name, which proves
        // the granted level reached his game.
        bob.showUntil(has("You can edit every player's name here."));
    }

    @Test
    void aNicknameSetByTheGuestShowsInTheHostsTabList() throws Exception {
        joined();
        pause(bob);
        bob.run("click Names");
        bob.run("click Edit");
        bob.run("click Nickname");
        bob.run("type Bobcat");
        bob.run("click Save");
        // The nickname is set on the guest and must reach the host's tab list, where Bob's display
        // name becomes "Bobcat".
        until(alice, "tab", rows -> rows.contains("tab Bob \"Bobcat\" at 0.50 64.00 0.50"));
    }

    /** A name table of more than 4096 styles goes out as no more than its reader takes. */
    @Test
    void aNameTableLargerThanTheReadersCapIsReadWithNoBytesLeft() {
        Map<UUID, NameStyle> styles = new HashMap<>();
        // i runs from 0 to 4096 inclusive, so 4097 styles go in, one over the cap.
        for (int i = 0; i <= 4096; i++) styles.put(UUID.randomUUID(), new NameStyle("N" + i, -1, "", -1, "", -1));
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(Unpooled.buffer());
        Names.Sync.CODEC.encode(b, new Names.Sync(false, styles));
        // Encoding 4097 styles and decoding gives back 4096, so the writer drops the extras
        // itself.
        assertEquals(4096, Names.Sync.CODEC.decode(b).styles().size());
        // No bytes remain after the decode, so the writer sends no more entries than the reader
        // takes.
        assertEquals(0, b.readableBytes());
    }

    @Test
    void aServerMadeFromALocalWorldIsPlayedAndSavedBackAsANewVersion() throws Exception {
        // Carol is not in the shared setup, so this test runs alongside joined() without touching
        // Alice or Bob.
        try (Game carol = game("Carol")) {
            carol.run("world create Harbour");
            carol.showUntil(has("screen none"));
            carol.run("leave");
            carol.showUntil(has("PxButton \"Friends\""));
            carol.run("click Friends");
            carol.showUntil(has("PxButton \"Servers\""));
            carol.run("click Servers");
            carol.showUntil(has("PxButton \"New server\""));
            carol.run("click New server");
            carol.showUntil(has("Get a slot"));
            carol.run("click Get a slot");
            carol.run("click Start a 7-day trial");
            carol.showUntil(has("You have used your free trial."));
            carol.run("click Close");
            carol.showUntil(has("Pick the world"));
            carol.run("click 0");
            carol.run("click Create server");
            carol.showUntil(has("Harbour is now a server."));
            carol.run("click Close");
            carol.run("click Back");
            carol.run("click Back");
            carol.showUntil(has("PxButton \"Play\""));
            carol.run("click Play");
            // Starting the server through Play makes Carol its host; the chat line is polled
            // because it can arrive after the world has loaded.
            until(carol, "chat", has("You are now hosting Harbour."));
            // Moving Carol changes the world, so saving on quit has something new to store.
            carol.run("pos 5 70 5");
            pause(carol);
            carol.run("click Save and Quit to Title");
            carol.showUntil(has("Harbour is saved."));
            carol.run("click Close");
            carol.showUntil(has("PxButton \"Friends\""));
            carol.run("click Friends");
            carol.showUntil(has("PxButton \"Servers\""));
            carol.run("click Servers");
            carol.showUntil(has("Server settings"));
            carol.run("click Server settings");
            carol.run("click Versions");
            // Saving on quit adds a second version on top of the one made when the server was
            // created.
            carol.showUntil(has("Version 2 -"));
        }
    }
}
