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
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import timber.log.Timber;

/**
 * Implementation of {@link PttDevice} that uses the audio functionality embedded in the Android application.
 * <p>
 * This implementation of the {@link PttDevice} is meant to be used with Android AppTalk devices or with any other
 * device on which an {@link InternalPttButtonListenerService} can be instantiated.
 * <p>
 * This class starts and binds to an {@link InternalPttButtonListenerService} when it is constructed, to react to
 * PTT button actions and retrieve them.
 * <p>
 * Audio is recorded when an AppTalk PTT button is pressed and stopped when the button is released.
 * While recording is going, audio is being asynchronously processed by the {@link OpusEncoder} to generate
 * {@link OrionPacket} packets. Those packets can be observed via calls to
 * {@link PttDevice#getAudioTxObservable()} that this class overrides.
 * <p>
 * This class exposes an AppTalk-specific {@link Observable<Boolean>} that can be observed by the classes
 * that use this object. For now, only observing the TX allowed state is possible.
 */
public class AppTalkPttDevice implements PttDevice {
    // Audio objects
    private final AudioPlayer audioPlayer;
    private final AudioRecorder audioRecorder;
    private final OpusEncoder opusEncoder;
    private final OpusDecoder opusDecoder;

    private PublishSubject<PttDeviceEvent> pttDeviceEventSubject;
    private ReplaySubject<OrionPacket> audioTxReplaySubject;

    private BehaviorSubject<Boolean> txAllowedSubject;
    private volatile boolean rxInProgress;

    // The state of the PTT device
    private boolean ready;

    private volatile boolean eventChannelActive;
    private volatile ConversationMode conversationMode;

    // Background services
    private InternalPttButtonListenerService internalPttButtonListenerService;
    private Disposable apptalkButtonDisposable;

    AppTalkPttDevice(Context context, AudioPlayer audioPlayer, OpusDecoder opusDecoder,
                     AudioRecorder audioRecorder, OpusEncoder opusEncoder) {
        this.audioPlayer = audioPlayer;
        this.opusDecoder = opusDecoder;
        this.audioRecorder = audioRecorder;
        this.opusEncoder = opusEncoder;

        pttDeviceEventSubject = PublishSubject.create();
        txAllowedSubject = BehaviorSubject.create();

        startPttButtonListenerService(context);
        bindToPttButtonListenerService(context);

        audioPlayer.observeAudioPlaybackCompleteEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(audioPlaybackCompleteEvent -> {
                    Timber.d("Sending RxCompleteEvent");
                    emitPttDeviceEvent(new RxCompleteEvent());
                    rxInProgress = false;
                    updateTxAllowedSubject();
                });
    }

    @Override
    public void setAudioRxObservable(Observable<OrionPacket> orionPacketObservable, byte[] streamKey) {
        // Prepare to perform RX by playing the Incoming cue, then start the AudioPlayer
        audioPlayer.playCue(AudioPlayer.Cue.INCOMING);
        ShortRingBuffer output = audioPlayer.startPlaying();
        opusDecoder.startDecoder(orionPacketObservable, output);

        rxInProgress = true;
        updateTxAllowedSubject();
    }

    @Override
    public Observable<OrionPacket> getAudioTxObservable() {
        return audioTxReplaySubject;
    }

    @Override
    public <T extends PttDeviceEvent> Observable<T> observePttDeviceEvents(Class<T> aClass) {
        return pttDeviceEventSubject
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

        updateTxAllowedSubject();
    }

    @Override
    public void setConversationMode(ConversationMode conversationMode) {
        this.conversationMode = conversationMode;

        updateTxAllowedSubject();
    }

    /**
     * Returns an {@link Observable<Boolean>} that fires when the TX allowed state changes.
     *
     * @return an {@link Observable<Boolean>}
     */
    public Observable<Boolean> observeTxAllowed() {
        return txAllowedSubject
                .distinctUntilChanged();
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
                internalPttButtonListenerService.observeAppTalkButtonPresses()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(
                                AppTalkPttDevice.this::handlePttButtonEvent,
                                throwable -> Timber.e(throwable, "Error while listening for AppTalk button press"),
                                () -> {
                                },
                                disposable -> {
                                    // Keep a reference to the disposable so that we can release it later
                                    apptalkButtonDisposable = disposable;
                                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Stop listening for AppTalk button events
                if (apptalkButtonDisposable != null && !apptalkButtonDisposable.isDisposed()) {
                    apptalkButtonDisposable.dispose();
                }
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void handlePttButtonEvent(Boolean pttButtonPressed) {
        if (pttButtonPressed) {
            Timber.d("AppTalk button pressed");
            // Check if TX is not already in progress
            if (isTxInProgress()) {
                Timber.d("TX already in progress, do nothing");
            } else {
                startTx();
            }
        } else {
            Timber.d("AppTalk button released");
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
                    // For AppTalk, stream key can be null
                    String streamKey = null;
                    emitPttDeviceEvent(new TxStartEvent(streamKey));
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
                                emitPttDeviceEvent(new TxCompleteEvent());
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

    private void emitPttDeviceEvent(PttDeviceEvent event) {
        synchronized (pttDeviceEventSubject) {
            pttDeviceEventSubject.onNext(event);
        }
    }

    private synchronized void updateTxAllowedSubject() {
        boolean txAllowed =
                !ConversationMode.RECEIVE_ONLY.equals(conversationMode) &&
                        // For floor control, TX is not allowed while RX is in progress
                        (!ConversationMode.FLOOR_CONTROL.equals(conversationMode) || !rxInProgress) &&
                        eventChannelActive;

        if (txAllowed) {
            txAllowedSubject.onNext(true);
        } else {
            txAllowedSubject.onNext(false);
        }
    }
}
