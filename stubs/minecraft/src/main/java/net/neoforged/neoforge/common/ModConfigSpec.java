// Stand-in of NeoForge's ModConfigSpec: typed config values with defaults, comments and ranges.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;

public final class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    @Override
    public synchronized void acceptConfig(CommentedFileConfig cfg) {
        boolean fixed = false;
        // Only declared paths are checked here, so keys the spec does not define stay in the file,
        // where NeoForge's correction removes them.
        for (ConfigValue<?> v : values) {
            Object raw = cfg.get(v.path);
            if (raw == null || !v.valid(raw)) {
                cfg.set(v.path, v.storedDefault());
                fixed = true;
            }
            if (v.comment != null && !v.comment.equals(cfg.getComment(v.path))) {
                cfg.setComment(v.path, v.comment);
                fixed = true;
            }
        }
        if (fixed) cfg.save();
        config = cfg;
    }

    synchronized Object raw(List<String> path) {
        if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
        return config.get(path);
    }

    synchronized void write(List<String> path, Object raw) {
        if (config == null) throw new IllegalStateException("Cannot set config value before config is loaded: " + path);
        config.set(path, raw);
        config.save();
    }

    public static class Builder {
        private final List<String> at = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            at.add(name);
            return this;
        }

        public Builder pop() {
            at.remove(at.size() - 1);
            return this;
        }

        public Builder comment(String c) {
            comment = c;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            comment = null;
            return v;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(at);
            p.add(name);
            return p;
        }

        public ConfigValue<String> define(String name, String def) {
            return add(new ConfigValue<>(path(name), def, comment));
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(path(name), def, comment));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) {
            return add(new EnumValue<>(path(name), def, comment));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            String c = (comment == null ? "" : comment + "\n") + "Range: " + min + " ~ " + max;
            return add(new IntValue(path(name), def, c, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T def;
        final String comment;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T def, String comment) {
            this.path = List.copyOf(path);
            this.def = def;
            this.comment = comment;
        }

        boolean valid(Object raw) {
            return def.getClass().isInstance(raw);
        }

        Object store(T value) {
            return value;
        }

        Object storedDefault() {
            return store(def);
        }

        @SuppressWarnings("unchecked")
        T read(Object raw) {
            return (T) raw;
        }

        /**
         * Reads the loaded file on every call, where NeoForge's value caches what it read until
         * the config is reloaded.
         */
        public T get() {
            Object raw = spec.raw(path);
            return raw == null || !valid(raw) ? def : read(raw);
        }

        /** Sets the value and saves the file. */
        public void set(T value) {
            // Saves the file at once, where NeoForge's set leaves saving to a separate save call.
            spec.write(path, store(value));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            super(path, def, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, int def, String comment, int min, int max) {
            super(path, def, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Object raw) {
            return raw instanceof Number n && n.longValue() >= min && n.longValue() <= max;
        }

        @Override
        Integer read(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, E def, String comment) {
            super(path, def, comment);
        }

        @Override
        boolean valid(Object raw) {
            for (Object c : def.getDeclaringClass().getEnumConstants())
                if (((Enum<?>) c).name().equals(String.valueOf(raw))) return true;
            return false;
        }

        @Override
        Object store(E value) {
            return value.name();
        }

        @Override
        E read(Object raw) {
            return Enum.valueOf(def.getDeclaringClass(), String.valueOf(raw));
        }
    }
}
