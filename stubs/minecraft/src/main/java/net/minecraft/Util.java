// Stand-in of Minecraft's Util: the platform's file opener only logs the path (no desktop here).
package net.minecraft;

import com.mojang.logging.LogUtils;

import java.io.File;

import org.slf4j.Logger;

public final class Util {
    private static final Logger LOG = LogUtils.getLogger();

    private Util() {}

    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openFile(File f) {
            LOG.info("Opening file {}", f.getAbsolutePath());
        }
    }
}
