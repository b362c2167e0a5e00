package com.telnetec.obiwan.frameworks.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device's sound hardware, for the tests. The speaker: Robolectric's audio-track shadow hands
 * written bytes to its listeners but not written shorts; here a short write goes the same way as
 * a byte write. The microphone: a tone that arrives in real time, 16 000 samples a second.
 * Use with {@code @Config(shadows = HostAudio.class)}.
 */
@Implements(AudioTrack.class)
public class HostAudio extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
        return written < 0 ? written : written / 2;
    }

    /** From now on each recording hears a sine of the given frequency, from its first read. */
    public static void microphoneHears(double hz) {
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new Tone(hz)));
    }

    private static class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final double hz;
        private long start;
        private long given;

        Tone(double hz) {
            this.hz = hz;
        }

        @Override
        public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            if (start == 0) {
                start = System.nanoTime();
            }
            long due;
            while ((due = (System.nanoTime() - start) * 16000 / 1_000_000_000L - given) < Math.min(size, 320)) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            int n = (int) Math.min(size, due);
            for (int i = 0; i < n; i++) {
                buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (given + i) / 16000));
            }
            given += n;
            return n;
        }
    }

    /** Collects what the app writes to its audio tracks, as 16-bit samples. */
    public static class Speaker implements OnAudioDataWrittenListener {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        public Speaker() {
            addAudioDataListener(this);
        }

        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
            written.write(data, 0, data.length);
        }

        public synchronized short[] samples() {
            byte[] bytes = written.toByteArray();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }

    /**
     * How much of the signal's energy lies at the given frequency, 0..1, over samples[from, to):
     * about 1 for a pure tone of that frequency, near 0 for silence, noise or another tone.
     */
    public static double toneShare(short[] samples, int from, int to, double hz) {
        double re = 0, im = 0, energy = 0;
        for (int i = from; i < to; i++) {
            double w = 2 * Math.PI * hz * i / 16000;
            re += samples[i] * Math.cos(w);
            im += samples[i] * Math.sin(w);
            energy += samples[i] * (double) samples[i];
        }
        return energy == 0 ? 0 : (re * re + im * im) / ((to - from) / 2.0 * energy);
    }
}
