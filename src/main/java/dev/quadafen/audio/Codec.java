package dev.quadafen.audio;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

import java.util.Arrays;

/**
 * Opus wrappers pinned to the protocol: 48kHz mono, 20ms frames.
 */
public final class Codec {

    /** Size of the output buffer for one encoded frame. */
    public static final int MAX_PACKET = 1000;

    private Codec() { }

    public static final class Encoder {

        private final OpusEncoder enc;
        private final byte[] out = new byte[MAX_PACKET];

        public Encoder(int bitrate) {
            try {
                enc = new OpusEncoder(Audio.RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                enc.setBitrate(bitrate);
                enc.setComplexity(5);
                enc.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            } catch (OpusException e) {
                // Opus errors at construction are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        /** One 20ms frame in, one packet out. An encoder error yields an empty packet. */
        public byte[] encode(short[] pcm) {
            try {
                // Reads exactly FRAME samples from pcm. The result is copied because out is reused
                // on every call, and a negative length becomes an empty packet.
                int n = enc.encode(pcm, 0, Audio.FRAME, out, 0, out.length);
                return Arrays.copyOf(out, Math.max(0, n));
            } catch (OpusException e) {
                return new byte[0];
            }
        }

        public void reset() {
            // Clears codec state so the next frame does not build on earlier audio.
            enc.resetState();
        }
    }

    public static final class Decoder {

        private final OpusDecoder dec;

        public Decoder() {
            try {
                dec = new OpusDecoder(Audio.RATE, 1);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A packet in, one frame out. A corrupt packet decodes as silence instead of throwing. */
        public short[] decode(byte[] packet) {
            // Always FRAME long. Samples the decoder does not write stay zero.
            short[] pcm = new short[Audio.FRAME];
            try {
                // A null packet also lands in the catch, via the NullPointerException, and comes
                // back silent.
                dec.decode(packet, 0, packet.length, pcm, 0, Audio.FRAME, false);
            } catch (OpusException | RuntimeException e) {
                Arrays.fill(pcm, (short) 0);
            }
            return pcm;
        }

        /** Conceal one lost frame (packet loss concealment). */
        public short[] conceal() {
            short[] pcm = new short[Audio.FRAME];
            try {
                // A null packet of length 0 asks Opus to synthesise a frame from the decoder's
                // current state.
                dec.decode(null, 0, 0, pcm, 0, Audio.FRAME, false);
            } catch (OpusException | RuntimeException e) {
                Arrays.fill(pcm, (short) 0);
            }
            return pcm;
        }

        public void reset() {
            // Clears decoder state so the next packet does not build on earlier audio.
            dec.resetState();
        }
    }
}
