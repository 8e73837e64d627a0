// Stand-in sound device: the speaker line, played in real time into the WAV file standin.audio.out.
package standin.audio;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class Speaker extends Pcm implements SourceDataLine {
    /** The file lives for the whole JVM: created at the first open, appended to by later ones. */
    private static Wav out;

    private byte[] ring;
    private int head;
    private int fill;
    private long played;
    private final byte[] silence = new byte[4 * 960];

    Speaker(Device device) {
        super(device);
    }

    @Override
    void opened() throws LineUnavailableException {
        ring = new byte[bufferFrames * frameSize];
        head = 0;
        fill = 0;
        played = 0;
        synchronized (Speaker.class) {
            String file = System.getProperty("standin.audio.out", "");
            if (out == null && !file.isEmpty()) {
                try {
                    out = new Wav(file);
                } catch (IOException e) {
                    throw new LineUnavailableException("standin.audio.out=" + file + ": " + e.getMessage());
                }
            }
        }
    }

    /** Plays what is due: buffered frames first, then silence if the writer fell behind. */
    @Override
    void advance(long now) {
        long n = clock(now) - played;
        if (n <= 0) {
            return;
        }
        played += n;
        long gap = n * frameSize;
        int take = (int) Math.min(gap, fill);
        gap -= take;
        while (take > 0) {
            int k = Math.min(take, ring.length - head);
            record(ring, head, k);
            head = (head + k) % ring.length;
            fill -= k;
            take -= k;
        }
        while (gap > 0) {
            int k = (int) Math.min(gap, silence.length);
            record(silence, 0, k);
            gap -= k;
        }
    }

    private void record(byte[] b, int off, int len) {
        synchronized (Speaker.class) {
            if (out != null) {
                out.write(b, off, len, format.getChannels());
            }
        }
    }

    @Override
    void closed() {
        fill = 0;
        synchronized (Speaker.class) {
            if (out != null) {
                out.fix();
            }
        }
    }

    @Override
    void flushed() {
        fill = 0;
    }

    @Override
    long position() {
        return played;
    }

    @Override
    public int available() {
        lock.lock();
        try {
            if (!open) {
                return 0;
            }
            advance(System.nanoTime());
            return ring.length - fill;
        } finally {
            lock.unlock();
        }
    }

    /** Blocks while the buffer is full, until all is queued or the line stops or closes. */
    @Override
    public int write(byte[] b, int off, int len) {
        lock.lock();
        try {
            if (!open) {
                return 0;
            }
            checkFrames(len);
            int done = 0;
            while (done < len && open) {
                advance(System.nanoTime());
                int n = Math.min(ring.length - fill, len - done);
                for (int i = 0; i < n; i++) {
                    ring[(head + fill + i) % ring.length] = b[off + done + i];
                }
                fill += n;
                done += n;
                // A line that is not running returns at once with only what fit, and a flush does
                // not end the call here: it wakes the loop, which keeps queuing into the emptied
                // buffer. SourceDataLine.write instead keeps blocking on a line not yet started,
                // and returns early on a flush, stop or close.
                if (done < len && (!running || !await(Math.min(len - done, ring.length) / frameSize))) {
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
        lock.lock();
        try {
            // A stopped or never-started line returns at once here, even with frames still queued.
            // DataLine.drain on a stopped line with queued data blocks until the line runs and the
            // queue empties.
            while (open && running) {
                advance(System.nanoTime());
                if (fill == 0 || !await(fill / frameSize)) {
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** A 48 kHz 16-bit stereo WAV file whose header is kept valid while it grows. */
    private static final class Wav {
        private final RandomAccessFile f;
        private long data;
        private long fixedAt = System.nanoTime();

        Wav(String file) throws IOException {
            f = new RandomAccessFile(file, "rw");
            f.setLength(0);
            byte[] h = new byte[44];
            put(h, 0, "RIFF");
            put(h, 8, "WAVEfmt ");
            le(h, 16, 16);
            le(h, 20, 1 | 2 << 16);
            le(h, 24, RATE);
            le(h, 28, RATE * 4);
            le(h, 32, 4 | 16 << 16);
            put(h, 36, "data");
            f.write(h);
            fix();
        }

        private static void put(byte[] h, int at, String s) {
            for (int i = 0; i < s.length(); i++) {
                h[at + i] = (byte) s.charAt(i);
            }
        }

        private static void le(byte[] h, int at, int v) {
            for (int i = 0; i < 4; i++) {
                h[at + i] = (byte) (v >> 8 * i);
            }
        }

        /** Appends 16-bit frames of {@code channels}, mono doubled to stereo. */
        void write(byte[] b, int off, int len, int channels) {
            byte[] s = b;
            if (channels == 1) {
                s = new byte[len * 2];
                for (int i = 0; i < len; i += 2) {
                    s[i * 2] = s[i * 2 + 2] = b[off + i];
                    s[i * 2 + 1] = s[i * 2 + 3] = b[off + i + 1];
                }
                off = 0;
                len = s.length;
            }
            // A RIFF size is 32 bits: past about 6 hours the file stops growing.
            if (data + len > 0xFFFF_FFD0L) {
                return;
            }
            try {
                f.write(s, off, len);
                data += len;
                if (System.nanoTime() - fixedAt > 500_000_000L) {
                    fix();
                }
            } catch (IOException e) {
                throw new IllegalStateException("standin.audio.out: " + e.getMessage(), e);
            }
        }

        /** Writes the sizes into the header so the file as it stands is valid. */
        void fix() {
            try {
                byte[] n = new byte[4];
                le(n, 0, (int) (36 + data));
                f.seek(4);
                f.write(n);
                le(n, 0, (int) data);
                f.seek(40);
                f.write(n);
                f.seek(44 + data);
                fixedAt = System.nanoTime();
            } catch (IOException e) {
                throw new IllegalStateException("standin.audio.out: " + e.getMessage(), e);
            }
        }
    }
}
