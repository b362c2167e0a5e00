package com.telnetec.obiwan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.v4.util.Pair;

import com.telnetec.obiwan.core.ConversationMode;
import com.telnetec.obiwan.core.OpusFragment;
import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.core.Profile;

import rx.Observable;

/**
 * BluetoothCoordinator represents the entry point for bluetooth interactions with Orion accessories.
 */
public interface BluetoothCoordinator {

    /**
     * This method and the next two return RxJava 1 rx.Observable, and the rest use RxJava 2
     * io.reactivex types, so callers need the matching operators or an adapter.
     */
    Observable<String> getClosestBluetoothDeviceName();

    Observable<Pair<String, BluetoothDevice>> getBluetoothDeviceAndPairingSequenceStringPairsWithHighestRssiFirst();

    Observable<BluetoothGattCharacteristic> connectToGattServerOnBluetoothDevice(BluetoothDevice device);

    /**
     * Disconnects from the current accessory and forgets it.
     */
    void disconnectAndForgetCurrentAccessory();

    <T extends AccessoryEvent> io.reactivex.Observable<T> observeAccessoryEvents(Class<T> type);

    /**
     * Returns the current accessory
     */
    BluetoothAccessory getCurrentAccessory();

    /**
     * Disconnects from the current accessory.
     */
    void disconnectFromCurrentAccessory();

    /**
     * Attempts to reconnect to the previously connected Orion Accessory; onEnded runs once the
     * attempt has ended, connected or not.
     */
    void reconnectToPreviouslyConnectedToAccessory(rx.functions.Action0 onEnded);

    io.reactivex.Observable<OrionPacket> getOrionPacketStream();

    void setOpusFragmentObservable(io.reactivex.Observable<OpusFragment> opusFragmentObservable);

    io.reactivex.Observable<Boolean> observeBluetoothIsOn();

    void setConversationMode(ConversationMode conversationMode);

    void setPttSetting(Profile.PttSetting pttSetting);

    void setLedSettingEnabled(boolean ledSettingEnabled);

    /**
     * Takes a byte, so values above 127 arrive negative unless the receiver masks them.
     */
    void setAudioPrequeueLength(byte prequeueLength);

    void notifyMutedRx();

    void notifyUserActive();

    void notifyUserInactive();

    void setAudioGattWriteDelayMilliseconds(int delayMilliseconds);

    /**
     * The whole firmware image is passed in memory, and progress is reported as
     * FirmwareUpdateStatus emissions.
     */
    io.reactivex.Observable<FirmwareUpdateStatus> startFirmwareUpdate(byte[] firmwareFile);

    void cancelUpdate();

    boolean isUpdating();
}
