/*
 * Builds the client config spec in a static block and resolves the server address, certificate
 * fingerprint and relay setting from it. Each resolver checks a JVM system property first, then
 * the config value, then a JSON resource bundled in the jar, then a hardcoded fallback, so a blank
 * entry at any level passes to the next. The JSON resource is read lazily on first need and cached
 * for every later call.
 */
package dev.quadafen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.quadafen.common.Visibility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client config. The server fields fall back to defaults bundled in the jar.
 */
public final class NgConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.ConfigValue<String> SERVER;
    public static final ModConfigSpec.ConfigValue<String> FINGERPRINT;
    public static final ModConfigSpec.BooleanValue HIDE_IP;
    public static final ModConfigSpec.EnumValue<Visibility> VISIBILITY;
    public static final ModConfigSpec.IntValue MAX_PLAYERS;
    public static final ModConfigSpec.BooleanValue REQUESTS;
    public static final ModConfigSpec.BooleanValue TOASTS;

    static {
        // push and pop nest keys: address and fingerprint land under [server], the hosting keys
        // under [hosting], and toasts sits at the top level because it is defined after the last
        // pop.
        var b = new ModConfigSpec.Builder();
        b.push("server");
        SERVER = b.comment("Quadafen server address (host or host:port). Empty = the one built into the mod.")
            .define("address", "");
        FINGERPRINT = b.comment("SHA-256 fingerprint of the server certificate. Empty = the one built into the mod.")
            .define("fingerprint", "");
        b.pop();
        b.push("hosting");
        HIDE_IP = b.comment("Always go through the relay so other players never learn your IP (a little slower).")
            .define("hideIp", false);
        VISIBILITY = b.comment("Default visibility when opening a world.")
            .defineEnum("visibility", Visibility.FRIENDS);
        // Values outside 2..64 are rejected by the spec and replaced with the default of 8.
        MAX_PLAYERS = b.defineInRange("maxPlayers", 8, 2, 64);
        REQUESTS = b.comment("Let friends ask to join a private world.").define("joinRequests", true);
        b.pop();
        TOASTS = b.comment("Show pop-ups for invites, requests and friends.").define("toasts", true);
        SPEC = b.build();
    }

    private static JsonObject defaults;

    /**
     * The empty object is assigned before reading, so a missing resource, unreadable JSON or a
     * non-object root all leave an empty object that is cached and never retried.
     */
    private static JsonObject defaults() {
        if (defaults == null) {
            defaults = new JsonObject();
            try (InputStream in = NgConfig.class.getResourceAsStream("/quadafen-defaults.json")) {
                if (in != null) {
                    defaults = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                }
            } catch (Exception e) {
                Quadafen.LOG.warn("Quadafen: no baked server defaults", e);
            }
        }
        return defaults;
    }

    /** Override with {@code -Dquadafen.server=host:port}. */
    public static String serverAddress() {
        String p = System.getProperty("quadafen.server");
        if (p != null && !p.isBlank()) {
            return p;
        }
        String c = SERVER.get();
        if (c != null && !c.isBlank()) {
            return c;
        }
        return defaults().has("address") ? defaults().get("address").getAsString() : "127.0.0.1:24464";
    }

    public static String fingerprint() {
        String p = System.getProperty("quadafen.fingerprint");
        if (p != null && !p.isBlank()) {
            return p;
        }
        String c = FINGERPRINT.get();
        if (c != null && !c.isBlank()) {
            return c;
        }
        return defaults().has("fingerprint") ? defaults().get("fingerprint").getAsString() : "";
    }

    public static boolean hideIp() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, and that
        // forces the relay whatever the config says.
        return Boolean.getBoolean("quadafen.forceRelay") || HIDE_IP.get();
    }

    private NgConfig() { }
}
