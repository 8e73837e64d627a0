package dev.quadafen.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import dev.quadafen.common.client.StandIn;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A game with the mod, started as the README starts it (the Minecraft stand-in's main on this
 * classpath) and driven through its console.
 */
final class Game implements AutoCloseable {
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    final Path dir;
    private final Process process;
    private final BufferedReader out;
    private final Writer in;

    private Game(Path dir, Process process) {
        this.dir = dir;
        this.process = process;
        this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        this.in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    static Game start(StandIn server, Path dir, String name, String... options) throws IOException {
        String cp = System.getProperty("java.class.path");
        if (options.length > 0) cp += File.pathSeparator + Path.of("stubs/audio/target/audio-standin.jar");
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", cp));
        cmd.addAll(List.of("-Dquadafen.server=" + server.address, "-Dquadafen.fingerprint=" + server.fingerprint));
        cmd.addAll(List.of(options));
        cmd.addAll(List.of("net.minecraft.client.main.Main", "--gameDir", dir.toString(), "--username", name));
        Process p = new ProcessBuilder(cmd).redirectError(dir.resolve("game.log").toFile()).start();
        return new Game(dir, p);
    }

    /** Starts a game as {@link #start} does and opens its hub once it is online; the game is closed if that fails. */
    static Game online(StandIn server, Path dir, String name, String... options) throws Exception {
        Game g = start(server, dir, name, options);
        try {
            g.showUntil(has("PxButton \"Friends\""));
            g.run("click Friends");
            g.showUntil(lines -> lines.stream().anyMatch(l -> l.startsWith("text ") && l.endsWith(" Online")));
            return g;
        } catch (Throwable t) {
            g.close();
            throw t;
        }
    }

    /** Runs one console command; its answer lines, without the closing "ok". */
    List<String> run(String command) throws IOException {
        in.write(command + "\n");
        in.flush();
        List<String> lines = new ArrayList<>();
        for (String line; (line = out.readLine()) != null; ) {
            if (line.equals("ok")) return lines;
            if (line.startsWith("error: ")) return fail(command + ": " + line + "\n" + String.join("\n", lines));
            lines.add(line);
        }
        return fail("the game ended: " + Files.readString(dir.resolve("game.log")));
    }

    /** Looks at the screen until the check passes (10 s at most). */
    List<String> showUntil(Predicate<List<String>> check) throws Exception {
        long until = System.currentTimeMillis() + 10_000;
        List<String> shown = run("show");
        while (!check.test(shown)) {
            if (System.currentTimeMillis() > until) return fail("not on screen:\n" + String.join("\n", shown));
            Thread.sleep(100);
            shown = run("show");
        }
        return shown;
    }

    /** From the hub, adds {@code other} (named {@code name}) as a friend, who accepts on the Requests tab. */
    void befriend(Game other, String name) throws Exception {
        run("click Add friend");
        run("click Player name");
        run("type " + name);
        run("click Send");
        other.run("click Requests");
        other.showUntil(has("PxButton \"Accept\""));
        other.run("click Accept");
    }

    static Predicate<List<String>> has(String part) {
        return lines -> lines.stream().anyMatch(l -> l.contains(part));
    }

    /** Ends the game at once, as a crash does: no exit save. */
    void kill() throws InterruptedException {
        process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        try {
            in.write("quit\n");
            in.flush();
        } catch (IOException ignored) {
            // already gone
        }
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
