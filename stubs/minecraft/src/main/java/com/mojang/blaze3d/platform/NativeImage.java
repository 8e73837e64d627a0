// Stand-in of Minecraft's NativeImage: a decoded image (PNG via ImageIO).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        return new NativeImage(img);
    }

    /**
     * The close is empty here. Minecraft's NativeImage frees its native pixel memory on close, and
     * this one holds none.
     */
    @Override
    public void close() {}
}
