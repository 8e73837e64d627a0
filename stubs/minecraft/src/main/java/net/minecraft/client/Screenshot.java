// Stand-in of Minecraft's Screenshot: nothing is painted here, so the PNG is a blank window-sized image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    /**
     * The render target is ignored here, while Minecraft reads the screenshot pixels from it.
     */
    public static void grab(File gameDir, String name, RenderTarget target, Consumer<Component> done) {
        File f = new File(new File(gameDir, "screenshots"), name);
        try {
            f.getParentFile().mkdirs();
            var w = Minecraft.getInstance().getWindow();
            ImageIO.write(new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB), "png", f);
            done.accept(Component.translatable("screenshot.success", f.getName()));
        } catch (IOException e) {
            done.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
