// Stand-in of Minecraft's ChatComponent: the chat history (shown on the console).
package net.minecraft.client.gui.components;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public class ChatComponent {
    private static final Logger LOG = LogUtils.getLogger();
    private final List<Component> messages = new ArrayList<>();

    public synchronized void addMessage(Component c) {
        LOG.info("[CHAT] {}", c.getString());
        // Keeps every message, unlike Minecraft, which keeps only the newest 100.
        messages.add(c);
    }

    public synchronized List<Component> messages() {
        return List.copyOf(messages);
    }
}
