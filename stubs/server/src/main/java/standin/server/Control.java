// Stand-in of the Quadafen server's control connection: hello, gates, then messages to the Hub.
package standin.server;

import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class Control {
    private static final JsonObject CLOSE = new JsonObject();

    private final Hub hub;
    private final Socket socket;
    private final LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();

    Control(Hub hub, Socket socket) {
        this.hub = hub;
        this.socket = socket;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void queue(JsonObject m) {
        queue.offer(m);
    }

    /** Sends the refusal, then closes. */
    void kick(String reason) {
        JsonObject e = Wire.msg(Proto.ERROR);
        e.addProperty("reason", reason);
        queue(e);
        queue(CLOSE);
    }

    void serve(JsonObject hello, InputStream in, OutputStream out) throws IOException, InterruptedException {
        Thread writer = new Thread(() -> write(out), "control-out");
        writer.setDaemon(true);
        writer.start();
        try {
            login(hello, in);
        } finally {
            queue(CLOSE);
            writer.join(5000);
        }
    }

    private void login(JsonObject hello, InputStream in) throws IOException {
        socket.setSoTimeout(90_000); // clients ping every 20 s
        String name = Wire.str(hello, "name", "");
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            kick("error");
            return;
        }
        if (!hub.admitted(name)) {
            Main.log("refused " + name + ": not on the allow-list");
            kick("not_registered");
            return;
        }
        if (hub.betaGate) {
            if (!Wire.strs(hello, "caps").contains(Proto.CAP_BETA)) {
                kick("not_registered");
                return;
            }
            Main.log(name + " held at the beta gate");
            queue(Wire.msg(Proto.BETA_GATE));
            JsonObject m;
            while ((m = Wire.read(in)) != null) {
                if (Proto.BETA_REDEEM.equals(Wire.type(m))) queue(Hub.betaRefusal());
            }
            return;
        }
        Account a = hub.login(offlineUuid(name), name, hello, this);
        try {
            JsonObject m;
            while ((m = Wire.read(in)) != null) {
                if (Proto.PING.equals(Wire.type(m))) continue;
                try {
                    hub.handle(a, m);
                } catch (RuntimeException e) {
                    Main.log("message " + Wire.type(m) + " from " + a.name + " failed: " + e);
                }
            }
        } finally {
            hub.logout(a, this);
        }
    }

    private void write(OutputStream out) {
        try {
            while (true) {
                JsonObject m = queue.poll(20, TimeUnit.SECONDS);
                if (m == CLOSE) break;
                Wire.write(out, m == null ? Wire.msg(Proto.PING) : m);
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
}
