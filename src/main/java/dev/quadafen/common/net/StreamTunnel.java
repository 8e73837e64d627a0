package dev.quadafen.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A tunnel over a plain byte stream, such as a relay leg: the socket's own streams, closed with it.
 */
public final class StreamTunnel implements Tunnel {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Path path;

    public StreamTunnel(Socket socket, InputStream in, OutputStream out, Path path) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.path = path;
    }

    @Override
    public InputStream in() {
        return in;
    }

    @Override
    public OutputStream out() {
        return out;
    }

    @Override
    public Path path() {
        return path;
    }

    @Override
    public int rttMillis() {
        // The relay gives no round-trip measurement.
        return -1;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
