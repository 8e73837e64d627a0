// Stand-in of Minecraft's NbtException: a malformed or oversized NBT input.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) { super(message); }
}
