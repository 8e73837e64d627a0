package dev.quadafen.common.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * A byte stream to the peer's game, either direct over UDP ({@link Arq}) or through the relay.
 */
public interface Tunnel {

    /** How a tunnel reaches the peer: the direct families of {@link Candidate.Kind}, or the relay. */
    enum Path {
        LAN, V6, SRFLX, RELAY;

        /** Lower-case id used by {@code path_<id>} sprites and {@code quadafen.path.<id>} keys. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    InputStream in();

    OutputStream out();

    Path path();

    /** Round-trip time in milliseconds, -1 when unknown. */
    int rttMillis();

    /** Idempotent; throws nothing checked. */
    void close();
}
