// Stand-in of Minecraft's PauseScreen: the game menu with vanilla's buttons (keys the mod looks for).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showMenu;

    public PauseScreen(boolean showMenu) {
        super(Component.translatable(showMenu ? "menu.game" : "menu.paused"));
        this.showMenu = showMenu;
    }

    @Override
    protected void init() {
        if (!showMenu) return;
        int x = width / 2 - 102, y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> minecraft.setScreen(null))
                .bounds(x, y, 204, 20).build());
        // Does nothing when pressed, unlike Minecraft, which opens the options screen; the LAN
        // button likewise opens nothing.
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {})
                .bounds(x, y + 24, 98, 20).build());
        if (minecraft.hasSingleplayerServer() && !minecraft.getSingleplayerServer().isPublished())
            addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"), b -> {})
                    .bounds(x + 106, y + 24, 98, 20).build());
        Component quit = Component.translatable(minecraft.isLocalServer() ? "menu.returnToMenu" : "menu.disconnect");
        addRenderableWidget(Button.builder(quit, b -> {
            b.active = false;
            minecraft.disconnect();
        }).bounds(x, y + 48, 204, 20).build());
    }
}
