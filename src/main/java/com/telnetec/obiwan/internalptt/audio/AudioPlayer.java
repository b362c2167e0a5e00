/*
 * Plays 16 kHz mono 16-bit PCM through one streaming AudioTrack that the constructor creates and
 * starts. startPlaying hands out a ring buffer, and a background thread drains it into the track
 * until the buffer is closed and empty. That thread then clears the busy state and emits a
 * completion event on the subject. Cues are read from raw resources and written straight to a
 * track, optionally on a throwaway player and optionally followed by a sleep. The gain methods
 * scale the track volume between zero and its maximum.
 */
package com.telnetec.obiwan.internalptt.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.telnetec.obiwan.core.ShortRingBuffer;
import com.telnetec.obiwan.internalptt.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import timber.log.Timber;

public class AudioPlayer {

    /**
     * All audio played by audio player is 16 KHz mono. So it's okay to hardcode it.
     */
    private static final int CUE_PLAY_MIN_BUFFER_SIZE = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

    /**
     * Null means idle; non-null means a playback thread is draining this buffer and startPlaying
     * will refuse a second session.
     */
    private ShortRingBuffer incomingBuffer;
    private final AudioTrack audioTrack;
    private Context context;
    /**
     * Emits one event per startPlaying session that drains fully; as a PublishSubject it gives
     * late subscribers no earlier events.
     */
    private PublishSubject<AudioPlaybackCompleteEvent> audioPlaybackCompleteEventPublishSubject;


    public AudioPlayer(Context context) {
        this.context = context;

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();

        AudioFormat audioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(16000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();

        audioTrack = new AudioTrack(
                audioAttributes,
                audioFormat,
                CUE_PLAY_MIN_BUFFER_SIZE,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);

        audioTrack.setVolume(AudioTrack.getMaxVolume());
        // The track starts playing at construction, so anything written later in streaming mode is
        // heard as soon as it is queued.
        audioTrack.play();

        audioPlaybackCompleteEventPublishSubject = PublishSubject.create();
    }

    public ShortRingBuffer startPlaying() {

        // The check-and-set runs under the class-wide lock, so two callers on one player cannot
        // both get a buffer.
        synchronized (AudioPlayer.class) {
            if (incomingBuffer != null) {
                Timber.e("AudioPlayer status is busy");
                throw new IllegalStateException("Can not play when already busy");
            }

            incomingBuffer = new ShortRingBuffer(160000);
        }

        final short[] tempBuffer = new short[CUE_PLAY_MIN_BUFFER_SIZE];

        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            // Runs while the producer can still add samples or samples remain, so closing the
            // buffer still lets the queued audio play out.
            while (!incomingBuffer.isClosed() || incomingBuffer.size() > 0) {

                // When the buffer is open but empty, the loop goes round again at once without
                // waiting.
                if (incomingBuffer.size() == 0) {
                    continue;
                }

                // Takes whichever is smaller, the chunk size or the queued count; for example,
                // with 8 samples queued and a larger chunk, only 8 are copied.
                int safeTransferLength = Math.min(tempBuffer.length, incomingBuffer.size());

                incomingBuffer.get(tempBuffer, 0, safeTransferLength);

                int shortsWrittenTotal = 0;

                // A write may accept fewer samples than asked, so it is repeated from the new
                // offset until the whole chunk is handed over; a zero result is logged and
                // retried.
                while (shortsWrittenTotal < safeTransferLength) {

                    int numberOfShortsWritten = audioTrack.write(tempBuffer, shortsWrittenTotal, safeTransferLength - shortsWrittenTotal);

                    // On a negative status the busy state is cleared and the thread ends by
                    // throwing, so no completion event is sent.
                    if (numberOfShortsWritten < 0) {
                        String msg = String.format(Locale.getDefault(), "Error writing to audio track; status code: %d; total shorts written: %d", numberOfShortsWritten, shortsWrittenTotal);
                        Timber.e(msg);
                        synchronized (AudioPlayer.class) {
                            incomingBuffer = null;
                        }
                        throw new IllegalStateException(msg);
                    } else if (numberOfShortsWritten == 0) {
                        Timber.w("0 shorts written to audioTrack in Iteration.");
                    } else {
                        shortsWrittenTotal += numberOfShortsWritten;
                    }

                }
            }

            // Marks the player as free again
            synchronized (AudioPlayer.class) {
                incomingBuffer = null;
            }

            Timber.d("Completed playing audio in AudioPlayer");
            // Sent after the busy state is cleared, so a subscriber may call startPlaying again as
            // soon as it receives the event.
            audioPlaybackCompleteEventPublishSubject.onNext(new AudioPlaybackCompleteEvent());
        }).start();

        return incomingBuffer;
    }

    /**
     * Copies the raw resource to the track in chunks of CUE_PLAY_MIN_BUFFER_SIZE bytes and returns
     * once every byte has been written to the track's buffer, not necessarily played.
     */
    public void playCue(Cue cue) {
        InputStream audioInputStream = context.getResources().openRawResource(cue.resourceId);

        byte[] audioBuffer = new byte[CUE_PLAY_MIN_BUFFER_SIZE];

        try {

            // Prevents more than one cue from writing to audioTrack at a time
            synchronized (audioTrack) {
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop; a read of 0 bytes writes
                // nothing and reads again.
                while ((bytesRead = audioInputStream.read(audioBuffer, 0, CUE_PLAY_MIN_BUFFER_SIZE)) > (-1)) {
                    audioTrack.write(audioBuffer, 0, bytesRead);
                }
            }

            audioInputStream.close();

        } catch (final IOException ex) {
            Timber.e(ex,"Error reading Cue data");
        }
    }

    /**
     * Plays the cue on a separate, temporary AudioPlayer.
     */
    public void playCueImmediately(Cue cue) {
        // The cue goes to its own new track, not behind audio already queued on this player's
        // track, and that track is released once the write returns.
        AudioPlayer cueAudioPlayer = new AudioPlayer(context);
        cueAudioPlayer.playCue(cue);
        cueAudioPlayer.destroy();
    }

    public void playCueBlocking(Cue cue) {

        // If this is run on main thread the sleep call will lock main thread.
        //noinspection ConstantConditions
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Cannot be run on main thread");
        }

        playCueImmediately(cue);

        try {
            // Sleeps for the cue's listed length, for example 509 ms for NOGO; an interrupt is
            // logged and the method returns early.
            Thread.sleep(cue.durationInMilliseconds);
        } catch (InterruptedException e) {
            Timber.e(e,"Error trying to sleep thread");
        }

    }

    public void startDucking() {
        // Cuts the track to a tenth of its maximum volume; stopDucking restores full volume.
        setGain(0.1f);
    }

    public void stopDucking() {
        setGain(1.0f);
    }

    /**
     * After release the track cannot be used, so this player must not be used after destroy.
     */
    void destroy() {
        Timber.d("Destroying Audio Player");
        audioTrack.flush();
        audioTrack.stop();
        audioTrack.release();
    }

    public class AudioPlaybackCompleteEvent {
    }

    public Observable<AudioPlaybackCompleteEvent> observeAudioPlaybackCompleteEvents() {
        return audioPlaybackCompleteEventPublishSubject;
    }

    /**
     * Accepts 0 to 1 inclusive and scales the maximum; for example, 0.5 sets half of getMaxVolume.
     */
    public void setGain(float gain) {
        if (gain < 0 || gain > 1) {
            throw new IllegalArgumentException("Gain must be between 0 and 1, inclusively");
        }
        audioTrack.setVolume(AudioTrack.getMaxVolume() * gain);
    }

    /**
     * Each cue pairs a raw audio resource with a duration in milliseconds that only
     * playCueBlocking uses.
     */
    public enum Cue {
        GO(R.raw.go__16k_16bit, 150),
        NOGO(R.raw.nogo__16k_16bit, 509),
        INCOMING(R.raw.incoming__16k_16bit, 250);

        private final int resourceId;
        private final int durationInMilliseconds;

        Cue(int resourceId, int durationInMilliseconds) {
            this.resourceId = resourceId;
            this.durationInMilliseconds = durationInMilliseconds;
        }
    }

}
