// Stand-in of the Quadafen server: one TLS port (control, relay, vault by first frame) and STUN on the same UDP port.
package standin.server;

import com.google.gson.JsonObject;

import dev.quadafen.common.Proto;
import dev.quadafen.common.Wire;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class Main {
    private static final char[] PASS = "quadafen".toCharArray();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Main() {}

    static void log(String msg) {
        System.out.println(LocalTime.now().format(TIME) + " " + msg);
    }

    public static void main(String[] args) throws Exception {
        int port = Proto.DEFAULT_PORT;
        Path data = Path.of("run/server");
        String owner = null, host = "127.0.0.1";
        boolean betaGate = false;
        double clockDays = 0;
        for (int i = 0; i < args.length; i++) {
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--port" -> { port = Integer.parseInt(v); i++; }
                case "--data" -> { data = Path.of(v); i++; }
                case "--owner" -> { owner = v; i++; }
                case "--host" -> { host = v; i++; }
                case "--clock-days" -> { clockDays = Double.parseDouble(v); i++; }
                case "--beta-gate" -> betaGate = true;
                default -> {
                    System.err.println("usage: --port N --data DIR [--owner NAME] [--beta-gate] [--host ADDR] [--clock-days N]");
                    System.exit(2);
                }
            }
        }
        Files.createDirectories(data);
        KeyStore ks = keyStore(data.resolve("server.p12"));
        String fp = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(ks.getCertificate("quadafen").getEncoded()));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress bind = InetAddress.getByName(host);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port), 64);
        port = server.getLocalPort();
        Stun.start(new DatagramSocket(new InetSocketAddress(bind, port)));

        Hub hub = new Hub(data, owner, betaGate, host, port);
        hub.addClock(clockDays);
        System.out.println("Quadafen server stand-in on " + host + ":" + port + " (TLS; STUN on UDP), data "
                + data + (owner != null ? ", owner " + owner : "") + (betaGate ? ", beta gate on" : ""));
        System.out.println("fingerprint " + fp);
        System.out.println("client: -Dquadafen.server=" + host + ":" + port + " -Dquadafen.fingerprint=" + fp);
        System.out.flush();

        Thread console = new Thread(() -> console(hub), "console");
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket s = server.accept();
            Thread t = new Thread(() -> connection(hub, (SSLSocket) s), "conn");
            t.setDaemon(true);
            t.start();
        }
    }

    /** The first start makes a self-signed certificate with the JDK's keytool. */
    private static KeyStore keyStore(Path file) throws Exception {
        if (!Files.exists(file)) {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "quadafen", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-sigalg", "SHA256withECDSA", "-validity", "3650", "-dname", "CN=Quadafen server stand-in",
                    "-keystore", file.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            ks.load(in, PASS);
        }
        return ks;
    }

    /** Standard input: {@code clock +N} moves the stand-in clock N days (may be fractional) forward. */
    private static void console(Hub hub) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] w = line.trim().split("\\s+");
                if (w.length == 2 && w[0].equals("clock")) {
                    try {
                        hub.addClock(Double.parseDouble(w[1]));
                        log("clock moved " + w[1] + " days");
                        hub.pushAll();
                    } catch (NumberFormatException e) {
                        log("clock +N (days)");
                    }
                } else if (!line.isBlank()) {
                    log("commands: clock +N (days)");
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void connection(Hub hub, SSLSocket s) {
        try (s) {
            s.setSoTimeout(15_000);
            s.startHandshake();
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            JsonObject first = Wire.read(in);
            if (first == null) return;
            switch (Wire.type(first)) {
                case Proto.HELLO -> new Control(hub, s).serve(first, in, out);
                case Proto.RELAY -> hub.relay.serve(first, s, in, out);
                case Proto.VAULT -> {
                    s.setSoTimeout(180_000);
                    hub.vault.serve(first, in, out);
                }
                default -> { }
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }
}
