package dev.quadafen.audio;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.SourceDataLine;

/**
 * Everyone's speakers, mixed.
 *
 * <p>The output is abstract: a {@code javax.sound} line or a paced stand-in.
 */
public final class Playback implements AutoCloseable {

    /** Queued frames to accumulate before playback starts. 60ms of jitter room. */
    static final int PREBUFFER = 3;

    /** Queue ceiling, in frames. Beyond this the oldest frames are dropped. */
    static final int MAX_QUEUE = 15;

    /** Consecutive empty frames before we decide the speaker has actually stopped. */
    static final int END_AFTER = 8;

    /** Where the mixed output goes. */
    public interface Sink {
        /** One mixed output frame. A sink paces on this. */
        void write(byte[] pcm, int len);

        void close();
    }

    /** One talker's queue and their pan. */
    public static final class Stream {
        /**
         * The queue, playing and empty change only under the stream's lock. lp and the applied
         * gains are touched only by the mixer thread.
         */
        private final ArrayDeque<short[]> queue = new ArrayDeque<>();
        private boolean playing;
        private int empty;

        /** Last frame's gain, so a stream moving between frames ramps instead of clicks. */
        private float appliedL = -1f;
        /**
         * A negative value means no frame has been mixed yet.
         */
        private float appliedR = -1f;
        private float lp;

        public volatile float left = 1f;
        public volatile float right = 1f;

        /** 0 clear, 1 behind walls. Closes the lowpass. */
        public volatile float muffle;
        /**
         * Refreshed by push(). A stream idle for 60s is swept from the map.
         */
        volatile long lastUsed = System.currentTimeMillis();

        /** When this stream last carried a voice audible at the ear. */
        public volatile long lastAudible;

        /** Accumulated output energy per side. */
        public volatile double energyL;
        public volatile double energyR;

        public boolean audible() {
            // A 300ms window, or 15 frames.
            return System.currentTimeMillis() - lastAudible < 300;
        }

        public synchronized int queued() {
            return queue.size();
        }

        /**
         * Back to prebuffering, so output resumes only after PREBUFFER frames arrive again.
         */
        public synchronized void clear() {
            queue.clear();
            playing = false;
            empty = 0;
        }
    }

    /**
     * Keyed by the talker object, so keys need consistent equals and hashCode.
     */
    private final Map<Object, Stream> streams = new ConcurrentHashMap<>();
    private final Sink sink;
    private final Thread thread;
    private volatile boolean running = true;

    /** Master scale applied to the whole mix on top of any per-user gain. */
    public volatile float master = 1f;

    public volatile String error;

    public Playback(Sink sink) {
        this.sink = sink;
        this.thread = new Thread(this::run, "quadafen-speaker");
        this.thread.setDaemon(true);
    }

    public Playback start() {
        thread.start();
        return this;
    }

    /** Get or create the stream for a talker. */
    public Stream stream(Object talker) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for one talker get
        // the same stream.
        return streams.computeIfAbsent(talker, t -> new Stream());
    }

    public Stream existing(Object talker) {
        return streams.get(talker);
    }

    public Map<Object, Stream> streams() {
        return streams;
    }

    public void push(Object talker, short[] pcm) {
        Stream s = stream(talker);
        synchronized (s) {
            // The array is queued as given, not copied, so a caller must not reuse it afterwards.
            s.queue.addLast(pcm);
            // Unbounded growth is latency that never comes back. Drop the oldest.
            while (s.queue.size() > MAX_QUEUE) {
                // At most 15 frames, or 300ms, of backlog remain.
                s.queue.pollFirst();
            }
            s.lastUsed = System.currentTimeMillis();
        }
    }

    public void remove(Object talker) {
        streams.remove(talker);
    }

    private void run() {
        // Interleaved L,R sums are kept in int, so streams add without clipping each other.
        // Clipping happens once, after master.
        int[] acc = new int[Audio.FRAME * 2];
        byte[] out = new byte[Audio.FRAME * 2 * 2];
        long lastSweep = System.currentTimeMillis();

        try {
            while (running) {
                Arrays.fill(acc, 0);
                long now = System.currentTimeMillis();
                for (Stream s : streams.values()) {
                    mix(s, acc, now);
                }

                float m = master;
                for (int i = 0; i < acc.length; i++) {
                    short v = Audio.clip(Math.round(acc[i] * m));
                    // Little-endian interleaved 16-bit, matching Devices.STEREO.
                    out[i * 2] = (byte) v;
                    out[i * 2 + 1] = (byte) (v >> 8);
                }

                // write() blocks until the device has room, which is the pacing.
                // Every talker shares this one line, so that pacing is their clock.
                sink.write(out, out.length);

                // Drop streams that have been unused for a minute.
                if (now - lastSweep > 5000L) {
                    // The sweep runs at most every 5s. A swept stream is recreated by the next
                    // push() with an empty queue.
                    lastSweep = now;
                    streams.values().removeIf(s -> now - s.lastUsed > 60_000L);
                }
            }
        } catch (RuntimeException e) {
            // close() interrupts the paced sink, which then throws. running is already false by
            // then, so no error is recorded.
            if (running) {
                error = e.toString();
            }
        } finally {
            // Closing is what actually releases a javax.sound line to the OS.
            sink.close();
        }
    }

    private static void mix(Stream s, int[] acc, long now) {
        short[] f;
        synchronized (s) {
            // Playback starts at 3 queued frames, or 60ms.
            if (!s.playing) {
                // Wait for a little depth before starting: basic jitter absorption.
                if (s.queue.size() < PREBUFFER) {
                    return;
                }
                s.playing = true;
                s.empty = 0;
            }
            f = s.queue.pollFirst();
            if (f == null) {
                // Keep playing through a short gap, stop when it lasts.
                if (++s.empty > END_AFTER) {
                    s.playing = false;
                    s.lp = 0f;
                }
                return;
            }
            s.empty = 0;
        }

        float tl = s.left;
        float tr = s.right;
        // First frame has no previous gain, so do not ramp it up from zero.
        float l0 = s.appliedL < 0 ? tl : s.appliedL;
        float r0 = s.appliedR < 0 ? tr : s.appliedR;

        // `muffle` closes a one-pole lowpass.
        float alpha = 1f - 0.88f * Math.max(0f, Math.min(1f, s.muffle));
        float lp = s.lp;
        double el = 0, er = 0;

        // Only frames above -55 dBFS count as a voice.
        boolean audible = Audio.rmsDb(f, f.length) > -55f;

        for (int i = 0; i < Audio.FRAME; i++) {
            float t = i / (float) Audio.FRAME;
            lp += alpha * (f[i] - lp);
            // Gain ramps linearly across the frame. t stops at 959/960, and the next frame starts
            // from the target.
            float gl = l0 + (tl - l0) * t;
            float gr = r0 + (tr - r0) * t;
            int vl = Math.round(lp * gl);
            int vr = Math.round(lp * gr);
            acc[i * 2] += vl;
            acc[i * 2 + 1] += vr;
            // Sums of squares of what was added to the mix. Nothing here resets them.
            el += (double) vl * vl;
            er += (double) vr * vr;
        }
        s.lp = lp;
        s.appliedL = tl;
        s.appliedR = tr;
        s.energyL += el;
        s.energyR += er;
        // Audible only when the voice reaches at least one ear.
        if (audible && (tl > 0.01f || tr > 0.01f)) {
            s.lastAudible = now;
        }
    }

    @Override
    public void close() {
        running = false;
        thread.interrupt();
    }

    public boolean alive() {
        return thread.isAlive();
    }

    /** A real speaker line. Closed when the mixer stops, which releases it to the OS. */
    public static Sink device(SourceDataLine line) {
        return new Sink() {
            @Override
            public void write(byte[] pcm, int len) {
                line.write(pcm, 0, len);   // the line paces the loop
            }

            @Override
            public void close() {
                try {
                    line.stop();
                    line.flush();
                    line.close();
                } catch (RuntimeException ignored) { }
            }
        };
    }

    /**
     * No device: pace the mix to realtime ourselves.
     */
    public static Sink paced() {
        return new Sink() {
            // Absolute deadlines from creation, advancing 20ms per write.
            private long next = System.nanoTime();

            @Override
            public void write(byte[] pcm, int len) {
                next += 20_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, and the exception ends the mix loop.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("closed");
                    }
                } else if (wait < -200_000_000L) {
                    // Fell far behind: drop the debt instead of bursting to catch up.
                    next = System.nanoTime();
                }
            }

            @Override
            public void close() { }
        };
    }
}
