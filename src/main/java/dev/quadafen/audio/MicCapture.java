package dev.quadafen.audio;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.LineUnavailableException;

/**
 * Microphone to frames: gain, voice activation, then a per-frame callback.
 *
 * <p>Decoupled from the source so it runs against a synthesized signal or a
 * {@code javax.sound} line.
 */
public final class MicCapture implements AutoCloseable {

    public enum Mode { VOICE, PUSH }

    /**
     * close() may run twice, once from close() and once from the capture thread's finally. Both
     * sources shown tolerate that.
     */
    public interface Source {
        /** Blocks until one 20ms frame, then fills it. False at end of stream. */
        boolean read(short[] frame) throws IOException;

        void close();
    }

    public interface Listener {
        /** One gated, gained frame to encode and send. */
        void frame(short[] pcm);

        /** The gate just closed. */
        void stopped();
    }

    /** Frames the gate holds open after the level drops (~300ms). */
    private static final int HOLD = 15;

    private final Source source;
    private final Listener listener;
    private final Thread thread;
    private volatile boolean running = true;

    public volatile float gain = 1f;
    public volatile float thresholdDb = -42f;
    public volatile Mode mode = Mode.VOICE;
    public volatile BooleanSupplier pushed = () -> false;
    /**
     * Applied after gating, in both modes. False closes the gate at once.
     */
    public volatile boolean transmit = true;

    /** Latest frame level, for the settings meter. */
    public volatile float levelDb = Audio.FLOOR_DB;

    /** Whether the gate is currently open, for the transmitting indicator. */
    public volatile boolean talking;

    /**
     * Set only when the loop fails while still running. A failure caused by close() leaves it
     * null.
     */
    public volatile String error;

    public MicCapture(Source source, Listener listener) {
        this.source = source;
        this.listener = listener;
        this.thread = new Thread(this::run, "quadafen-mic");
        // Daemon, so a capture left open does not keep the JVM alive.
        this.thread.setDaemon(true);
    }

    public MicCapture start() {
        thread.start();
        return this;
    }

    private void run() {
        short[] frame = new short[Audio.FRAME];
        int hold = 0;
        try {
            while (running && source.read(frame)) {
                // Gain goes first, so the threshold and the meter both see the gained signal.
                Audio.gain(frame, Audio.FRAME, gain);
                float db = Audio.rmsDb(frame, Audio.FRAME);
                levelDb = db;

                boolean open;
                if (mode == Mode.PUSH) {
                    open = pushed.getAsBoolean();
                    // Cleared so a switch back to VOICE starts without a stale hold tail.
                    hold = 0;
                } else {
                    if (db >= thresholdDb) {
                        open = true;
                        hold = HOLD;
                    } else {
                        // After a loud frame hold is 15. The next 15 quiet frames still pass, and
                        // the 16th closes the gate.
                        open = hold > 0;
                        if (hold > 0) {
                            hold--;
                        }
                    }
                }
                open = open && transmit;

                if (open) {
                    talking = true;
                    // The buffer is reused for the next read, so hand out a copy.
                    listener.frame(frame.clone());
                } else if (talking) {
                    // stopped() fires once per closing, and only after at least one frame was
                    // sent.
                    talking = false;
                    listener.stopped();
                }
            }
        } catch (IOException | RuntimeException e) {
            if (running) {
                error = e.toString();
            }
        } finally {
            // Keeps frame() and stopped() paired whether the loop ends by error, end of stream or
            // close().
            if (talking) {
                talking = false;
                listener.stopped();
            }
            levelDb = Audio.FLOOR_DB;
            source.close();
        }
    }

    @Override
    public void close() {
        running = false;
        // Unblocks read() on a line; closing the source is what actually lets go.
        source.close();
        // Wakes a source sleeping in Thread.sleep, such as tone().
        thread.interrupt();
    }

    public boolean alive() {
        return thread.isAlive();
    }

    /** Frames from a real microphone. */
    public static Source device(String name) throws LineUnavailableException {
        Devices.Input in = Devices.openInput(name);
        final int ch = in.channels();
        // 960 samples × 2 bytes × channels, which is 1920 bytes in mono and 3840 in stereo.
        final byte[] buf = new byte[Audio.FRAME * 2 * ch];
        return new Source() {
            @Override
            public boolean read(short[] frame) {
                int off = 0;
                // A non-positive read retries while the line is open and ends the stream once it
                // is closed.
                while (off < buf.length) {
                    int n = in.line().read(buf, off, buf.length - off);
                    if (n <= 0) {
                        if (!in.line().isOpen()) {
                            return false;
                        }
                        continue;
                    }
                    off += n;
                }
                // Little-endian 16-bit, mixing down to mono if the device is stereo.
                for (int i = 0; i < Audio.FRAME; i++) {
                    // The low byte is masked and the high byte keeps its sign through the shift. A
                    // stride of 2 × ch takes the left sample of a stereo pair.
                    int s = (short) ((buf[i * 2 * ch] & 0xff) | (buf[i * 2 * ch + 1] << 8));
                    if (ch == 2) {
                        // Averages left and right. The sum of two shorts fits in an int, so
                        // nothing overflows before halving.
                        s = (s + (short) ((buf[i * 4 + 2] & 0xff) | (buf[i * 4 + 3] << 8))) / 2;
                    }
                    frame[i] = (short) s;
                }
                return true;
            }

            @Override
            public void close() {
                try {
                    in.line().stop();
                    in.line().close();
                } catch (RuntimeException ignored) { }
            }
        };
    }

    /** A synthetic tone source: {@code onMs} of signal then {@code offMs} of silence, repeated. */
    public static Source tone(double hz, float db, int onMs, int offMs) {
        // A level of 0 dB gives full scale 32767, and -20 dB gives about 3277.
        double amp = 32767.0 * Math.pow(10.0, db / 20.0);
        return new Source() {
            private long n;
            // Paced to realtime.
            private long next = System.nanoTime();
            private volatile boolean closed;

            @Override
            public boolean read(short[] frame) throws IOException {
                // Deadlines advance a fixed 20ms from creation, so sleep overshoot does not
                // accumulate.
                next += 20_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        // An interrupt, as sent by close(), ends the stream.
                        return false;
                    }
                }
                if (closed) {
                    return false;
                }

                long ms = (n * Audio.FRAME_MS);
                // offMs <= 0 means a steady tone. With 500 on and 500 off, frames at 0..480ms are
                // on and frames at 500..980ms are off.
                boolean on = offMs <= 0 || (ms % (onMs + offMs)) < onMs;
                for (int i = 0; i < Audio.FRAME; i++) {
                    // Time runs on across frames, so the sine phase is continuous at frame
                    // boundaries.
                    double t = (n * (double) Audio.FRAME + i) / Audio.RATE;
                    frame[i] = on ? (short) Math.round(amp * Math.sin(2 * Math.PI * hz * t)) : 0;
                }
                n++;
                return true;
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
