package dev.quadafen.common.client;

import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;

/**
 * Persistent TLS control channel to the server. Holds presence, carries
 * social/discovery/session-negotiation messages, and reconnects until stopped.
 */
public final class ControlClient {

    public enum State { CONNECTING, GATED, ONLINE, OFFLINE, REFUSED }

    /** Challenge handling: {@link Auth#join} receives the server id and performs server-join. */
    public interface Auth {
        void join(String serverId) throws Exception;
    }

    public interface Listener {
        /** Every message except challenge, error and ping. */
        void onMessage(JsonObject m);
        /** Connection state changes, and refusal reasons ("maintenance" | "not_registered" | "busy" | …). */
        void onState(State s, String detail);
    }

    /** Host:port pair, including IPv6 and optional port. */
    public record Target(String host, int port, String fingerprint) {
        /**
         * Examples: "[::1]:24464" gives host ::1 and port 24464; "[::1]" and a bare "::1" keep the
         * default port; "h:x" gives host h with the default port.
         */
        public static Target parse(String address, String fingerprint) {
            String a = address == null ? "" : address.trim();
            int port = Proto.DEFAULT_PORT;
            String host = a;
            // `[::1]:24464` or `[::1]`
            if (a.startsWith("[")) {
                int end = a.indexOf(']');
                // With no closing bracket, end is -1 and the host becomes empty.
                host = a.substring(1, Math.max(1, end));
                if (end > 0 && a.length() > end + 2 && a.charAt(end + 1) == ':') {
                    port = parsePort(a.substring(end + 2), port);
                }
            } else if (a.indexOf(':') == a.lastIndexOf(':') && a.contains(":")) {
                // exactly one colon → host:port (bare IPv6 always has ≥2)
                host = a.substring(0, a.indexOf(':'));
                port = parsePort(a.substring(a.indexOf(':') + 1), port);
            }
            return new Target(host, port, fingerprint);
        }

        private static int parsePort(String s, int def) {
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
        }
    }

    private final Target target;
    private final String name;
    private final boolean offline;
    private final Auth auth;
    private final Listener listener;

    private volatile boolean stopped;
    private volatile State state = State.OFFLINE;
    private volatile SSLSocket socket;
    private volatile OutputStream out;
    private Thread thread;

    /** Data version and Minecraft version name sent in hello. {@code dv <= 0} withholds both. */
    private volatile int dv;
    private volatile String mc = "";

    public void version(int dataVersion, String mcName) { this.dv = dataVersion; this.mc = mcName == null ? "" : mcName; }

    private volatile BooleanSupplier hideIp = () -> false;

    /** Read on each connect into the hello. */
    public void hideIp(BooleanSupplier hideIp) { this.hideIp = hideIp == null ? () -> false : hideIp; }

    /** Advertise `caps` in hello. */
    private volatile boolean caps = true;

    /** Whether beta is advertised alongside rescue. */
    private volatile boolean betaCap = true;

    /** Strip beta but keep caps. */
    public void withoutBeta() { betaCap = false; }

    /** Omit caps (no hello.caps key at all). */
    public void legacy() { this.caps = false; }

    /** The data version sent to the server. */
    public int dataVersion() { return dv; }

    public ControlClient(Target target, String name, boolean offline, Auth auth, Listener listener) {
        this.target = target;
        this.name = name;
        this.offline = offline;
        this.auth = auth;
        this.listener = listener;
    }

    public Target target() { return target; }
    public State state() { return state; }

    /**
     * A second call does nothing, and because the thread is kept after stop, a stopped client
     * cannot be started again.
     */
    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "quadafen-control");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closing the socket unblocks the pending read, and the interrupt wakes a backoff sleep.
     */
    public void stop() {
        stopped = true;
        closeSocket();
        if (thread != null) thread.interrupt();
    }

    /** Write one message. No-op when offline. */
    public boolean send(JsonObject m) {
        OutputStream o = out;
        // Refused while CONNECTING or OFFLINE, so nothing goes out before the gate or welcome has
        // set out.
        if (o == null || (state != State.ONLINE && state != State.GATED)) return false;
        try {
            Wire.write(o, m);
            return true;
        } catch (IOException e) {
            // A failed write drops the socket; the reader then fails and the run loop reconnects.
            closeSocket();
            return false;
        }
    }

    private void setState(State s, String detail) {
        this.state = s;
        listener.onState(s, detail);
    }

    private void run() {
        int failures = 0;
        while (!stopped) {
            String refused = null;
            try {
                setState(State.CONNECTING, null);
                refused = session();
                // Refusals also count as a normal end here, so their fixed wait replaces the
                // backoff.
                failures = 0; // a session that ended without an exception resets backoff
            } catch (Exception e) {
                failures++;
            } finally {
                closeSocket();
            }
            if (stopped) break;
            if (refused != null) {
                setState(State.REFUSED, refused);
                // Waits 60 s for logged_in_elsewhere, 30 s for not_registered, maintenance or
                // busy, and 120 s for any other reason.
                long wait = refused.equals("logged_in_elsewhere") ? 60000
                        : (refused.equals("not_registered") || refused.equals("maintenance")
                        || refused.equals("busy")) ? 30000 : 120000;
                if (!sleep(wait)) break;
            } else {
                setState(State.OFFLINE, null);
                // failures 0→2 s, 1→4 s, 2→8 s, 3→16 s, 4 or more gives 32 s, capped at 30 s.
                long wait = Math.min(30000L, 2000L << Math.min(failures, 4)); // 2,4,8,16,30…
                if (!sleep(wait)) break;
            }
        }
        setState(State.OFFLINE, null);
    }

    /** One connection lifetime. Returns a refusal reason (reconnect later), null on
     *  ordinary loss (reconnect with backoff). */
    private String session() throws Exception {
        SSLSocket s = Tls.connect(target.host(), target.port(), target.fingerprint(), 8000);
        this.socket = s;
        // A read timeout throws, so it counts as a failure and backs off.
        s.setSoTimeout(60_000); // ping every 20s → anything quiet for a minute is dead TCP
        InputStream in = s.getInputStream();
        OutputStream o = s.getOutputStream();

        JsonObject hello = Wire.msg(Proto.HELLO);
        hello.addProperty("app", Proto.APP);
        hello.addProperty("proto", Proto.VERSION);
        hello.addProperty("name", name);
        hello.addProperty("offline", offline);
        // Per connect so the toggle lands live.
        if (hideIp.getAsBoolean()) hello.addProperty("hideIp", true);
        // Capabilities this client supports.
        if (caps) hello.add("caps", Wire.array(betaCap ? List.of("rescue", Proto.CAP_BETA) : List.of("rescue")));
        // Omitted for an unknown version.
        if (dv > 0) { hello.addProperty("dv", dv); hello.addProperty("mc", mc); }
        Wire.write(o, hello);

        JsonObject first = Wire.read(in);
        if (first == null) throw new IOException("closed");
        if (Proto.CHALLENGE.equals(Wire.type(first))) {
            // If join throws, AUTH is never sent and the attempt counts as a failure.
            auth.join(Wire.str(first, "serverId", ""));
            Wire.write(o, Wire.msg(Proto.AUTH));
            first = Wire.read(in);
            if (first == null) throw new IOException("closed");
        }
        if (Proto.ERROR.equals(Wire.type(first))) {
            return Wire.str(first, "reason", "error");
        }
        // Ensures the gated path and the welcome path start only one pinger between them.
        boolean pinging = false;
        // Gated login: stay connected and forward messages until welcome arrives.
        if (Proto.BETA_GATE.equals(Wire.type(first))) {
            this.out = o;
            setState(State.GATED, null);
            listener.onMessage(first);
            startPinger(s);
            pinging = true;
            while (true) {
                first = Wire.read(in);
                if (first == null) throw new IOException("closed");
                String t = Wire.type(first);
                if (Proto.ERROR.equals(t)) return Wire.str(first, "reason", "error");
                if (Proto.PING.equals(t)) continue;
                if (Proto.WELCOME.equals(t)) break;
                // Unlike the main loop, an exception from the listener here ends the connection.
                listener.onMessage(first);
            }
        }

        if (!Proto.WELCOME.equals(Wire.type(first))) {
            throw new IOException("unexpected " + Wire.type(first));
        }
        this.out = o;
        setState(State.ONLINE, null);
        listener.onMessage(first);
        if (!pinging) startPinger(s);

        JsonObject m;
        while ((m = Wire.read(in)) != null) {
            if (Proto.ERROR.equals(Wire.type(m))) return Wire.str(m, "reason", "error");
            if (Proto.PING.equals(Wire.type(m))) continue;
            // A listener exception is logged so that one bad message does not drop the connection.
            try { listener.onMessage(m); } catch (RuntimeException e) { e.printStackTrace(); }
        }
        return null; // ordinary loss
    }

    private void startPinger(SSLSocket s) {
        Thread pinger = new Thread(() -> {
            // The identity check stops this pinger once a reconnect has installed a new socket.
            while (!stopped && socket == s && !s.isClosed()) {
                if (!sleep(20_000)) return;
                send(Wire.msg(Proto.PING));
            }
        }, "quadafen-ping");
        pinger.setDaemon(true);
        pinger.start();
    }

    private void closeSocket() {
        // out is cleared first so concurrent send calls stop writing to the dying stream.
        out = null;
        SSLSocket s = socket;
        socket = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Returns false when interrupted or stopped, which tells the caller to exit.
     */
    private boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return !stopped;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Build and write a message in one step. */
    public void send(String type, Consumer<JsonObject> fill) {
        JsonObject m = Wire.msg(type);
        if (fill != null) fill.accept(m);
        send(m);
    }
}
