/*
 * Connects to a Bluetooth LE accessory over GATT and keeps the phone's view of it in step. Scan
 * results come from a BluetoothReader and pick a device. connectGatt callbacks become GattEvents,
 * and handleGattEvent runs each one on a shared connection stream. The setup order is: connect,
 * discover services, subscribe to and queue reads of the required characteristics, then drain the
 * read queue until checkSetupFinished publishes AccessoryConnectedEvent. Characteristic values
 * update currentAccessory and are published as AccessoryEvents, while app-notification writes are
 * retried on a timer. The GATT handle, the accessory, the read queue and the setup flags are
 * shared by all these paths, and the device name and address are saved in the default
 * SharedPreferences.
 */
package com.telnetec.obiwan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.telnetec.obiwan.core.ConversationMode;
import com.telnetec.obiwan.core.OpusFragment;
import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.util.HexUtils;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * <p>
 * Implementation for {@link BluetoothCoordinator}.
 * </p>
 */
public class LiveBluetoothCoordinator implements BluetoothCoordinator {

    /**
     * The Bluetooth standard Client Characteristic Configuration descriptor (0x2902).
     * subscribeToCharacteristic writes ENABLE_NOTIFICATION_VALUE to it so the accessory starts
     * sending notifications.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Collaborators from the constructor, each checked there to be non-null. The writer, the
     * firmware programmer and the reader are handed characteristics and the GATT handle as they
     * become known.
     */
    private final Context context;
    private final AudioSinkWriter audioSinkWriter;
    private final AudioSourceReader audioSourceReader;
    /**
     * Maps characteristic UUID strings to local definitions: name, required flags, subscription
     * index and read/notify capabilities. Every lookup in this class goes through it by UUID
     * string.
     */
    private final GattHelper gattHelper;
    private final BluetoothReader.Factory bluetoothReaderFactory;
    private final VoyagerFirmwareProgrammer voyagerFirmwareProgrammer;

    /**
     * Assigned when a connection is subscribed to and nulled by close(). Methods that use it
     * either check it through isBleAvailable or expect a live connection.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Taken from the BluetoothManager in the constructor. Here it is only checked for null in
     * isBleAvailable.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by configureCharacteristic when the "Orion App Notification" characteristic is
     * configured. Until then every app-notification setter only logs an error.
     */
    private BluetoothGattCharacteristic appNotificationCharacteristic;

    /**
     * The single event bus for connect, disconnect, battery, mute, PTT and colour events. The
     * constructor also gives it to audioSinkWriter, so that writer publishes on the same stream.
     */
    private PublishSubject<AccessoryEvent> accessoryEventPublishSubject;
    /**
     * Emits true or false from BluetoothAdapterReceiver when the adapter turns on or off.
     */
    private PublishSubject<Boolean> bluetoothIsOnPublishSubject;

    /**
     * The subscription made inside connectToGattServerOnBluetoothDevice. It keeps the shared GATT
     * stream connected even when no caller is subscribed, and disconnectFromCurrentAccessory
     * unsubscribes it.
     */
    private Subscription gattEventSubscription;

    /**
     * The queue holds the read in flight (its head) and the reads still to be issued. READ_SUCCESS
     * removes the head and READ_FAIL moves the head to the tail.
     */
    private LinkedList<BluetoothGattCharacteristic> readRequestQueue = new LinkedList<>();
    /**
     * Required characteristics found during service discovery, keyed by UUID string, so a
     * rediscovered characteristic replaces the earlier entry with the same UUID.
     */
    private Map<String, BluetoothGattCharacteristic> gattCharacteristics = new HashMap<>();

    /**
     * Restored from preferences in the constructor, replaced on each connect and nulled by
     * disconnectAndForgetCurrentAccessory. Most GATT handlers dereference it without a null check.
     */
    private BluetoothAccessory currentAccessory;
    /**
     * True once the setup reads have drained. STATE_CONNECT_SUCCESS then skips discovery and
     * reports connected at once. A disconnect event or close() resets it.
     */
    private boolean servicesConfigured;

    /**
     * True from VoyagerPttTxStartEvent until onTxFinished. A release or a disconnect only ends a
     * transmission when this is set.
     */
    private volatile boolean wasPttOn = false;
    /**
     * Wall-clock milliseconds of the latest button-down PTT Source value. It starts at 0, so the
     * first press always passes the 1500 ms check.
     */
    private long lastPttOn;

    /**
     * Counts consecutive read failures across all queued characteristics. A success or a new setup
     * resets it, and the fourth failure in a row errors the connection stream.
     */
    private int readRequestAttemptCounter;
    /**
     * Set when service discovery starts and cleared by checkSetupFinished once the read queue
     * empties. checkSetupFinished does nothing while it is false.
     */
    private boolean servicesSetupInProgress;
    /**
     * Time of the last CRITICAL battery status in milliseconds, with 0 meaning none. It decides
     * whether a disconnect is reported with reason "shutdownReasonBattery".
     */
    private long mostRecentCriticalBatteryUpdateTimeMilliseconds;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so the read
     * timeout runnables run on that thread.
     */
    private Handler readCharacteristicTimeoutHandler = new Handler();
    /**
     * Name of the characteristic whose read timeout is pending. It stays null until the first
     * timed read starts.
     */
    private String currentReadCharName = null;

    /**
     * <p>
     * Constructor.
     * </p>
     *
     * @param context the required {@link Context}.
     * @param audioSinkWriter the required {@link AudioSinkWriter}.
     * @param audioSourceReader the required {@link AudioSourceReader}.
     * @param gattHelper the required {@link GattHelper}.
     * @param bluetoothReaderFactory the required {@link BluetoothReader.Factory}.
     * @param voyagerFirmwareProgrammer the required {@link VoyagerFirmwareProgrammer}.
     */
    LiveBluetoothCoordinator(final Context context,
                             final AudioSinkWriter audioSinkWriter,
                             final AudioSourceReader audioSourceReader,
                             final GattHelper gattHelper,
                             final BluetoothReader.Factory bluetoothReaderFactory,
                             final VoyagerFirmwareProgrammer voyagerFirmwareProgrammer) {

        // Every dependency is required, and a null fails construction before any receiver is
        // registered.
        if (context == null
                || audioSinkWriter == null
                || audioSourceReader == null
                || gattHelper == null
                || bluetoothReaderFactory == null
                || voyagerFirmwareProgrammer == null) {
            throw new IllegalArgumentException("One or more dependency is null");
        }

        this.context = context;
        this.audioSinkWriter = audioSinkWriter;
        this.audioSourceReader = audioSourceReader;
        this.gattHelper = gattHelper;
        this.bluetoothReaderFactory = bluetoothReaderFactory;
        this.voyagerFirmwareProgrammer = voyagerFirmwareProgrammer;

        // The subjects exist before the sink writer is given the event subject, so its events
        // share the same bus as the coordinator's.
        accessoryEventPublishSubject = PublishSubject.create();
        bluetoothIsOnPublishSubject = PublishSubject.create();
        audioSinkWriter.setAccessoryEventPublishSubject(accessoryEventPublishSubject);

        // Adapter on/off broadcasts drive bluetoothIsOn emissions and automatic reconnect or
        // disconnect. See BluetoothAdapterReceiver.
        final BluetoothAdapterReceiver bluetoothAdapterReceiver = new BluetoothAdapterReceiver();
        this.context.registerReceiver(bluetoothAdapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // A previously used accessory is restored only when both keys are stored.
        // setCurrentAccessory writes the same two values back.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String deviceAddr = sharedPref.getString("obBleDeviceAddress", null);
        final String deviceName = sharedPref.getString("obBleDeviceName", null);

        if (deviceAddr != null && deviceName != null) {
            setCurrentAccessory(new BluetoothAccessory(deviceName, deviceAddr));
        }
    }

    /**
     * Scans for the saved accessory and connects to it. onEnded runs once the chain terminates,
     * whether it connected, found nothing or failed.
     */
    @Override
    public void reconnectToPreviouslyConnectedToAccessory(final Action0 onEnded) {

        Timber.d("Reconnect to previously-connected-to accessory");

        // Scanning is capped at 20000 ms. With no results, defaultIfEmpty plus the filter turns
        // the empty scan into a logged no-op. takeFirst stops at the first device matching the
        // saved name and address. If none matches, the chain completes without connecting. The
        // attempt ends at the connection's first item (connected, or null when it timed out).
        getDevicesByPairingSequence()
                .takeUntil(Observable.just(1).delay(20000L, TimeUnit.MILLISECONDS, Schedulers.newThread()))
                .defaultIfEmpty(null)
                .filter(bleScanResult -> {
                    final boolean bleScanResultFound = bleScanResult != null;
                    if (!bleScanResultFound) {
                        Timber.d("No BleScanResult found");
                    }
                    return bleScanResultFound;
                })
                .map(bleScanResult -> (BluetoothDevice) bleScanResult.second)
                .takeFirst(this::isPreviouslyConnectedDevice)
                .flatMap(this::connectToGattServerOnBluetoothDevice)
                .take(1)
                .doAfterTerminate(onEnded)
                .subscribe(
                        ignore -> {
                            // do nothing
                        },
                        error -> Timber.e(error, "Error reconnecting to previously-connected-to accessory"),
                        () -> Timber.d("Successfully reconnected to previously-connected-to accessory")
                );
    }

    /**
     * Builds and starts a shared GATT event stream for the device. The device becomes the saved
     * accessory, each GattEvent goes through handleGattEvent, and an error forgets the accessory.
     * ambWith races the stream against a 10000 ms timer. STATE_CONNECT_SUCCESS emits a placeholder
     * characteristic, so a connect within 10 s wins. Otherwise the timer's null wins and triggers
     * a disconnect. publish().refCount() lets the internal subscription and the caller share one
     * connection.
     */
    @Override
    public Observable<BluetoothGattCharacteristic> connectToGattServerOnBluetoothDevice(final BluetoothDevice bluetoothDevice) {

        if (bluetoothDevice == null) {
            // A null device is rejected before any state changes or any connect attempt.
            throw new IllegalArgumentException("BluetoothDevice cannot be nul");
        }

        final Observable<BluetoothGattCharacteristic> gattEventObservable = Observable.just(bluetoothDevice)
                .doOnNext(device -> setCurrentAccessory(new BluetoothAccessory(device.getName(), device.getAddress())))
                .flatMap(device -> Observable.create(connectToGattServerAndEmitGattEvents(device)))
                .flatMap(this::handleGattEvent)
                .doOnError(error -> disconnectAndForgetCurrentAccessory())
                .filter(bluetoothGattCharacteristic -> bluetoothGattCharacteristic != null)
                .ambWith(Observable.timer(10000L, TimeUnit.MILLISECONDS).map(ignore -> null))
                .doOnNext(anItem -> {
                    // A null item only comes from the timer, which means no GATT event produced a
                    // characteristic within 10000 ms.
                    if (anItem == null) {
                        disconnectFromCurrentAccessory();
                    }
                })
                .publish()
                .refCount();

        // Subscribing here connects the shared stream at once, so connectGatt runs before the
        // caller subscribes. A caller that subscribes later gets only items emitted after it
        // joins.
        gattEventSubscription = gattEventObservable.subscribe(
                ignore -> {
                    // do nothing
                },
                error -> Timber.e(error, "Error in GATT event observable"),
                () -> Timber.e("gattEventObservable completed when we probably didn't want it to")
        );

        return gattEventObservable;
    }

    @Override
    public <T extends AccessoryEvent> io.reactivex.Observable<T> observeAccessoryEvents(final Class<T> clazz) {
        // The match uses exact class equality, so events of a subclass of clazz are not delivered.
        return accessoryEventPublishSubject
                .filter(event -> event.getClass() == clazz)
                .cast(clazz);
    }

    @Override
    public io.reactivex.Observable<Boolean> observeBluetoothIsOn() {
        // The subject has no replay, so subscribers see only state changes broadcast after they
        // subscribe.
        return bluetoothIsOnPublishSubject;
    }

    /**
     * Publishes a disconnect event even when no GATT connection is open, then tears down the
     * connection and its stream. The reason is battery when a CRITICAL status arrived within the
     * last 5000 ms. For example, a critical status at time T followed by a disconnect at T+3000
     * gives "shutdownReasonBattery", and at T+6000 it gives "shutdownReasonUser".
     */
    @Override
    public void disconnectFromCurrentAccessory() {
        Timber.d("Disconnecting from current accessory");

        final AccessoryDisconnectedEvent accessoryDisconnectedEvent;

        if (hasCriticalBatteryTimeoutExpired()) {
            accessoryDisconnectedEvent = new AccessoryDisconnectedEvent("shutdownReasonBattery");
            mostRecentCriticalBatteryUpdateTimeMilliseconds = 0;
        } else {
            accessoryDisconnectedEvent = new AccessoryDisconnectedEvent("shutdownReasonUser");
        }

        accessoryEventPublishSubject.onNext(accessoryDisconnectedEvent);

        if (bluetoothGatt != null) {
            Timber.d("Disconnecting from GATT server");
            bluetoothGatt.disconnect();
            // close() also clears servicesConfigured and the connected flag, so the next
            // connection runs full service discovery again.
            close();
        }

        mostRecentCriticalBatteryUpdateTimeMilliseconds = 0;

        if (gattEventSubscription != null && !gattEventSubscription.isUnsubscribed()) {
            // With publish().refCount(), dropping the last subscriber disconnects the upstream
            // GATT event source.
            gattEventSubscription.unsubscribe();
        }
    }

    @Override
    public io.reactivex.Observable<OrionPacket> getOrionPacketStream() {
        return audioSourceReader.getOrionPacketStream();
    }

    @Override
    public void notifyUserActive() {
        // Active and inactive share the USER_ACTIVE key and differ only in the payload byte, 1
        // here and 0 in notifyUserInactive.
        final AppNotification upNotification = AppNotification.USER_ACTIVE;
        updateAppNotificationValue(upNotification, new byte[]{1});
    }

    @Override
    public void notifyUserInactive() {
        final AppNotification downNotification = AppNotification.USER_ACTIVE;
        updateAppNotificationValue(downNotification, new byte[]{0});
    }

    @Override
    public void setAudioGattWriteDelayMilliseconds(int delayMilliseconds) {
        audioSinkWriter.setGattWriteDelayMilliseconds(delayMilliseconds);
    }

    @Override
    public void setOpusFragmentObservable(final io.reactivex.Observable<OpusFragment> opusFragmentObservable) {
        audioSinkWriter.setOpusFragmentObservable(opusFragmentObservable);
    }

    /**
     * Scans for up to 20000 ms and tracks the strongest result so far. scan keeps the earlier
     * result only when its RSSI is strictly higher, so a tie switches to the newer one. The best
     * result is sampled every 100 ms, and a name is emitted only when it changes. For example,
     * RSSIs -70 (A), -60 (B), -80 (C) give running bests A, B, B, which emit A then B.
     */
    @Override
    public Observable<String> getClosestBluetoothDeviceName() {
        return getBleScanResultObservable()
                .takeUntil(Observable.just(1).delay(20000L, TimeUnit.MILLISECONDS, Schedulers.newThread()))
                .scan((BLEScanResult) null, (oneResult, anotherResult) ->
                        oneResult != null && oneResult.getRssi() > anotherResult.getRssi() ? oneResult : anotherResult)
                .filter(bleScanResult -> bleScanResult != null)
                .sample(Observable.interval(0, 100, TimeUnit.MILLISECONDS))
                .map(bleScanResult -> bleScanResult.getBluetoothDevice().getName())
                .distinctUntilChanged();
    }

    /**
     * Collects scan results for 6000 ms and sorts them with the operands swapped in the
     * comparator, which gives descending RSSI. For example, -50, -70, -60 become -50, -60, -70.
     * Each result is then emitted as an LED pairing string paired with its device. An empty scan
     * logs an error and emits nothing.
     */
    @Override
    public Observable<Pair<String, BluetoothDevice>> getBluetoothDeviceAndPairingSequenceStringPairsWithHighestRssiFirst() {
        return getBleScanResultObservable()
                .takeUntil(Observable.just(1).delay(6000L, TimeUnit.MILLISECONDS, Schedulers.newThread()))
                .toSortedList((oneResult, anotherResult) -> Integer.valueOf(anotherResult.getRssi()).compareTo(oneResult.getRssi()))
                .doOnNext(bleScanResults -> {
                    if (bleScanResults == null || bleScanResults.isEmpty()) {
                        Timber.e("MAX_SCAN_TIME_WHEN_SEARCHING_FOR_MANY_DEVICES timed out; found no results.");
                    }
                })
                .flatMap(bleScanResults -> Observable.from(bleScanResults)
                        .map(bleScanResult -> {
                            final String ledPairingSequenceString = BluetoothAccessory
                                    .getLedPairingSequenceString(bleScanResult.getBluetoothDevice().getName());
                            return new Pair<>(ledPairingSequenceString, bleScanResult.getBluetoothDevice());
                        }))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public BluetoothAccessory getCurrentAccessory() {
        return currentAccessory;
    }

    @Override
    public void cancelUpdate() {
        voyagerFirmwareProgrammer.cancelUpdate();
    }

    @Override
    public boolean isUpdating() {
        return voyagerFirmwareProgrammer.isUpdating();
    }

    /**
     * currentAccessory is nulled before disconnecting, so close() skips resetting its connected
     * flag. Then the saved name and address are removed so no later reconnect looks for them.
     */
    @Override
    public void disconnectAndForgetCurrentAccessory() {
        Timber.d("Disconnecting and forgetting current accessory");
        currentAccessory = null;
        disconnectFromCurrentAccessory();

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("obBleDeviceName")
                .remove("obBleDeviceAddress")
                .apply();
    }

    @Override
    public io.reactivex.Observable<FirmwareUpdateStatus> startFirmwareUpdate(final byte[] imageBytes) {
        return voyagerFirmwareProgrammer.startFirmwareUpdate(imageBytes);
    }

    @Override
    public void setLedSettingEnabled(final boolean ledSettingEnabled) {
        Timber.d("Setting LED setting on accessory: %b", ledSettingEnabled);
        final AppNotification downNotification = AppNotification.LED_ACTIVE;
        final byte[] payload = ledSettingEnabled
                ? new byte[]{1}
                : new byte[]{0};
        updateAppNotificationValue(downNotification, payload);
    }

    @Override
    public void setConversationMode(final ConversationMode conversationMode) {
        Timber.d("Setting conversation mode on accessory: %s", conversationMode);
        final byte[] data;

        // The mode maps to one byte: DEFAULT 0, RECEIVE_ONLY 1, FLOOR_CONTROL 2. Any other value
        // throws instead of sending.
        switch (conversationMode) {
            case DEFAULT:
                data = new byte[]{0};
                break;
            case RECEIVE_ONLY:
                data = new byte[]{1};
                break;
            case FLOOR_CONTROL:
                data = new byte[]{2};
                break;
            default:
                throw new RuntimeException("Unhandled conversation mode: " + conversationMode);
        }

        updateAppNotificationValue(AppNotification.CONVERSATION_MODE, data);
    }

    @Override
    public void setPttSetting(final Profile.PttSetting pttSetting) {
        Timber.d("Setting PTT setting on accessory: %s", pttSetting);

        final AppNotification downNotification = AppNotification.PTT_MODE;
        final byte[] payload;

        switch (pttSetting) {
            case HOLD:
                payload = new byte[]{0, 0};
                break;
            case LATCHED:
                payload = new byte[]{1, 0};
                break;
            case TIMED_2_SEC:
                payload = new byte[]{2, 2};
                break;
            case TIMED_3_SEC:
                payload = new byte[]{2, 3};
                break;
            case TIMED_4_SEC:
                payload = new byte[]{2, 4};
                break;
            case TIMED_5_SEC:
                payload = new byte[]{2, 5};
                break;
            default:
                throw new RuntimeException("Unhandled PTT setting: " + pttSetting);
        }

        updateAppNotificationValue(downNotification, payload);
    }

    @Override
    public void notifyMutedRx() {
        final AppNotification muteNotification = AppNotification.MUTED_RX;
        // Sends the MUTED_RX key with a single 0 byte.
        updateAppNotificationValue(muteNotification, new byte[]{0});
    }

    @Override
    public void setAudioPrequeueLength(final byte prequeueLength) {
        final AppNotification preqAppNotification = AppNotification.AUDIO_PREQLEN;
        // The prequeue length is sent as a single unsigned-on-the-wire byte after the
        // AUDIO_PREQLEN key.
        updateAppNotificationValue(preqAppNotification, new byte[]{prequeueLength});
    }

    /**
     * True only when the device and both saved preference values are non-null and both name and
     * address match ignoring case.
     */
    private boolean isPreviouslyConnectedDevice(final BluetoothDevice bluetoothDevice) {
        final String previouslyConnectedDeviceName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("obBleDeviceName", null);
        final String previouslyConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("obBleDeviceAddress", null);

        return bluetoothDevice.getName() != null
                && bluetoothDevice.getAddress() != null
                && previouslyConnectedDeviceName != null
                && previouslyConnectedDeviceAddress != null
                && previouslyConnectedDeviceName.equalsIgnoreCase(bluetoothDevice.getName())
                && previouslyConnectedDeviceAddress.equalsIgnoreCase(bluetoothDevice.getAddress());
    }

    /**
     * Expects a non-null accessory. apply() saves the name and address asynchronously, so readers
     * may briefly see the old values.
     */
    private void setCurrentAccessory(final BluetoothAccessory bluetoothAccessory) {
        currentAccessory = bluetoothAccessory;

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("obBleDeviceName", bluetoothAccessory.getName())
                .putString("obBleDeviceAddress", bluetoothAccessory.getAddress())
                .apply();
    }

    private void setFirmwareSendDataCharacteristic(final BluetoothGattCharacteristic firmwareSendDataCharacteristic) {
        voyagerFirmwareProgrammer.setSendDataCharacteristic(firmwareSendDataCharacteristic);
    }

    private void setFirmwareUpdateInfoCharacteristic(final BluetoothGattCharacteristic firmwareUpdateInfoCharacteristic) {
        voyagerFirmwareProgrammer.setUpdateInfoCharacteristic(firmwareUpdateInfoCharacteristic);
    }

    private void setFirmwareApplicationErrorCharacteristic(final BluetoothGattCharacteristic firmwareApplicationErrorCharacteristic) {
        voyagerFirmwareProgrammer.setErrorCharacteristic(firmwareApplicationErrorCharacteristic);
    }

    /**
     * Passes the handle to the firmware programmer and the audio writer only. The bluetoothGatt
     * field is set separately by its callers.
     */
    private void setBluetoothGatt(final BluetoothGatt bluetoothGatt) {
        voyagerFirmwareProgrammer.setBluetoothGatt(bluetoothGatt);
        audioSinkWriter.setBluetoothGatt(bluetoothGatt);
    }

    /**
     * Writes the value only when the app-notification characteristic is known, a payload is given
     * and the accessory is connected. Otherwise it only logs. The frame is the key byte followed
     * by the payload, so LED enabled becomes {LED_ACTIVE value, 1}. The write is retried every 50
     * ms until the stack accepts it or 100 attempts have failed. The synchronized lock covers only
     * setting up the frame, not the later retries.
     */
    private synchronized void updateAppNotificationValue(final AppNotification appNotification, final byte[] extraData) {

        if (appNotificationCharacteristic == null) {
            Timber.e("GATT characteristic is null");
        } else if (extraData == null) {
            Timber.e("Extra data is null");
        } else if (currentAccessory != null && currentAccessory.isConnectedToPhone()) {

            // Create new byte array with length of current byte array plus 1
            // Store AppNotification value in the first byte of new byte array
            // Copy the rest of the current byte array into the second byte of the new byte array

            final byte[] notificationArray = new byte[extraData.length + 1];
            // The key byte comes from the enum's getValue(), narrowed to a byte.
            notificationArray[0] = (byte) appNotification.getValue();
            System.arraycopy(extraData, 0, notificationArray, 1, extraData.length);

            // The value is set once, and every retry below resends this same array.
            appNotificationCharacteristic.setValue(notificationArray);

            Timber.d("Setting App Notification GATT characteristic with key: %s and value: 0x %s", appNotification, HexUtils.bytesToHex(extraData));

            // repeatWhen resubscribes the write after a 50 ms delay on RxJava's computation
            // scheduler. takeUntil ends the loop when FuncRetry returns true. publish().connect()
            // starts the loop at once with no subscriber, so this method returns before any
            // attempt completes.
            Observable.fromCallable(() -> bluetoothGatt.writeCharacteristic(appNotificationCharacteristic))
                    .repeatWhen(observable -> observable.delay(50L, TimeUnit.MILLISECONDS))
                    .takeUntil(new FuncRetry(100))
                    .filter(initiatedSuccessfully -> {
                        if (!initiatedSuccessfully) {
                            Timber.e("Failed to initiate GATT write. Reason: %s", GattDebugger.getFailingWriteCharacteristicReason(bluetoothGatt, appNotificationCharacteristic));
                        }
                        return initiatedSuccessfully;
                    })
                    .publish()
                    .connect();

        } else {
            Timber.e("Accessory not connected to phone");
        }
    }

    /**
     * Expects bluetoothGatt to be non-null, which both callers check first. The programmer and the
     * writer lose the handle too, and servicesConfigured is cleared so a later connection
     * rediscovers services.
     */
    private void close() {
        Timber.d("Closing Gatt server connection and setting to null");
        bluetoothGatt.close();
        bluetoothGatt = null;
        setBluetoothGatt(null);

        servicesConfigured = false;

        // Reset flag on current accessory
        if (getCurrentAccessory() != null) {
            getCurrentAccessory().setConnectedToPhone(false);
        }
    }

    /**
     * Each call starts a fresh reader. Results without a device, a name, a scan record or with
     * RSSI 0 are dropped. A scan that completes with no kept result becomes an AssertionError. The
     * retry predicate gets the attempt number starting at 1, so one re-scan happens (1 < 2) and
     * the second empty scan stops retrying (2 < 2 is false). That final AssertionError turns into
     * an empty completion, and any other error still propagates.
     */
    private Observable<BLEScanResult> getBleScanResultObservable() {
        return bluetoothReaderFactory.getNewBluetoothReader().observe()
                .filter(bleScanResult ->
                        bleScanResult.getBluetoothDevice() != null
                                && bleScanResult.getBluetoothDevice().getName() != null
                                && bleScanResult.getRssi() != 0
                                && bleScanResult.getScanRecord() != null)
                .switchIfEmpty(Observable.error(new AssertionError("No BleScanResult found")))
                .retry((integer, throwable) -> {
                    final boolean shouldRetryBleScan = throwable instanceof AssertionError && integer < 2;
                    Timber.d("Attempting re-scan: %b", shouldRetryBleScan);
                    return shouldRetryBleScan;
                })
                .onErrorResumeNext(throwable -> throwable instanceof AssertionError
                        ? Observable.empty()
                        : Observable.error(throwable));
    }

    /**
     * Pairs each filtered scan result's LED pairing string, derived from the device name, with the
     * device itself.
     */
    private Observable<Pair<String, BluetoothDevice>> getDevicesByPairingSequence() {
        return getBleScanResultObservable()
                .map(bleScanResult ->
                        new Pair<>(BluetoothAccessory.getLedPairingSequenceString(bleScanResult.getBluetoothDevice().getName()),
                                bleScanResult.getBluetoothDevice()));
    }

    /**
     * Dispatches a GATT event on the shared connection stream and returns the characteristics to
     * emit downstream, or null when the event emits nothing. It is synchronized with the timeout
     * runnable, which clears the read queue under the same lock.
     */
    private synchronized Observable<BluetoothGattCharacteristic> handleGattEvent(final GattEvent gattEvent) {

        final GattEventType category = gattEvent.gattEventType;
        final BluetoothGattCharacteristic characteristic = gattEvent.characteristic;

        final Observable<BluetoothGattCharacteristic> observable;

        switch (category) {
            case STATE_CONNECT_SUCCESS:
                // On the first connection, services are discovered and setup continues in
                // SERVICE_DISCOVERY_SUCCESS. On a reconnect with services still configured, the
                // accessory is reported connected at once.
                if (!servicesConfigured) {
                    Timber.d("Starting async call to discover GATT services");
                    servicesSetupInProgress = true;
                    bluetoothGatt.discoverServices();
                } else {
                    Timber.d("Reusing GATT services");
                    currentAccessory.setConnectedToPhone(true);
                    accessoryEventPublishSubject.onNext(new AccessoryConnectedEvent());
                }
                // This placeholder with UUID 0/0 is a non-null item, so it wins the 10000 ms
                // ambWith race in connectToGattServerOnBluetoothDevice.
                observable = Observable.just(new BluetoothGattCharacteristic(new UUID(0L, 0L), 0, 0));
                break;
            case STATE_DISCONNECT_SUCCESS:
                Timber.d("Disconnected from GATT server");

                // Assumes currentAccessory is set, which it is for any connection started through
                // connectToGattServerOnBluetoothDevice.
                currentAccessory.setConnectedToPhone(false);
                audioSinkWriter.stopWriting();

                final AccessoryDisconnectedEvent accessoryDisconnectedEvent;

                // Uses the same 5000 ms critical-battery window as disconnectFromCurrentAccessory
                // to choose the reported reason.
                if (hasCriticalBatteryTimeoutExpired()) {
                    accessoryDisconnectedEvent = new AccessoryDisconnectedEvent("shutdownReasonBattery");
                    mostRecentCriticalBatteryUpdateTimeMilliseconds = 0;
                } else {
                    accessoryDisconnectedEvent = new AccessoryDisconnectedEvent("shutdownReasonUser");
                }

                accessoryEventPublishSubject.onNext(accessoryDisconnectedEvent);

                servicesConfigured = false;

                // An open transmission is finished so the audio reader stops and a
                // VoyagerPttTxStopEvent is published.
                if (wasPttOn) {
                    onTxFinished();
                }

                observable = null;
                break;
            case SERVICE_DISCOVERY_SUCCESS:
                setupGattServices();
                observable = null;
                break;
            case CHARACTERISTIC_READ_SUCCESS:

                // reset read attempt counter
                readRequestAttemptCounter = 0;

                // The order matters. The value is parsed, the completed head is removed, and setup
                // completion is checked before the next read, so an empty queue reports the
                // accessory connected. LinkedList.remove() throws NoSuchElementException on an
                // empty queue, so this needs the head entry that readCharacteristic adds.
                parseCharacteristicCallback(characteristic, false);
                readRequestQueue.remove();
                checkSetupFinished();

                if (!readRequestQueue.isEmpty()) {
                    // Read the next queued characteristic
                    readCharacteristic(readRequestQueue.getFirst());
                }

                observable = Observable.just(characteristic);
                break;
            case CHARACTERISTIC_READ_FAIL:

                // The counter is not per characteristic. Three failures rotate the queue and
                // retry, and the fourth failure in a row becomes an error that forgets the
                // accessory through doOnError.
                readRequestAttemptCounter++;

                if (readRequestAttemptCounter > 3) {
                    Timber.e("Maximum read attempts reached");
                    observable = Observable.error(new RuntimeException("Max read attempts reached"));
                } else {
                    // The failed head moves to the tail and the new head is read. With a single
                    // queued characteristic, the same one is read again.
                    final BluetoothGattCharacteristic temp = readRequestQueue.pollFirst();
                    readRequestQueue.addLast(temp);
                    readCharacteristic(readRequestQueue.getFirst());
                    observable = null;
                }
                break;
            case CHARACTERISTIC_WRITE_SUCCESS:
                // Writes and notifications parse with isUpdate true, which only Battery Status
                // uses to broadcast its status.
                parseCharacteristicCallback(characteristic, true);
                observable = Observable.just(characteristic);
                break;
            case CHARACTERISTIC_CHANGED:
                parseCharacteristicCallback(characteristic, true);
                observable = Observable.just(characteristic);
                break;
            default:
                Timber.e("Unhandled case: %s", category);
                observable = null;
                break;
        }

        return observable;
    }

    private void checkSetupFinished() {
        // Runs only during the initial setup. Reads made after setup never re-emit
        // AccessoryConnectedEvent.
        if (servicesSetupInProgress) {

            Timber.d("Setup read characteristics queue size: %d; Thread Id: %d", readRequestQueue.size(), Thread.currentThread().getId());

            if (readRequestQueue.isEmpty()) {
                Timber.d("Current accessory setup complete");
                servicesSetupInProgress = false;
                servicesConfigured = true;
                currentAccessory.setConnectedToPhone(true);
                accessoryEventPublishSubject.onNext(new AccessoryConnectedEvent());
            }
        }
    }

    /**
     * <p>
     * Connects to the {@link BluetoothGatt} server on the provided {@link BluetoothDevice} and
     * emits {@link GattEvent}s for the GATT callbacks. A failed service discovery is emitted
     * as an error.
     * </p>
     *
     * @param bluetoothDevice the required {@link BluetoothDevice} instance.
     *
     * @return an {@link Observable.OnSubscribe} emitting {@link GattEvent}s.
     */
    private Observable.OnSubscribe<GattEvent> connectToGattServerAndEmitGattEvents(final BluetoothDevice bluetoothDevice) {

        // Each subscription calls connectGatt with autoConnect true and forwards callbacks as
        // GattEvents. Only a failed service discovery calls onError. Failed writes, descriptor
        // errors, and the connecting and disconnecting states are only logged. The OnSubscribe
        // never completes the subscriber.
        return subscriber -> {

            Timber.d("Attempting to connect to GATT server for device: %s", bluetoothDevice.getName());

            bluetoothGatt = bluetoothDevice.connectGatt(context, true, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

                    final String statusString = convertStatusToString(status);

                    // Status 8 (connection timeout) is not logged as an error
                    switch (status) {
                        case BluetoothGatt.GATT_SUCCESS:
                            break;
                        case 8:
                            break;
                        default:
                            Timber.e("Error attempting to change connection state to %d; status: %s", newState, statusString);
                            break;
                    }

                    // Only CONNECTED and DISCONNECTED become events, whatever the status code was.
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Timber.d("Connection state changed to STATE_CONNECTED");
                            subscriber.onNext(new GattEvent(GattEventType.STATE_CONNECT_SUCCESS, null));
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Timber.d("Connection state changed to STATE_DISCONNECTED");
                            subscriber.onNext(new GattEvent(GattEventType.STATE_DISCONNECT_SUCCESS, null));
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            Timber.d("Connection state changed to STATE_DISCONNECTING");
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            Timber.d("Connection state changed to STATE_CONNECTING");
                            break;
                        default:
                            Timber.e("Connection state changed to %d", newState);
                    }
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

                    final String statusString = convertStatusToString(status);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Timber.d("GATT services discovered");
                        subscriber.onNext(new GattEvent(GattEventType.SERVICE_DISCOVERY_SUCCESS, null));
                    } else {
                        final String errorMsg = "Error discovering GATT services; status: " + statusString;
                        Timber.e(errorMsg);
                        subscriber.onError(new RuntimeException(errorMsg));
                    }

                }

                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

                    // The pending timeout is checked against this read's name before the outcome
                    // is known, so a failed read still cancels its own timeout.
                    final String characteristicName = gattHelper.getCharacteristicName(characteristic.getUuid().toString());
                    stopReadCharacteristicTimeout(characteristicName);

                    final String statusString = convertStatusToString(status);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        subscriber.onNext(new GattEvent(GattEventType.CHARACTERISTIC_READ_SUCCESS, characteristic));
                    } else {
                        Timber.w("Error reading GATT characteristic: %s; status: %s", characteristicName, statusString);
                        subscriber.onNext(new GattEvent(GattEventType.CHARACTERISTIC_READ_FAIL, characteristic));
                    }
                }

                @Override
                public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        subscriber.onNext(new GattEvent(GattEventType.CHARACTERISTIC_WRITE_SUCCESS, characteristic));
                    } else {
                        final String characteristicName = gattHelper.getCharacteristicName(characteristic.getUuid().toString());
                        final String statusString = convertStatusToString(status);
                        Timber.e("Error writing GATT characteristic: %s; status: %s", characteristicName, statusString);
                    }
                }

                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                    subscriber.onNext(new GattEvent(GattEventType.CHARACTERISTIC_CHANGED, characteristic));
                }

                @Override
                public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        final String statusString = convertStatusToString(status);
                        final String characteristicName = gattHelper.getCharacteristicName(descriptor.getCharacteristic().getUuid().toString());
                        Timber.e("Error writing descriptor: %s, for GATT characteristic: %s ; status %s", descriptor.describeContents(), characteristicName, statusString);
                    }
                }

                @Override
                public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        final String statusString = convertStatusToString(status);
                        final String characteristicName = gattHelper.getCharacteristicName(descriptor.getCharacteristic().getUuid().toString());
                        Timber.e("Error onDescriptorRead; characteristic: %s; status: %s", characteristicName, statusString);
                    }
                }
            });

            // connectGatt returns the handle before any callback runs, so the field and the
            // collaborators are set before events arrive.
            setBluetoothGatt(bluetoothGatt);
        };
    }

    private boolean isBleAvailable() {
        boolean available = true;

        // Both the adapter from construction and a live GATT handle are needed. The handle is null
        // before connecting and after close().
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Timber.e("BluetoothAdapter or BluetoothGatt are null");
            available = false;
        }

        return available;
    }

    /**
     * Resets the read-failure count, then collects every required characteristic from every
     * required service into gattCharacteristics before configuring them together.
     */
    private void setupGattServices() {

        readRequestAttemptCounter = 0;

        Timber.d("Setting up GATT services");

        if (bluetoothGatt == null) {
            Timber.e("BluetoothGatt is null");
        } else {
            final List<BluetoothGattService> gattServices = bluetoothGatt.getServices();

            if (gattServices == null) {
                Timber.e("BluetoothGattService is null");
            } else {

                for (final BluetoothGattService gattService : gattServices) {

                    final String serviceUuid = gattService.getUuid().toString();

                    if (gattHelper.isServiceRequired(serviceUuid)) {

                        final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                        for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            final String charUuid = gattCharacteristic.getUuid().toString();

                            if (gattHelper.isCharacteristicRequired(charUuid)) {
                                this.gattCharacteristics.put(charUuid, gattCharacteristic);
                            }
                        }
                    }
                }

                setupGattCharacteristics();
            }
        }
    }

    /**
     * Characteristics with subscription index -1 are configured first, in HashMap iteration order,
     * which is unspecified. The rest go into a SparseArray, which keeps keys sorted, so they are
     * configured by ascending index. For example, indices 2, 0, 1 run as 0, 1, 2. Two
     * characteristics with the same index keep only the later one.
     */
    private void setupGattCharacteristics() {
        if (gattCharacteristics == null || gattCharacteristics.isEmpty()) {
            Timber.d("GATT characteristic is null");
        } else {
            final List<BluetoothGattCharacteristic> gattCharacteristicsWithNoSubscriptionIndex = new ArrayList<>();
            final SparseArray<BluetoothGattCharacteristic> notifyGattCharacteristics = new SparseArray<>();

            for (final String uuid : gattCharacteristics.keySet()) {

                if (uuid == null || uuid.isEmpty()) {
                    Timber.w("UUID is null or empty; skipping");
                } else {

                    final int subscriptionIndex = gattHelper.getCharacteristicSubscriptionIndex(uuid);

                    if (subscriptionIndex == -1) {
                        gattCharacteristicsWithNoSubscriptionIndex.add(gattCharacteristics.get(uuid));
                    } else {
                        notifyGattCharacteristics.put(subscriptionIndex, gattCharacteristics.get(uuid));
                    }
                }
            }

            // Configure characteristics that do not need to be subscribed first.
            for (final BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristicsWithNoSubscriptionIndex) {
                configureCharacteristic(bluetoothGattCharacteristic);
            }

            // valueAt walks the SparseArray in ascending key order.
            for (int i = 0; i < notifyGattCharacteristics.size(); i++) {
                configureCharacteristic(notifyGattCharacteristics.valueAt(i));
            }
        }
    }

    /**
     * Looks up the local definition by UUID and acts only on names that AccessoryMapper has
     * registered. Then it updates accessory fields, publishes events or forwards data to the audio
     * and firmware collaborators. isUpdate is false for read results and true for writes and
     * notifications.
     */
    private void parseCharacteristicCallback(final BluetoothGattCharacteristic characteristic, final boolean isUpdate) {

        final UUID uuid = characteristic.getUuid();

        final GattCharacteristic orionCharacteristic = gattHelper.getCharacteristic(uuid.toString());

        if (orionCharacteristic != null && orionCharacteristic.getName() != null) {

            final String charName = orionCharacteristic.getName();

            if (!AccessoryMapper.isCharacteristicRegistered(charName)) {
                Timber.e("Characteristic name not found: %s", charName);
            } else {
                switch (charName) {
                    case "Model Number String":
                        updateAccessory(charName, characteristic);
                        break;
                    case "Software Revision String":
                        updateAccessory(charName, characteristic);
                        break;
                    case "Hardware Revision String":
                        updateAccessory(charName, characteristic);
                        break;
                    case "Serial Number String":
                        updateAccessory(charName, characteristic);
                        break;
                    case "Firmware Revision String":
                        updateAccessory(charName, characteristic);
                        break;
                    case "Device Color ID":
                        updateAccessory(charName, characteristic);
                        // The colour event is published after the field update, so listeners can
                        // read the new colour from the accessory.
                        accessoryEventPublishSubject.onNext(new AccessoryColorDetectedEvent());
                        break;
                    case "Battery Level":
                        updateAccessory(charName, characteristic);
                        break;
                    case "Device State":
                        updateAccessory(charName, characteristic);
                        handleAccessoryState();
                        break;
                    case "PTT Source":

                        // The PTT Source value decides both the button flag and the start or end
                        // of a transmission.
                        final byte[] characteristicValue = characteristic.getValue();
                        final AccessoryMapper.PttSourceState pttSourceState = AccessoryMapper.getPttSourceState(characteristicValue);

                        // Mark PTT button as not pressed if PTT source state is button-up
                        if (pttSourceState == AccessoryMapper.PttSourceState.BUTTON_UP) {
                            // Every state except BUTTON_UP marks the button pressed, including
                            // states that fall to the release branch below.
                            currentAccessory.setPttButtonOn(false);
                        } else {
                            currentAccessory.setPttButtonOn(true);
                        }

                        if (pttSourceState == AccessoryMapper.PttSourceState.BUTTON_DOWN_ENCRYPTED
                                || pttSourceState == AccessoryMapper.PttSourceState.BUTTON_DOWN_UNENCRYPTED) {

                            // Start a new transmission only if the PTT button was pressed after
                            // the last timeout
                            if (lastPttOn < System.currentTimeMillis() - 1500L) {
                                // A press while muted unmutes the accessory before the
                                // transmission starts.
                                if (currentAccessory.isMuteSwitchOn()) {
                                    currentAccessory.setMuteButtonOn(false);
                                    accessoryEventPublishSubject.onNext(new AccessoryUnmutedEvent());
                                }

                                if (pttSourceState == AccessoryMapper.PttSourceState.BUTTON_DOWN_ENCRYPTED) {
                                    // For an encrypted press, the whole characteristic value in
                                    // hex becomes the accessory's stream key.
                                    final String pttSourceStreamingKey = HexUtils.bytesToHex(characteristicValue);
                                    currentAccessory.setPttSourceStreamKey(pttSourceStreamingKey);
                                }

                                audioSourceReader.initialize();
                                accessoryEventPublishSubject.onNext(new VoyagerPttTxStartEvent());
                                wasPttOn = true;
                            }

                            // Updated on every press, so presses less than 1500 ms apart extend
                            // the window. For example, presses at 0 and 1000 ms start one
                            // transmission, and a press at 2600 ms after a release starts another.
                            lastPttOn = System.currentTimeMillis();

                        } else {
                            if (wasPttOn) {
                                onTxFinished();
                            } else {
                                Timber.w("Attempt to release PTT button when it was NOT pressed, do nothing");
                            }
                        }
                        break;
                    case "Mute Button":
                        // The first byte read as UINT8 equal to 1 means muted, and any other value
                        // means unmuted.
                        if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1) {
                            currentAccessory.setMuteButtonOn(true);
                            accessoryEventPublishSubject.onNext(new AccessoryMutedEvent());
                        } else {
                            currentAccessory.setMuteButtonOn(false);
                            accessoryEventPublishSubject.onNext(new AccessoryUnmutedEvent());
                        }
                        Timber.d("Mute Button changed to %b", currentAccessory.isMuteSwitchOn());

                        // Make sure to update field in main accessory model, too
                        AccessoryMapper.updateField(currentAccessory, charName, characteristic);

                        break;
                    case "Opus Audio Source 1":
                    case "Opus Audio Source 2":
                    case "Opus Audio Source 3":
                    case "Opus Audio Source 4":
                        // Audio is forwarded only while the PTT button is pressed and mute is off.
                        // Other frames are dropped with a log.
                        if (currentAccessory == null) {
                            Timber.e("Accessory is null");
                        } else if (!currentAccessory.isPttButtonOn()) {
                            Timber.e("Accessory button is not pressed. Not writing audio to server");
                        } else if (currentAccessory.isMuteSwitchOn()) {
                            Timber.d("Accessory is muted. Not writing audio to server");
                        } else {
                            audioSourceReader.processAudioSource(uuid, characteristic.getValue());
                        }
                        break;
                    case "Opus Audio Sink 1":
                    case "Opus Audio Sink 2":
                    case "Opus Audio Sink 3":
                    case "Opus Audio Sink 4":
                    case "FW Update Info":
                    case "Orion Audio Prequeue Length":
                    case "VFW Notification Command":
                        // Not used
                        break;
                    case "PTT Sink":
                        final byte[] value = characteristic.getValue();
                        // The PTT Sink value is passed to the audio writer, which handles what
                        // follows a sink write.
                        audioSinkWriter.onPttSinkWritten(value);
                        break;
                    case "Orion App Notification":
                        Timber.d("App Notification successfully set to: 0x %s", HexUtils.bytesToHex(characteristic.getValue()));
                        break;
                    case "FW Update Request":
                        // Firmware request data is passed to the programmer, and a FW Update Data
                        // callback tells it to send the next chunk.
                        voyagerFirmwareProgrammer.processRequestedData(characteristic.getValue());
                        break;
                    case "FW Update Data":
                        voyagerFirmwareProgrammer.continueDataChunk();
                        break;
                    case "Battery Status":
                        // updateAccessory already publishes a STATUS event. For writes and
                        // notifications, broadcastBatteryStatus also runs and applies the LOW,
                        // SERIOUS and CRITICAL handling.
                        updateAccessory(charName, characteristic);
                        Timber.d("Battery status is: 0x %s", HexUtils.bytesToHex(characteristic.getValue()));
                        if (isUpdate) {
                            broadcastBatteryStatus();
                        }
                        break;
                    case "James Bonding":
                    case "Audio Transmit State":
                        Timber.e("Not parsing %s GATT characteristic callback", charName);
                        break;
                    default:
                        Timber.e("When parsing callback, unhandled GATT characteristic: %s", charName);
                        break;
                }
            }
        }
    }

    /**
     * Ends the audio capture, announces the stop and clears wasPttOn, so a later release or
     * disconnect does not stop twice.
     */
    private void onTxFinished() {
        audioSourceReader.finish();
        accessoryEventPublishSubject.onNext(new VoyagerPttTxStopEvent());
        wasPttOn = false;
    }

    /**
     * Copies the characteristic into the accessory through AccessoryMapper. Battery Level then
     * publishes a PERCENT event and Battery Status a STATUS event, both read back from the
     * accessory.
     */
    private void updateAccessory(final String charName, final BluetoothGattCharacteristic characteristic) {
        AccessoryMapper.updateField(currentAccessory, charName, characteristic);

        if (charName.equals("Battery Level")) {
            final int batteryPercentage = currentAccessory.getBatteryPercentage();
            accessoryEventPublishSubject.onNext(new AccessoryBatteryUpdateEvent(AccessoryBatteryUpdateEvent.UpdateType.PERCENT, batteryPercentage));
        } else if (charName.equals("Battery Status")) {
            final int batteryStatus = currentAccessory.getBatteryStatus();
            accessoryEventPublishSubject.onNext(new AccessoryBatteryUpdateEvent(AccessoryBatteryUpdateEvent.UpdateType.STATUS, batteryStatus));
        }
    }

    private void checkPropertiesMatch(final int bluetoothGattCharacteristicProperties,
                                      final GattCharacteristic orionGattCharacteristic) {
        // Check notifiable status match between BluetoothGatt and OrionGatt
        final boolean bluetoothGattIsNotifiable = (bluetoothGattCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
        final boolean orionGattIsNotifiable = orionGattCharacteristic.isSubscribable();

        if (bluetoothGattIsNotifiable ^ orionGattIsNotifiable) {
            Timber.w("BluetoothGatt and OrionGatt do not have matching notifiable status for GATT characteristic: %s", orionGattCharacteristic.getName());
        }

        // Check readable status match between BluetoothGatt and OrionGatt
        final boolean bluetoothGattIsReadable = (bluetoothGattCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
        final boolean orionGattIsReadable = orionGattCharacteristic.isReadable();

        if (bluetoothGattIsReadable ^ orionGattIsReadable) {
            Timber.w("BluetoothGatt and OrionGatt do not have matching readable status for GATT characteristic: %s", orionGattCharacteristic.getName());
        }
    }

    /**
     * Subscribes only when both the device properties and the local definition allow notify, and
     * reads only when both allow read. It then hands the characteristic to the collaborator that
     * owns it by name. Characteristics with no local definition are skipped.
     */
    private void configureCharacteristic(final BluetoothGattCharacteristic bluetoothGattCharacteristic) {

        if (bluetoothGattCharacteristic == null) {
            Timber.d("BluetoothGattCharacteristic is null");
        } else {

            final int charaProp = bluetoothGattCharacteristic.getProperties();
            final GattCharacteristic orionGattChar = gattHelper.getCharacteristic(bluetoothGattCharacteristic.getUuid().toString());

            if (orionGattChar == null) {
                Timber.e("No characteristic defined for :%s", bluetoothGattCharacteristic.getUuid().toString());
            } else {
                Timber.d("Configuring GATT characteristic: %s", orionGattChar.getName());

                checkPropertiesMatch(charaProp, orionGattChar);

                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) && orionGattChar.isSubscribable()) {
                    subscribeToCharacteristic(bluetoothGattCharacteristic, orionGattChar.requiresNotifyDescriptor());
                }

                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) && orionGattChar.isReadable()) {
                    // Both branches read the characteristic, and the bonding one only adds a log
                    // line.
                    if ("James Bonding".equals(orionGattChar.getName())) {
                        Timber.d("Bonding started");
                        readCharacteristic(bluetoothGattCharacteristic);
                    } else {
                        readCharacteristic(bluetoothGattCharacteristic);
                    }
                }

                final GattCharacteristic localChar = gattHelper.getCharacteristic(bluetoothGattCharacteristic.getUuid().toString());

                if (localChar != null && localChar.getName() != null) {

                    switch (localChar.getName()) {
                        case "Opus Audio Sink 1":
                            audioSinkWriter.setAudioSink1Characteristic(bluetoothGattCharacteristic);
                            break;
                        case "Opus Audio Sink 2":
                            audioSinkWriter.setAudioSink2Characteristic(bluetoothGattCharacteristic);
                            break;
                        case "Opus Audio Sink 3":
                            audioSinkWriter.setAudioSink3Characteristic(bluetoothGattCharacteristic);
                            break;
                        case "Opus Audio Sink 4":
                            audioSinkWriter.setAudioSink4Characteristic(bluetoothGattCharacteristic);
                            break;
                        case "PTT Sink":
                            audioSinkWriter.setPttSinkCharacteristic(bluetoothGattCharacteristic);
                            break;
                        case "Orion App Notification":
                            appNotificationCharacteristic = bluetoothGattCharacteristic;
                            break;
                        case "FW Update Info":
                            setFirmwareUpdateInfoCharacteristic(bluetoothGattCharacteristic);
                            break;
                        case "FW Update Data":
                            setFirmwareSendDataCharacteristic(bluetoothGattCharacteristic);

                            // Firmware characteristic
                            if (orionGattChar.requiresWriteCommand()) {
                                // WRITE_TYPE_NO_RESPONSE makes later writes to this characteristic
                                // go out without a write response from the accessory.
                                bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                            break;
                        case "Orion Client Error":
                            setFirmwareApplicationErrorCharacteristic(bluetoothGattCharacteristic);
                            break;
                        case "Orion Audio Prequeue Length":
                            if (orionGattChar.requiresWriteCommand()) {
                                bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                            break;
                        case "Battery Level":
                        case "Battery Status":
                        case "PTT Source":
                        case "Opus Audio Source 1":
                        case "Opus Audio Source 2":
                        case "Opus Audio Source 3":
                        case "Opus Audio Source 4":
                        case "Audio Transmit State":
                        case "Model Number String":
                        case "Software Revision String":
                        case "Hardware Revision String":
                        case "Serial Number String":
                        case "Firmware Revision String":
                        case "Device Color ID":
                        case "Device State":
                        case "Mute Button":
                        case "James Bonding":
                        case "FW Update Request":
                            // not used
                            break;
                        default:
                            Timber.e("When configuring, unhandled GATT characteristic: %s", localChar.getName());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Only CRITICAL changes state, recording the time used for the 5000 ms battery-shutdown
     * window. LOW and SERIOUS publish STATUS events carrying 1 and 2.
     */
    private void broadcastBatteryStatus() {

        Timber.d("broadcastBatteryStatus()");

        if (currentAccessory == null) {
            Timber.e("currentAccessory is null");
        } else {

            switch (currentAccessory.getBatteryStatus()) {
                case 1:
                    Timber.d("Battery status: LOW");
                    accessoryEventPublishSubject.onNext(new AccessoryBatteryUpdateEvent(AccessoryBatteryUpdateEvent.UpdateType.STATUS, 1));
                    break;
                case 2:
                    Timber.d("Battery status: SERIOUS");
                    accessoryEventPublishSubject.onNext(new AccessoryBatteryUpdateEvent(AccessoryBatteryUpdateEvent.UpdateType.STATUS, 2));
                    break;
                case 3:
                    Timber.d("Battery status: CRITICAL");
                    // Remembered so that a disconnect shortly after is reported as a battery shutdown
                    mostRecentCriticalBatteryUpdateTimeMilliseconds = System.currentTimeMillis();
                    break;
                default:
                    Timber.e("Unhandled battery status: %d", currentAccessory.getBatteryStatus());
                    break;
            }
        }
    }

    /**
     * Only logs. State 9 is logged as powering down, and every other state is logged as unhandled.
     */
    private void handleAccessoryState() {
        if (currentAccessory != null) {
            final int state = currentAccessory.getAccessoryState();

            switch (state) {
                case 9:
                    Timber.d("Accessory state: POWERING_DOWN received");
                    break;
                default:
                    Timber.e("Unhandled accessory state: %d", state);
                    break;
            }
        }
    }

    /**
     * <p>
     * If BLE is available, sets the specified BluetoothGattCharacteristic object within
     * Android's GATT characteristics data structure to be notifiable.
     * </p>
     *
     * @param characteristic           BluetoothGattCharacteristic object to subscribe to.
     * @param requiresNotifyDescriptor Whether or not the characteristic requires a notify descriptor
     */
    private void subscribeToCharacteristic(final BluetoothGattCharacteristic characteristic, final boolean requiresNotifyDescriptor) {

        if (!isBleAvailable()) {
            Timber.e("BLE is not available");
        } else {

            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            final String characteristicName = gattHelper.getCharacteristicName(characteristic.getUuid().toString());

            if (requiresNotifyDescriptor) {
                // If the characteristic has notification or indication property, you need to set
                // notification enabled to acquire via BluetoothGatt.setCharacteristicNotification
                // method. In addition, notification value configuration requires writing to a local
                // client characteristic configuration descriptor for the specific characteristic.

                // Triggers the following callback when value has been written successfully;
                // bluetoothGatt.BluetoothGattCallback.onDescriptorWrite
                final BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

                if (descriptor == null) {
                    Timber.w("No descriptor found for characteristic: %s", characteristicName);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    final boolean initializedSuccessfully = bluetoothGatt.writeDescriptor(descriptor);

                    if (!initializedSuccessfully) {
                        final String reason = GattDebugger.getFailingWriteDescriptorReason(bluetoothGatt, descriptor);
                        Timber.e("Write descriptor not successfully initialized for characteristic: %s; possible reason: %s", characteristicName, reason);
                    }
                }
            }
        }
    }

    /**
     * The timeout is named after the queue head when there is one, otherwise after the
     * characteristic passed in. After 3000 ms without stopReadCharacteristicTimeout cancelling it,
     * the queue is cleared and the accessory is disconnected and forgotten. This runs under the
     * coordinator's lock so it cannot interleave with handleGattEvent.
     */
    private void startReadCharacteristicTimeout(final BluetoothGattCharacteristic characteristic) {
        final String characteristicName;
        if (readRequestQueue.isEmpty()) {
            characteristicName = gattHelper.getCharacteristicName(characteristic.getUuid().toString());
        } else {
            characteristicName = gattHelper.getCharacteristicName(readRequestQueue.getFirst().getUuid().toString());
        }

        currentReadCharName = characteristicName;

        Timber.d("Start read characteristic timeout: %s", characteristicName);

        // Each start posts another runnable. The stop call removes every pending callback on this
        // handler at once.
        readCharacteristicTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (currentReadCharName != null) {
                    Timber.e(" Read characteristic timed out for: %s", currentReadCharName);
                } else {
                    Timber.e("Read characteristic timed out but characteristic is null");
                }

                synchronized (LiveBluetoothCoordinator.this) {
                    readRequestQueue.clear();
                    disconnectAndForgetCurrentAccessory();
                }
            }
        }, 3000L);
    }

    /**
     * Expects currentReadCharName to be set by a started timeout. Only a read result with the
     * matching name cancels the pending timeouts, and a mismatch leaves them running.
     */
    private void stopReadCharacteristicTimeout(final String characteristicName) {
        if (currentReadCharName.equals(characteristicName)) {
            // A null token makes Handler.removeCallbacksAndMessages remove all pending callbacks
            // and messages.
            readCharacteristicTimeoutHandler.removeCallbacksAndMessages(null);
        } else {
            Timber.e("%s has been read but expected %s", characteristicName, currentReadCharName);
        }
    }

    /**
     * <p>
     * Attempts to read the data provided BluetoothGattCharacteristic. If the read could not be
     * initiated, the characteristic is added to the {@link LiveBluetoothCoordinator#readRequestQueue}.
     * </p>
     *
     * @param characteristic the required {@link BluetoothGattCharacteristic} instance.
     */
    private void readCharacteristic(final BluetoothGattCharacteristic characteristic) {

        // A read the stack refuses, for example while another GATT operation is pending, is
        // appended to the queue for later. An accepted read is put at the head only when the queue
        // is empty. A queued read started from the head is already there, and the timeout starts
        // either way.
        if (isBleAvailable() && characteristic != null) {

            final boolean initializedSuccessfully = bluetoothGatt.readCharacteristic(characteristic);

            if (!initializedSuccessfully) {
                readRequestQueue.add(characteristic);
            } else {
                // The read in flight is the queue head, which READ_SUCCESS removes.
                if (readRequestQueue.isEmpty()) {
                    readRequestQueue.add(characteristic);
                }
                startReadCharacteristicTimeout(characteristic);
            }
        }
    }

    /**
     * True while a CRITICAL status is at most 5000 ms old. For example, with a status at T=10000,
     * a check at 15000 is true and at 15001 is false. A timestamp of 0 means none.
     */
    private boolean hasCriticalBatteryTimeoutExpired() {
        return mostRecentCriticalBatteryUpdateTimeMilliseconds > 0
                && System.currentTimeMillis() <= mostRecentCriticalBatteryUpdateTimeMilliseconds
                + 5000L;
    }

    /**
     * Turns a GATT status into a log label. Codes without a named BluetoothGatt constant are
     * matched by number, and unknown codes include the number.
     */
    private String convertStatusToString(final int status) {

        final String statusString;

        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                statusString = "GATT success";
                break;
            case BluetoothGatt.GATT_FAILURE:
                statusString = "GATT failure";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                statusString = "GATT insufficient authentication";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                statusString = "GATT insufficient encryption";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                statusString = "GATT invalid attribute length";
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                statusString = "GATT invalid offset";
                break;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                statusString = "GATT read not permitted";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                statusString = "GATT request not supported";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                statusString = "GATT write not permitted";
                break;
            case 137:
                statusString = "GATT authentication failure";
                break;
            case 143:
                statusString = "GATT connection congested";
                break;
            case 8:
                statusString = "GATT connection timeout";
                break;
            default:
                statusString = "Unknown status code: " + status;
                break;
        }

        return statusString;
    }

    /**
     * One GATT callback as passed from the callback into handleGattEvent. The characteristic is
     * null for connection-state and discovery events.
     */
    private static class GattEvent {

        private final GattEventType gattEventType;
        private final BluetoothGattCharacteristic characteristic;

        private GattEvent(final GattEventType gattEventType, final BluetoothGattCharacteristic characteristic) {

            if (gattEventType == null) {
                throw new IllegalArgumentException("GattEventType cannot be null");
            }

            this.gattEventType = gattEventType;
            this.characteristic = characteristic;
        }
    }

    private enum GattEventType {
        STATE_CONNECT_SUCCESS,
        STATE_DISCONNECT_SUCCESS,
        SERVICE_DISCOVERY_SUCCESS,
        CHARACTERISTIC_READ_SUCCESS,
        CHARACTERISTIC_READ_FAIL,
        CHARACTERISTIC_WRITE_SUCCESS,
        CHARACTERISTIC_CHANGED
    }

    /**
     * ON publishes true and reconnects when an accessory is known. OFF publishes false and
     * disconnects it. Intermediate adapter states reach the final log as unhandled.
     */
    private class BluetoothAdapterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                final int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (currentState) {
                    case BluetoothAdapter.STATE_ON:
                        Timber.d("BluetoothAdapterBroadcastReceiver received STATE ON");
                        bluetoothIsOnPublishSubject.onNext(true);
                        if (currentAccessory != null) {
                            reconnectToPreviouslyConnectedToAccessory(Actions.empty());
                        }
                        return;
                    case BluetoothAdapter.STATE_OFF:
                        Timber.d("BluetoothAdapterBroadcastReceiver received STATE OFF");
                        bluetoothIsOnPublishSubject.onNext(false);
                        if (currentAccessory != null) {
                            disconnectFromCurrentAccessory();
                        }
                        return;
                    default:
                        // fall through
                }

                Timber.e("Unhandled bluetooth adapter state: %d", currentState);
            }
        }
    }

    /**
     * Decides when the app-notification write loop stops, and holds state, so each write call
     * creates a new one. It returns true on the first accepted write or once failures reach max.
     * With max 100, the 100th failure ends the loop. count counts only failures, so the success
     * log shows how many attempts failed first.
     */
    private static class FuncRetry implements Func1<Boolean, Boolean> {

        private final int max;

        private int count;

        FuncRetry(int max) {
            this.max = max;
        }

        @Override
        public Boolean call(final Boolean initiatedSuccessfully) {
            final boolean completed;

            if (initiatedSuccessfully) {
                Timber.d("Updating App Notification GATT characteristic initiated successfully on attempt #%d", count);
                completed = initiatedSuccessfully;
            } else {
                completed = ++count >= max;
                if (completed) {
                    Timber.e("Updating App Notification GATT characteristic failed to initiate; Exceeded max retries");
                }
            }

            return completed;
        }
    }
}
