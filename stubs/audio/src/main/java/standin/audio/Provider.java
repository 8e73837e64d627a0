// Stand-in sound device: the mixer provider javax.sound finds through META-INF/services.
package standin.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class Provider extends MixerProvider {
    // Static: javax.sound makes a new provider per lookup, and Mixer.Info compares by identity.
    static final Device MICROPHONE = new Device("Stand-in Microphone",
        "Tone or WAV file input (standin.audio.tone/level/in), 48 kHz 16-bit",
        TargetDataLine.class, Pcm.MONO, Pcm.STEREO);
    static final Device SPEAKER = new Device("Stand-in Speaker",
        "Output recorded to a WAV file (standin.audio.out), 48 kHz 16-bit",
        SourceDataLine.class, Pcm.STEREO, Pcm.MONO);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{MICROPHONE.getMixerInfo(), SPEAKER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == SPEAKER.getMixerInfo()) {
            return SPEAKER;
        }
        if (info == MICROPHONE.getMixerInfo()) {
            return MICROPHONE;
        }
        throw new IllegalArgumentException("not a stand-in mixer: " + info);
    }
}
