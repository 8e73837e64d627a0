package dev.quadafen.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Reliable ordered byte stream over one {@link UdpPeer} association. Gaps are filled from {@code SACK}
 * feedback without waiting for a timeout, holes behind the peer's highest received segment are repaired
 * once they have aged, and a dead tail is still force-resent on a conservative RTO. The window grows by
 * slow start and then a fast linear climb. In-flight segments are capped, not the user data stream.
 */
public final class Arq implements Tunnel {

    /**
     * Packet type byte; it is always the first byte of every datagram on the association.
     */
    public static final byte DATA = 10, ACK = 11, PING = 12, PONG = 13, FIN = 14;
    /**
     * Maximum payload per DATA segment. A full segment goes out as 9 + 1100 = 1109 bytes.
     */
    public static final int MSS = 1100;
    /**
     * Both limits count segments, not bytes. RECV_SEGS also caps cwnd.
     */
    static final int RECV_SEGS = 2048, MAX_INFLIGHT = 2048;
    /**
     * Limit on bytes queued but not yet given a sequence number. A write can overshoot it by less
     * than one MSS, because the check runs before each chunk is added.
     */
    static final long SEND_BUFFER = 4L * 1024 * 1024;
    /**
     * Milliseconds with nothing received before the tunnel is declared dead. Pings once a second
     * keep a healthy but quiet link under it.
     */
    static final long IDLE_TIMEOUT = 15_000;

    private final Consumer<byte[]> out;
    private final Path path;
    private final Runnable onClose;
    private final Thread timer;
    /**
     * Timestamps on the wire are milliseconds since this instant, so they fit in an int.
     */
    private final long epoch = System.currentTimeMillis();

    // ── sender ──
    private final Object lock = new Object();
    /**
     * Sequence numbers are ints that are free to wrap. They are always compared by subtraction, as
     * in a - b < 0, and never with a plain < or >.
     */
    private int sndUna, sndNxt;
    private final Map<Integer, Seg> inflight = new HashMap<>();
    /**
     * Number of inflight segments with sacked set. pump() subtracts it to get the segments still
     * in the network.
     */
    private int sackedCount;
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private long queuedBytes;
    /**
     * Both values count segments.
     */
    private double cwnd = 32, ssthresh = 1024;
    /**
     * Used until the first ACK reports the peer's real window.
     */
    private int peerRwnd = RECV_SEGS / 8;
    /**
     * -1 means no loss episode is in progress.
     */
    private int recoverySeq = -1;
    /**
     * srtt is -1 until the first RTT sample arrives. rto is in milliseconds.
     */
    private int srtt = -1, rttvar = 0, rto = 300;

    // ── receiver ──
    private int rcvNxt;
    /**
     * One past the highest sequence number seen inside the receive window.
     */
    private int rcvMax;
    private final Map<Integer, byte[]> ooo = new HashMap<>();
    private final ArrayDeque<byte[]> readable = new ArrayDeque<>();
    private int readOffset;
    private int lastAdvertised = RECV_SEGS;
    private long lastRecvAt = System.currentTimeMillis();
    private long lastSendAt;
    private boolean closed, peerFin;
    private long retransmits, segmentsSent, rtoRetx;
    private long windowDrops, dupData;

    /**
     * One sent, unacknowledged segment. xmits counts transmissions, including the first. sacked
     * means the peer holds it out of order, so it is never resent.
     */
    private static final class Seg {
        final int seq;
        final byte[] data;
        long sentAt;
        int xmits;
        boolean sacked;
        Seg(int seq, byte[] data) { this.seq = seq; this.data = data; }
    }

    /**
     * @param out sends one datagram to the peer; it is called while holding the tunnel lock, so it
     *     should not block; runtime failures are ignored and lost datagrams are repaired by the ARQ
     * @param path descriptor for metrics (relay or which direct family)
     * @param onClose runs once when the tunnel closes
     */
    public Arq(Consumer<byte[]> out, Path path, Runnable onClose) {
        this.out = out;
        this.path = path;
        this.onClose = onClose;
        this.timer = new Thread(this::timerLoop, "quadafen-arq-timer");
        timer.setDaemon(true);
        timer.start();
    }

    /**
     * Milliseconds since construction, used as the timestamp that PING and DATA carry and the peer
     * echoes back.
     */
    private int now() {
        return (int) (System.currentTimeMillis() - epoch);
    }

    /** Called for every inbound datagram. */
    public void onPacket(byte[] p) {
        if (p.length < 1) return;
        ByteBuffer b = ByteBuffer.wrap(p);
        byte type = b.get();
        synchronized (lock) {
            if (closed) return;
            // Any packet from the peer, even one of an unknown type, counts as liveness.
            lastRecvAt = System.currentTimeMillis();
            switch (type) {
                case DATA -> onData(b);
                case ACK -> onAck(b);
                case PING -> {
                    int ts = b.getInt();
                    // Echo the ping's timestamp back unchanged so the sender can take an RTT
                    // sample.
                    sendRaw(ByteBuffer.allocate(5).put(PONG).putInt(ts).array());
                }
                case PONG -> sampleRtt(b.getInt());
                case FIN -> {
                    peerFin = true;
                    // Wakes blocked readers and writers. Readers still drain buffered data before
                    // they see -1.
                    lock.notifyAll();
                }
                default -> {
                }
            }
        }
    }

    private void onData(ByteBuffer b) {
        // The 8 bytes are seq and ts. A DATA packet may have an empty payload.
        if (b.remaining() < 8) return;
        int seq = b.getInt(), ts = b.getInt();
        byte[] payload = new byte[b.remaining()];
        b.get(payload);
        // Negative means the segment was already delivered. Zero means it is the next one
        // expected.
        int ahead = seq - rcvNxt;
        // Track the highest segment seen within the receive window, so acks can tell the sender that
        // everything behind it up to rcvNxt is a hole.
        if ((seq + 1) - rcvMax > 0 && ahead < RECV_SEGS) rcvMax = seq + 1;
        if (ahead == 0) {
            deliver(payload);
            rcvNxt++;
            byte[] next;
            // Pull any run that is now contiguous. Example: rcvNxt=5 and ooo holds 6, 7 and 9.
            // Segment 5 delivers 5, 6 and 7 and leaves rcvNxt=8, with 9 still held.
            while ((next = ooo.remove(rcvNxt)) != null) {
                deliver(next);
                rcvNxt++;
            }
            lock.notifyAll();
        } else if (ahead > 0 && ahead < RECV_SEGS - readable.size()) {
            // On a duplicate, the first copy received is kept.
            ooo.putIfAbsent(seq, payload);
        } else if (ahead > 0) {
            windowDrops++;
        } else {
            dupData++;
        }
        // Every DATA is acked, including drops and duplicates. This keeps the sender's view
        // current and returns ts for RTT sampling.
        sendAck(ts);
    }

    private void deliver(byte[] payload) {
        // An empty payload still advanced rcvNxt, but it adds nothing to read.
        if (payload.length > 0) readable.add(payload);
    }

    /** Receive window: segment slots not taken by out-of-order or unread data. */
    private int rwnd() {
        return Math.max(0, RECV_SEGS - ooo.size() - readable.size());
    }

    /** Selective ack: rcvNxt plus a 64-segment bitmap of out-of-order holdings. */
    private void sendAck(int echoTs) {
        // Bit i set means segment rcvNxt+1+i is held. Example: rcvNxt=10 and 12 and 13 are held
        // gives bits 1 and 2, so sack = 0b110.
        long sack = 0;
        if (!ooo.isEmpty()) {
            for (int i = 0; i < 64; i++) if (ooo.containsKey(rcvNxt + 1 + i)) sack |= 1L << i;
        }
        // Remembered so that read() can tell when a window update is needed.
        lastAdvertised = rwnd();
        // Report rcvMax only when it is ahead of rcvNxt.
        int max = (rcvMax - rcvNxt) > 0 ? rcvMax : rcvNxt;
        // Layout: type 1 + rcvNxt 4 + sack 8 + rwnd 4 + echoTs 4 + max 4 = 25 bytes. onAck expects
        // 24 after the type.
        sendRaw(ByteBuffer.allocate(25).put(ACK).putInt(rcvNxt).putLong(sack).putInt(lastAdvertised)
                .putInt(echoTs).putInt(max).array());
    }

    private void onAck(ByteBuffer b) {
        if (b.remaining() < 24) return;
        int ackNext = b.getInt();
        long sack = b.getLong();
        int rwnd = b.getInt();
        int echo = b.getInt();
        int peerMax = b.getInt();
        // Window-update ACKs echo 0, and sampleRtt ignores that value.
        sampleRtt(echo);
        peerRwnd = rwnd;
        int acked = 0;
        // Cumulative part. Only segments still in inflight count as newly acked, so a repeated ACK
        // adds nothing.
        while (sndUna - ackNext < 0) {
            Seg s = inflight.remove(sndUna);
            if (s != null) {
                acked++;
                if (s.sacked) sackedCount--;
            }
            sndUna++;
        }
        // Becomes the highest sequence number the peer proves it has, or stays -1 if there is
        // none.
        int highest = -1;
        for (int i = 0; i < 64; i++) {
            if ((sack & (1L << i)) != 0) {
                Seg s = inflight.get(ackNext + 1 + i);
                if (s != null && !s.sacked) {
                    s.sacked = true;
                    sackedCount++;
                    acked++;
                }
                highest = ackNext + 1 + i;
            }
        }
        // the peer's receive MAX can be ahead of the bitmap edge: the holes beyond it are known too
        if (peerMax - 1 - highest > 0 && peerMax - 1 - ackNext > 0) highest = peerMax - 1;
        if (acked > 0) {
            if (cwnd < ssthresh) cwnd += acked;             // slow start: double per RTT
            else cwnd += 2.0 * acked / cwnd;                // congestion avoidance: fast linear climb
            // The peer cannot hold more than RECV_SEGS segments, so a larger window is useless.
            cwnd = Math.min(cwnd, RECV_SEGS);
        }
        // The receiver's MAX/bitmap edge proves these later segments arrived. Retransmit only when the
        // segment has aged past about one RTT, so normal reordering does not trigger resends.
        if (highest >= 0) {
            long nowMs = System.currentTimeMillis();
            // About one RTT, with a floor of 20 ms. Example: srtt=40 and rttvar=10 gives 50 ms.
            // Before the first sample, -1 + 0 gives the 20 ms floor.
            int minGap = Math.max(srtt + rttvar, 20);
            // Only segments at least 3 below highest are treated as lost, which tolerates
            // reordering by up to two segments. Example: highest=20 scans from sndUna up to 17.
            for (int seq = sndUna; highest - seq >= 3; seq++) {
                Seg s = inflight.get(seq);
                if (s == null || s.sacked || nowMs - s.sentAt < minGap) continue;
                lossEpisode();                              // ONE multiplicative decrease per episode
                transmit(s, nowMs);
                retransmits++;
            }
        }
        pump();
        lock.notifyAll();
    }

    /** Multiplicative decrease, at most once per window of data. */
    private void lossEpisode() {
        // Still inside the episode until sndUna passes the sndNxt recorded at the last decrease.
        if ((recoverySeq - sndUna) >= 0 && recoverySeq != -1) return;
        // Example: cwnd 100 gives ssthresh and cwnd of 70. Neither goes below 16.
        ssthresh = Math.max(cwnd * 0.7, 16);
        cwnd = ssthresh;
        recoverySeq = sndNxt;
    }

    private void sampleRtt(int echoTs) {
        // 0 means no timestamp. Every real stamp is sent as at least 1.
        if (echoTs <= 0) return;
        int sample = now() - echoTs;
        // Discard clock oddities and samples older than 60 s.
        if (sample < 0 || sample > 60_000) return;
        if (srtt < 0) {
            srtt = sample;
            rttvar = sample / 2;
        } else {
            // Integer smoothing with gains 1/4 for rttvar and 1/8 for srtt.
            rttvar = (3 * rttvar + Math.abs(srtt - sample)) / 4;
            srtt = (7 * srtt + sample) / 8;
        }
        // Example: srtt=100 and rttvar=20 gives 100 + 80 = 180 ms. srtt=50 and rttvar=5 gives 50 +
        // 30 = 80, which is raised to the 150 floor.
        rto = Math.max(150, Math.min(3000, srtt + Math.max(30, 4 * rttvar)));
    }

    private void sendRaw(byte[] packet) {
        // Set even if the send then fails, so a failing send also suppresses the keepalive ping.
        lastSendAt = System.currentTimeMillis();
        try {
            out.accept(packet);
        } catch (RuntimeException ignored) {
        }
    }

    /** Send (or resend) {@code s}. Caller updates sndNxt/queue bookkeeping. */
    private void transmit(Seg s, long nowMs) {
        // Ageing and RTO backoff are measured from the latest copy sent.
        s.sentAt = nowMs;
        s.xmits++;
        segmentsSent++;
        ByteBuffer b = ByteBuffer.allocate(9 + s.data.length);
        // Layout: type 1 + seq 4 + ts 4 + payload. ts is at least 1 because 0 means no timestamp.
        b.put(DATA).putInt(s.seq).putInt(Math.max(1, now())).put(s.data);
        sendRaw(b.array());
    }

    private void pump() {
        long nowMs = System.currentTimeMillis();
        // The window is at least 1, so one segment may be outstanding even when the peer
        // advertises 0.
        int window = (int) Math.min(cwnd, Math.max(1, peerRwnd));
        // Sacked segments do not count against the window. They do still occupy the MAX_INFLIGHT
        // cap until they are cumulatively acked.
        while (!queue.isEmpty() && (inflight.size() - sackedCount) < window && inflight.size() < MAX_INFLIGHT) {
            byte[] data = queue.poll();
            queuedBytes -= data.length;
            // Sequence numbers are assigned only when data leaves the queue.
            Seg s = new Seg(sndNxt++, data);
            inflight.put(s.seq, s);
            transmit(s, nowMs);
        }
    }

    /**
     * Keepalive and reliability tick: resends segments whose RTO expired, pings when nothing was sent
     * for a second, and closes the tunnel when the peer goes silent or a segment is never acknowledged.
     */
    private void timerLoop() {
        while (true) {
            try {
                // Timer granularity is 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                return;
            }
            boolean dead = false;
            synchronized (lock) {
                if (closed) return;
                long nowMs = System.currentTimeMillis();
                boolean timedOut = false;
                for (Seg s : inflight.values()) {
                    if (s.sacked) continue;
                    // Exponential backoff capped at 16 times rto. With rto 300 the limits are 300,
                    // 600, 1200, 2400, and then 4800.
                    long limit = (long) rto << Math.min(s.xmits - 1, 4);
                    if ((nowMs - s.sentAt) < limit) continue;
                    if (s.xmits > 24) {                     // segment never acknowledged: dead
                        dead = true;
                        break;
                    }
                    if (!timedOut) {
                        timedOut = true;                    // one cwnd halving per pass
                        ssthresh = Math.max(cwnd / 2, 16);
                        // cwnd never drops below 8 segments here, and ssthresh never below 16.
                        cwnd = Math.max(8, cwnd / 2);
                        recoverySeq = sndNxt;
                    }
                    transmit(s, nowMs);
                    retransmits++;
                    rtoRetx++;
                }
                if ((nowMs - lastRecvAt) > IDLE_TIMEOUT) dead = true;
                if (!dead) {
                    // Any DATA or ACK sent within the last second makes the ping unnecessary.
                    if ((nowMs - lastSendAt) > 1000) {
                        sendRaw(ByteBuffer.allocate(5).put(PING).putInt(Math.max(1, now())).array());
                    }
                    pump();                                  // in case windows opened without an ack
                }
            }
            if (dead) {
                // Runs outside the lock because close() takes the lock itself and then runs
                // onClose.
                close();
                return;
            }
        }
    }

    // ── streams ──

    private final InputStream input = new InputStream() {

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n <= 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] dst, int off, int len) throws IOException {
            if (len == 0) return 0;
            synchronized (lock) {
                // Blocks until there is data, the peer has sent FIN, or the tunnel is closed
                // locally.
                while (readable.isEmpty() && !peerFin && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted");
                    }
                }
                // End of stream is reported only after all buffered data has been read.
                if (readable.isEmpty()) return -1;
                int total = 0;
                while (total < len && !readable.isEmpty()) {
                    byte[] head = readable.peek();
                    // readOffset marks how far the head chunk has been consumed.
                    int n = Math.min(len - total, head.length - readOffset);
                    System.arraycopy(head, readOffset, dst, off + total, n);
                    total += n;
                    readOffset += n;
                    if (readOffset == head.length) {
                        readable.poll();
                        readOffset = 0;
                    }
                }
                // window update if we had advertised near-zero and we are draining again
                if (lastAdvertised < 512 && rwnd() > RECV_SEGS / 2) sendAck(0);
                return total;
            }
        }

        @Override
        public int available() {
            synchronized (lock) {
                int n = 0;
                for (byte[] b : readable) n += b.length;
                // Exclude the part of the head chunk that has already been read.
                return n - readOffset;
            }
        }
    };

    private final OutputStream output = new OutputStream() {

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] src, int off, int len) throws IOException {
            synchronized (lock) {
                int pos = 0;
                while (pos < len) {
                    // The timed wait also rechecks closed. onAck's notifyAll wakes it sooner once
                    // pump() drains the queue.
                    while (queuedBytes >= SEND_BUFFER && !closed) {       // backpressure
                        try {
                            lock.wait(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("interrupted");
                        }
                    }
                    // After the peer's FIN, writes fail even when there is buffer room.
                    if (closed || peerFin) throw new IOException("tunnel closed");
                    // Each chunk becomes one segment. Example: 2500 bytes become 1100, 1100 and
                    // 300.
                    int n = Math.min(MSS, len - pos);
                    byte[] chunk = new byte[n];
                    System.arraycopy(src, off + pos, chunk, 0, n);
                    queue.add(chunk);
                    queuedBytes += n;
                    pos += n;
                }
                // Sends what the window allows now. The rest leaves as ACKs arrive or on the timer
                // tick.
                pump();
            }
        }
    };

    @Override
    public InputStream in() {
        return input;
    }

    @Override
    public OutputStream out() {
        return output;
    }

    @Override
    public Path path() {
        return path;
    }

    @Override
    public int rttMillis() {
        synchronized (lock) {
            // -1 until the first RTT sample.
            return srtt;
        }
    }

    /** Retransmissions so far. */
    public long retransmits() {
        synchronized (lock) {
            return retransmits;
        }
    }

    public String stats() {
        synchronized (lock) {
            return "rto " + rtoRetx + ", windowDrops " + windowDrops + ", dup " + dupData
                    + ", cwnd " + (int) cwnd + ", srtt " + srtt + ", rto " + rto;
        }
    }

    /** Total DATA segments this tunnel has put on the wire (retransmissions included). */
    public long segmentsSent() {
        synchronized (lock) {
            return segmentsSent;
        }
    }

    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    /**
     * Blocks until everything written to {@code out()} has been acknowledged by the peer.
     *
     * @return true once fully acknowledged, false on timeout/dead tunnel
     */
    public boolean drain(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (!closed && (!queue.isEmpty() || !inflight.isEmpty())) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    // The wait is capped at 50 ms so the deadline is rechecked regularly.
                    lock.wait(Math.min(left, 50));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return queue.isEmpty() && inflight.isEmpty();
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (closed) return;
            // FIN is never acknowledged. It is sent three times so a single lost datagram does not
            // leave the peer waiting out its idle timeout.
            for (int i = 0; i < 3; i++) sendRaw(new byte[]{FIN});
            closed = true;
            queue.clear();
            for (Iterator<Seg> it = inflight.values().iterator(); it.hasNext(); ) {
                it.next();
                it.remove();
            }
            lock.notifyAll();
        }
        timer.interrupt();
        // Runs once, outside the tunnel lock, because the closed flag guards re-entry.
        if (onClose != null) onClose.run();
    }
}
