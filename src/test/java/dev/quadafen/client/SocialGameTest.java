/*
 * Plays groups, join requests and group webhooks between two friends' games, Alice and Bob, which
 * every test shares. start() makes both games and befriends them. grouped() runs the group setup
 * once, when the first test needs it, and hub() brings either game back to the hub from whatever
 * screen a test left open. The webhook test starts a local HTTP server and checks the POST the
 * game sends to it. The join-request test has Alice open an invite-only world, deny Bob once and
 * then let him in.
 */
package dev.quadafen.client;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import dev.quadafen.common.client.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static dev.quadafen.client.Game.has;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Groups, join requests and group webhooks, played by two friends' games through the server stand-in. */
@Timeout(60)
class SocialGameTest {
    @TempDir
    static Path tmp;
    private static StandIn server;
    private static Game alice, bob;
    /**
     * Set once Bob has accepted the invite, so a later grouped() call skips the setup.
     */
    private static boolean grouped;

    @BeforeAll
    static void start() throws Exception {
        server = StandIn.start();
        alice = game("Alice");
        bob = game("Bob");
        alice.befriend(bob, "Bob");
        // Alice's dump must show Bob before any test starts, so the friendship is in place.
        alice.showUntil(has("Bob"));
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

    /** Alice makes the group Miners and invites Bob by name from its settings; Bob accepts on the Groups tab. */
    private static synchronized void grouped() throws Exception {
        if (grouped) return;
        hub(alice);
        alice.run("click Groups");
        alice.run("click New group");
        alice.run("type Miners");
        alice.run("click Create group");
        alice.showUntil(has("You own this group"));
        alice.run("click Group settings");
        alice.run("click Player name");
        alice.run("type Bob");
        alice.run("click Invite");
        alice.showUntil(has("Invite sent."));
        hub(bob);
        bob.run("click Groups");
        bob.showUntil(has("Group invite from Alice"));
        bob.run("click Accept");
        grouped = true;
    }

    /** Runs the console command until its answer passes the check (10 s at most). */
    private static void until(Game g, String command, Predicate<List<String>> check) throws Exception {
        long until = System.currentTimeMillis() + 10_000;
        List<String> lines = g.run(command);
        // Retries every 100 ms for up to 10 s; it works like the helper in HostingGameTest but
        // returns nothing.
        while (!check.test(lines) && System.currentTimeMillis() < until) {
            Thread.sleep(100);
            lines = g.run(command);
        }
        assertTrue(check.test(lines), command + ": " + lines);
    }

    /** The hub from the menus: back to the title screen, then Friends. */
    private static void hub(Game g) throws Exception {
        // Up to five tries: if the hub is not yet on its Friends tab, the Friends button is
        // clicked when a menu offers it active, and otherwise ESCAPE backs out one menu.
        for (int i = 0; i < 5 && !has("PxButton \"Add friend\"").test(g.run("show")); i++) {
            if (has("PxButton \"Friends\" active").test(g.run("show"))) g.run("click Friends");
            else g.run("press ESCAPE");
        }
        g.showUntil(has("screen FriendsScreen"));
    }

    @Test
    void aGroupInviteSentByNameIsAcceptedAndTheGroupShowsForBoth() throws Exception {
        grouped();
        // Members (2/20) shows the group holds two members against a cap of 20.
        bob.showUntil(lines -> has("Miners").test(lines) && has("Members (2/20)").test(lines));
        hub(alice);
        alice.run("click Groups");
        alice.showUntil(has("Members (2/20)"));
    }

    @Test
    void aGroupWebhookIsSavedTestedWithAJsonPostAndRemoved() throws Exception {
        // Holds each request the hook receives as one string: method, Content-Type, then the body.
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is read back when the address is typed
        // into the game.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", ex -> {
            posts.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Answers 204 with a length of -1, so no response body is sent.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        try {
            grouped();
            hub(alice);
            alice.run("click Groups");
            alice.run("click Group settings");
            alice.run("click Webhook");
            alice.run("click Webhook address");
            alice.run("type http://127.0.0.1:" + http.getAddress().getPort() + "/hook");
            alice.run("click Save");
            alice.showUntil(has("PxButton \"Send a test\" active"));
            alice.run("click Send a test");
            // Waits up to 10 s for the test post; null means nothing reached the hook.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post, "no POST reached the webhook");
            assertTrue(post.startsWith("POST application/json {"), post);
            // The JSON is parsed from its first brace, which skips the method and content type in
            // front of it, and its content must name the group.
            String content = JsonParser.parseString(post.substring(post.indexOf('{'))).getAsJsonObject()
                    .get("content").getAsString();
            assertTrue(content.contains("Miners"), content);
            alice.run("click Remove");
            alice.showUntil(lines -> has("No webhook set.").test(lines) && has("PxButton \"Send a test\" inactive").test(lines));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            http.stop(0);
        }
    }

    /** Alice opens a world to be joined by invite only, asking first; her friend Bob must ask, is denied, asks again and is let in. */
    @Test
    void aFriendAsksToJoinAnInviteOnlyWorldAndIsDeniedThenAllowed() throws Exception {
        // hub() first leaves any world a test left open; the ESCAPE that follows goes back from
        // the hub so Alice can create Meadow.
        hub(alice);
        alice.run("press ESCAPE");
        alice.run("world create Meadow");
        alice.showUntil(has("screen none"));
        alice.run("press ESCAPE");
        alice.run("click Play with friends");
        alice.run("click Invite only");
        // Choosing invite only switches "Ask before joining" on, so Bob gets "Ask to join" instead
        // of Join.
        alice.showUntil(has("PxToggle \"Ask before joining\" active on"));
        alice.run("click Open");
        hub(bob);
        bob.run("click Friends");
        bob.showUntil(has("PxButton \"Ask to join\" active"));
        bob.run("click Ask to join");
        // The request reaches Alice as a toast while she is in her world; the toast list is polled
        // because it can come late.
        until(alice, "toasts", has("toast Bob wants to join"));
        alice.run("press ESCAPE");
        alice.run("click Hosting");
        alice.run("click Players");
        alice.showUntil(has("PxButton \"Allow\""));
        alice.run("click Deny");
        // The denial must reach Bob as a message, after which he can ask again.
        bob.showUntil(has("The host said no."));
        hub(bob);
        bob.run("click Friends");
        bob.showUntil(has("PxButton \"Ask to join\" active"));
        bob.run("click Ask to join");
        alice.showUntil(has("PxButton \"Allow\""));
        alice.run("click Allow");
        bob.showUntil(has("screen none"));
        // Bob counts as in once Alice shows up in his tab list, not just once his screen has
        // closed.
        until(bob, "tab", has("tab Alice "));
        // Up to five tries reach the Hosting screen: from the pause screen Hosting is clicked, and
        // from anywhere else ESCAPE backs out.
        for (int i = 0; i < 5 && !has("PxButton \"Stop hosting\"").test(alice.run("show")); i++) {
            if (has("screen PauseScreen").test(alice.run("show"))) alice.run("click Hosting");
            else alice.run("press ESCAPE");
        }
        alice.run("click Stop hosting");
        // Stopping hosting disconnects the guest, and the disconnect screen names the reason.
        bob.showUntil(lines -> has("screen DisconnectedScreen").test(lines) && has("The host closed the world.").test(lines));
    }
}
