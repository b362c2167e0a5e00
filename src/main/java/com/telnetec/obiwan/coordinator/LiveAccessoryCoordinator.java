/*
 * Bridges a Bluetooth accessory's events to the rest of the app and passes accessory commands
 * through to the BluetoothCoordinator. The constructor subscribes to six accessory event streams
 * on the io scheduler. Battery status raises notifications. Connect schedules a repeating
 * 15-minute battery-stats broadcast and pushes user settings. Disconnect cancels that alarm and
 * stops the PTT audio subscriber. Mute and unmute are relayed through TelneTec. A separate RxBus
 * subscription keeps mCurrentUser up to date only while an accessory is connected to the phone, so
 * the connect handler can reapply the last seen user's LED and PTT settings. The public interface
 * methods delegate directly to the BluetoothCoordinator.
 */
package com.telnetec.obiwan.coordinator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.bluetooth.AccessoryBatteryUpdateEvent;
import com.telnetec.obiwan.bluetooth.AccessoryConnectedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryDisconnectedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryMutedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryUnmutedEvent;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.bluetooth.FirmwareUpdateStatus;
import com.telnetec.obiwan.bluetooth.VoyagerPttTxStartEvent;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;
import com.telnetec.obiwan.coordinator.eventbus.UserUpdatedEvent;
import com.telnetec.obiwan.core.BatteryStat;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.TelneTec;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class LiveAccessoryCoordinator implements AccessoryCoordinator {
    private final PttCoordinator mPttCoordinator;
    private ApiCoordinator mApiCoordinator;
    private NotificationCoordinator mNotificationCoordinator;
    private BluetoothCoordinator mBluetoothCoordinator;

    private final Context mApplicationContext;
    /**
     * Built once in the constructor and used by both the connect and the disconnect handler.
     * AlarmManager.cancel matches alarms by an equivalent PendingIntent, so disconnect can only
     * stop what connect scheduled because both use this same intent.
     */
    private PendingIntent mBatteryStatAlarmIntent;

    private final RxBus mRxBus;

    /**
     * Last user taken from a UserUpdatedEvent that passed the connected-accessory filter. It stays
     * null until one arrives, and while it is null the connect handler skips the settings push.
     */
    private User mCurrentUser;
    private final Analytics mAnalytics;

    /**
     * Every subscription below does its work on the io scheduler, so the blocking pauses in the
     * settings push never run on the thread that emitted the event. The subscriptions are not
     * stored, so they stay active for as long as their streams do.
     */
    public LiveAccessoryCoordinator(Context applicationContext, ApiCoordinator apiCoordinator, BluetoothCoordinator bluetoothCoordinator, NotificationCoordinator notificationCoordinator, RxBus rxBus, PttCoordinator pttCoordinator, Analytics analytics) {
        mApplicationContext = applicationContext;
        mApiCoordinator = apiCoordinator;
        mBluetoothCoordinator = bluetoothCoordinator;
        mNotificationCoordinator = notificationCoordinator;

        mRxBus = rxBus;
        mPttCoordinator = pttCoordinator;
        mAnalytics = analytics;

        // The whole event is passed on so that onBatteryUpdate can check its update type first.
        mBluetoothCoordinator.observeAccessoryEvents(AccessoryBatteryUpdateEvent.class)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(this::onBatteryUpdate);

        mBluetoothCoordinator.observeAccessoryEvents(AccessoryDisconnectedEvent.class)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(this::onAccessoryDisconnected);

        mBluetoothCoordinator.observeAccessoryEvents(AccessoryConnectedEvent.class)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(accessoryConnectedEvent -> onAccessoryConnected());

        // This stream only logs, and only when a PTT transmit start arrives with no current
        // accessory; otherwise it does nothing.
        mBluetoothCoordinator.observeAccessoryEvents(VoyagerPttTxStartEvent.class)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(voyagerPttTxStartEvent -> {

                if (bluetoothCoordinator.getCurrentAccessory() == null) {
                    Timber.e("Received voyagerPttTxStartEvent when not connected to accessory.");
                }
            });

        mBluetoothCoordinator.observeAccessoryEvents(AccessoryMutedEvent.class)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(accessoryMutedEvent -> onAccessoryMuted());

        mBluetoothCoordinator.observeAccessoryEvents(AccessoryUnmutedEvent.class)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(accessoryUnmutedEvent -> onAccessoryUnmuted());

        // Request code 0 and flags 0 give the single PendingIntent that is reused for both setting
        // and cancelling the alarm. A broadcast receiver must listen for this action for the alarm
        // to have any effect.
        Intent intentToFire = new Intent("com.telnetec.android.alarms.ACTION_BATTERY_STATS_ALARM");
        mBatteryStatAlarmIntent = PendingIntent.getBroadcast(mApplicationContext, 0, intentToFire, 0);
        // Must come after mBluetoothCoordinator is assigned, because the user-stream filter reads
        // it on every event.
        monitorForUserChanges();
    }

    @Override
    public boolean isFirmwareUpdating() {
        return mBluetoothCoordinator.isUpdating();
    }

    @Override
    public void cancelFirmwareUpdate() {
        mBluetoothCoordinator.cancelUpdate();
    }

    @Override
    public BluetoothAccessory getCurrentBluetoothAccessory() {
        return mBluetoothCoordinator.getCurrentAccessory();
    }

    @Override
    public void disconnectAndForgetCurrentAccessory() {
        mBluetoothCoordinator.disconnectAndForgetCurrentAccessory();
    }

    /**
     * Returns the BluetoothCoordinator's status stream unchanged; progress, errors and completion
     * all come from that observable.
     */
    @Override
    public Observable<FirmwareUpdateStatus> startFirmwareUpdate(byte[] firmwareBytes) {
        return mBluetoothCoordinator.startFirmwareUpdate(firmwareBytes);
    }

    @Override
    public void setAudioCommunicationSpeed(int gattDelayMilli) {
        // The value is passed through as milliseconds between GATT audio writes, with no range
        // check here.
        mBluetoothCoordinator.setAudioGattWriteDelayMilliseconds(gattDelayMilli);
    }

    @Override
    public void setAudioPrequeueLength(byte targetLength) {
        mBluetoothCoordinator.setAudioPrequeueLength(targetLength);
    }

    /**
     * Events that arrive with no accessory, or with one not connected to the phone, are dropped by
     * the filter before mCurrentUser is touched. A later connect then reapplies the older stored
     * user.
     */
    private void monitorForUserChanges() {
        mRxBus.listenForEvents(UserUpdatedEvent.class)
            .filter(ignore -> {

                BluetoothAccessory accessory = mBluetoothCoordinator.getCurrentAccessory();
                return accessory != null && accessory.isConnectedToPhone();
            })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(userUpdatedEvent -> {
                // Stored before the push so that a later reconnect reapplies this user's settings.
                mCurrentUser = userUpdatedEvent.getUser();
                updateAccessoryOfUserSpecificSettings(mCurrentUser);
            }, error -> Timber.w(error, "Stream error-ed when we didn't want it to"),
               () -> Timber.w("Stream completed when we probably didn't want it to"));
    }

    /**
     * Writes the LED setting and then the PTT setting, each after a 2-second pause, so one call
     * takes about 4 seconds and holds its io thread for that time. An interrupt during a pause is
     * only logged, and the write still happens. A null user only logs and sends nothing.
     */
    private void updateAccessoryOfUserSpecificSettings(User user) {
        if (user == null) {
            Timber.d("User is null; not updating accessory of user-specific fields");
        } else {

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Timber.e(e, "failed while sleeping");
            }
            mBluetoothCoordinator.setLedSettingEnabled(user.getProfile().isLedSettingEnabled());
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Timber.e(e, "failed while sleeping");
            }
            mBluetoothCoordinator.setPttSetting(user.getProfile().getPttSetting());
        }
    }

    /**
     * Only STATUS updates are handled; events of any other update type are ignored here.
     */
    private void onBatteryUpdate(AccessoryBatteryUpdateEvent accessoryBatteryUpdateEvent) {
        if (accessoryBatteryUpdateEvent.getUpdateType() == AccessoryBatteryUpdateEvent.UpdateType.STATUS) {
            int batteryUpdateType = accessoryBatteryUpdateEvent.getValue();
            switch (batteryUpdateType) {
                // Status 1 (LOW) shows the 20% notification and status 2 (SERIOUS) the 10% one; any
                // other value is only logged.
                case 1:
                    mNotificationCoordinator.showLowBatteryNotification();
                    break;
                case 2:
                    mNotificationCoordinator.showSeriousBatteryNotification();
                    break;
                default:
                    Timber.e("Unknown battery status: %s", batteryUpdateType);
                    break;
            }
        }
    }

    /**
     * On every disconnect, stops the PTT audio subscriber and the repeating stats alarm. The
     * shutdown notification is shown only when the reason string is exactly
     * "shutdownReasonBattery".
     */
    private void onAccessoryDisconnected(AccessoryDisconnectedEvent accessoryDisconnectedEvent) {

        mPttCoordinator.stopAudioStreamSubscriber();

        AlarmManager alarmManager = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mBatteryStatAlarmIntent);
        Timber.d("Cancel repeating Alarm for Intent(StatsReporterReceiver.ACTION_BATTERY_STAT)");

        if (accessoryDisconnectedEvent.getReason().equals("shutdownReasonBattery")) {
            mNotificationCoordinator.showLowBatteryShutdownNotification();
        }
    }

    /**
     * Creates the shared BatteryStat only when none exists, so the same object is kept across
     * reconnects. It then schedules the stats alarm and reapplies the stored user's settings.
     */
    private void onAccessoryConnected() {

        if (TelneTec.getBatteryStat() == null) {
            BatteryStat batteryStat = new BatteryStat();
            TelneTec.setBatteryStat(batteryStat);
        }

        // 15 * 60 * 1000 = 900,000 ms. It serves as the repeat interval and as the delay from now
        // to the first trigger on the elapsed-since-boot clock.
        long STATS_REPORT_ALARM_INTERVAL_15_MIN = 15 * 60 * 1000;
        AlarmManager alarmManager = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        // With ELAPSED_REALTIME_WAKEUP, the alarm wakes the device, and the inexact repeat lets
        // the system batch deliveries. Setting an alarm again with the same PendingIntent replaces
        // the earlier one, so repeated connects still leave a single alarm.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + STATS_REPORT_ALARM_INTERVAL_15_MIN, STATS_REPORT_ALARM_INTERVAL_15_MIN, mBatteryStatAlarmIntent);
        Timber.d("Set repeating Alarm for Intent(StatsReporterReceiver.ACTION_BATTERY_STAT)");

        // Runs on the io thread that delivered the connect event and blocks it for both 2-second
        // pauses. If no user has been stored yet, it only logs.
        updateAccessoryOfUserSpecificSettings(mCurrentUser);
    }

    private void onAccessoryUnmuted() {
        // Forwards the accessory's unmute as a muted state of false.
        TelneTec.sendUserMuted(false);

    }

    private void onAccessoryMuted() {
        // Forwards the accessory's mute as a muted state of true.
        TelneTec.sendUserMuted(true);

    }
}
