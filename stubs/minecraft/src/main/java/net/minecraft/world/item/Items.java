// Stand-in of Minecraft's Items: the items the mod names.
package net.minecraft.world.item;

public final class Items {
    public static final Item DIAMOND = new Item("minecraft:diamond");

    private Items() {}
}
