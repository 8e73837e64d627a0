package dev.quadafen.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Framing and field access for the JSON messages of the control, relay and vault connections.
 * A frame is a 4-byte big-endian length followed by that many bytes of UTF-8 JSON; the message
 * type sits under "type".
 */
public final class Wire {
    private Wire() {}

    /** Largest frame accepted either way. */
    private static final int MAX_FRAME = 4 << 20;

    public static JsonObject msg(String type) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        return m;
    }

    /** Never null, so it can be switched on; "" when missing. */
    public static String type(JsonObject m) {
        return str(m, "type", "");
    }

    /** Writes one whole frame with a single write and flushes; frames from several threads do not interleave. */
    public static void write(OutputStream out, JsonObject m) throws IOException {
        byte[] json = m.toString().getBytes(StandardCharsets.UTF_8);
        if (json.length > MAX_FRAME) throw new IOException("frame too large");
        byte[] frame = ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /**
     * Reads exactly one frame and nothing beyond it (raw bytes may follow on the same stream).
     *
     * @return the message, or null at a clean end of stream before a frame
     */
    public static JsonObject read(InputStream in) throws IOException {
        byte[] head = new byte[4];
        int got = in.readNBytes(head, 0, 4);
        if (got == 0) return null;
        if (got < 4) throw new EOFException("truncated frame");
        int len = ByteBuffer.wrap(head).getInt();
        if (len < 0 || len > MAX_FRAME) throw new IOException("bad frame length " + len);
        byte[] json = in.readNBytes(len);
        if (json.length < len) throw new EOFException("truncated frame");
        try {
            JsonElement e = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new IOException("frame is not an object");
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("bad frame", e);
        }
    }

    /** Non-null element under key, or null (a missing key and a JSON null are alike). */
    private static JsonElement get(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    private static JsonPrimitive prim(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }

    public static String str(JsonObject o, String key) {
        return str(o, key, null);
    }

    public static String str(JsonObject o, String key, String def) {
        JsonPrimitive p = prim(o, key);
        return p == null ? def : p.getAsString();
    }

    public static int num(JsonObject o, String key, int def) {
        JsonPrimitive p = prim(o, key);
        if (p == null || !p.isNumber()) return def;
        return p.getAsInt();
    }

    public static long lnum(JsonObject o, String key, long def) {
        JsonPrimitive p = prim(o, key);
        if (p == null || !p.isNumber()) return def;
        return p.getAsLong();
    }

    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonPrimitive p = prim(o, key);
        if (p == null || !p.isBoolean()) return def;
        return p.getAsBoolean();
    }

    /** @return the nested object, or null when missing or not an object */
    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** Objects of an array, never null; other elements are skipped. */
    public static List<JsonObject> objs(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement e = get(o, key);
        if (e == null || !e.isJsonArray()) return list;
        for (JsonElement x : e.getAsJsonArray()) {
            if (x.isJsonObject()) list.add(x.getAsJsonObject());
        }
        return list;
    }

    /** Strings of an array, never null; nulls and non-primitives are skipped. */
    public static List<String> strs(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = get(o, key);
        if (e == null || !e.isJsonArray()) return list;
        for (JsonElement x : e.getAsJsonArray()) {
            if (x.isJsonPrimitive()) list.add(x.getAsString());
        }
        return list;
    }

    public static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }
}
