// Stand-in of Minecraft's Language: en_us.json files of every namespace on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.resources.ClasspathResources;

public final class Language {
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    /**
     * Loads lazily on the first call, while Minecraft's static instance is loaded when the class
     * initializes.
     */
    public static Language getInstance() {
        if (instance == null) load();
        return instance;
    }

    /** Reads assets/<namespace>/lang/en_us.json of every namespace found on the classpath. */
    public static synchronized void load() {
        Map<String, String> t = new HashMap<>();
        for (String ns : ClasspathResources.namespaces()) {
            try {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (var r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                            t.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                // Any unreadable or non-string entry fails the whole load here; Minecraft logs a
                // bad language file instead.
                throw new IllegalStateException("bad language file in " + ns, e);
            }
        }
        instance = new Language(t);
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }
}
