// Stand-in of Minecraft's NarrationElementOutput: collects what the narrator would say.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
