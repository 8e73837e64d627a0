// Stand-in of the Quadafen server's vault: world blocks by hash in the data folder, versions reached by tokens.
package standin.server;

import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;
import dev.quadafen.common.vault.Manifest;
import dev.quadafen.common.vault.VaultIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * put: the manifest, then only the blocks the vault lacks, stored as a new version; get: a
 * version's manifest, then the blocks asked for. A token allows only what it was issued for.
 */
final class Vault {
    /** Downloads and rescues are spent by their one transfer; unspent ones end after this. */
    private static final long ONCE_NS = 10 * 60_000_000_000L;

    /**
     * What a token allows on one nest: puts of {@code kinds} (null: none), gets of
     * {@code version} (0: the head; -1: none). A rescue put is stored as a rescued version.
     * {@code until} (nanoTime) ends an unspent one-time token; 0 for lease tokens.
     */
    record Grant(String nest, Account by, Set<String> kinds, int version, boolean once, boolean rescue, long until) {
        static Grant lease(String nest, Account by, Set<String> kinds, boolean get) {
            return new Grant(nest, by, kinds, get ? 0 : -1, false, false, 0);
        }

        static Grant once(String nest, Account by, Set<String> kinds, int version, boolean rescue) {
            return new Grant(nest, by, kinds, version, true, rescue, System.nanoTime() + ONCE_NS);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Hub hub;
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    /** Tokens with a transfer running: their lease does not lapse mid-upload. */
    private final Map<String, Integer> busy = new ConcurrentHashMap<>();

    Vault(Hub hub) {
        this.hub = hub;
    }

    String issue(Grant g) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(t, g);
        return t;
    }

    void revoke(String token) {
        if (token != null) tokens.remove(token);
    }

    boolean valid(String token) {
        Grant g = token == null ? null : tokens.get(token);
        return g != null && (g.until() == 0 || System.nanoTime() - g.until() < 0);
    }

    boolean busy(String token) {
        return busy.containsKey(token);
    }

    private Path block(String hash) {
        return hub.data().resolve("vault").resolve(hash.substring(0, 2)).resolve(hash);
    }

    void serve(JsonObject first, InputStream in0, OutputStream out0) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(in0, 65536));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(out0, 65536));
        String token = Wire.str(first, "token", "");
        Grant g = valid(token) ? tokens.get(token) : null;
        String op = Wire.str(first, "op", "");
        if (g == null) {
            error(out, "not_holder");
            return;
        }
        busy.merge(token, 1, Integer::sum);
        try {
            if (op.equals("put") && g.kinds() != null) put(token, g, first, in, out);
            else if (op.equals("get") && g.version() >= 0) get(token, g, in, out);
            else error(out, "wrong_state");
        } finally {
            busy.computeIfPresent(token, (k, n) -> n > 1 ? n - 1 : null);
        }
    }

    private void put(String token, Grant g, JsonObject first, DataInputStream in, DataOutputStream out)
            throws IOException {
        String kind = Wire.str(first, "kind", "");
        if (!g.kinds().contains(kind)) {
            error(out, "wrong_state");
            return;
        }
        Wire.write(out, Wire.msg(Proto.VAULT_OK));
        Manifest m = VaultIO.readManifest(in, VaultIO.MAX_MANIFEST, VaultIO.MAX_MANIFEST, 200_000, VaultIO.MAX_LIST);
        List<String> missing = new ArrayList<>();
        for (String h : m.uniqueBlocks()) if (!Files.exists(block(h))) missing.add(h);
        VaultIO.writeHashes(out, missing);
        Set<String> want = new HashSet<>(missing);
        for (int i = 0; i < missing.size(); i++) {
            VaultIO.Block b = VaultIO.readBlock(in);
            if (!want.remove(b.hash())) throw new IOException("unasked block");
            byte[] raw = b.verified();
            Path f = block(b.hash());
            Files.createDirectories(f.getParent());
            Path tmp = Files.createTempFile(f.getParent(), "in", ".tmp");
            Files.write(tmp, raw);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        JsonObject r;
        synchronized (hub) {
            r = valid(token) ? hub.nests.stored(token, g, kind, Wire.num(first, "base", 0), Wire.num(first, "dv", 0), m) : null;
            if (r != null && g.once()) revoke(token);
        }
        if (r == null) error(out, "not_holder");
        else Wire.write(out, r);
    }

    private void get(String token, Grant g, DataInputStream in, DataOutputStream out)
            throws IOException {
        Nests.Ver v;
        synchronized (hub) {
            v = hub.nests.version(g.nest(), g.version());
            if (v != null && g.once()) revoke(token);
        }
        if (v == null) {
            error(out, "no_version");
            return;
        }
        JsonObject ok = Wire.msg(Proto.VAULT_OK);
        ok.addProperty("version", v.n());
        Wire.write(out, ok);
        VaultIO.writeManifest(out, v.manifest());
        Set<String> have = v.manifest().uniqueBlocks();
        // Only blocks of this version are served, each once.
        Set<String> wanted = new LinkedHashSet<>(VaultIO.readHashes(in, have.size()));
        if (!have.containsAll(wanted)) throw new IOException("asked for a block outside the version");
        for (String h : wanted) {
            byte[] raw = Files.readAllBytes(block(h));
            VaultIO.writeBlock(out, h, raw.length, VaultIO.pack(raw, raw.length));
        }
        out.flush();
    }

    private static void error(DataOutputStream out, String reason) throws IOException {
        JsonObject e = Wire.msg(Proto.ERROR);
        e.addProperty("reason", reason);
        Wire.write(out, e);
    }
}
