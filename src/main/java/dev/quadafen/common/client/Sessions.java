/*
 * Turns session messages from the control channel into local connections. A session message starts
 * a Connector on its own thread, and later candidate, decision and end messages reach it by
 * session id through the connecting map. When the Connector yields a Tunnel, the host bridges it
 * into a loopback socket on its LAN port and the guest opens a one-connection loopback listener
 * for the game. Live bridges stay in links until their close callback removes them. Progress and
 * outcomes go to the Listener, and a failed connection attempt is also reported to the server as
 * session_end.
 */
package dev.quadafen.common.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Candidate;
import dev.quadafen.common.net.Connector;
import dev.quadafen.common.net.PipeBridge;
import dev.quadafen.common.net.Tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * Client-side session orchestration: host links, guest ingress, candidate/decision
 * bookkeeping. Sits between the control channel and the tunnels.
 */
public final class Sessions {

    /**
     * Its callbacks run on the session, acceptor or bridge threads started here, not on the caller
     * of handle.
     */
    public interface Listener {
        /** Connection progress for a session. */
        void step(String session, boolean host, Connector.Step step);
        /** Guest side: a local TCP listener on `localPort` is now backed by the tunnel. */
        void guestReady(String session, int localPort, Tunnel.Path path, JsonObject world);
        /** Host side: the LAN link is up. */
        void hostLinked(String session, JsonObject peer, Tunnel.Path path);
        /** Terminal failure for whoever this node is. */
        void failed(String session, boolean host, String reason);
        /** Normal teardown of a link. */
        default void closed(String session, boolean host) {}
    }

    /** IPv4 loopback used for both the host's LAN link and the guest's local listener. */
    public static final InetAddress LOOPBACK = loopbackV4();

    private static InetAddress loopbackV4() {
        try {
            return InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        } catch (IOException e) { // length and name are both valid; unreachable in practice
            return InetAddress.getLoopbackAddress();
        }
    }

    private final ControlClient control;
    private final Listener listener;
    /**
     * A value of zero or below means nothing is hosted, and linkHost refuses the link.
     */
    private final IntSupplier lanPort;
    /** Evaluated per session; forces relay-only connections. */
    private final BooleanSupplier forceRelay;

    /**
     * Replaced as a whole by setStun; each new session takes the list current at its start.
     */
    private volatile List<InetSocketAddress> stun = List.of();

    /**
     * Holds only sessions whose Connector has not yet produced a tunnel or failed.
     */
    private final Map<String, Connector> connecting = new ConcurrentHashMap<>();
    private final Map<String, PipeBridge> links = new ConcurrentHashMap<>();

    public Sessions(ControlClient control, IntSupplier lanPort,
                    BooleanSupplier forceRelay, Listener listener) {
        this.control = control;
        this.lanPort = lanPort;
        this.forceRelay = forceRelay;
        this.listener = listener;
    }

    /**
     * Entries that fail to resolve are dropped, and an entry without a port gets
     * Proto.DEFAULT_PORT through Target.parse. Until resolution finishes, sessions keep using the
     * previous list.
     */
    public void setStun(List<String> servers) {
        // Resolved off the caller's thread: this is DNS and can stall.
        Thread t = new Thread(() -> {
            List<InetSocketAddress> out = new ArrayList<>();
            for (String s : servers) {
                ControlClient.Target t2 = ControlClient.Target.parse(s, "");
                try {
                    for (InetAddress a : InetAddress.getAllByName(t2.host())) {
                        out.add(new InetSocketAddress(a, t2.port()));
                    }
                } catch (IOException ignored) {}
            }
            // One volatile write, so readers see either the old list or the complete new one.
            stun = out;
        }, "quadafen-stun-resolve");
        t.setDaemon(true);
        t.start();
    }

    /** Live link count. */
    public int activeLinks() {
        // Drops closed bridges still left in the map, so the count covers live ones only.
        links.values().removeIf(PipeBridge::isClosed);
        return links.size();
    }

    public void closeAll() {
        // Pending sessions are cancelled without sending session_end, unlike cancel(id).
        cancelPending();
        links.values().forEach(PipeBridge::close);
        links.clear();
    }

    /** Cancels the sessions still connecting; live links end with their local connection. */
    public void cancelPending() {
        connecting.values().forEach(Connector::cancel);
        connecting.clear();
    }

    /** Route session-related messages; returns true when handled. */
    public boolean handle(JsonObject m) {
        switch (Wire.type(m)) {
            case Proto.SESSION -> { start(m); return true; }
            case Proto.CANDIDATES -> {
                // Messages for an unknown or finished session are still reported as handled and
                // are simply dropped.
                Connector c = connecting.get(Wire.str(m, "session", ""));
                if (c != null) {
                    List<Candidate> list = new ArrayList<>();
                    for (JsonObject o : Wire.objs(m, "list")) {
                        Candidate cand = Candidate.fromJson(o);
                        if (cand != null) list.add(cand);
                    }
                    // Candidates that fromJson rejects as null are left out of the list.
                    c.onRemoteCandidates(list, Wire.bool(m, "relayOnly", false));
                }
                return true;
            }
            case Proto.DECISION -> {
                Connector c = connecting.get(Wire.str(m, "session", ""));
                if (c != null) c.onDecision(Wire.bool(m, "direct", false));
                return true;
            }
            case Proto.SESSION_END -> {
                String id = Wire.str(m, "session", "");
                // Removed before cancelling, and no session_end is sent back because the server
                // ended it.
                Connector c = connecting.remove(id);
                if (c != null) c.cancel();
                return true;
            }
            default -> { return false; }
        }
    }

    private void start(JsonObject m) {
        String id = Wire.str(m, "session", "");
        // Any role other than "host", including a missing one, makes this node the guest.
        boolean host = "host".equals(Wire.str(m, "role", ""));
        // A missing key decodes to an empty array, while malformed base64 throws
        // IllegalArgumentException out of handle.
        byte[] key = Base64.getDecoder().decode(Wire.str(m, "key", ""));
        ControlClient.Target t = control.target();

        // Relay-only applies when the server asks for it or the local setting is on, and the
        // setting is read once per session.
        boolean relayOnly = Wire.bool(m, "relayOnly", false) || forceRelay.getAsBoolean();
        Connector.Settings settings = new Connector.Settings(id, Wire.str(m, "relay", ""),
                key, host, stun, t.host(), t.port(), t.fingerprint(), relayOnly
        );

        Connector c = new Connector(settings,
                new Connector.Signal() {
                    public void sendCandidates(List<Candidate> candidates, boolean relayOnly) {
                        JsonObject o = Wire.msg(Proto.CANDIDATES);
                        o.addProperty("session", id);
                        o.addProperty("relayOnly", relayOnly);
                        JsonArray a = new JsonArray();
                        candidates.forEach(x -> a.add(x.toJson()));
                        o.add("list", a);
                        control.send(o);
                    }

                    public void sendDecision(boolean direct) {
                        JsonObject o = Wire.msg(Proto.DECISION);
                        o.addProperty("session", id);
                        o.addProperty("direct", direct);
                        control.send(o);
                    }
                }
        );
        // Registered before the thread starts so that candidate and decision messages arriving
        // during establish can find it.
        connecting.put(id, c);

        JsonObject peer = Wire.obj(m, "peer");
        JsonObject world = Wire.obj(m, "world");

        // establish blocks until a tunnel exists or fails, so it runs off the thread that
        // delivered the message.
        Thread th = new Thread(() -> {
            try {
                Tunnel tunnel = c.establish(step -> listener.step(id, host, step));
                // Once established, the session leaves connecting; session_end and cancel no
                // longer affect it, and the live bridge is tracked in links.
                connecting.remove(id);
                if (host) linkHost(id, tunnel, peer); else linkGuest(id, tunnel, world);
            } catch (IOException e) {
                connecting.remove(id);
                // A full relay is reported as "busy", not as a connection failure.
                String why = "relay_busy".equals(e.getMessage()) ? "busy" : "connect_failed";
                end(id, why);
                listener.failed(id, host, why);
            }
        }, "quadafen-session-" + (host ? "host" : "guest"));
        th.setDaemon(true);
        th.start();
    }

    private void end(String id, String reason) {
        JsonObject o = Wire.msg(Proto.SESSION_END);
        o.addProperty("session", id);
        o.addProperty("reason", reason);
        control.send(o);
    }

    /** Host: open loopback to our LAN port and bridge the tunnel into it. */
    private void linkHost(String id, Tunnel tunnel, JsonObject peer) {
        // Read at link time, not at session start, so hosting that stopped in the meantime is seen
        // here.
        int port = lanPort.getAsInt();
        if (port <= 0) {           // not hosting
            tunnel.close();
            listener.failed(id, true, "not_hosting");
            return;
        }
        try {
            // A refused loopback connection means the LAN server is gone; the tunnel is closed and
            // "lan_closed" is reported without a session_end.
            Socket local = new Socket(LOOPBACK, port);
            // The close callback removes this bridge from links and reports a normal close for the
            // host side.
            links.put(id, PipeBridge.start(local, tunnel,
                    "host",
                    () -> {
                        links.remove(id);
                        listener.closed(id, true);
                    }
            ));
            listener.hostLinked(id, peer, tunnel.path());
        } catch (IOException e) {
            tunnel.close();
            listener.failed(id, true, "lan_closed");
        }
    }

    /** Guest: one-shot listener the game connects to; the tunnel bridges into it. */
    private void linkGuest(String id, Tunnel tunnel, JsonObject world) {
        try {
            // Bound to the IPv4 loopback only, accepting a single connection.
            ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
            // accept gives up after 60 seconds with SocketTimeoutException, which is an
            // IOException and ends in "local_timeout".
            server.setSoTimeout(60_000);
            Thread acceptor = new Thread(() -> {
                try (ServerSocket s = server) {
                    // The try-with-resources closes the listener after this one accept, so later
                    // connections to the port are refused.
                    Socket local = server.accept();
                    links.put(id, PipeBridge.start(local, tunnel,
                            "guest",
                            () -> {
                                links.remove(id);
                                listener.closed(id, false);
                            }
                    ));
                } catch (IOException timeout) {
                    tunnel.close(); // nobody connected within a minute, or the accept failed
                    listener.failed(id, false, "local_timeout");
                }
            }, "quadafen-guest-accept");
            acceptor.setDaemon(true);
            acceptor.start();
            // Reported once the acceptor is running, usually before the game has connected.
            listener.guestReady(id, server.getLocalPort(), tunnel.path(), world);
        } catch (IOException e) {
            tunnel.close();
            listener.failed(id, false, "local_port");
        }
    }

    /**
     * Acts only on sessions still connecting, and a live link is left alone.
     */
    public void cancel(String id) {
        Connector c = connecting.remove(id);
        if (c != null) {
            c.cancel();
            // session_end with reason "cancelled" tells the server, because it did not end the
            // session itself.
            end(id, "cancelled");
        }
    }
}
