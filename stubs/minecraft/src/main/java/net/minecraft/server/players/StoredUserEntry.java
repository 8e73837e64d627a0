// Stand-in of Minecraft's StoredUserEntry: one entry of a user list.
package net.minecraft.server.players;

public abstract class StoredUserEntry<T> {
    private final T user;

    protected StoredUserEntry(T user) {
        this.user = user;
    }

    public T getUser() {
        return user;
    }
}
