/*
 * Checks that UdpPeer hole punching links only peers that share a key: the stranger's key differs
 * from the host's, and the guest's matches it.
 */
package dev.quadafen.common.net;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DirectTunnelTest {

    private static final InetAddress LOOP = InetAddress.getLoopbackAddress();

    /** Probes are sealed with the session key: a peer holding another key is never answered, one holding it is. */
    @Test
    void probesAreAnsweredOnlyUnderTheSessionKey() throws Exception {
        try (DatagramSocket stun = new DatagramSocket(0, LOOP)) {
            // Nothing ever reads this socket, so no STUN reply comes back to gather.
            List<InetSocketAddress> servers = List.of((InetSocketAddress) stun.getLocalSocketAddress());
            UdpPeer host = new UdpPeer(new byte[]{1}, true);
            UdpPeer stranger = new UdpPeer(new byte[]{2}, false);
            UdpPeer guest = new UdpPeer(new byte[]{1}, false);
            try {
                List<Candidate> hostAt = host.gather(servers, 50);
                // The other side punches at the same time, so both peers send probes within the
                // same window.
                CompletableFuture.runAsync(() -> stranger.punch(hostAt, 600));
                // A null result means the host made no link with the stranger within the 600
                // allowed.
                assertNull(host.punch(stranger.gather(servers, 50), 600));
                CompletableFuture.runAsync(() -> guest.punch(hostAt, 3000));
                assertNotNull(host.punch(guest.gather(servers, 50), 3000));
            } finally {
                host.close();
                stranger.close();
                guest.close();
            }
        }
    }
}
