// Stand-in of Minecraft's LevelStorageException: the saves folder cannot be listed.
package net.minecraft.world.level.storage;

public class LevelStorageException extends Exception {
    public LevelStorageException(String message, Throwable cause) { super(message, cause); }
}
