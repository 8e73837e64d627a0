// Stand-in sound device: one mixer offering one kind of data line, open by one user at a time.
package standin.audio;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

final class Device implements Mixer {
    private static final Line.Info[] NONE = new Line.Info[0];

    private final Mixer.Info info;
    final Class<? extends DataLine> type;
    /** One info per format, so a request naming one format matches. */
    private final DataLine.Info[] lines;
    final DataLine.Info all;
    private Pcm owner;
    private boolean open;

    Device(String name, String description, Class<? extends DataLine> type, AudioFormat... formats) {
        this.info = new Mixer.Info(name, "Quadafen stand-in", description, "1.0") { };
        this.type = type;
        this.lines = new DataLine.Info[formats.length];
        for (int i = 0; i < formats.length; i++) {
            lines[i] = new DataLine.Info(type, formats[i]);
        }
        this.all = new DataLine.Info(type, formats, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    }

    /** The offered format a requested one matches, or null. */
    AudioFormat offered(AudioFormat f) {
        for (DataLine.Info l : lines) {
            if (l.getFormats()[0].matches(f)) {
                return l.getFormats()[0];
            }
        }
        return null;
    }

    synchronized void claim(Pcm line) throws LineUnavailableException {
        if (owner != null && owner != line) {
            throw new LineUnavailableException(info.getName() + " is in use");
        }
        owner = line;
    }

    synchronized void release(Pcm line) {
        if (owner == line) {
            owner = null;
        }
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return info;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return type == TargetDataLine.class ? NONE : lines.clone();
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return type == TargetDataLine.class ? lines.clone() : NONE;
    }

    private Line.Info[] matching(Line.Info want) {
        List<Line.Info> out = new ArrayList<>();
        for (DataLine.Info l : lines) {
            if (want.matches(l)) {
                out.add(l);
            }
        }
        return out.toArray(NONE);
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info want) {
        return type == TargetDataLine.class ? NONE : matching(want);
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info want) {
        return type == TargetDataLine.class ? matching(want) : NONE;
    }

    @Override
    public boolean isLineSupported(Line.Info want) {
        return matching(want).length > 0;
    }

    @Override
    public Line getLine(Line.Info want) {
        if (!isLineSupported(want)) {
            throw new IllegalArgumentException(info.getName() + " has no line matching " + want);
        }
        return type == TargetDataLine.class ? new Mic(this) : new Speaker(this);
    }

    @Override
    public int getMaxLines(Line.Info want) {
        return isLineSupported(want) ? 1 : 0;
    }

    private synchronized Line[] lines(boolean target) {
        return owner != null && (type == TargetDataLine.class) == target ? new Line[]{owner} : new Line[0];
    }

    @Override
    public Line[] getSourceLines() {
        return lines(false);
    }

    @Override
    public Line[] getTargetLines() {
        return lines(true);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("no synchronization");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("no synchronization");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public synchronized void open() {
        open = true;
    }

    /** Closes the mixer's open line too. */
    @Override
    public void close() {
        Pcm l;
        synchronized (this) {
            open = false;
            l = owner;
        }
        if (l != null) {
            l.close();
        }
    }

    @Override
    public synchronized boolean isOpen() {
        return open || owner != null;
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
        // Adding a line listener throws in this stub, whereas Java Sound lines accept listeners
        // and report open, close, start and stop events to them.
        throw new UnsupportedOperationException("no line listeners");
    }

    @Override
    public void removeLineListener(LineListener listener) {
        throw new UnsupportedOperationException("no line listeners");
    }
}
