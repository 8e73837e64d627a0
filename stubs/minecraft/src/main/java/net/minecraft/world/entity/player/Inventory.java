// Stand-in of Minecraft's Inventory: counts of items.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

public class Inventory {
    private final Map<Item, Integer> counts = new HashMap<>();

    public int countItem(Item item) {
        return counts.getOrDefault(item, 0);
    }
}
