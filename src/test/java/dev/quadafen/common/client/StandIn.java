/*
 * Runs the server jar as a child process for tests and connects ControlClients to it. start()
 * launches the jar on port 0 with a fresh temp data folder, polls the output log until the server
 * prints its client line, and takes the address and fingerprint from that line. Each Client queues
 * the messages and state changes it receives, so tests can block on them with timeouts. close()
 * stops every client created here, ends the process and deletes the data folder; the keystore
 * captured by the first start is written into the data folder of each later start.
 */
package dev.quadafen.common.client;

import com.google.gson.JsonObject;

import dev.quadafen.common.Wire;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The server stand-in (stubs/server/target/quadafen-server.jar, built by the README command) run
 * as a process on a free port with a temp data folder, and control clients joined to it the way
 * NgClient joins them.
 */
public final class StandIn implements AutoCloseable {
    /**
     * The path is relative, so tests must run with the project folder as the working directory.
     */
    private static final Path JAR = Path.of("stubs/server/target/quadafen-server.jar");
    /** The first start's certificate, reused by later starts to save the keytool run. */
    private static byte[] keyStore;

    public final String address;
    public final String fingerprint;
    private final Process process;
    private final Path data;
    private final List<Client> clients = new ArrayList<>();

    private StandIn(Process process, Path data, String address, String fingerprint) {
        this.process = process;
        this.data = data;
        this.address = address;
        this.fingerprint = fingerprint;
    }

    public static StandIn start(String... options) throws Exception {
        assertTrue(Files.exists(JAR), JAR + " is missing: build stubs/ first (README command)");
        Path data = Files.createTempDirectory("quadafen-server");
        if (keyStore != null) Files.write(data.resolve("server.p12"), keyStore);
        // The jar runs on the same Java installation as the tests, and --port 0 lets the server
        // pick a free port.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", JAR.toString(), "--port", "0", "--data", data.toString()));
        cmd.addAll(List.of(options));
        Path log = data.resolve("out.log");
        // stderr is merged into out.log, so the polling loop and the failure message see all of
        // the server's output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        long until = System.currentTimeMillis() + 20_000;
        // The loop ends at the 20-second deadline or as soon as the process exits, whichever comes
        // first.
        while (System.currentTimeMillis() < until && p.isAlive()) {
            for (String line : Files.readAllLines(log)) {
                // client: -Dquadafen.server=HOST:PORT -Dquadafen.fingerprint=FP
                if (line.startsWith("client: ")) {
                    // Splitting "client: -Dquadafen.server=HOST:PORT -Dquadafen.fingerprint=FP" on
                    // spaces and '=' gives client:, -Dquadafen.server, HOST:PORT,
                    // -Dquadafen.fingerprint and FP, so w[2] is the address and w[4] the
                    // fingerprint.
                    String[] w = line.split("[ =]");
                    // The keystore is copied from this started server, so later starts in the same
                    // JVM reuse it.
                    keyStore = Files.readAllBytes(data.resolve("server.p12"));
                    return new StandIn(p, data, w[2], w[4]);
                }
            }
            Thread.sleep(50);
        }
        p.destroyForcibly();
        fail("the server stand-in did not start: " + Files.readString(log));
        // fail always throws, so this return is never reached; it only satisfies the compiler.
        return null;
    }

    /** A started control client. */
    Client client(String name, boolean hideIp) {
        return client(name, hideIp, null, null);
    }

    /** A started control client with session runners built as NgClient builds them. */
    Client client(String name, boolean hideIp, IntSupplier lanPort, Sessions.Listener listener) {
        Client c = new Client(this, name, hideIp);
        // The Sessions runner shares the control client and its hideIp setting, and is attached
        // before start so it sees the very first message.
        if (listener != null) c.sessions = new Sessions(c.control, lanPort, () -> hideIp, listener);
        // Recording the client lets close stop it.
        clients.add(c);
        c.control.start();
        return c;
    }

    /** Moves the server's clock forward by typing {@code clock +N} (days) on its standard input. */
    void clock(double days) throws IOException {
        // days is a double, so clock(8) sends the line "clock +8.0".
        process.getOutputStream().write(("clock +" + days + "\n").getBytes(StandardCharsets.US_ASCII));
        process.getOutputStream().flush();
    }

    @Override
    public void close() throws IOException, InterruptedException {
        // Clients are stopped before the process is ended.
        clients.forEach(c -> c.control.stop());
        process.destroy();
        // The process gets 5 seconds to exit after destroy before it is killed.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
        try (Stream<Path> s = Files.walk(data)) {
            // Reverse order deletes files before the folders that hold them; failed deletes are
            // ignored.
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * Bridges ControlClient callbacks into queues that the test thread reads with timeouts.
     */
    static final class Client implements ControlClient.Listener {
        final ControlClient control;
        final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();
        final BlockingQueue<ControlClient.State> states = new LinkedBlockingQueue<>();
        /**
         * Holds the detail of the latest state change, written before that state is queued.
         */
        volatile String detail;
        private Sessions sessions;

        private Client(StandIn server, String name, boolean hideIp) {
            // The client logs in offline, so any challenge fails the test.
            control = new ControlClient(ControlClient.Target.parse(server.address, server.fingerprint), name, true,
                    id -> fail("no challenge for offline logins"), this);
            control.version(3955, "1.21.1");
            control.hideIp(() -> hideIp);
        }

        @Override
        public void onMessage(JsonObject m) {
            // Messages the Sessions runner handles are consumed and never reach the inbox.
            if (sessions != null && sessions.handle(m)) return;
            // The welcome still goes to the inbox after its STUN server list has been given to the
            // Sessions runner.
            if (sessions != null && "welcome".equals(Wire.type(m))) sessions.setStun(Wire.strs(m, "stun"));
            inbox.add(m);
        }

        @Override
        public void onState(ControlClient.State s, String detail) {
            this.detail = detail;
            states.add(s);
        }

        /**
         * Takes queued states until the wanted one arrives, dropping the others; it fails after 10
         * seconds and reports the client's current state.
         */
        void awaitState(ControlClient.State want) throws InterruptedException {
            long until = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < until) {
                ControlClient.State s = states.poll(100, TimeUnit.MILLISECONDS);
                if (s == want) return;
            }
            fail("state " + want + " not reached, now " + control.state());
        }

        /** The next message of this type that passes the check; earlier ones are dropped. */
        JsonObject next(String type, Predicate<JsonObject> check) throws InterruptedException {
            long until = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < until) {
                // Polling in 100 ms steps lets the deadline be checked while no messages arrive.
                JsonObject m = inbox.poll(100, TimeUnit.MILLISECONDS);
                if (m != null && type.equals(Wire.type(m)) && check.test(m)) return m;
            }
            // fail is generic in its return type, so it can be returned here; it always throws.
            return fail("no " + type + " message");
        }

    }

    static boolean lists(JsonObject social, String list, String name) {
        // Returns true when any entry of the named list in a social message has exactly this name;
        // a missing name reads as empty.
        return Wire.objs(social, list).stream().anyMatch(o -> name.equals(Wire.str(o, "name", "")));
    }
}
