// Stand-in of Minecraft's Window: a fixed 1920x1080 window with a GUI scale (0 = auto).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private int guiScale;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(0);
    }

    public long getWindow() {
        return 1L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** 0 picks the largest scale that still leaves 320x240 of GUI. */
    public void setGuiScale(int scale) {
        int max = 1;
        while (width / (max + 1) >= 320 && height / (max + 1) >= 240) max++;
        guiScale = scale <= 0 ? max : Math.min(scale, max);
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
