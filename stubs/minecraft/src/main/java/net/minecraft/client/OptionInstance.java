// Stand-in of Minecraft's OptionInstance: one option value with a change hook.
package net.minecraft.client;

import java.util.function.Consumer;

public class OptionInstance<T> {
    private T value;
    private final Consumer<T> onChange;

    public OptionInstance(T value, Consumer<T> onChange) {
        this.value = value;
        this.onChange = onChange;
    }

    public T get() {
        return value;
    }

    public void set(T v) {
        value = v;
        onChange.accept(v);
    }
}
