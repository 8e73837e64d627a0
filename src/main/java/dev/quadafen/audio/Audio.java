package dev.quadafen.audio;

/**
 * Audio maths, independent of the game.
 */
public final class Audio {

    public static final int RATE = 48_000;
    public static final int FRAME = 960;              // samples per 20ms at 48kHz
    public static final int FRAME_MS = 20;

    private Audio() { }

    /** dBFS of a frame, or {@link #FLOOR_DB} for silence. */
    public static final float FLOOR_DB = -90f;

    public static float rmsDb(short[] pcm, int n) {
        if (n <= 0) {
            return FLOOR_DB;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // Dividing by 32768 maps full scale to -1..1, so a full-scale square wave reads 0
            // dBFS.
            double s = pcm[i] / 32768.0;
            sum += s * s;
        }
        double rms = Math.sqrt(sum / n);
        // Clamped at FLOOR_DB. An RMS of 0.5 gives about -6 dB.
        return rms <= 1e-9 ? FLOOR_DB : (float) Math.max(FLOOR_DB, 20.0 * Math.log10(rms));
    }

    /** Scale in place by a linear gain, clipping to the PCM range. */
    public static void gain(short[] pcm, int n, float gain) {
        if (gain == 1f) {
            return;
        }
        for (int i = 0; i < n; i++) {
            pcm[i] = clip(Math.round(pcm[i] * gain));
        }
    }

    public static short clip(int v) {
        return (short) Math.max(-32768, Math.min(32767, v));
    }

    /** 0..1 meter position for a dB value against a floor in dB. */
    public static float meter(float db, float floor) {
        // floor must be negative. With floor -90, a level of -45 dB sits at 0.5.
        return Math.max(0f, Math.min(1f, (db - floor) / -floor));
    }
}
