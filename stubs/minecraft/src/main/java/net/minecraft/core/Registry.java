// Stand-in of Minecraft's Registry: values by key.
package net.minecraft.core;

import java.util.function.Function;

import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Function<ResourceKey<T>, T> lookup;

    public Registry(Function<ResourceKey<T>, T> lookup) {
        this.lookup = lookup;
    }

    /**
     * Applies the lookup on every call; Minecraft returns registered entries.
     */
    public Holder<T> getHolderOrThrow(ResourceKey<T> key) {
        T v = lookup.apply(key);
        if (v == null) throw new IllegalStateException("Missing key in registry: " + key);
        return () -> v;
    }
}
