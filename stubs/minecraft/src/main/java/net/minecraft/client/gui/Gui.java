// Stand-in of Minecraft's Gui: the in-game HUD (the chat and the action-bar message are kept).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private int overlayTicks;

    public ChatComponent getChat() {
        return chat;
    }

    /** The action-bar line above the hotbar, shown for three seconds. */
    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
        overlayTicks = 60;
    }

    public void tick() {
        if (overlayTicks > 0 && --overlayTicks == 0) overlayMessage = null;
    }

    public void render(GuiGraphics g, Minecraft mc) {
        Component m = overlayMessage;
        if (m != null) g.drawString(mc.font, m, (g.guiWidth() - mc.font.width(m)) / 2, g.guiHeight() - 68, 0xFFFFFFFF, true);
    }
}
