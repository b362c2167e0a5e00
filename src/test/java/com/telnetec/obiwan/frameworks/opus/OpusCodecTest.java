package com.telnetec.obiwan.frameworks.opus;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Talk audio is 16 kHz mono in 20 ms Opus frames of at most 40 bytes, decoded back to PCM. */
public class OpusCodecTest {

    private static final int FRAME = 320;

    @Test
    public void sineWaveSurvivesEncodeAndDecode() {
        OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
        int frames = 10;
        short[] input = new short[FRAME * frames];
        for (int i = 0; i < input.length; i++) {
            input[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        }

        short[] output = new short[input.length];
        for (int f = 0; f < frames; f++) {
            short[] pcm = new short[FRAME];
            System.arraycopy(input, f * FRAME, pcm, 0, FRAME);
            byte[] packet = new byte[40];
            int length = codec.encodePcm(pcm, FRAME, packet, packet.length);
            assertTrue("encode failed: " + codec.getErrorStringFromErrorCode(length), length > 0 && length <= 40);

            short[] decoded = new short[FRAME];
            assertEquals(FRAME, codec.decodeOpus(packet, length, decoded, FRAME));
            System.arraycopy(decoded, 0, output, f * FRAME, FRAME);
        }
        codec.destroy();

        // The decoder lags by a few ms, so look for the best match within one frame of delay,
        // skipping the first frames while the codec settles.
        double best = 0;
        int start = FRAME * 4;
        int length = FRAME * 4;
        for (int lag = 0; lag < FRAME; lag++) {
            double dot = 0, in = 0, out = 0;
            for (int i = start; i < start + length; i++) {
                dot += input[i] * (double) output[i + lag];
                in += input[i] * (double) input[i];
                out += output[i + lag] * (double) output[i + lag];
            }
            best = Math.max(best, dot / Math.sqrt(in * out));
        }
        assertTrue("correlation " + best, best > 0.9);
    }

    @Test
    public void errorCodesHaveReadableReasons() {
        OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
        assertEquals("invalid argument", codec.getErrorStringFromErrorCode(-1));
        codec.destroy();
    }
}
