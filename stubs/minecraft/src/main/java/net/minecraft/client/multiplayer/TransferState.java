// Stand-in of Minecraft's TransferState: state carried over a server transfer.
package net.minecraft.client.multiplayer;

public record TransferState() {}
