/*
 * Ids are the lowercase constant names; of matches an id in any case and returns def for null or
 * unmatched input.
 */
package dev.quadafen.common;

import java.util.Locale;

/** World visibility. */
public enum Visibility {
    GROUP,
    FRIENDS,
    PRIVATE,

    ;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Visibility of(String id, Visibility def) {
        if (id == null) return def;
        if (id.equalsIgnoreCase("public")) return PRIVATE;
        for (Visibility v : values()) if (v.id().equalsIgnoreCase(id)) return v;
        return def;
    }
}
