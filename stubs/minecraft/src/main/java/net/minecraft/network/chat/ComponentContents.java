// Stand-in of Minecraft's ComponentContents: what a component says, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    String resolve();
}
