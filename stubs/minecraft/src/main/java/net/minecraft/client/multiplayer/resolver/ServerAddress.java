// Stand-in of Minecraft's ServerAddress: host and port.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
