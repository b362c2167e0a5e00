package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.bluetooth.FirmwareUpdateStatus;

import io.reactivex.Observable;

/**
 * Responsible for updating the current accessory
 */
public interface AccessoryCoordinator {
    /**
     * Forget the current accessory. Also disconnects if we're currently connected
     */
    void disconnectAndForgetCurrentAccessory();

    /**
     * Get the currently known accessory, or null if we don't know about one
     */
    BluetoothAccessory getCurrentBluetoothAccessory();

    /**
     * Set the audio prequeue length on the accessory
     *
     * @param prequeueLength the prequeue length to set
     */
    void setAudioPrequeueLength(byte prequeueLength);

    /**
     * Set the speed that audio should be communicated over the air
     *
     * @param speedMode the speed mode to use
     */
    void setAudioCommunicationSpeed(int speedMode);

    /**
     * Start updating the firmware of the accessory
     *
     * @param imageAsBytes - the bytes that contain the firmware
     */
    Observable<FirmwareUpdateStatus> startFirmwareUpdate(byte[] imageAsBytes);

    /**
     * Cancel the firmware update that's in progress
     */
    void cancelFirmwareUpdate();

    /**
     * @return true if a firmware update is in progress
     */
    boolean isFirmwareUpdating();
}
