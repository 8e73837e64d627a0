// Stand-in of Minecraft's Gui: the in-game HUD (only the chat is kept).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }

    public void render(GuiGraphics g, Minecraft mc) {}
}
