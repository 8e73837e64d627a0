/*
 * Encodes and decodes the vault's binary wire formats over Data streams: a gzip-compressed
 * manifest behind a 4-byte length prefix, lists of 32-byte block hashes behind a count, and blocks
 * framed as hash, raw length, packed length and packed body. pack produces a one-byte flag (0
 * stored, 1 deflate) followed by the payload, which unpack, unpackAny and Block.verified reverse.
 * Hashes are exchanged as lowercase hex strings in memory, the form sha256 produces, so decoded
 * hashes compare directly with computed ones. The class keeps no state; each writer pairs with the
 * reader of the same frame, and every reader checks length fields before allocating buffers.
 */
package dev.quadafen.common.vault;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

/**
 * Vault wire formats and stream helpers.
 *
 * The decoders read length fields from the stream; they stay strictly
 * bounded and fail as IOException on any malformed input.
 */
public final class VaultIO {

    /**
     * 64 MiB (67,108,864 bytes), the cap the one-argument readManifest applies to both the
     * compressed frame and the expanded JSON.
     */
    public static final int MAX_MANIFEST = 64 << 20;

    private VaultIO() {}

    /**
     * Digests len bytes starting at off and returns 64 lowercase hex characters; the checked
     * exception is rethrown unchecked.
     */
    public static String sha256(byte[] data, int off, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, off, len);
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The manifest is compressed into memory first because its compressed size must be written as
     * the big-endian int prefix before the body.
     */
    public static void writeManifest(DataOutputStream out, Manifest m) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
            gz.write(m.toBytes());
        }
        // Closing the gzip stream above writes its trailer, so buf.size() here covers the complete
        // gzip member.
        out.writeInt(buf.size());
        buf.writeTo(out);
        out.flush();
    }

    public static Manifest readManifest(DataInputStream in) throws IOException {
        int len = in.readInt();
        // Checking the prefix before allocating keeps a negative or oversized length from ever
        // reaching new byte[len].
        if (len < 0 || len > MAX_MANIFEST) throw new IOException("bad manifest length " + len);
        byte[] gz = new byte[len];
        in.readFully(gz);
        byte[] json;
        try (GZIPInputStream g = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            // Asking for one byte past the cap lets the next check tell exactly-at-limit from
            // over-limit: 67,108,864 expanded bytes pass, 67,108,865 fail.
            json = g.readNBytes(MAX_MANIFEST + 1);
        }
        if (json.length > MAX_MANIFEST) throw new IOException("manifest too large");
        try {
            // Parser runtime failures are turned into IOException so callers deal with one failure
            // type; only the message is kept.
            return Manifest.parse(json);
        } catch (RuntimeException e) {
            throw new IOException("bad manifest: " + e.getMessage());
        }
    }

    /**
     * Streaming manifest decode with limits on the compressed size, the
     * expanded size, the file count and the total block hash count. Tokens
     * and nesting depth are bounded before the JSON parser sees them.
     */
    public static Manifest readManifest(DataInputStream in, int maxCompressed, int maxExpanded, int maxFiles,
            int maxHashes) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > maxCompressed) throw new IOException("bad manifest length " + len);
        // exposes exactly len bytes of the underlying stream
        InputStream compressed = new InputStream() {
            // Bytes of the frame not yet handed out; an early end of the underlying stream becomes
            // EOFException rather than -1, so a truncated frame is an error.
            int left = len;

            @Override
            public int read() throws IOException {
                if (left == 0) return -1;
                int b = in.read();
                if (b < 0) throw new EOFException();
                left--;
                return b;
            }

            @Override
            public int read(byte[] b, int off, int n) throws IOException {
                // A zero-length request returns 0 even when the frame is used up, as the
                // InputStream contract asks.
                if (n == 0) return 0;
                if (left == 0) return -1;
                // Clamping to left keeps reads from taking bytes that belong to the next message
                // on the stream.
                int got = in.read(b, off, Math.min(n, left));
                if (got < 0) throw new EOFException();
                left -= got;
                return got;
            }
        };
        // The framed stream does not override close, so closing the gzip stream here leaves the
        // caller's stream open.
        try (GZIPInputStream gz = new GZIPInputStream(compressed)) {
            InputStream expanded = new FilterInputStream(gz) {
                // Expanded bytes delivered so far; a long, so adding chunk sizes cannot overflow.
                long count;

                @Override
                public int read() throws IOException {
                    int b = super.read();
                    if (b >= 0 && ++count > maxExpanded) throw new IOException("manifest too large");
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int n) throws IOException {
                    // this.in is the gzip stream. Each request is clamped to at most one byte
                    // beyond the remaining allowance: with maxExpanded 100 and count 95 it asks
                    // for 6, and if 6 arrive count becomes 101 and the read fails.
                    int got = this.in.read(b, off, (int) Math.min(n, Math.max(1L, maxExpanded - count + 1L)));
                    if (got > 0 && (count += got) > maxExpanded) throw new IOException("manifest too large");
                    return got;
                }
            };
            // Scans each chunk before JsonReader receives it, so oversized strings, bare tokens or
            // nesting fail before the parser buffers them.
            Reader tokens = new FilterReader(new InputStreamReader(expanded, StandardCharsets.UTF_8)) {
                // The four fields persist across read calls, so a token split over two chunks is
                // still counted as one.
                int length;
                int depth;
                boolean quoted;
                boolean escaped;

                @Override
                public int read(char[] b, int off, int n) throws IOException {
                    // At end of input got is -1, the loop body does not run and -1 is passed
                    // through.
                    int got = super.read(b, off, n);
                    for (int i = off; i < off + got; i++) {
                        char c = b[i];
                        if (quoted) {
                            // String length counts every character after the opening quote,
                            // escapes and the closing quote included; a 64-character hash counts
                            // 65 against the 2402 cap.
                            if (++length > 2402) throw new IOException("manifest token too long");
                            // The character after a backslash is consumed here, so an escaped
                            // quote does not end the string.
                            if (escaped) {
                                escaped = false;
                            } else if (c == '\\') {
                                escaped = true;
                            } else if (c == '"') {
                                quoted = false;
                                length = 0;
                            }
                        } else if (c == '"') {
                            quoted = true;
                            length = 0;
                        } else if (!Character.isWhitespace(c) && "{}[],:".indexOf(c) < 0) {
                            // Bare tokens such as numbers, true, false and null are capped at 32
                            // characters.
                            if (++length > 32) throw new IOException("manifest token too long");
                        } else {
                            length = 0;
                            // Only brackets outside strings count toward depth; a brace inside a
                            // string value has no effect.
                            if ((c == '{' || c == '[') && ++depth > 32) {
                                throw new IOException("manifest nesting too deep");
                            }
                            // Unbalanced closers are left for JsonReader to reject.
                            if (c == '}' || c == ']') depth--;
                        }
                    }
                    return got;
                }
            };
            JsonReader r = new JsonReader(tokens);
            Manifest m = new Manifest();
            // Paths are stored lowercased with Locale.ROOT, so two paths that differ only in case
            // count as duplicates regardless of the default locale.
            Set<String> seen = new HashSet<>();
            // One counter across all files, so maxHashes bounds the whole manifest, not each file.
            int hashes = 0;
            boolean files = false;
            r.beginObject();
            while (r.hasNext()) {
                // Other top-level keys are skipped, but their text still passes through the length
                // and depth checks.
                if (!r.nextName().equals("files")) {
                    r.skipValue();
                    continue;
                }
                if (files) throw new IOException("duplicate files array");
                files = true;
                r.beginArray();
                while (r.hasNext()) {
                    // Checked before each entry is read, so at most maxFiles entries are accepted.
                    if (m.files.size() >= maxFiles) throw new IOException("too many files");
                    String path = null;
                    // -1 marks a missing s key and is rejected by the size check below; a repeated
                    // p or s key replaces the earlier value.
                    long size = -1L;
                    List<String> blocks = null;
                    r.beginObject();
                    while (r.hasNext()) {
                        switch (r.nextName()) {
                            case "p":
                                path = r.nextString();
                                break;
                            case "s":
                                size = r.nextLong();
                                break;
                            case "b":
                                if (blocks != null) throw new IOException("duplicate blocks array");
                                blocks = new ArrayList<>();
                                r.beginArray();
                                while (r.hasNext()) {
                                    // Incremented before the hash is read, so the limit counts the
                                    // hash in progress.
                                    if (++hashes > maxHashes) throw new IOException("too many blocks");
                                    String h = r.nextString();
                                    // Exactly 64 lowercase hex characters, the form sha256
                                    // returns; uppercase digits are rejected.
                                    if (h.length() != 64) throw new IOException("bad hash");
                                    for (int j = 0; j < h.length(); j++) {
                                        char c = h.charAt(j);
                                        if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                                            throw new IOException("bad hash");
                                        }
                                    }
                                    blocks.add(h);
                                }
                                r.endArray();
                                break;
                            default:
                                r.skipValue();
                                break;
                        }
                    }
                    r.endObject();
                    // seen.add runs only once validPath has accepted the path.
                    if (!Manifest.validPath(path) || !seen.add(path.toLowerCase(Locale.ROOT))) {
                        throw new IOException("bad or duplicate path");
                    }
                    // Size must lie in 0 to 16 GiB (17,179,869,184 bytes) and the hash count must
                    // equal what Manifest.blocksFor gives for that size; a missing b key fails
                    // here.
                    if (size < 0L || size > 17179869184L || blocks == null
                            || blocks.size() != Manifest.blocksFor(size)) {
                        throw new IOException("bad file size or block count");
                    }
                    // List.copyOf stores an unmodifiable copy in the entry.
                    m.files.add(new Manifest.Entry(path, size, List.copyOf(blocks)));
                }
                r.endArray();
            }
            r.endObject();
            // Rejects a manifest without a files key and any content after the top-level object.
            if (!files || r.peek() != JsonToken.END_DOCUMENT) throw new IOException("bad manifest");
            // consume the rest of the framed bytes so the stream stays aligned
            while (compressed.read() != -1) {}
            return m;
        } catch (RuntimeException e) {
            throw new IOException("bad manifest", e);
        }
    }

    /** Max block hashes a hash-list message may carry. */
    public static final int MAX_LIST = 2_000_000;

    /**
     * Each entry is 32 raw bytes rendered as lowercase hex; readFully throws EOFException if the
     * stream ends before n entries.
     */
    public static List<String> readHashes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > MAX_LIST) throw new IOException("bad list length " + n);
        List<String> out = new ArrayList<>(n);
        byte[] h = new byte[32];
        HexFormat hex = HexFormat.of();
        for (int i = 0; i < n; i++) {
            in.readFully(h);
            out.add(hex.formatHex(h));
        }
        return out;
    }

    /**
     * Same format with a caller-chosen cap; the list grows as entries arrive, so memory follows
     * the bytes actually read rather than the claimed count.
     */
    public static List<String> readHashes(DataInputStream in, int maxHashes) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > maxHashes) throw new IOException("bad list length " + n);
        List<String> out = new ArrayList<>();
        byte[] h = new byte[32];
        HexFormat hex = HexFormat.of();
        for (int i = 0; i < n; i++) {
            in.readFully(h);
            out.add(hex.formatHex(h));
        }
        return out;
    }

    public static void writeHashes(DataOutputStream out, List<String> hashes) throws IOException {
        out.writeInt(hashes.size());
        HexFormat hex = HexFormat.of();
        // parseHex throws IllegalArgumentException on non-hex input, and only 64-character hashes
        // produce the 32 bytes per entry that readHashes expects.
        for (String h : hashes) out.write(hex.parseHex(h));
        out.flush();
    }

    /** fast deflate; fall back to stored when compression loses */
    public static byte[] pack(byte[] raw, int len) {
        // BEST_SPEED favours throughput over ratio.
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        try {
            d.setInput(raw, 0, len);
            d.finish();
            // Room for the raw length plus 64 bytes; deflate output that does not fit leaves the
            // deflater unfinished.
            byte[] out = new byte[len + 64];
            int n = 0;
            while (!d.finished() && n < out.length) n += d.deflate(out, n, out.length - n);
            // Deflate is kept only if it finished and is strictly smaller than the input: 100 raw
            // bytes compressing to 100 are stored as 101 bytes. An empty input is always stored as
            // the single byte 0.
            if (!d.finished() || n >= len) {
                byte[] stored = new byte[len + 1];
                stored[0] = 0;
                System.arraycopy(raw, 0, stored, 1, len);
                return stored;
            }
            byte[] packed = new byte[n + 1];
            packed[0] = 1;
            System.arraycopy(out, 0, packed, 1, n);
            return packed;
        } finally {
            // end() releases the deflater's native memory on every path, including exceptions.
            d.end();
        }
    }

    /** upper bound on a block's raw length */
    private static final int MAX_BLOCK_RAW = 128 << 10;

    /** Decode a pack() buffer; the decompressed length is bounded by rawLen. */
    public static byte[] unpack(byte[] packed, int rawLen) throws IOException {
        if (packed.length < 1 || rawLen < 0 || rawLen > MAX_BLOCK_RAW) throw new IOException("bad block");
        // Any first byte other than 0 is decoded as deflate here.
        if (packed[0] == 0) {
            // A stored payload must be exactly rawLen bytes, neither shorter nor longer.
            if (packed.length - 1 != rawLen) throw new IOException("bad stored block");
            byte[] raw = new byte[rawLen];
            System.arraycopy(packed, 1, raw, 0, rawLen);
            return raw;
        }
        Inflater inf = new Inflater();
        try {
            inf.setInput(packed, 1, packed.length - 1);
            byte[] raw = new byte[rawLen];
            int n = 0;
            while (n < rawLen && !inf.finished()) {
                int k = inf.inflate(raw, n, rawLen - n);
                // Zero output while the inflater wants more input or a dictionary means the data
                // ran out; breaking avoids looping forever.
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                n += k;
            }
            // The output must both fill rawLen and end the stream; a stream that would expand past
            // rawLen cannot finish and fails here.
            if (n != rawLen || !inf.finished()) throw new IOException("block length mismatch");
            return raw;
        } catch (DataFormatException e) {
            throw new IOException("corrupt block", e);
        } finally {
            inf.end();
        }
    }

    /** Decode a pack() buffer without knowing its raw length. */
    public static byte[] unpackAny(byte[] packed) throws IOException {
        if (packed.length < 1) throw new IOException("bad block");
        if (packed[0] == 0) {
            // Stored bodies get the same 128 KiB limit that inflated ones do.
            if (packed.length - 1 > MAX_BLOCK_RAW) throw new IOException("bad stored block");
            return Arrays.copyOfRange(packed, 1, packed.length);
        }
        // Unlike unpack, only flag 1 is accepted as deflate.
        if (packed[0] != 1) throw new IOException("bad block");
        Inflater inf = new Inflater();
        try {
            inf.setInput(packed, 1, packed.length - 1);
            // One byte beyond the limit, so an over-long stream fills 131,073 bytes and is
            // rejected below instead of being cut off silently.
            byte[] raw = new byte[MAX_BLOCK_RAW + 1];
            int n = 0;
            while (n < raw.length && !inf.finished()) {
                int k = inf.inflate(raw, n, raw.length - n);
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                n += k;
            }
            if (!inf.finished() || n > MAX_BLOCK_RAW) throw new IOException("bad block");
            return Arrays.copyOf(raw, n);
        } catch (DataFormatException e) {
            throw new IOException("corrupt block", e);
        } finally {
            inf.end();
        }
    }

    /** True iff the packed bytes hash to {@code hash}. Never throws. */
    public static boolean packedMatches(String hash, byte[] packed) {
        // unpackAny is used because the raw length is unknown here; any decode failure counts as a
        // mismatch.
        try {
            byte[] raw = unpackAny(packed);
            // The comparison is case-sensitive against the lowercase hex sha256 produces.
            return sha256(raw, 0, raw.length).equals(hash);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** hash raw:u32 packedLen:u32 packed. The hash is 32 raw bytes on the
        wire; callers see lowercase hex. */
    public static void writeBlock(DataOutputStream out, String hash, int rawLen, byte[] packed) throws IOException {
        out.write(HexFormat.of().parseHex(hash));
        out.writeInt(rawLen);
        // No flush here, so the frame may stay in out's buffer until the caller flushes.
        out.writeInt(packed.length);
        out.write(packed);
    }

    /**
     * Holds one frame as read; the body is neither decoded nor checked until verified is called.
     */
    public record Block(String hash, int rawLen, byte[] packed) {
        /**
         * Decode and body-check against `hash`. Throws on a body that
         * doesn't hash back.
         */
        public byte[] verified() throws IOException {
            // unpack enforces rawLen, so a body that expands to a different length fails before
            // hashing.
            byte[] raw = unpack(packed, rawLen);
            if (!sha256(raw, 0, raw.length).equals(hash)) throw new IOException("block does not match its hash");
            return raw;
        }
    }

    public static Block readBlock(DataInputStream in) throws IOException {
        byte[] h = new byte[32];
        in.readFully(h);
        int rawLen = in.readInt();
        int packedLen = in.readInt();
        // Both lengths are checked before the body buffer is allocated; packedLen may be up to
        // 131,136 bytes.
        if (rawLen < 0 || rawLen > MAX_BLOCK_RAW || packedLen < 1 || packedLen > MAX_BLOCK_RAW + 64) {
            throw new IOException("bad block header");
        }
        byte[] packed = new byte[packedLen];
        in.readFully(packed);
        // The hash is converted to lowercase hex so verified can compare it directly with sha256
        // output.
        return new Block(HexFormat.of().formatHex(h), rawLen, packed);
    }
}
