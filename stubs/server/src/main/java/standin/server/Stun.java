// Stand-in of the Quadafen server's STUN responder: answers binding requests with the sender's address (RFC 5389).
package standin.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;

final class Stun {
    private static final int COOKIE = 0x2112A442;
    private static final int XOR_MAPPED_ADDRESS = 0x0020;

    private Stun() {}

    static void start(DatagramSocket socket) {
        Thread t = new Thread(() -> serve(socket), "stun");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(DatagramSocket socket) {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] answer = answer(ByteBuffer.wrap(buf, 0, p.getLength()), p.getAddress(), p.getPort());
                if (answer != null) socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** A binding success carrying XOR-MAPPED-ADDRESS, or null when the datagram is no binding request. */
    static byte[] answer(ByteBuffer req, InetAddress from, int port) {
        if (req.remaining() < 20 || req.getShort(0) != 0x0001 || req.getInt(4) != COOKIE) return null;
        byte[] tx = new byte[12];
        req.get(8, tx);
        byte[] ip = from.getAddress();
        byte[] mask = ByteBuffer.allocate(16).putInt(COOKIE).put(tx).array();
        for (int i = 0; i < ip.length; i++) ip[i] ^= mask[i];
        ByteBuffer b = ByteBuffer.allocate(20 + 8 + ip.length);
        b.putShort((short) 0x0101).putShort((short) (4 + 4 + ip.length)).putInt(COOKIE).put(tx);
        b.putShort((short) XOR_MAPPED_ADDRESS).putShort((short) (4 + ip.length));
        b.put((byte) 0).put((byte) (from instanceof Inet4Address ? 1 : 2));
        b.putShort((short) (port ^ (COOKIE >>> 16))).put(ip);
        return b.array();
    }
}
