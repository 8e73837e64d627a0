package dev.quadafen.common.net;

import com.google.gson.JsonObject;

import dev.quadafen.common.Wire;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * A UDP endpoint a peer believes it can be reached at, exchanged as JSON during signalling.
 */
public record Candidate(Kind kind, InetSocketAddress address) {

    public enum Kind {
        /** local network address */
        LAN,
        /** IPv6 address */
        V6,
        /** public address as observed by the STUN server */
        SRFLX
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // Kind is lower case on the wire. fromJson upper-cases it back.
        o.addProperty("kind", kind.name().toLowerCase(Locale.ROOT));
        o.addProperty("ip", address.getAddress().getHostAddress());
        o.addProperty("port", address.getPort());
        return o;
    }

    /** @return the candidate, or null for malformed/unknown entries */
    public static Candidate fromJson(JsonObject o) {
        try {
            // A missing kind defaults to srflx. An unknown kind throws and becomes null.
            Kind kind = Kind.valueOf(Wire.str(o, "kind", "srflx").toUpperCase(Locale.ROOT));
            // A host name rather than an address literal would trigger a DNS lookup.
            InetAddress ip = InetAddress.getByName(Wire.str(o, "ip", ""));
            int port = Wire.num(o, "port", 0);
            // The default of 0 rejects entries that have no port.
            if (port <= 0 || port > 65535) return null;
            return new Candidate(kind, new InetSocketAddress(ip, port));
        } catch (Exception ignored) {
            return null;
        }
    }

    public boolean isV6() {
        return address.getAddress() instanceof Inet6Address;
    }

    @Override
    public String toString() {
        return kind.name().toLowerCase(Locale.ROOT) + ":" + address.getAddress().getHostAddress()
                + ":" + address.getPort();
    }
}
