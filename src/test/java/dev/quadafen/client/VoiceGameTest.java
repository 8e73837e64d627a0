package dev.quadafen.client;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import dev.quadafen.common.client.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static dev.quadafen.client.Game.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Proximity voice between a host and her guest: Bob's stand-in microphone plays a 440 Hz tone, Alice's is silent and
 * her stand-in speaker is recorded, so its WAV holds exactly what she hears of Bob.
 */
@Timeout(25)
class VoiceGameTest {
    @TempDir
    static Path tmp;
    private static StandIn server;
    private static Game alice, bob;
    /**
     * The WAV file that Alice's game records her speaker into, under the class's temporary folder.
     */
    private static Path heard;

    @BeforeAll
    @Timeout(90)
    static void start() throws Exception {
        server = StandIn.start();
        heard = tmp.resolve("alice.wav");
        // A tone of 0 keeps Alice's own microphone silent, so the recording holds only what
        // reaches her from Bob.
        alice = game("Alice", "-Dstandin.audio.tone=0", "-Dstandin.audio.out=" + heard);
        bob = game("Bob", "-Dstandin.audio.tone=440");
        alice.befriend(bob, "Bob");
        alice.run("press ESCAPE");
        alice.run("world create Meadow");
        alice.showUntil(has("screen none"));
        alice.run("press ESCAPE");
        alice.run("click Play with friends");
        alice.run("click Ask before joining");
        alice.run("click Open");
        bob.run("click Friends");
        bob.showUntil(has("PxButton \"Join\""));
        bob.run("click Join");
        bob.showUntil(has("screen none"));
    }

    @AfterAll
    static void stop() throws Exception {
        if (bob != null) bob.close();
        if (alice != null) alice.close();
        server.close();
    }

    private static Game game(String name, String... options) throws Exception {
        return Game.online(server, Files.createDirectories(tmp.resolve(name)), name, options);
    }

    /** Loudness in dBFS of what Alice's speaker plays in 1.2 s, once what was queued before has played out. */
    private static double heardDb() throws Exception {
        // The 400 ms wait first lets audio queued from Bob's earlier position play out, so the
        // measured slice reflects his current one.
        Thread.sleep(400);
        // The slice starts at the recording's current end, rounded down to a whole frame, and runs
        // for 1.2 s of further recording.
        long from = frameStart(Files.size(heard));
        Thread.sleep(1200);
        try (RandomAccessFile f = new RandomAccessFile(heard.toFile(), "r")) {
            // The end is rounded down to a frame as well, so the byte count is a multiple of 4 and
            // the loop below never reads past the array.
            byte[] b = new byte[(int) (frameStart(f.length()) - from)];
            f.seek(from);
            f.readFully(b);
            double sum = 0;
            for (int i = 0; i < b.length; i += 2) {
                // Each sample is two bytes, low byte first: the low byte is masked to 0–255, the
                // high byte is shifted up, and the short cast brings back the sign.
                int s = (short) (b[i] & 0xFF | b[i + 1] << 8);
                sum += (double) s * s;
            }
            // Mean square over full scale, 32768², floored at 1e-12, so silence comes out as -120
            // dB rather than minus infinity; Math.max(1, …) keeps an empty slice from dividing by
            // zero.
            return 10 * Math.log10(Math.max(1e-12, sum / Math.max(1, b.length / 2) / (32768.0 * 32768.0)));
        }
    }

    private static long frameStart(long size) {
        // Skips the 44-byte WAV header and rounds the data length down to a multiple of 4; for
        // example, a size of 1003 gives 44 + 959 / 4 * 4 = 1000.
        return 44 + (size - 44) / 4 * 4;
    }

    @Test
    void theGuestsToneReachesTheHostsSpeakerNearAndNotFar() throws Exception {
        bob.run("pos 2 64 0");
        double near = heardDb();
        // Near means -30 dBFS or louder and far means quieter than -80, a wide gap so that small
        // changes in level do not flip either result.
        assertTrue(near > -30, "Bob 1.5 blocks away, heard at " + near + " dBFS");
        bob.run("pos 200 64 0");
        double far = heardDb();
        assertTrue(far < -80, "Bob 200 blocks away, heard at " + far + " dBFS");
    }

    @Test
    void aServerMuteByTheHostSilencesTheGuest() throws Exception {
        bob.run("pos 2 64 0");
        assertTrue(heardDb() > -30, "Bob is heard before the mute");
        // Up to five ESCAPE presses, checking before each one, bring Alice to the pause screen
        // that offers Voice.
        for (int i = 0; i < 5 && !has("screen PauseScreen").test(alice.run("show")); i++) alice.run("press ESCAPE");
        alice.run("click Voice");
        alice.run("click Players");
        alice.showUntil(has("PxButton \"Mute for everyone\""));
        alice.run("click Mute for everyone");
        alice.showUntil(has("PxButton \"Unmute for everyone\""));
        try {
            double muted = heardDb();
            assertTrue(muted < -80, "Bob muted by the host, heard at " + muted + " dBFS");
        } finally {
            // The mute is lifted even if the assertion fails.
            alice.run("click Unmute for everyone");
        }
    }
}
