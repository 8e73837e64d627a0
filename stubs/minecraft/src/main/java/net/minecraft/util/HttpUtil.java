// Stand-in of Minecraft's HttpUtil: a free local TCP port.
package net.minecraft.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class HttpUtil {
    private HttpUtil() {}

    public static int getAvailablePort() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}
