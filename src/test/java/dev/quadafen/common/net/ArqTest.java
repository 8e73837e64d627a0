/*
 * Checks that Arq delivers a 512 KiB stream unchanged when a forwarder between two UDP sockets
 * drops about one datagram in ten. Each Arq sends its packets to the forwarder's socket, which
 * passes them on to the other end. Pump threads read each end's socket and hand each datagram to
 * that end's Arq through onPacket. A writer thread writes the data to the sender's output stream
 * while the test reads the same number of bytes from the receiver's input stream, with 30 seconds
 * allowed.
 */
package dev.quadafen.common.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ArqTest {

    private static final InetAddress LOOP = InetAddress.getLoopbackAddress();

    /** Feeds every datagram the socket receives into the tunnel. */
    private static void pump(DatagramSocket s, Arq arq) {
        Thread t = new Thread(() -> {
            // The buffer is reused for every datagram; a datagram longer than 2048 bytes would be
            // cut short by receive.
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    // The payload is copied at its received length because buf is overwritten by
                    // the next receive.
                    arq.onPacket(Arrays.copyOf(buf, p.getLength()));
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon threads do not keep the JVM alive after the test.
        t.setDaemon(true);
        t.start();
    }

    private static void send(DatagramSocket s, SocketAddress to, byte[] b) {
        try {
            s.send(new DatagramPacket(b, b.length, to));
        } catch (Exception ignored) {
        }
    }

    @Test
    void deliversStreamIntactOverLossyLink() throws Exception {
        try (DatagramSocket a = new DatagramSocket(0, LOOP);
             DatagramSocket b = new DatagramSocket(0, LOOP);
             DatagramSocket link = new DatagramSocket(0, LOOP)) {
            // The link drops 10% of datagrams each way and forwards the rest to the other end.
            Thread forwarder = new Thread(() -> {
                // The fixed seed fixes the sequence of drop decisions, though timing decides which
                // datagram meets each one.
                Random loss = new Random(7);
                byte[] buf = new byte[2048];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        link.receive(p);
                        // nextInt(100) is below 10 for 10 of its 100 values, so about 10% of
                        // datagrams are dropped.
                        if (loss.nextInt(100) < 10) continue;
                        // All sockets share the loopback address, so the source port alone tells
                        // which end sent the datagram.
                        boolean fromA = p.getPort() == a.getLocalPort();
                        send(link, fromA ? b.getLocalSocketAddress() : a.getLocalSocketAddress(),
                                Arrays.copyOf(buf, p.getLength()));
                    }
                } catch (Exception ignored) {
                }
            });
            forwarder.setDaemon(true);
            forwarder.start();

            SocketAddress via = link.getLocalSocketAddress();
            Arq sender = new Arq(pkt -> send(a, via, pkt), Tunnel.Path.LAN, null);
            Arq receiver = new Arq(pkt -> send(b, via, pkt), Tunnel.Path.LAN, null);
            pump(a, sender);
            pump(b, receiver);

            // 512 << 10 is 524,288 bytes.
            byte[] data = new byte[512 << 10];
            new Random(1).nextBytes(data);
            // The preemptive timeout runs the block on another thread and aborts it after 30
            // seconds instead of waiting for a hung read.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                // The write runs on its own thread so that the read below proceeds at the same
                // time.
                Thread writer = new Thread(() -> {
                    try {
                        sender.out().write(data);
                    } catch (Exception ignored) {
                    }
                });
                writer.start();
                // readNBytes blocks until every byte arrives or the stream ends; a short result
                // fails the array comparison.
                byte[] got = receiver.in().readNBytes(data.length);
                assertArrayEquals(data, got);
                writer.join();
            });
            sender.close();
            receiver.close();
        }
    }
}
