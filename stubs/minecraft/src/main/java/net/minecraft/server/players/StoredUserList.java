// Stand-in of Minecraft's StoredUserList: entries by user (kept in memory).
package net.minecraft.server.players;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class StoredUserList<K, V extends StoredUserEntry<K>> {
    private final Map<String, V> map = new LinkedHashMap<>();

    protected abstract String keyForUser(K user);

    /**
     * Memory only; Minecraft's rewrites its JSON file on add and remove.
     */
    public synchronized void add(V entry) {
        map.put(keyForUser(entry.getUser()), entry);
    }

    public synchronized V get(K user) {
        return map.get(keyForUser(user));
    }

    public synchronized void remove(StoredUserEntry<K> entry) {
        map.remove(keyForUser(entry.getUser()));
    }

    public synchronized Collection<V> getEntries() {
        return List.copyOf(map.values());
    }
}
