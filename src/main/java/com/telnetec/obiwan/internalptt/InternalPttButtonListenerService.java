/*
 * Turns PTT key broadcasts from several device families into press (true) and release (false)
 * streams. onCreate registers the receiver and onDestroy unregisters it. onReceive routes each
 * action string to a handler: the Galmerio and Sonim handlers feed the hardware subject, and the
 * AppTalk handler feeds its own subject. Hardware presses pass through a shared time check, but
 * releases do not. Clients bind, cast the binder to LocalBinder to reach this instance, and
 * subscribe through the two observe methods.
 */
package com.telnetec.obiwan.internalptt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Service that listens for PTT button events and forwards them to subscribers.
 */
public class InternalPttButtonListenerService extends Service {
    /**
     * The same binder is returned for every bind, so all bound clients get this one service
     * instance.
     */
    private final IBinder serviceBinder = new LocalBinder();

    /* PublishSubject is a special Subject type that only forwards the events it receives after an
     * Observable has subscribed to it */
    private PublishSubject<Boolean> hwpttButtonPublishSubject = PublishSubject.create();
    /**
     * AppTalk events are kept apart from hardware events, so a subscriber to one stream never sees
     * the other's presses.
     */
    private PublishSubject<Boolean> apptalkButtonPublishSubject = PublishSubject.create();

    /**
     * Shared by the Galmerio and Sonim handlers, so a press from either family counts against the
     * other's timing.
     */
    private long timeOfLastValidPttPressMilliseconds;

    @Override
    public void onCreate() {
        Timber.d("onCreate()");
        // With zero, the first press after creation always passes the check, since the current
        // clock is far past 20 ms.
        timeOfLastValidPttPressMilliseconds = 0;

        // Register the PTT action receiver
        IntentFilter pttActionIntentFilter = new IntentFilter();
        pttActionIntentFilter.addAction("com.telnetec.obiwan.kyoceraptt");
        pttActionIntentFilter.addAction("com.sonim.intent.action.PTT_KEY_DOWN");
        pttActionIntentFilter.addAction("com.sonim.intent.action.PTT_KEY_UP");
        pttActionIntentFilter.addAction("com.telnetec.obiwan.apptalk.PTT_KEY_DOWN");
        pttActionIntentFilter.addAction("com.telnetec.obiwan.apptalk.PTT_KEY_UP");
        pttActionIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.registerReceiver(pttActionReceiver, pttActionIntentFilter);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand()");
        // After the system kills a sticky service it recreates it, and onCreate then registers the
        // receiver again.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onDestroy() {
        // Unregister the PTT action receiver when the service is destroyed
        this.unregisterReceiver(pttActionReceiver);

        super.onDestroy();
    }

    /* A PTT press is valid if it comes more than 20 ms after the last valid PTT press;
     * presses arriving sooner are ignored. */
    private boolean isPttPressValid() {
        boolean pttValid = false;
        long currentTime = System.currentTimeMillis();
        // The comparison is strict. With a last valid press at 1000 ms, a press at 1020 is dropped
        // and leaves the timestamp unchanged, while a press at 1021 passes and becomes the new
        // reference.
        if (currentTime > timeOfLastValidPttPressMilliseconds + 20L) {
            timeOfLastValidPttPressMilliseconds = currentTime;
            pttValid = true;
        }

        return pttValid;
    }

    // Reads the KeyEvent extra of a Galmerio PTT intent and forwards press and release events
    private void handleGalmerioHwPttAction(Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if (intentExtras == null) {
            Timber.e("Galmerio PTT button intent did not contain extras");
            return;
        }

        Object keyEventObject = intentExtras.get("android.intent.extra.KEY_EVENT");
        if (keyEventObject == null) {
            Timber.e("Galmerio PTT button intent extra object is null");
            return;
        }

        // The extra must be a KeyEvent; any other object type makes this cast throw.
        KeyEvent keyEvent = (KeyEvent) keyEventObject;
        switch (keyEvent.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (isPttPressValid()) {
                    Timber.d("Galmerio PTT button press detected");
                    hwpttButtonPublishSubject.onNext(true);
                }

                break;
            // Releases skip the time check, so a release reaches the subject even when its press
            // was dropped.
            case KeyEvent.ACTION_UP: {
                Timber.d("Galmerio PTT button release detected");
                hwpttButtonPublishSubject.onNext(false);
                break;
            }
            default: {
                // Any key action other than down or up throws out of onReceive.
                throw new RuntimeException("Unhandled key event: " + keyEvent.getAction());
            }
        }

    }

    /*
     * Forwards Sonim PTT key down and up broadcasts. Presses arriving too close to the last
     * valid press are ignored (see isPttPressValid).
     */
    private void handleSonimHwPttAction(String action) {
        switch (action) {
            case "com.sonim.intent.action.PTT_KEY_DOWN":
                if (isPttPressValid()) {
                    Timber.d("Sonim PTT button press detected");
                    hwpttButtonPublishSubject.onNext(true);

                }

                break;
            case "com.sonim.intent.action.PTT_KEY_UP":
                Timber.d("Sonim PTT button release detected");
                hwpttButtonPublishSubject.onNext(false);

                break;
            default: {
                // onReceive only routes the two Sonim actions here, so this branch is not reached
                // through the receiver.
                throw new RuntimeException("Unhandled action: " + action);
            }
        }
    }

    private void handleAppTalkPttAction(String action) {
        switch (action) {
            case "com.telnetec.obiwan.apptalk.PTT_KEY_DOWN":
                Timber.d("AppTalk button press detected");
                // AppTalk presses are not timed and do not touch the shared timestamp.
                apptalkButtonPublishSubject.onNext(true);
                break;
            case "com.telnetec.obiwan.apptalk.PTT_KEY_UP":
                Timber.d("AppTalk button release detected");
                apptalkButtonPublishSubject.onNext(false);
                break;
            default: {
                throw new RuntimeException("Unhandled action: " + action);
            }
        }
    }

    // Dispatches the received PTT broadcasts to the matching handler
    private final BroadcastReceiver pttActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Timber.e("Received null action");
                return;
            }

            switch (action) {
                case "com.telnetec.obiwan.kyoceraptt":
                    handleGalmerioHwPttAction(intent);
                    break;
                case "com.sonim.intent.action.PTT_KEY_DOWN":
                case "com.sonim.intent.action.PTT_KEY_UP":
                    handleSonimHwPttAction(action);
                    break;
                case "com.telnetec.obiwan.apptalk.PTT_KEY_DOWN":
                case "com.telnetec.obiwan.apptalk.PTT_KEY_UP":
                    handleAppTalkPttAction(action);
                    break;
                default:
                    // The filter lists exactly the five actions handled above, so only a broadcast
                    // matching the filter with another action could get here.
                    throw new RuntimeException("Unhandled action: " + action);
            }
        }
    };

    public Observable<Boolean> observeHwPttButtonPresses() {
        // The de-duplication is per subscription: its first value always passes, and a repeated
        // true or false is then dropped. The PublishSubject does not replay, so a late subscriber
        // sees only later events.
        return hwpttButtonPublishSubject
                .distinctUntilChanged();
    }

    public Observable<Boolean> observeAppTalkButtonPresses() {
        return apptalkButtonPublishSubject
                .distinctUntilChanged();
    }

    /**
     * getService returns the enclosing service object itself, which is why clients can call the
     * observe methods on it directly.
     */
    public class LocalBinder extends Binder {
        public InternalPttButtonListenerService getService() {
            return InternalPttButtonListenerService.this;
        }
    }
}
