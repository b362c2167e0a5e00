/*
 * Presents a Bluetooth accessory, reached through BluetoothCoordinator, as a PttDevice. Accessory
 * events for PTT press, PTT release and the end of received audio are re-emitted as TxStartEvent,
 * TxCompleteEvent and RxCompleteEvent on one subject that callers filter by exact class. Connect
 * and disconnect events resend the user-activity state. Incoming OrionPacket audio is split into
 * OpusFragments for the accessory, while outgoing audio comes straight from the coordinator's
 * packet stream. Mute and readiness are read from the current accessory on every call.
 */
package com.telnetec.obiwan.bluetooth;

import com.telnetec.obiwan.core.ConversationMode;
import com.telnetec.obiwan.core.OpusFragment;
import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.core.PttDevice;
import com.telnetec.obiwan.core.PttDeviceEvent;
import com.telnetec.obiwan.core.RxCompleteEvent;
import com.telnetec.obiwan.core.TxCompleteEvent;
import com.telnetec.obiwan.core.TxStartEvent;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import timber.log.Timber;

/**
 * This defines an interface for the app layer to treat Voyager as
 * normal PTT device. This class will pass data to {@link BluetoothCoordinator} and relay that data
 * through the interface to the view-model layer.
 */
public class VoyagerPttDevice implements PttDevice {
    private final BluetoothCoordinator bluetoothCoordinator;
    private boolean eventChannelActive;
    /**
     * A PublishSubject replays nothing: a subscriber sees only the events emitted after it
     * subscribes.
     */
    private PublishSubject<PttDeviceEvent> pttDeviceEventPublishSubject;

    /**
     * Accessory events are turned into PTT device events. Events that emit PTT device events are
     * handled in order on the single scheduler; the rest on the io scheduler. These
     * subscriptions are made once, here.
     */
    public VoyagerPttDevice(BluetoothCoordinator bluetoothCoordinator) {
        this.bluetoothCoordinator = bluetoothCoordinator;
        this.pttDeviceEventPublishSubject = PublishSubject.create();

        this.bluetoothCoordinator.observeAccessoryEvents(VoyagerPttTxStartEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(pttTxStartEvent -> startTx());

        this.bluetoothCoordinator.observeAccessoryEvents(VoyagerPttTxStopEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(pttTxStopEvent -> endTx());

        this.bluetoothCoordinator.observeAccessoryEvents(VoyagerSendAudioCompleteEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(voyagerSendAudioCompleteEvent -> onPttRxEnd());

        // Connect and disconnect both resend the stored eventChannelActive flag, so the
        // coordinator is told the current user-activity state again whenever the link changes.
        // These handlers emit no PTT events, so they run on io.
        this.bluetoothCoordinator.observeAccessoryEvents(AccessoryDisconnectedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(accessoryDisconnectedEvent -> tellPttDeviceEventChannelActive());

        this.bluetoothCoordinator.observeAccessoryEvents(AccessoryConnectedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(accessoryConnectedEvent -> tellPttDeviceEventChannelActive());
    }

    @Override
    public void setAudioRxObservable(Observable<OrionPacket> orionPacketObservable, byte[] streamKey) {
        // Each call gets a new fragmenter, so every new audio stream starts at packet sequence 0
        // and alternates 0 and 1, giving fragment indexes 0/1 and then 2/3. A packet longer than
        // one byte yields a fragment of up to 20 bytes, plus a second fragment with the rest when
        // the packet has 20 or more bytes. Empty or one-byte packets yield no fragments, so
        // flatMap drops them.
        OrionPacketFragmenter orionPacketFragmenter = new OrionPacketFragmenter();

        Observable<OpusFragment> opusFragmentObservable = orionPacketObservable
                .flatMap(orionPacket -> {
                    List<OpusFragment>fragments = orionPacketFragmenter.convertPacketToFragments(orionPacket, streamKey);
                    return Observable.fromIterable(fragments);
                });

        bluetoothCoordinator.setOpusFragmentObservable(opusFragmentObservable);
    }

    @Override
    public Observable<OrionPacket> getAudioTxObservable() {
        return bluetoothCoordinator.getOrionPacketStream();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends PttDeviceEvent> Observable<T> observePttDeviceEvents(Class<T> eventClass) {
        // Only events whose class is exactly eventClass pass, so subclasses are not delivered;
        // that exact match is what makes the unchecked cast hold.
        return pttDeviceEventPublishSubject
                .filter((pttDeviceEvent -> pttDeviceEvent.getClass() == eventClass))
                .map(pttDeviceEvent -> (T) pttDeviceEvent);
    }

    @Override
    public boolean isMuted() {
        // Without a current accessory there is no mute switch, so the device is not muted.
        return bluetoothCoordinator.getCurrentAccessory() != null && bluetoothCoordinator.getCurrentAccessory().isMuteSwitchOn();
    }

    @Override
    public boolean isReady() {
        // False when there is no current accessory.
        return bluetoothCoordinator.getCurrentAccessory() != null && bluetoothCoordinator.getCurrentAccessory().isConnectedToPhone();
    }

    @Override
    public void setReady(boolean ready) {
        // Readiness is derived from the accessory's connection, so this setter always throws.
        throw new RuntimeException("Nobody should be *telling* VoyagerPttDevice that it's ready");
    }

    @Override
    public void setEventChannelActive(boolean active) {
        // The flag is kept so that connect and disconnect events can resend it later.
        eventChannelActive = active;
        tellPttDeviceEventChannelActive();
    }

    @Override
    public void setConversationMode(ConversationMode conversationMode) {
        bluetoothCoordinator.setConversationMode(conversationMode);
    }

    /**
     * Relays to the bluetoothCoordinator whether the user is currently active (i.e. subscribed
     * to the event channel)
     */
    private void tellPttDeviceEventChannelActive() {
        if (eventChannelActive) {
            bluetoothCoordinator.notifyUserActive();
        } else {
            bluetoothCoordinator.notifyUserInactive();
        }
    }

    private void startTx() {
        Timber.d("Emitting event to start TX");
        // The TxStartEvent carries the stream key of the current accessory's PTT source.
        String key = bluetoothCoordinator.getCurrentAccessory().getPttSourceStreamKey();
        pttDeviceEventPublishSubject.onNext(new TxStartEvent(key));
    }

    private void endTx() {
        Timber.d("Emitting event to stop TX");
        pttDeviceEventPublishSubject.onNext(new TxCompleteEvent());
    }

    private void onPttRxEnd() {
        Timber.d("Emitting event RxCompleteEvent to indicate PTT sink is completed");
        pttDeviceEventPublishSubject.onNext(new RxCompleteEvent());
    }
}
