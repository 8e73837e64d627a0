package dev.quadafen.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Bidirectionally copies one local TCP socket and one {@link Tunnel}. Either side ending tears down
 * both, the local side within 2 s of the tunnel's end, so half-dead pairs cannot linger. Tracks bytes
 * moved in each direction.
 */
public final class PipeBridge {

    /**
     * Read once into a local variable before use, so a concurrent reset to null is harmless.
     */
    public static volatile Consumer<String> debug;

    private final Socket local;
    private final Tunnel tunnel;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final CountDownLatch localEnded = new CountDownLatch(1);

    /** bytes local->remote / remote->local */
    public final AtomicLong up = new AtomicLong(), down = new AtomicLong();

    private PipeBridge(Socket local, Tunnel tunnel, Runnable onClose) {
        this.local = local;
        this.tunnel = tunnel;
        this.onClose = onClose;
    }

    /** Start shuttling; daemon threads named {@code quadafen-<name>-up/down}. */
    public static PipeBridge start(Socket local, Tunnel tunnel, String name, Runnable onClose) throws IOException {
        // Every chunk is flushed immediately, so batching small writes would only add delay.
        local.setTcpNoDelay(true);
        PipeBridge b = new PipeBridge(local, tunnel, onClose);
        // Obtained before the threads start, so a failure is thrown from start() to the caller.
        InputStream localIn = local.getInputStream();
        OutputStream localOut = local.getOutputStream();
        Thread up = new Thread(() -> b.copy(localIn, tunnel.out(), b.up), "quadafen-" + name + "-up");
        Thread down = new Thread(() -> b.copy(tunnel.in(), localOut, b.down), "quadafen-" + name + "-down");
        up.setDaemon(true);
        down.setDaemon(true);
        up.start();
        down.start();
        return b;
    }

    private void copy(InputStream in, OutputStream out, AtomicLong count) {
        byte[] buf = new byte[16 * 1024];
        boolean toTunnel = out == tunnel.out();
        // Set once the tunnel refused a write: the local side is then only read out, so it is not reset
        // while it still reads what the tunnel brought last.
        boolean sink = false;
        int n;
        try {
            while ((n = in.read(buf)) >= 0) {
                // Zero-length reads are skipped, so nothing empty is written.
                if (n == 0 || sink) continue;
                try {
                    out.write(buf, 0, n);
                    out.flush();
                } catch (IOException e) {
                    if (!toTunnel) throw e;
                    sink = true;
                    continue;
                }
                // Counted only after the write succeeded.
                count.addAndGet(n);
            }
            // The local side ended: what it wrote last (a kick's reason) reaches the peer before the tunnel closes.
            if (tunnel instanceof Arq a && toTunnel) a.drain(2000);
        } catch (IOException e) {
            Consumer<String> d = debug;
            if (d != null) d.accept(Thread.currentThread().getName() + " ended: " + e);
        } finally {
            if (toTunnel) localEnded.countDown();
            else endLocal();
            // Either direction ending closes both. The other thread's blocked read or write then
            // fails and it exits.
            close();
        }
    }

    /** The tunnel ended: the local side reads what it brought last (a kick's reason) and ends by itself, within 2 s. */
    private void endLocal() {
        try {
            local.shutdownOutput();
            localEnded.await(2, TimeUnit.SECONDS);
        } catch (IOException e) {
            // already closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    public void close() {
        // Both copy threads call close(), and the CAS makes teardown and onClose run only once.
        if (!closed.compareAndSet(false, true)) return;
        try {
            local.close();
        } catch (IOException ignored) {
        }
        tunnel.close();
        Consumer<String> d = debug;
        if (d != null) {
            d.accept("bridge closed (" + tunnel.path().id() + "): up " + up.get()
                    + " B, down " + down.get() + " B");
        }
        if (onClose != null) onClose.run();
    }
}
