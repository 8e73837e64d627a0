// Stand-in sound device: the microphone line, a sine tone or a looping WAV file delivered in real time.
package standin.audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

final class Mic extends Pcm implements TargetDataLine {
    /** Frames handed out by read(); the signal is a function of this index. */
    private long pos;
    /** Interleaved stereo samples of standin.audio.in, or null for the tone. */
    private short[] wav;
    private double hz;
    private double amp;

    Mic(Device device) {
        super(device);
    }

    @Override
    void opened() throws LineUnavailableException {
        pos = 0;
        String in = System.getProperty("standin.audio.in", "");
        wav = in.isEmpty() ? null : load(in);
        hz = Double.parseDouble(System.getProperty("standin.audio.tone", "440"));
        amp = 32767.0 * Math.pow(10.0, Double.parseDouble(System.getProperty("standin.audio.level", "-18")) / 20.0);
    }

    private static short[] load(String file) throws LineUnavailableException {
        try (AudioInputStream src = AudioSystem.getAudioInputStream(new File(file));
             AudioInputStream pcm = AudioSystem.getAudioInputStream(STEREO, src)) {
            byte[] b = pcm.readAllBytes();
            if (b.length < 4) {
                throw new IOException("no samples");
            }
            short[] s = new short[b.length / 4 * 2];
            for (int i = 0; i < s.length; i++) {
                s[i] = (short) ((b[i * 2] & 0xff) | (b[i * 2 + 1] << 8));
            }
            return s;
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new LineUnavailableException("standin.audio.in=" + file + ": " + e.getMessage());
        }
    }

    @Override
    void advance(long now) {
        // Overrun: what the reader did not take in time is lost, as on a real device.
        long due = clock(now);
        if (due - pos > bufferFrames) {
            pos = due - bufferFrames;
        }
    }

    @Override
    void closed() { }

    @Override
    void flushed() {
        pos = clock(System.nanoTime());
    }

    @Override
    long position() {
        return pos;
    }

    /** Sample of frame {@code k}, channel {@code c} of {@code ch}. */
    private short sample(long k, int c, int ch) {
        if (wav == null) {
            return (short) Math.round(amp * Math.sin(2 * Math.PI * hz * k / RATE));
        }
        int i = (int) (k % (wav.length / 2)) * 2;
        return ch == 2 ? wav[i + c] : (short) ((wav[i] + wav[i + 1]) / 2);
    }

    @Override
    public int available() {
        lock.lock();
        try {
            if (!open) {
                return 0;
            }
            long now = System.nanoTime();
            advance(now);
            return (int) (clock(now) - pos) * frameSize;
        } finally {
            lock.unlock();
        }
    }

    /** Blocks until {@code len} bytes are due, or the line stops or closes. */
    @Override
    public int read(byte[] b, int off, int len) {
        lock.lock();
        try {
            if (!open) {
                return 0;
            }
            checkFrames(len);
            int ch = format.getChannels();
            int done = 0;
            while (done < len && open) {
                long now = System.nanoTime();
                advance(now);
                int want = (len - done) / frameSize;
                int n = (int) Math.min(clock(now) - pos, want);
                for (int f = 0; f < n; f++, pos++) {
                    for (int c = 0; c < ch; c++) {
                        short v = sample(pos, c, ch);
                        b[off + done++] = (byte) v;
                        b[off + done++] = (byte) (v >> 8);
                    }
                }
                if (done < len && (!running || !await(Math.min(want - n, bufferFrames)))) {
                    break;
                }
            }
            return done;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void drain() {
        // Captured data waits for read(); there is no output side to empty.
    }
}
