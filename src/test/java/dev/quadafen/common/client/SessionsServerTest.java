/*
 * Checks that a game session set up through the server carries bytes both ways, once with the host
 * showing its IP and once hiding it. session() starts a server plus a loopback ServerSocket that
 * plays the host's LAN game, and gives both clients Sessions runners whose listener completes one
 * shared future with the guest's local port and tunnel path. The host opens a world, the guest
 * joins by its code and the host accepts the join_ask. Bytes written to the guest's local port
 * must then reach the LAN socket, and the reply must come back.
 */
package dev.quadafen.common.client;

import com.google.gson.JsonObject;

import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Connector;
import dev.quadafen.common.net.Tunnel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** A host and a guest joined by the server stand-in: bytes cross the session both ways. */
@Timeout(60)
class SessionsServerTest {

    @Test
    void sessionCarriesBytesOverTheDirectPath() throws Exception {
        // With the IP shown, any path other than RELAY passes.
        assertNotEquals(Tunnel.Path.RELAY, session(false));
    }

    @Test
    void sessionCarriesBytesOverTheRelayWhenTheHostHidesItsIp() throws Exception {
        assertEquals(Tunnel.Path.RELAY, session(true));
    }

    /** Opens a world, joins it by code, and talks through the tunnel; returns the guest's path. */
    private static Tunnel.Path session(boolean hostHidesIp) throws Exception {
        // The array holds the guest's local port at index 0 and its Tunnel.Path at index 1.
        CompletableFuture<Object[]> ready = new CompletableFuture<>();
        // Port 0 picks any free port, and the backlog of 1 suffices because the session opens only
        // one connection to it.
        try (StandIn server = StandIn.start(); ServerSocket lan = new ServerSocket(0, 1, Sessions.LOOPBACK)) {
            StandIn.Client host = server.client("Host", hostHidesIp, lan::getLocalPort, listener(ready));
            // Both listeners complete the same future. A CompletableFuture keeps only its first
            // completion, so a failure reported after guestReady is ignored.
            StandIn.Client guest = server.client("Guest", false, () -> -1, listener(ready));
            host.awaitState(ControlClient.State.ONLINE);
            guest.awaitState(ControlClient.State.ONLINE);
            host.control.send("world_open", m -> {
                m.addProperty("name", "Island");
                m.addProperty("visibility", "friends");
                m.addProperty("max", 8);
                m.addProperty("requests", false);
            });
            String code = Wire.str(host.next("world_opened", m -> true), "code", "");
            guest.control.send("join", m -> m.addProperty("code", code));
            // The host's game admits anything but a request at once (Hosting.onAsk).
            JsonObject ask = host.next("join_ask", m -> true);
            // The guest joined with the world code, so the ask reports via code.
            assertEquals("code", Wire.str(ask, "via", ""));
            host.control.send("join_answer", m -> {
                m.addProperty("req", Wire.str(ask, "req", ""));
                m.addProperty("accept", true);
            });

            // If a session fails first, get throws an ExecutionException that wraps the
            // AssertionError from failed.
            Object[] r = ready.get(30, TimeUnit.SECONDS);
            // The guest's game connects to the local port handed out by guestReady, and the
            // tunnel's connection into the host shows up on the LAN socket.
            try (Socket game = new Socket(Sessions.LOOPBACK, (Integer) r[0]); Socket lanSide = accept(lan)) {
                game.getOutputStream().write("from guest".getBytes(StandardCharsets.UTF_8));
                // "from guest" is 10 ASCII bytes; readNBytes blocks until all of them arrive or
                // the stream ends.
                assertEquals("from guest", read(lanSide.getInputStream(), 10));
                OutputStream back = lanSide.getOutputStream();
                back.write("from host".getBytes(StandardCharsets.UTF_8));
                back.flush();
                assertEquals("from host", read(game.getInputStream(), 9));
            }
            // The path is read only after the bytes have crossed both ways, so a path that carries
            // nothing fails the test before it is returned.
            return (Tunnel.Path) r[1];
        }
    }

    private static Socket accept(ServerSocket lan) throws Exception {
        // The timeout makes accept throw SocketTimeoutException after 10 seconds instead of
        // blocking the test until its 60-second limit.
        lan.setSoTimeout(10_000);
        return lan.accept();
    }

    private static String read(InputStream in, int n) throws Exception {
        return new String(in.readNBytes(n), StandardCharsets.UTF_8);
    }

    private static Sessions.Listener listener(CompletableFuture<Object[]> ready) {
        return new Sessions.Listener() {
            // Step reports and hostLinked are ignored; only the guest's ready port and any failure
            // matter to the test.
            public void step(String session, boolean host, Connector.Step step) { }

            public void guestReady(String session, int localPort, Tunnel.Path path, JsonObject world) {
                ready.complete(new Object[]{localPort, path});
            }

            public void hostLinked(String session, JsonObject peer, Tunnel.Path path) { }

            public void failed(String session, boolean host, String reason) {
                ready.completeExceptionally(new AssertionError("session failed: " + reason));
            }
        };
    }
}
