/*
 * Runs fifty frames of a 440 Hz sine at amplitude 8000 through the encoder and decoder, checking
 * each packet's size and each decoded frame's length. After the first ten frames, it checks that
 * the decoded signal keeps the input's root-mean-square level and its pitch, judged by how often
 * it changes sign.
 */
package dev.quadafen.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CodecTest {

    @Test
    void toneSurvivesEncodeAndDecodeAtItsLevel() {
        Codec.Encoder enc = new Codec.Encoder(32000);
        Codec.Decoder dec = new Codec.Decoder();
        double inSq = 0, outSq = 0;
        int crossings = 0, frames = 50, measured = 0;
        short last = 0;
        for (int f = 0; f < frames; f++) {
            short[] pcm = new short[Audio.FRAME];
            for (int i = 0; i < pcm.length; i++) {
                // The phase uses the absolute sample index, so the tone runs on across frame
                // boundaries without a jump.
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * Audio.FRAME + i) / Audio.RATE));
            }
            byte[] pkt = enc.encode(pcm);
            assertTrue(pkt.length > 0 && pkt.length < Codec.MAX_PACKET, "packet size " + pkt.length);
            short[] out = dec.decode(pkt);
            assertEquals(Audio.FRAME, out.length);
            if (f < 10) continue;   // past the codec's start-up
            for (int i = 0; i < out.length; i++) {
                inSq += (double) pcm[i] * pcm[i];
                outSq += (double) out[i] * out[i];
                // last carries over between frames, so a sign change at a frame boundary is also
                // counted.
                if ((last < 0) != (out[i] < 0)) crossings++;
                last = out[i];
            }
            measured++;
        }
        // Both sums cover the same samples, so the ratio of sums equals the ratio of mean squares.
        double ratio = Math.sqrt(outSq / inSq);
        assertTrue(ratio > 0.8 && ratio < 1.2, "level ratio " + ratio);
        // 440 Hz crosses zero 880 times a second
        double perSecond = crossings / (measured * Audio.FRAME_MS / 1000.0);
        assertTrue(Math.abs(perSecond - 880) < 40, "zero crossings per second " + perSecond);
    }
}
