package dev.quadafen.audio;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Sound device access through javax.sound.
 */
public final class Devices {

    /** 48kHz 16-bit mono signed little-endian, what the capture source reads. */
    public static final AudioFormat MONO = new AudioFormat(Audio.RATE, 16, 1, true, false);

    /** 48kHz 16-bit stereo signed little-endian, used for playback and as the capture fallback. */
    public static final AudioFormat STEREO = new AudioFormat(Audio.RATE, 16, 2, true, false);

    private Devices() { }

    /**
     * Microphone names, without duplicates.
     */
    public static List<String> inputs() {
        return list(TargetDataLine.class);
    }

    public static List<String> outputs() {
        return list(SourceDataLine.class);
    }

    private static List<String> list(Class<?> lineClass) {
        List<String> out = new ArrayList<>();
        try {
            for (Mixer.Info i : AudioSystem.getMixerInfo()) {
                Mixer m = AudioSystem.getMixer(i);
                // A microphone counts if it takes MONO or STEREO, matching the two formats
                // openInput() tries. Outputs must take STEREO.
                boolean ok = m.isLineSupported(new DataLine.Info(lineClass, lineClass == TargetDataLine.class ? MONO : STEREO))
                    || (lineClass == TargetDataLine.class
                        && m.isLineSupported(new DataLine.Info(lineClass, STEREO)));
                // Several mixers can share a name. Only the first is listed, and find() also picks
                // the first match.
                if (ok && !out.contains(i.getName())) {
                    out.add(i.getName());
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // No audio hardware (headless boxes). Empty list rather than a crash.
        }
        return out;
    }

    /**
     * A null or empty name means the system default device.
     */
    private static Mixer.Info find(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (Mixer.Info i : AudioSystem.getMixerInfo()) {
            if (i.getName().equals(name)) {
                return i;
            }
        }
        return null;
    }

    public record Input(TargetDataLine line, int channels) { }

    /**
     * Open and start the named microphone, falling back to the default one.
     *
     * <p>Tries mono first, then stereo.
     */
    public static Input openInput(String name) throws LineUnavailableException {
        Mixer.Info info = find(name);
        LineUnavailableException last = null;
        // The named mixer comes first, then null for the system default. An unknown name goes
        // straight to the default.
        for (Mixer.Info which : info == null ? new Mixer.Info[]{null} : new Mixer.Info[]{info, null}) {
            // The channel count is recorded so the reader can mix stereo down to mono.
            for (AudioFormat f : new AudioFormat[]{MONO, STEREO}) {
                try {
                    // The buffer is 960 × frame size × 4, which is 7680 bytes in mono and 15360 in
                    // stereo.
                    DataLine.Info li = new DataLine.Info(TargetDataLine.class, f);
                    TargetDataLine line = which == null ? (TargetDataLine) AudioSystem.getLine(li)
                        : (TargetDataLine) AudioSystem.getMixer(which).getLine(li);
                    // Line buffer of four frames.
                    line.open(f, Audio.FRAME * f.getFrameSize() * 4);
                    line.start();
                    return new Input(line, f.getChannels());
                } catch (LineUnavailableException e) {
                    last = e;
                } catch (IllegalArgumentException | SecurityException e) {
                    // The device may have gone away since it was enumerated.
                    last = new LineUnavailableException(e.toString());
                }
            }
        }
        throw last != null ? last : new LineUnavailableException("no microphone");
    }

    /**
     * Open and start the named speaker in STEREO, falling back to the default one.
     * {@code frames} is the line buffer depth in 20ms frames.
     */
    public static SourceDataLine openOutput(String name, int frames) throws LineUnavailableException {
        Mixer.Info info = find(name);
        DataLine.Info li = new DataLine.Info(SourceDataLine.class, STEREO);
        LineUnavailableException last = null;
        for (Mixer.Info which : info == null ? new Mixer.Info[]{null} : new Mixer.Info[]{info, null}) {
            try {
                SourceDataLine line = which == null ? (SourceDataLine) AudioSystem.getLine(li)
                    : (SourceDataLine) AudioSystem.getMixer(which).getLine(li);
                // The buffer is frames × 3840 bytes. Three frames give 11520 bytes, or 60ms.
                line.open(STEREO, Audio.FRAME * STEREO.getFrameSize() * frames);
                line.start();
                return line;
            } catch (LineUnavailableException e) {
                last = e;
            } catch (IllegalArgumentException | SecurityException e) {
                // Selected device absent or not supporting stereo: fall back to the default.
                last = new LineUnavailableException(e.toString());
            }
        }
        // Every failed attempt sets last, and the loop runs at least once, so last is never null
        // here.
        throw last;
    }
}
