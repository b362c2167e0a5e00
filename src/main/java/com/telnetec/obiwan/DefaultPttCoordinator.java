/*
 * Connects whichever PTT device is currently selected to the audio streaming layer. The
 * constructor follows device changes from the switcher, binds the starting device and watches
 * group and user updates. Each device swap throws away the old device's event subscriptions,
 * applies the remembered event-channel flag again, and subscribes anew. Once subscribed,
 * TxStartEvent builds a publisher, TxCompleteEvent drops it, and RxCompleteEvent clears the event
 * in progress. startAudioStreamSubscriber admits one incoming event at a time, guarded by
 * currentTelneTecEvent. Group and user changes are combined into a conversation mode that is
 * pushed to the device.
 */
package com.telnetec.obiwan;

import android.content.Context;

import com.telnetec.obiwan.coordinator.eventbus.CurrentGroupUpdatedEvent;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;
import com.telnetec.obiwan.coordinator.eventbus.UserUpdatedEvent;
import com.telnetec.obiwan.core.ConversationMode;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.TelneTecEvent;
import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.core.PttDevice;
import com.telnetec.obiwan.core.RxCompleteEvent;
import com.telnetec.obiwan.core.TxCompleteEvent;
import com.telnetec.obiwan.core.TxStartEvent;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.audio.rx.VoyagerStreamSubscriber;
import com.telnetec.obiwan.frameworks.audio.tx.VoyagerStreamPublisher;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

import timber.log.Timber;

public class DefaultPttCoordinator implements PttCoordinator {

    private final Context applicationContext;
    private final RxBus rxBus;
    private PttDevice pttDevice;
    private VoyagerStreamPublisher voyagerStreamPublisher;
    private VoyagerStreamSubscriber voyagerStreamSubscriber;
    /**
     * Holds the current device's event subscriptions. A fresh one is made per device because an
     * RxJava CompositeDisposable that has been disposed also disposes anything added to it later.
     */
    CompositeDisposable pttDeviceDisposable;
    /**
     * Kept here so that each newly bound device gets the last value set, even when it was set
     * while no device was bound. It is false until setEventChannelActive is called.
     */
    private boolean eventChannelActive;

    /**
     * Non-null while an incoming event is being handled. It is set in startAudioStreamSubscriber
     * and cleared by RxCompleteEvent or stopAudioStreamSubscriber; the start path and the
     * RxComplete path change it while holding this object's monitor.
     */
    private TelneTecEvent currentTelneTecEvent;

    public DefaultPttCoordinator(final PttDeviceSwitcher pttDeviceSwitcher, final Context applicationContext, RxBus rxBus) {
        this.applicationContext = applicationContext;
        // Must exist before the initial bind below, because updatePttDeviceAndSubscribeToEvents
        // disposes it first thing.
        pttDeviceDisposable = new CompositeDisposable();
        this.rxBus = rxBus;
        subscribeToPttDeviceChanges(pttDeviceSwitcher);
        updatePttDeviceAndSubscribeToEvents(pttDeviceSwitcher.getCurrentPttDevice());
        monitorForUserOrGroupChanges();
    }

    private void subscribeToPttDeviceChanges(final PttDeviceSwitcher pttDeviceSwitcher) {
        // Every emitted device replaces the current one on an io thread. Errors and completion are
        // only logged, and once either happens no further device switches are followed.
        pttDeviceSwitcher.getPttDeviceChangedObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::updatePttDeviceAndSubscribeToEvents,
                        throwable -> Timber.e(throwable, "Error in observing pttDeviceSwitcher.getPttDeviceChangedObservable()"),
                        () -> Timber.e("pttDeviceSwitcher.getPttDeviceChangedObservable() Finished !"));
    }

    private void updatePttDeviceAndSubscribeToEvents(final PttDevice newPttDevice) {
        // Disposing first stops the old device's Tx and Rx events from starting or clearing
        // streams after the swap.
        pttDeviceDisposable.dispose();
        this.pttDevice = newPttDevice;
        pttDevice.setEventChannelActive(eventChannelActive);
        pttDeviceDisposable = new CompositeDisposable();

        // TxStart and TxComplete are observed on the single scheduler, so they are handled one
        // after another in arrival order on one thread. The start handler passes the event's
        // stream key on to the publisher.
        final Disposable txStartDisposable = pttDevice.observePttDeviceEvents(TxStartEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(this::onTxStart);
        pttDeviceDisposable.add(txStartDisposable);


        final Disposable txCompleteDisposable = pttDevice.observePttDeviceEvents(TxCompleteEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(txCompleteEvent -> onTxComplete());
        pttDeviceDisposable.add(txCompleteDisposable);

        // Clearing currentTelneTecEvent here lets the next startAudioStreamSubscriber call be
        // accepted.
        final Disposable rxCompleteDisposable = pttDevice.observePttDeviceEvents(RxCompleteEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(rxCompleteEvent -> {
                            // Uses the same monitor as the check-and-set in
                            // startAudioStreamSubscriber.
                            synchronized (this) {
                                currentTelneTecEvent = null;
                            }
                        },
                        error -> {
                            Timber.e(error, "Error observing rx complete stream");
                        },
                        () -> {
                            Timber.w("RxComplete observable completed when you probably didn't want it to");
                        });
        pttDeviceDisposable.add(rxCompleteDisposable);
    }

    private void onTxComplete() {
        stopAudioStreamPublisher();
    }

    private void onTxStart(final TxStartEvent txStartEvent) {
        startAudioStreamPublisher(txStartEvent.getStreamKey());
    }

    @Override
    public void startAudioStreamSubscriber(final TelneTecEvent event) {
        // Precondition: the previous packet stream has completed or failed, or
        // stopAudioStreamSubscriber has been called. Otherwise the call throws before any state
        // changes.
        if (voyagerStreamSubscriber != null) {
            throw new IllegalStateException("Starting audio stream but VoyagerStreamSubscriber is not null. This should have been null after end of last PTT event");
        }

        // The check and the assignment happen under one lock, so two concurrent calls cannot both
        // be accepted.
        synchronized (this) {
            if (currentTelneTecEvent != null) {
                throw new IllegalStateException("Can not process this event becuase PttCoordinator is already processing one event.");
            }
            currentTelneTecEvent = event;
        }

        voyagerStreamSubscriber = new VoyagerStreamSubscriber(event, applicationContext, pttDevice);
        voyagerStreamSubscriber.run();
        final Observable<OrionPacket> orionPacketObservable = voyagerStreamSubscriber.getOrionPacketObservable();
        // The device receives the same packet stream along with the event's stream key data.
        pttDevice.setAudioRxObservable(orionPacketObservable, event.getStreamKeyData());
        // The subscriber reference is cleared on completion or error so the next start does not
        // throw. currentTelneTecEvent is not cleared here.
        orionPacketObservable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(opusFragment -> {
                        },
                        throwable -> {
                            Timber.e(throwable, "Error observing OpusFragment stream");
                            voyagerStreamSubscriber = null;
                        },
                        () -> {
                            voyagerStreamSubscriber = null;
                        });
    }

    @Override
    public void stopAudioStreamSubscriber() {
        // A null subscriber is allowed. Both fields are cleared in every case, so the next start
        // is accepted.
        if (voyagerStreamSubscriber != null) {
            voyagerStreamSubscriber.stopStream();
        }
        voyagerStreamSubscriber = null;
        currentTelneTecEvent = null;
    }

    @Override
    public void setEventChannelActive(final boolean active) {
        eventChannelActive = active;
        // With no device bound, the value is only stored and is applied when a device is bound.
        if (pttDevice != null) {
            pttDevice.setEventChannelActive(active);
        }
    }

    public void startAudioStreamPublisher(final String pttSourceStreamKey) {
        // Without a configured media base, the TxStart is logged and nothing is published.
        if (TelneTec.currentMediaBase == null) {
            Timber.e("MediaBase url == null. Event channel not yet configured. Ignore all PTT ");
        } else {
            // A non-null key marks the stream as encrypted. This sets both the name suffix and key
            // exchange: with key null the stream becomes currentMediaBase + "<uuid>.ov", with a
            // key it becomes "<uuid>.ove".
            final boolean isEncryptedStream = pttSourceStreamKey != null;
            TelneTec.currentStream = TelneTec.currentMediaBase + getAudioStreamName(isEncryptedStream);

            // Only one publisher exists at a time. A TxStart that arrives while one is held is
            // logged and ignored, although currentStream has already been given a new name above.
            if (voyagerStreamPublisher == null) {
                final boolean activeEncryptKeyExchange = pttSourceStreamKey != null;
                final Observable<OrionPacket> orionPacketStream = pttDevice.getAudioTxObservable();
                voyagerStreamPublisher = new VoyagerStreamPublisher(applicationContext, orionPacketStream, activeEncryptKeyExchange);
                voyagerStreamPublisher.setPttSourceStreamKey(pttSourceStreamKey);
                voyagerStreamPublisher.initializeTransportStream();

                TelneTec.getTxStat().setStartRecording();

            } else {
                Timber.e("A Voyager stream publisher is still active, can't start a new one");
            }
        }
    }


    public void stopAudioStreamPublisher() {
        // Releasing the reference lets the next TxStart build a new publisher.
        if( voyagerStreamPublisher != null ) {
            voyagerStreamPublisher = null;
        }
    }


    private String getAudioStreamName(final boolean isEncryptedStream) {
        return UUID.randomUUID().toString() + ".ov" +
                (isEncryptedStream ? "e" : "");
    }

    private void monitorForUserOrGroupChanges() {
        //Watch user and group - on change, set devices conversation mode
        Observable.combineLatest(rxBus.listenForEvents(CurrentGroupUpdatedEvent.class),
                rxBus.listenForEvents(UserUpdatedEvent.class),
                (currentGroupUpdatedEvent, userUpdatedEvent) -> new UserGroupPair(userUpdatedEvent.getUser(), currentGroupUpdatedEvent.getGroup()))
                .filter(userGroupPair -> pttDevice != null && pttDevice.isReady())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(userGroupPair -> {
                    final Group group = userGroupPair.group;
                    final User user = userGroupPair.user;
                    final boolean isLeader = group.isUserALeader(user.getId());

                    // The mode is derived from the group's talk permission, its single-speaker
                    // flag, and whether this user is one of its leaders.
                    final ConversationMode conversationMode = ConversationMode.computeConversationMode(group.getTalkPermission(), group.isSingleSpeakerEnabled(), isLeader);
                    pttDevice.setConversationMode(conversationMode);
                }, error -> Timber.w(error, "Error observing Group and User changes observable."),
                        () -> Timber.w("Group and User Change observable completed when we probably didn't want it to"));
    }

    /**
     * Immutable holder that carries the latest user and group together through the combineLatest
     * pipeline.
     */
    private static class UserGroupPair {
        private final User user;
        private final Group group;

        public UserGroupPair(User user, Group group) {
            this.user = user;
            this.group = group;
        }
    }
}
