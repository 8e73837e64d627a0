/*
 * Manages one server through its settings screens, using a single game, Erin's, that every test
 * shares. start() runs once: it turns the new world Orchard into a server as version 1, plays it,
 * and saves it on quit as version 2. Tests run in no fixed order and each can leave a different
 * screen open. To cope with that, servers() presses ESCAPE back to the title screen and reopens
 * the Servers tab, and versions() then opens the version list. Only the members test starts a
 * second game, Finn's.
 */
package dev.quadafen.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import dev.quadafen.common.client.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static dev.quadafen.client.Game.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A server made from a local world and saved twice, managed through its settings screens. */
@Timeout(40)
class ServerGameTest {
    @TempDir
    static Path tmp;
    private static StandIn server;
    /**
     * Shared by every test, so each test must first bring it to a known screen with servers() or
     * versions().
     */
    private static Game game;

    /** Orchard becomes a server (version 1), is played and saved back (version 2). */
    @BeforeAll
    static void start() throws Exception {
        server = StandIn.start();
        game = Game.start(server, Files.createDirectories(tmp.resolve("Erin")), "Erin");
        game.showUntil(has("PxButton \"Friends\""));
        game.run("world create Orchard");
        game.showUntil(has("screen none"));
        game.run("leave");
        game.showUntil(has("PxButton \"Friends\""));
        game.run("click Friends");
        game.showUntil(has("PxButton \"Servers\""));
        game.run("click Servers");
        game.showUntil(has("PxButton \"New server\""));
        game.run("click New server");
        game.run("click Get a slot");
        game.run("click Start a 7-day trial");
        game.showUntil(has("You have used your free trial."));
        game.run("click Close");
        game.showUntil(has("Pick the world"));
        game.run("click 0");
        game.run("click Create server");
        game.showUntil(has("Orchard is now a server."));
        game.run("click Close");
        game.run("click Back");
        game.run("click Back");
        game.showUntil(has("PxButton \"Play\""));
        game.run("click Play");
        game.showUntil(has("screen none"));
        game.run("pos 5 70 5");
        // At most five ESCAPE presses, checking before each one, bring up the pause screen that
        // offers "Save and Quit to Title".
        for (int i = 0; i < 5 && !has("screen PauseScreen").test(game.run("show")); i++) game.run("press ESCAPE");
        game.showUntil(has("screen PauseScreen"));
        game.run("click Save and Quit to Title");
        // The saved message confirms that version 2 was uploaded before start() finishes and any
        // test runs.
        game.showUntil(has("Orchard is saved."));
        game.run("click Close");
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        server.close();
    }

    /** From the title screen to the server's row in the friends screen. */
    private static void servers() throws Exception {
        // Up to six ESCAPE presses, one more than elsewhere, because a test can end several menus
        // deep, for example in the trash or the members screen.
        for (int i = 0; i < 6 && !has("screen TitleScreen").test(game.run("show")); i++) game.run("press ESCAPE");
        game.showUntil(has("screen TitleScreen"));
        game.run("click Friends");
        game.showUntil(has("PxButton \"Servers\""));
        game.run("click Servers");
        game.showUntil(has("PxButton \"Server settings\""));
    }

    private static void versions() throws Exception {
        servers();
        game.run("click Server settings");
        game.run("click Versions");
        // Both version rows must be on screen, so the list has finished loading before a test
        // clicks on it.
        game.showUntil(lines -> has("Version 2 -").test(lines) && has("Version 1 -").test(lines));
    }

    @Test
    void restoringTheOlderVersionMakesItTheHead() throws Exception {
        versions();
        // Before the restore, the newest version is the one saved on close, which is version 2.
        game.showUntil(has("Latest  Saved on close"));
        game.showUntil(has("PxButton \"Restore\" active"));
        game.run("click Restore");
        game.showUntil(has("Restore version 1?"));
        game.run("click Yes");
        // After restoring version 1, the head shows the "Created" entry and the "Saved on close"
        // label no longer heads the list.
        game.showUntil(lines -> has("Latest  Created").test(lines) && !has("Latest  Saved on close").test(lines));
    }

    @Test
    void aDeletedServerGoesToTheTrashAndComesBack() throws Exception {
        servers();
        game.run("click Server settings");
        game.run("click Delete server");
        List<String> shown = game.showUntil(has("EditBox"));
        // The edit box is found by its line in the dump; the line is split on spaces and its
        // second field is the box's console id, which is then clicked.
        String box = shown.stream().filter(l -> l.contains(" EditBox")).findFirst().orElseThrow().split(" ")[1];
        game.run("click " + box);
        game.run("type Orchar");
        // "Orchar" is one letter short of the server's name, so Delete stays inactive until the
        // typed text matches the name exactly.
        game.showUntil(has("PxButton \"Delete\" inactive"));
        game.run("type d");
        game.showUntil(has("PxButton \"Delete\" active"));
        game.run("click Delete");
        // Once the server is deleted, its settings button disappears and a Trash button appears.
        game.showUntil(lines -> has("PxButton \"Trash\"").test(lines) && !has("Server settings").test(lines));
        game.run("click Trash");
        game.showUntil(lines -> has("PxButton \"Restore\"").test(lines) && has(" Orchard").test(lines));
        game.run("click Restore");
        game.showUntil(has("The trash is empty."));
        game.run("click Back");
        // After the restore, the settings button is back and the Trash button is gone, as the
        // trash is now empty.
        game.showUntil(lines -> has("PxButton \"Server settings\"").test(lines) && !has("PxButton \"Trash\"").test(lines));
    }

    /** Erin invites Finn, makes him admin on the members screen, then takes it back while Finn looks at it. */
    @Test
    void aMemberWhoseAdminIsTakenBackSeesNoRemoveButtons() throws Exception {
        // Finn's game closes at the end of the try, so the shared game is the only one left for
        // the other tests.
        try (Game finn = Game.online(server, Files.createDirectories(tmp.resolve("Finn")), "Finn")) {
            servers();
            game.run("click Friends");
            // Befriending happens on the Friends tab, because the invite list offers friends only.
            game.befriend(finn, "Finn");
            game.run("click Servers");
            game.run("click Server settings");
            game.run("click Invite friends");
            game.showUntil(has("PxButton \"Invite\""));
            game.run("click Invite");
            game.run("click Back");
            game.run("click Members");
            game.showUntil(has("PxButton \"Make admin\""));
            game.run("click Make admin");
            game.showUntil(has("PxButton \"Remove admin\""));
            finn.run("click Servers");
            finn.showUntil(has("PxButton \"Server settings\""));
            finn.run("click Server settings");
            finn.run("click Members");
            // Finn's members screen must show him as admin before it is taken back, so the later
            // change reaches a screen that is already open.
            finn.showUntil(has(" Admin"));
            game.run("click Remove admin");
            game.run("click Yes");
            // Waits until Finn's open screen drops the Admin label, then checks the same dump for
            // remove buttons.
            List<String> shown = finn.showUntil(lines -> !has(" Admin").test(lines));
            assertTrue(!has("Remove member").test(shown), "a plain member can remove: " + shown);
        }
    }

    @Test
    void aVersionIsDownloadedAsAWorldAndAZip() throws Exception {
        versions();
        game.run("click Download this version");
        game.showUntil(has("Version 2,"));
        game.run("click Download");
        game.showUntil(has("Downloaded"));
        List<String> worlds = game.run("world");
        // The download adds a local world whose name is Orchard followed by something in
        // parentheses.
        assertTrue(worlds.stream().anyMatch(l -> l.matches("world .+ \"Orchard \\(.+\\)\"")), "no new world: " + worlds);
        // The same download also writes a zip into the game's exports folder; it must match the
        // same name pattern and contain a level.dat entry.
        try (Stream<Path> zips = Files.list(game.dir.resolve(WorldExport.EXPORTS))) {
            Path zip = zips.filter(p -> p.getFileName().toString().matches("Orchard \\(.+\\)\\.zip")).findFirst().orElseThrow();
            try (ZipFile z = new ZipFile(zip.toFile())) {
                assertTrue(z.stream().anyMatch(e -> e.getName().endsWith("level.dat")), "no level.dat in " + zip);
            }
        }
    }
}
