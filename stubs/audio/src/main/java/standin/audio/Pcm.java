// Stand-in sound device: what its microphone and speaker lines share (format, buffer, real-time clock).
package standin.audio;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class Pcm implements DataLine {
    static final int RATE = 48000;
    static final AudioFormat MONO = new AudioFormat(RATE, 16, 1, true, false);
    static final AudioFormat STEREO = new AudioFormat(RATE, 16, 2, true, false);

    final Device device;
    final ReentrantLock lock = new ReentrantLock();
    /** Signalled on stop, close and flush, so blocked reads and writes look again. */
    final Condition changed = lock.newCondition();
    AudioFormat format;
    int frameSize;
    int bufferFrames;
    boolean open;
    boolean running;
    /** Frames of the clock when it last started, and the nanoTime of that start. */
    private long base;
    private long t0;

    Pcm(Device device) {
        this.device = device;
        this.format = device.all.getFormats()[0];
    }

    /** Frames the device has moved since open: captured for a microphone, played for a speaker. */
    final long clock(long now) {
        // Unlike a sound card's counter, this clock is System.nanoTime scaled to a fixed 48000
        // frames a second. For example, 10 ms of running adds 480 frames, and a stopped line keeps
        // its count in base.
        return running ? base + (long) ((now - t0) * (RATE / 1e9)) : base;
    }

    /** Brings the line's state up to the clock at {@code now}. Called under the lock. */
    abstract void advance(long now);

    abstract void opened() throws LineUnavailableException;

    abstract void closed();

    abstract void flushed();

    /** Waits about as long as {@code frames} take to play; false when interrupted. */
    final boolean await(long frames) {
        try {
            changed.awaitNanos(Math.max(1, frames) * 1_000_000_000L / RATE + 200_000L);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    final void checkFrames(int len) {
        if (len % frameSize != 0) {
            throw new IllegalArgumentException(len + " bytes is not a whole number of " + frameSize + "-byte frames");
        }
    }

    public void open(AudioFormat f, int bufferSize) throws LineUnavailableException {
        lock.lock();
        try {
            if (open) {
                if (!format.matches(f)) {
                    throw new IllegalStateException("already open in " + format);
                }
                return;
            }
            AudioFormat o = device.offered(f);
            if (o == null) {
                throw new IllegalArgumentException(device.getMixerInfo().getName() + " does not take " + f);
            }
            device.claim(this);
            format = o;
            frameSize = o.getFrameSize();
            // Unspecified: 100 ms.
            bufferFrames = bufferSize <= 0 ? RATE / 10 : Math.max(1, bufferSize / frameSize);
            base = 0;
            running = false;
            try {
                opened();
            } catch (LineUnavailableException | RuntimeException e) {
                device.release(this);
                throw e;
            }
            open = true;
        } finally {
            lock.unlock();
        }
    }

    public void open(AudioFormat f) throws LineUnavailableException {
        open(f, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void close() {
        lock.lock();
        try {
            if (!open) {
                return;
            }
            advance(System.nanoTime());
            running = false;
            open = false;
            closed();
            device.release(this);
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void start() {
        lock.lock();
        try {
            if (open && !running) {
                t0 = System.nanoTime();
                running = true;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        lock.lock();
        try {
            if (running) {
                long now = System.nanoTime();
                advance(now);
                base = clock(now);
                running = false;
                changed.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void flush() {
        lock.lock();
        try {
            if (open) {
                advance(System.nanoTime());
                flushed();
                changed.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isOpen() {
        lock.lock();
        try {
            return open;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isRunning() {
        lock.lock();
        try {
            return running;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isActive() {
        // Here active is simply running. A javax.sound line reports active only while data is
        // actually moving, so a started line with nothing queued is active here but not there.
        return isRunning();
    }

    @Override
    public AudioFormat getFormat() {
        lock.lock();
        try {
            return format;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getBufferSize() {
        lock.lock();
        try {
            return bufferFrames == 0 ? AudioSystem.NOT_SPECIFIED : bufferFrames * frameSize;
        } finally {
            lock.unlock();
        }
    }

    /** Frames read from a microphone, or played by a speaker. */
    abstract long position();

    @Override
    public long getLongFramePosition() {
        lock.lock();
        try {
            if (open) {
                advance(System.nanoTime());
            }
            return position();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public long getMicrosecondPosition() {
        return getLongFramePosition() * 1_000_000L / RATE;
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return device.all;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }

    @Override
    public void addLineListener(LineListener listener) {
        // Listeners are refused with an exception here, and this line posts no events. A
        // javax.sound line accepts listeners and sends them OPEN, CLOSE, START and STOP events.
        throw new UnsupportedOperationException("no line listeners");
    }

    @Override
    public void removeLineListener(LineListener listener) {
        throw new UnsupportedOperationException("no line listeners");
    }
}
