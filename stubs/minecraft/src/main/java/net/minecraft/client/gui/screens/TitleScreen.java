// Stand-in of Minecraft's TitleScreen: the main menu with vanilla's buttons (keys the mod looks for).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100, y = height / 4 + 48;
        // Singleplayer, multiplayer and options do nothing when pressed, unlike Minecraft, which
        // opens the world list, server list and options screens.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> {})
                .bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), b -> {})
                .bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), b -> {})
                .bounds(x, y + 48, 200, 20).build()).active = false;
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {})
                .bounds(x, y + 84, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                .bounds(x + 102, y + 84, 98, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawString(font, "Minecraft " + net.minecraft.SharedConstants.getCurrentVersion().getName(), 2, height - 10,
                0xFFFFFFFF, true);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
