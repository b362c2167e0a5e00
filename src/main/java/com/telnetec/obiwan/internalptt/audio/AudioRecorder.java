/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread into a ring buffer that
 * startRecording returns to the caller. The buffer field doubles as recording state: recording
 * means non-null and open. stopRecording closes the buffer, which ends the capture loop and
 * releases the recorder. State changes and each put happen under one class-wide lock, so a stop
 * cannot interleave with a write into the buffer.
 */
package com.telnetec.obiwan.internalptt.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telnetec.obiwan.core.ShortRingBuffer;

import timber.log.Timber;

public class AudioRecorder {

    private final int bufferSizeInBytes;

    private ShortRingBuffer pcmDataBuffer;

    public AudioRecorder() {

        int bufferSizeTemp = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // When the platform cannot report a minimum size, 32000 is used.
        if (bufferSizeTemp == AudioRecord.ERROR || bufferSizeTemp == AudioRecord.ERROR_BAD_VALUE) {
            bufferSizeTemp = 32000;
        }

        this.bufferSizeInBytes = bufferSizeTemp;
        Timber.d("Setting AudioRecorder buffer size to %d bytes", bufferSizeInBytes);
    }

    public ShortRingBuffer startRecording() {
        // The thread keeps this local reference, so it stays tied to its own session's buffer even
        // if the field is cleared or replaced by a later start.
        final ShortRingBuffer recordingBuffer;
        synchronized (AudioRecorder.class) {

            if (isRecording()) {
                throw new RuntimeException("Can not start AudioRecorder when its already running.");
            }

            pcmDataBuffer = new ShortRingBuffer(480000);
            recordingBuffer = pcmDataBuffer;
        }

        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            // The array length is the byte count used as a number of samples, so each read asks
            // for up to that many samples.
            short[] audioBuffer = new short[bufferSizeInBytes];

            AudioRecord audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInBytes);

            // If initialization fails, closing the buffer tells readers no data will come; the
            // field is cleared only if it still belongs to this session.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Timber.e("Audio Record can't initialize! Try checking system microphone permission");
                audioRecord.release();
                synchronized (AudioRecorder.class) {
                    recordingBuffer.close();
                    if (pcmDataBuffer == recordingBuffer) {
                        pcmDataBuffer = null;
                    }
                }
            } else {
                audioRecord.startRecording();

                Timber.d("Started recording audio");


                long shortsRead = 0;
                while (!recordingBuffer.isClosed()) {

                    int numberOfShort = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                    shortsRead += numberOfShort;

                    synchronized (AudioRecorder.class) {
                        // The closed check is repeated under the lock because stopRecording may
                        // close the buffer during the blocking read, in which case the last chunk
                        // read is dropped.
                        if (!recordingBuffer.isClosed() &&
                                numberOfShort > 0) {
                            recordingBuffer.put(audioBuffer, 0, numberOfShort);
                        }
                    }

                }


                audioRecord.stop();
                audioRecord.release();

                Timber.d("Recording stopped. Samples read: %d", shortsRead);
            }
        }).start();

        return recordingBuffer;
    }

    public void stopRecording() {

        synchronized (AudioRecorder.class) {
            if (pcmDataBuffer != null) {
                pcmDataBuffer.close();
            }
            pcmDataBuffer = null;
        }
    }

    boolean isRecording() {

        synchronized (AudioRecorder.class) {
            return pcmDataBuffer != null && !pcmDataBuffer.isClosed();
        }
    }
}
