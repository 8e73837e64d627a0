// Stand-in of the Quadafen server's relay: pairs the host and guest legs of a session and pipes bytes both ways.
package standin.server;

import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class Relay {
    /** The first leg waits this long for the second; the client gives up after 25 s. */
    private static final long PAIR_MS = 20_000;

    private static final class Leg {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final CountDownLatch paired = new CountDownLatch(1);
        Leg other;

        Leg(Socket socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private final Hub hub;
    /** Waiting legs by session id and role. */
    private final Map<String, Leg> waiting = new HashMap<>();

    Relay(Hub hub) {
        this.hub = hub;
    }

    /** Runs on the leg's own connection thread until the pipe ends. */
    void serve(JsonObject first, Socket socket, InputStream in, OutputStream out) throws IOException {
        String session = Wire.str(first, "session", "");
        String role = Wire.str(first, "role", "");
        if (!hub.relayAllowed(session, Wire.str(first, "relay", ""), role)) {
            JsonObject e = Wire.msg(Proto.ERROR);
            e.addProperty("reason", "unknown_session");
            Wire.write(out, e);
            return;
        }
        Leg me = new Leg(socket, in, out);
        Leg other;
        synchronized (this) {
            other = waiting.remove(session + "/" + (role.equals("host") ? "guest" : "host"));
            if (other == null) {
                Leg old = waiting.put(session + "/" + role, me);
                if (old != null) old.close();
            }
        }
        if (other == null) {
            boolean paired;
            try {
                paired = me.paired.await(PAIR_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                paired = false;
            }
            if (!paired) {
                synchronized (this) {
                    waiting.remove(session + "/" + role, me);
                }
                JsonObject e = Wire.msg(Proto.ERROR);
                e.addProperty("reason", "no_peer");
                Wire.write(out, e);
                return;
            }
        } else {
            me.other = other;
            other.other = me;
            Wire.write(other.out, Wire.msg(Proto.RELAY_OK));
            Wire.write(out, Wire.msg(Proto.RELAY_OK));
            other.paired.countDown();
            Main.log("relay paired for session " + session);
        }
        socket.setSoTimeout(0);
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = me.in.read(buf)) >= 0) {
                me.other.out.write(buf, 0, n);
                me.other.out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            me.close();
            me.other.close();
        }
    }

    /** The session ended: drop its waiting leg, if any. */
    synchronized void drop(String session) {
        for (String role : new String[]{"/host", "/guest"}) {
            Leg l = waiting.remove(session + role);
            if (l != null) l.close();
        }
    }
}
