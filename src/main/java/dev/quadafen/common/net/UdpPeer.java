package dev.quadafen.common.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One UDP socket for a session: gathers its candidates (route lookups and STUN), punches a path to
 * the peer's candidates, then carries an {@link Arq} over it.
 *
 * <p>Every packet but STUN is sealed with AES-GCM under a key derived from the session key:
 * {@code role u8 | counter u64 | ciphertext+tag}. The role byte keeps both sides' nonces apart and
 * refuses a side's own packets reflected back. Plaintext starts with a type byte: a probe, a probe
 * answer, or an Arq packet (10-14).
 */
public final class UdpPeer {

    /** A confirmed two-way association. */
    public static final class Punched {
        private final InetSocketAddress remote;
        private final Tunnel.Path path;

        private Punched(InetSocketAddress remote, Tunnel.Path path) {
            this.remote = remote;
            this.path = path;
        }
    }

    private static final byte PROBE = 0x50, PROBE_ACK = 0x51;
    private static final byte HOST = 'H', GUEST = 'G';
    private static final int HEADER = 9, TAG = 16;
    private static final int STUN_COOKIE = 0x2112A442;

    private final DatagramSocket socket;
    private final SecretKeySpec aes;
    private final Cipher seal, open;
    private final byte me, them;
    private long counter;
    /** Sent in our probes; an answer must echo it. */
    private final byte[] probeId = new byte[8];
    private final Thread receiver;

    private final Object lock = new Object();
    private final List<Stun> stunRequests = new ArrayList<>();
    private volatile List<Candidate> remote = List.of();
    private Punched punched;
    /** Where the peer's last valid probe came from. */
    private InetSocketAddress heard;
    private volatile Arq arq;
    private volatile boolean closed;

    private static final class Stun {
        final byte[] txid = new byte[12];
        final InetSocketAddress server;
        InetSocketAddress mapped;

        Stun(InetSocketAddress server, SecureRandom random) {
            this.server = server;
            random.nextBytes(txid);
        }
    }

    public UdpPeer(byte[] key, boolean host) throws IOException {
        me = host ? HOST : GUEST;
        them = host ? GUEST : HOST;
        SecureRandom random = new SecureRandom();
        random.nextBytes(probeId);
        counter = random.nextLong();
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update("quadafen-udp".getBytes(StandardCharsets.US_ASCII));
            aes = new SecretKeySpec(d.digest(key), "AES");
            seal = Cipher.getInstance("AES/GCM/NoPadding");
            open = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IOException("no AES-GCM", e);
        }
        socket = new DatagramSocket(0);
        receiver = new Thread(this::receiveLoop, "quadafen-udp");
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * For each STUN server: the local address on the route to it (the route is looked up by
     * connecting a socket, nothing is sent) with this socket's port, and the address the server
     * reports back.
     */
    public List<Candidate> gather(List<InetSocketAddress> stun, long timeoutMs) {
        List<Candidate> out = new ArrayList<>();
        List<Stun> asks = new ArrayList<>();
        SecureRandom random = new SecureRandom();
        for (InetSocketAddress server : stun) {
            if (server.isUnresolved()) continue;
            try (DatagramSocket route = new DatagramSocket()) {
                route.connect(server);
                InetAddress local = route.getLocalAddress();
                if (!local.isAnyLocalAddress()) {
                    Candidate.Kind kind = local instanceof Inet6Address ? Candidate.Kind.V6 : Candidate.Kind.LAN;
                    add(out, new Candidate(kind, new InetSocketAddress(local, socket.getLocalPort())));
                }
            } catch (IOException ignored) {
                continue;
            }
            asks.add(new Stun(server, random));
        }
        synchronized (lock) {
            stunRequests.addAll(asks);
        }
        long end = System.currentTimeMillis() + timeoutMs;
        while (!closed) {
            boolean waiting = false;
            for (Stun s : asks) {
                if (mapped(s) != null) continue;
                waiting = true;
                // Binding request: type 1, no attributes, the magic cookie, the transaction id.
                byte[] req = ByteBuffer.allocate(20).putShort((short) 1).putShort((short) 0)
                        .putInt(STUN_COOKIE).put(s.txid).array();
                try {
                    socket.send(new DatagramPacket(req, req.length, s.server));
                } catch (IOException ignored) {
                }
            }
            long left = end - System.currentTimeMillis();
            if (!waiting || left <= 0) break;
            synchronized (lock) {
                try {
                    lock.wait(Math.min(left, 250));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        synchronized (lock) {
            stunRequests.removeAll(asks);
        }
        for (Stun s : asks) {
            InetSocketAddress m = mapped(s);
            if (m != null) add(out, new Candidate(Candidate.Kind.SRFLX, m));
        }
        return out;
    }

    private InetSocketAddress mapped(Stun s) {
        synchronized (lock) {
            return s.mapped;
        }
    }

    private static void add(List<Candidate> list, Candidate c) {
        for (Candidate x : list) if (x.address().equals(c.address())) return;
        list.add(c);
    }

    /**
     * Probes the peer's candidates until one answers a probe.
     *
     * @return the association, or null on timeout or close
     */
    public Punched punch(List<Candidate> candidates, long timeoutMs) {
        remote = List.copyOf(candidates);
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] probe = ByteBuffer.allocate(9).put(PROBE).put(probeId).array();
        while (!closed) {
            synchronized (lock) {
                if (punched != null || arq != null) return punched;
            }
            for (Candidate c : candidates) send(c.address(), probe);
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            synchronized (lock) {
                try {
                    if (punched == null && arq == null) lock.wait(Math.min(left, 100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        synchronized (lock) {
            return closed ? null : punched;
        }
    }

    /**
     * The tunnel over the punched path. The guest may not have seen its own probe answered when the
     * host decides direct; the host's probe reaching it is then the path.
     *
     * @return the tunnel, or null when no path is known
     */
    public Arq arq() {
        synchronized (lock) {
            if (arq != null || closed) return arq;
            InetSocketAddress to = punched != null ? punched.remote : heard;
            if (to == null) return null;
            Tunnel.Path path = punched != null ? punched.path : pathOf(to);
            arq = new Arq(p -> send(to, p), path, this::close);
            lock.notifyAll();
            return arq;
        }
    }

    private Tunnel.Path pathOf(InetSocketAddress a) {
        for (Candidate c : remote) {
            if (c.address().equals(a)) return Tunnel.Path.valueOf(c.kind().name());
        }
        // An address the peer did not list was mapped by a NAT on the way.
        return Tunnel.Path.SRFLX;
    }

    public void close() {
        Arq a;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            a = arq;
            lock.notifyAll();
        }
        if (a != null) a.close();
        socket.close();
        receiver.interrupt();
    }

    /** Seals and sends; failures are dropped, the Arq repairs losses. */
    private void send(InetSocketAddress to, byte[] plain) {
        try {
            byte[] pkt = new byte[HEADER + plain.length + TAG];
            synchronized (seal) {
                long n = counter++;
                pkt[0] = me;
                ByteBuffer.wrap(pkt, 1, 8).putLong(n);
                seal.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(TAG * 8, nonce(me, n)));
                seal.doFinal(plain, 0, plain.length, pkt, HEADER);
            }
            socket.send(new DatagramPacket(pkt, pkt.length, to));
        } catch (IOException | GeneralSecurityException ignored) {
        }
    }

    private static byte[] nonce(byte role, long n) {
        return ByteBuffer.allocate(12).put(role).put(new byte[3]).putLong(n).array();
    }

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        while (!closed) {
            dp.setLength(buf.length);
            try {
                socket.receive(dp);
            } catch (IOException e) {
                if (socket.isClosed()) return;
                continue;
            }
            InetSocketAddress from = (InetSocketAddress) dp.getSocketAddress();
            int len = dp.getLength();
            if (len >= 20 && buf[0] == 0x01 && buf[1] == 0x01) {
                onStun(buf, len);
                continue;
            }
            byte[] p = unseal(buf, len);
            if (p == null || p.length == 0) continue;
            if (p[0] == PROBE && p.length == 9) {
                p[0] = PROBE_ACK;
                send(from, p);
                synchronized (lock) {
                    heard = from;
                    lock.notifyAll();
                }
            } else if (p[0] == PROBE_ACK && p.length == 9) {
                if (!Arrays.equals(p, 1, 9, probeId, 0, 8)) continue;
                synchronized (lock) {
                    if (punched == null) punched = new Punched(from, pathOf(from));
                    lock.notifyAll();
                }
            } else {
                Arq a = arq;
                if (a == null) continue;
                try {
                    a.onPacket(p);
                } catch (RuntimeException ignored) {
                    // a truncated packet
                }
            }
        }
    }

    private byte[] unseal(byte[] d, int len) {
        if (len < HEADER + TAG || d[0] != them) return null;
        long n = ByteBuffer.wrap(d, 1, 8).getLong();
        try {
            open.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(TAG * 8, nonce(them, n)));
            return open.doFinal(d, HEADER, len - HEADER);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Binding success answer: picks out XOR-MAPPED-ADDRESS (RFC 5389). */
    private void onStun(byte[] d, int len) {
        ByteBuffer b = ByteBuffer.wrap(d, 0, len);
        b.position(2);
        int end = Math.min(len, 20 + (b.getShort() & 0xFFFF));
        if (b.getInt() != STUN_COOKIE) return;
        byte[] txid = Arrays.copyOfRange(d, 8, 20);
        Stun ask = null;
        synchronized (lock) {
            for (Stun s : stunRequests) if (Arrays.equals(s.txid, txid)) ask = s;
        }
        if (ask == null) return;
        int pos = 20;
        while (pos + 4 <= end) {
            int type = b.getShort(pos) & 0xFFFF, alen = b.getShort(pos + 2) & 0xFFFF;
            int v = pos + 4;
            if (v + alen > end) return;
            if (type == 0x0020 && alen >= 8) {
                int port = (b.getShort(v + 2) & 0xFFFF) ^ (STUN_COOKIE >>> 16);
                int size = d[v + 1] == 0x02 ? 16 : 4;
                if (alen < 4 + size) return;
                // The address is XORed with the cookie, then (IPv6) the transaction id.
                byte[] mask = ByteBuffer.allocate(16).putInt(STUN_COOKIE).put(txid).array();
                byte[] ip = new byte[size];
                for (int i = 0; i < size; i++) ip[i] = (byte) (d[v + 4 + i] ^ mask[i]);
                try {
                    InetSocketAddress m = new InetSocketAddress(InetAddress.getByAddress(ip), port);
                    synchronized (lock) {
                        ask.mapped = m;
                        lock.notifyAll();
                    }
                } catch (IOException ignored) {
                }
                return;
            }
            pos = v + ((alen + 3) & ~3);
        }
    }
}
