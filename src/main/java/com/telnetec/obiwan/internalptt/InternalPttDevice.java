package com.telnetec.obiwan.internalptt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telnetec.obiwan.core.ConversationMode;
import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.core.PttDevice;
import com.telnetec.obiwan.core.PttDeviceEvent;
import com.telnetec.obiwan.core.RxCompleteEvent;
import com.telnetec.obiwan.core.ShortRingBuffer;
import com.telnetec.obiwan.core.TxCompleteEvent;
import com.telnetec.obiwan.core.TxStartEvent;
import com.telnetec.obiwan.internalptt.audio.AudioPlayer;
import com.telnetec.obiwan.internalptt.audio.AudioRecorder;
import com.telnetec.obiwan.internalptt.audio.OpusDecoder;
import com.telnetec.obiwan.internalptt.audio.OpusEncoder;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import timber.log.Timber;

/**
 * Implementation of {@link PttDevice} that uses the audio functionality embedded in the Android application.
 * <p>
 * This implementation of the {@link PttDevice} is meant to be used with Android devices whose hardware
 * PTT button events are received by an {@link InternalPttButtonListenerService}.
 * <p>
 * This class starts and binds to an {@link InternalPttButtonListenerService} when it is constructed, to react to
 * PTT button actions and retrieve them.
 * <p>
 * Audio is recorded when a PTT button is pressed and stopped when the button is released.
 * While recording is going, audio is being asynchronously processed by the {@link OpusEncoder} to generate
 * {@link OrionPacket} packets. Those packets can be observed via calls to
 * {@link PttDevice#getAudioTxObservable()} that this class overrides.
 */
public class InternalPttDevice implements PttDevice {
    // Audio objects
    private final AudioPlayer audioPlayer;
    private final AudioRecorder audioRecorder;
    private final OpusEncoder opusEncoder;
    private final OpusDecoder opusDecoder;

    private PublishSubject<PttDeviceEvent> pttDeviceEventPublishSubject;
    private ReplaySubject<OrionPacket> audioTxReplaySubject;

    // The state of the PTT device
    private boolean ready;

    private ConversationMode conversationMode;
    private boolean eventChannelActive;
    private volatile boolean rxInProgress;

    // Background services
    private InternalPttButtonListenerService internalPttButtonListenerService;
    // The disposable of the HW PTT subscription; disposed when the service disconnects
    private Disposable hwPttButtonDisposable;

    InternalPttDevice(Context context, AudioRecorder audioRecorder, AudioPlayer audioPlayer,
                      OpusEncoder opusEncoder, OpusDecoder opusDecoder) {
        this.audioRecorder = audioRecorder;
        this.audioPlayer = audioPlayer;
        this.opusEncoder = opusEncoder;
        this.opusDecoder = opusDecoder;

        pttDeviceEventPublishSubject = PublishSubject.create();

        startPttButtonListenerService(context);
        bindToPttButtonListenerService(context);

        conversationMode = ConversationMode.DEFAULT;

        audioPlayer.observeAudioPlaybackCompleteEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(audioPlaybackCompleteEvent -> {
                    Timber.d("Sending RxCompleteEvent");
                    pttDeviceEventPublishSubject.onNext(new RxCompleteEvent());
                    rxInProgress = false;
                });
    }

    @Override
    public void setAudioRxObservable(Observable<OrionPacket> orionPacketObservable, byte[] streamKey) {
        // Prepare to perform RX by playing the Incoming cue, then start the AudioPlayer
        audioPlayer.playCue(AudioPlayer.Cue.INCOMING);
        ShortRingBuffer output = audioPlayer.startPlaying();
        opusDecoder.startDecoder(orionPacketObservable, output);

        rxInProgress = true;
    }

    @Override
    public Observable<OrionPacket> getAudioTxObservable() {
        return audioTxReplaySubject;
    }

    @Override
    public <T extends PttDeviceEvent> Observable<T> observePttDeviceEvents(Class<T> aClass) {
        return pttDeviceEventPublishSubject
                .filter(pttDeviceEvent -> pttDeviceEvent.getClass() == aClass)
                .map(pttDeviceEvent -> {
                    return (T) pttDeviceEvent;
                });
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void setEventChannelActive(boolean eventChannelActive) {
        this.eventChannelActive = eventChannelActive;
    }

    @Override
    public void setConversationMode(ConversationMode conversationMode) {
        this.conversationMode = conversationMode;
    }

    private void startPttButtonListenerService(Context context) {
        Intent pttServiceBindIntent = new Intent(context, InternalPttButtonListenerService.class);
        context.startService(pttServiceBindIntent);
    }

    private void bindToPttButtonListenerService(Context context) {
        Intent pttServiceBindIntent = new Intent(context, InternalPttButtonListenerService.class);
        context.bindService(pttServiceBindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                internalPttButtonListenerService = ((InternalPttButtonListenerService.LocalBinder) serviceBinder).getService();

                // Start listening for PTT button events
                internalPttButtonListenerService.observeHwPttButtonPresses()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(
                                InternalPttDevice.this::handlePttButtonEvent,
                                throwable -> Timber.e(throwable, "Error while listening for HWPTT button press"),
                                () -> {
                                },
                                disposable -> {
                                    // Keep a reference to the disposable so that we can release it later
                                    hwPttButtonDisposable = disposable;
                                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Stop listening for HW PTT button events
                if (hwPttButtonDisposable != null && !hwPttButtonDisposable.isDisposed()) {
                    hwPttButtonDisposable.dispose();
                }
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void handlePttButtonEvent(boolean pttButtonPressed) {
        if (pttButtonPressed) {
            Timber.d("HW PTT button pressed");
            // Check if TX is allowed
            if (conversationMode.equals(ConversationMode.RECEIVE_ONLY) ||
                    (conversationMode.equals(ConversationMode.FLOOR_CONTROL) && rxInProgress) ||
                    !eventChannelActive) {
                Timber.d("Playing Nogo tone because rxInProgress: %b, Conversation Mode: %s",
                        rxInProgress, conversationMode.toString());
                audioPlayer.playCueImmediately(AudioPlayer.Cue.NOGO);
            } else {
                if (isTxInProgress()) {
                    Timber.d("TX already in progress, do nothing");
                } else {
                    startTx();
                }
            }
        } else {
            Timber.d("HW PTT button released");
            // Check if a TX is in progress
            if (!isTxInProgress()) {
                Timber.d("No TX in progress, do nothing");
            } else {
                endTx();
            }
        }
    }

    private void startTx() {
        // Start playing the "go" tone
        audioPlayer.playCueBlocking(AudioPlayer.Cue.GO);

        // Duck the audio stream
        audioPlayer.startDucking();

        // Start capturing audio
        ShortRingBuffer input = audioRecorder.startRecording();

        audioTxReplaySubject = opusEncoder.startEncoder(input);
        audioTxReplaySubject
                .compose(RxUtil.doOnFirst(orionPacket -> {
                    // Notify the event channel that TX should start
                    Timber.d("Emitting event to start TX");
                    // The TxStartEvent is emitted without a stream key
                    String streamKey = null;
                    pttDeviceEventPublishSubject.onNext(new TxStartEvent(streamKey));
                }))
                .count()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        packetCount -> {
                            if (packetCount == 0) {
                                // Play a failure cue
                                audioPlayer.playCueImmediately(AudioPlayer.Cue.NOGO);
                                Timber.w("Received onComplete, even though no packets were sent.");
                            } else {
                                Timber.d("Emitting TxCompleteEvent");
                                pttDeviceEventPublishSubject.onNext(new TxCompleteEvent());
                            }
                        }, throwable -> {
                            Timber.e(throwable, "Error in OrionPacket stream");
                            // Play a failure cue
                            audioPlayer.playCueImmediately(AudioPlayer.Cue.NOGO);
                        });
    }

    private void endTx() {
        // Stop recording audio
        audioRecorder.stopRecording();

        // Unduck the audio stream
        audioPlayer.stopDucking();
    }

    private boolean isTxInProgress() {
        return (audioTxReplaySubject != null && !audioTxReplaySubject.hasThrowable() && !audioTxReplaySubject.hasComplete());
    }
}
