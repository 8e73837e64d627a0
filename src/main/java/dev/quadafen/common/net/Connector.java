package dev.quadafen.common.net;

import com.google.gson.JsonObject;

import dev.quadafen.common.Wire;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;

/**
 * Client-side path decision: exchange candidates with the peer, try hole punching, fall back to
 * the relay leg. The signalling transport is injected so the logic is shared.
 *
 * <p>The host punches and reports the result; the guest punches alongside and follows the host's
 * decision. Direct is used only when the association works; otherwise the relay carries the session.
 */
public final class Connector {

    /** Where establishment is, for progress reporting. */
    public enum Step {
        GATHER, EXCHANGE, PUNCH, RELAY, DONE, FAILED
    }

    /** Signalling hooks. */
    public interface Signal {
        void sendCandidates(List<Candidate> mine, boolean relayOnly);

        void sendDecision(boolean direct);
    }

    public record Settings(String session, String relayToken, byte[] key, boolean host,
                           List<InetSocketAddress> stun, String serverHost, int serverPort,
                           String fingerprint, boolean forceRelay) {
    }

    private record Remote(List<Candidate> candidates, boolean relayOnly) {
    }

    /** Timing knobs in milliseconds. */
    public static long gatherMs = 1500, candidateWaitMs = 10_000, punchMs = 6_000, decisionWaitMs = 15_000;

    private final Settings s;
    private final Signal signal;
    private final CompletableFuture<Remote> remote = new CompletableFuture<>();
    private final CompletableFuture<Boolean> decision = new CompletableFuture<>();
    private volatile UdpPeer peer;
    private volatile boolean cancelled;

    public Connector(Settings s, Signal signal) {
        this.s = s;
        this.signal = signal;
    }

    /** Call when the signalling transport delivers the peer's candidate list. */
    public void onRemoteCandidates(List<Candidate> candidates, boolean relayOnly) {
        // Only the first call counts. Later completions, including the one from cancel(), are
        // ignored.
        remote.complete(new Remote(candidates, relayOnly));
    }

    /** Call on the guest when the host's punch result arrives. */
    public void onDecision(boolean direct) {
        decision.complete(direct);
    }

    /** Abort an in-flight establishment. */
    public void cancel() {
        // Completing both futures releases establish() at once instead of after its timeouts.
        cancelled = true;
        UdpPeer p = peer;
        if (p != null) p.close();
        remote.complete(new Remote(List.of(), true));
        decision.complete(false);
    }

    /** Run the full decision and return a working tunnel (throws when even the relay is down). */
    public Tunnel establish(Consumer<Step> progress) throws IOException {
        try {
            Tunnel t = s.forceRelay() ? null : tryDirect(progress);
            // A cancel makes tryDirect return null, and that must not fall through to the relay.
            if (cancelled) throw new IOException("cancelled");
            if (t == null) {
                if (s.forceRelay()) {
                    // The peer still gets a relay-only list and, from the host, a negative
                    // decision, so it does not wait out its timeouts.
                    signal.sendCandidates(List.of(), true);
                    if (s.host()) signal.sendDecision(false);
                }
                progress.accept(Step.RELAY);
                t = relay(s);
            }
            progress.accept(Step.DONE);
            return t;
        } catch (IOException e) {
            progress.accept(Step.FAILED);
            throw e;
        }
    }

    private Tunnel tryDirect(Consumer<Step> progress) throws IOException {
        progress.accept(Step.GATHER);
        UdpPeer p = new UdpPeer(s.key(), s.host());
        peer = p;
        List<Candidate> mine = p.gather(s.stun(), gatherMs);
        signal.sendCandidates(mine, false);

        progress.accept(Step.EXCHANGE);
        Remote r = await(remote, candidateWaitMs);
        // Whatever the reason, the host still reports its decision so the guest is not left
        // waiting for decisionWaitMs.
        if (cancelled || r == null || r.relayOnly() || r.candidates().isEmpty()) {
            if (s.host()) signal.sendDecision(false);
            p.close();
            return null;
        }

        progress.accept(Step.PUNCH);
        if (s.host()) {
            // always report the decision; direct counts only once the association works
            UdpPeer.Punched punched = p.punch(r.candidates(), punchMs);
            signal.sendDecision(punched != null);
            if (punched == null) {
                p.close();
                return null;
            }
            return p.arq();
        }
        // Guest: punch in the background while waiting for the host's decision.
        Thread puncher = new Thread(() -> p.punch(r.candidates(), decisionWaitMs), "quadafen-punch");
        puncher.setDaemon(true);
        puncher.start();
        // Null on timeout or cancel, which leads to the relay.
        Boolean direct = await(decision, decisionWaitMs);
        if (Boolean.TRUE.equals(direct)) {
            Arq a = p.arq();
            if (a != null) return a;
        }
        p.close();
        return null;
    }

    /**
     * Any failure, including a timeout, is returned as null.
     */
    private static <T> T await(CompletableFuture<T> f, long ms) {
        try {
            return f.get(ms, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Delay before the single post-failure relay retry. */
    public static long relayRetryMs = 1000;

    /**
     * Open one relay leg, retrying once after a short random delay. Timeouts and a busy relay are not
     * retried.
     */
    public static Tunnel relay(Settings s) throws IOException {
        try {
            return relayOnce(s);
        } catch (IOException first) {
            // Timeouts and a busy relay are rethrown without a retry.
            if (first instanceof SocketTimeoutException
                    || String.valueOf(first.getMessage()).startsWith("relay_busy")) throw first;
            try {
                // The delay is uniform between one and two times relayRetryMs, for example 1000 to
                // 2000 ms, which spreads out simultaneous retries.
                Thread.sleep(relayRetryMs + (long) (Math.random() * relayRetryMs));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw first;
            }
            try {
                return relayOnce(s);
            } catch (IOException second) {
                // The caller sees both failures.
                second.addSuppressed(first);
                throw second;
            }
        }
    }

    private static Tunnel relayOnce(Settings s) throws IOException {
        SSLSocket socket = Tls.connect(s.serverHost(), s.serverPort(), s.fingerprint(), 8000);
        try {
            JsonObject hello = Wire.msg("relay");
            hello.addProperty("session", s.session());
            hello.addProperty("relay", s.relayToken());
            hello.addProperty("role", s.host() ? "host" : "guest");
            Wire.write(socket.getOutputStream(), hello);
            // Time allowed for the server's reply to the hello.
            socket.setSoTimeout(25_000);
            JsonObject ok = Wire.read(socket.getInputStream());
            if (ok != null && "error".equals(Wire.type(ok))) {
                // the server's reason is passed on as "relay_<reason>"
                throw new IOException("relay_" + Wire.str(ok, "reason", "refused"));
            }
            if (ok == null || !"relay_ok".equals(Wire.type(ok))) throw new IOException("relay refused");
            // The timeout is cleared for streaming, so relay reads block until data arrives or the
            // socket closes.
            socket.setSoTimeout(0);
            return new StreamTunnel(socket, socket.getInputStream(), socket.getOutputStream(), Tunnel.Path.RELAY);
        } catch (IOException e) {
            // Any failure before hand-off closes the socket here.
            socket.close();
            throw e;
        }
    }
}
