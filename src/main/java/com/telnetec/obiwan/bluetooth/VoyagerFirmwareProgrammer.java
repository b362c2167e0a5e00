/*
 * Drives an over-the-air firmware transfer to an accessory over BLE GATT and reports its progress
 * as an Rx stream. The caller first supplies the GATT handle and the three characteristics through
 * the setters. It then calls startFirmwareUpdate, which keeps the whole file, writes the file's
 * first 16 bytes as a header to the update-info characteristic and returns a ReplaySubject of
 * statuses. From then on the accessory drives the transfer through processRequestedData: it either
 * asks for a byte range, sent in pieces of at most 20 bytes on the send-data characteristic and
 * resumed by continueDataChunk, or reports a status that becomes progress, completion or an error.
 * Client-side failures are also written to the error characteristic as a 4-byte code.
 */
package com.telnetec.obiwan.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.telnetec.obiwan.core.util.HexUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

/**
 * Programming firmware to the Voyager.
 */
class VoyagerFirmwareProgrammer {

    /**
     * This subject is both the status stream handed to callers and the update state: isUpdating
     * treats a non-null subject with no terminal event as an update in progress. Replaying lets a
     * late subscriber still see BEGIN_UPDATE and earlier progress.
     */
    private ReplaySubject<FirmwareUpdateStatus> updateStatusReplaySubject;
    private BluetoothGattCharacteristic sendDataCharacteristic;
    private BluetoothGattCharacteristic updateInfoCharacteristic;
    private BluetoothGattCharacteristic errorCharacteristic;
    private BluetoothGatt bluetoothGatt;
    /**
     * Holds the whole file, header included, so the offsets the accessory requests index into the
     * full file.
     */
    private byte[] updateData;
    private byte[] updateHeader;
    /**
     * The range still owed to the accessory from its latest data request; prepareData moves the
     * offset forward and the length down by each piece it sends.
     */
    private int currentDataReqOffset;
    private int currentDataReqLength;

    private static class FirmwareConstants {
        private enum ServerSideCode {
            OTA_SUCCESS(0, "Success"),
            ERROR_OTA_CHECKSUM_FAILED(1, "Checksum Failed"),
            ERROR_OTA_INVALID_HEADER(2, "Invalid Header"),
            ERROR_OTA_BAD_CHUNK(3, "Bad Chunk"),
            ERROR_OTA_BAD_FLASH_WRITE(4, "Bad Flash Write"),
            ERROR_OTA_REQUEST_TIMEOUT(5, "Timeout"),
            UNKNOWN(-1, "Unknown");

            private int value;
            private String humanReadable;

            ServerSideCode(int value, String humanReadable) {
                this.value = value;
                this.humanReadable = humanReadable;
            }

            /**
             * A linear search over the constants; any value not listed maps to UNKNOWN, which
             * handleStatusUpdate treats as a failure like any other non-success code.
             */
            static ServerSideCode getFromValue(int value) {
                for (ServerSideCode serverSideCode : ServerSideCode.values()) {
                    if (serverSideCode.value == value) {
                        return serverSideCode;
                    }
                }

                return UNKNOWN;
            }
        }

        private enum ClientSideCode {
            ERROR_OTA_INTERRUPTED(18),
            ERROR_OTA_INVALID_RANGE(19);

            private int value;

            ClientSideCode(int value) {
                this.value = value;
            }
        }
    }

    /**
     * A status-sender for firmware update progress.
     *
     * @return Observable stream of firmware update status.
     */
    Observable<FirmwareUpdateStatus> startFirmwareUpdate(byte[] firmwareFileBytes) {
        // A call made while an update is live returns the existing subject without resending the
        // header, so it only re-subscribes, and the file passed in is ignored.
        if (!isUpdating()) {
            Timber.d("Starting firmware update");
            // The subject is created before any checks so that each failure below can be reported
            // through it and the caller always gets a stream back.
            updateStatusReplaySubject = ReplaySubject.create();

            // Failing here errors the new subject, so isUpdating turns false and a later call can
            // try again once the characteristics are set.
            if (bluetoothGatt == null || updateInfoCharacteristic == null || sendDataCharacteristic == null || errorCharacteristic == null) {
                String errorMsg = "Some GATT characteristics needed for Firmware are null";
                Timber.e(errorMsg);
                updateStatusReplaySubject.onError(new Throwable(errorMsg));
                return updateStatusReplaySubject;
            }

            processFile(firmwareFileBytes);

            // processFile has already called onError when it rejected the file, so the
            // hasThrowable check keeps a second onError off a terminated subject.
            if (updateHeader == null) {
                String errorMsg = "Failed to notify accessory of firmware upgrade. Header null";
                Timber.e(errorMsg);
                if (!updateStatusReplaySubject.hasThrowable()) {
                    updateStatusReplaySubject.onError(new Throwable(errorMsg));
                }
                return updateStatusReplaySubject;
            } else {
                if (updateStatusReplaySubject == null) {
                    Timber.w("Trying to add status to replay subject but null.");
                } else {
                    Timber.d("Sending BEGIN_UPDATE status");
                    updateStatusReplaySubject.onNext(new FirmwareUpdateStatus(FirmwareUpdateStatus.Status.BEGIN_UPDATE, -1));
                }
            }

            Timber.v("Sending FW update header to accessory");
            // The header goes out on the update-info characteristic; no firmware data is sent
            // until the accessory answers with a command 0 request.
            sendDataChunk(updateHeader, updateInfoCharacteristic);
        } else {
            Timber.d("re-subscribing to firmware update");
        }

        return updateStatusReplaySubject;
    }
    boolean isUpdating() {
        // False before the first start and after the stream has completed or failed.
        return (updateStatusReplaySubject != null && !updateStatusReplaySubject.hasThrowable() && !updateStatusReplaySubject.hasComplete());
    }

    /**
     * Sets the characteristic used to send firmware update data to the accessory.
     *
     * @see #startFirmwareUpdate
     * @param sendUpdateDataCharacteristic
     */
    void setSendDataCharacteristic(BluetoothGattCharacteristic sendUpdateDataCharacteristic) {
        this.sendDataCharacteristic = sendUpdateDataCharacteristic;
    }
    void setUpdateInfoCharacteristic(BluetoothGattCharacteristic updateInfoCharacteristic) {
        this.updateInfoCharacteristic = updateInfoCharacteristic;
    }
    void setErrorCharacteristic(BluetoothGattCharacteristic errorCharacteristic) {
        this.errorCharacteristic = errorCharacteristic;
    }
    void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    /**
     * Allows interruption of update.
     */
    void cancelUpdate() {
        // The accessory is first told ERROR_OTA_INTERRUPTED (code 18) on the error characteristic,
        // then the local stream errors, which ends isUpdating.
        notifyAccessoryOfError(FirmwareConstants.ClientSideCode.ERROR_OTA_INTERRUPTED);
        updateStatusReplaySubject.onError(new Throwable("Firmware update manually cancelled"));
    }

    /**
     * The accessory sends the client this signal when it's ready for more data. So, the client
     * basically needs to pick up from where the last chunk ended via {@link #prepareData}.
     */
    void continueDataChunk() {
        // Sends the next piece of the current range, capped at 20 bytes; once the range is used up
        // the length is 0 and nothing is sent. Example: a request for offset 100, length 45 sends
        // 20 bytes at 100, then 20 at 120, then 5 at 140.
        if (currentDataReqLength > 0) {
            prepareData(currentDataReqOffset, currentDataReqLength > 20 ? 20 : currentDataReqLength);
        }
    }

    /**
     * Called when client receives status updates from the accessory.
     *
     * @param requestedDataInfo
     */
    void processRequestedData(byte[] requestedDataInfo) {
        // OTA server requested data from the OTA client.
        if (requestedDataInfo != null && requestedDataInfo.length >= 12) {
            // Extract command identifier, requested offset, and requested length from the requested data.
            int command = ByteBuffer.wrap(requestedDataInfo, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int offset;
            int length;

            // A message is three little-endian 32-bit ints: a command, then two values whose
            // meaning depends on it. Messages shorter than 12 bytes and unknown commands are
            // dropped.
            switch (command) {
                // OTA server requested OTA client to prepare a data chunk from a specific offset and for a specific length.
                case 0:
                    offset = ByteBuffer.wrap(requestedDataInfo, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    length = ByteBuffer.wrap(requestedDataInfo, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // A new request replaces any range still in progress; prepareData subtracts
                    // the first piece, leaving the rest for continueDataChunk.
                    currentDataReqOffset = offset;
                    currentDataReqLength = length;
                    prepareData(currentDataReqOffset, currentDataReqLength > 20 ? 20 : currentDataReqLength);
                    break;

                case 1:
                    // OTA server notified OTA client of transfer status and the progress percentage.
                    int status = ByteBuffer.wrap(requestedDataInfo, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    int progressPct = ByteBuffer.wrap(requestedDataInfo, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // The raw status maps to a ServerSideCode; the progress value is clamped
                    // later, only when it is reported as progress.
                    FirmwareConstants.ServerSideCode errorCodeType = FirmwareConstants.ServerSideCode.getFromValue(status);
                    handleStatusUpdate(errorCodeType, progressPct);
                    break;
                default:
                    break;
            }
        }
    }

    private void notifyAccessoryOfError(FirmwareConstants.ClientSideCode codeType) {
        int code = codeType.value;
        // Example: ERROR_OTA_INVALID_RANGE (19) is sent as the bytes 13 00 00 00.
        byte[] output = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array();
        Timber.w("Sending error bytes to accessory: 0x %s", HexUtils.bytesToHex(output));
        sendDataChunk(output, errorCharacteristic);
    }

    private void prepareData(int offset, int length) {
        // Data requests that arrive before any update has been started are ignored.
        if (updateStatusReplaySubject == null) {
            Timber.d("Not currently update FW; ignoring prepareData call");
            return;
        }
        // OTA file I/O error
        if (offset < 0 || length < 0 || updateData == null) {
            // A negative offset or length, or a missing file, is reported to the accessory as an
            // invalid range and ends the local stream.
            Timber.w("offset less than 0, length less than 0, or updateData is null");
            notifyAccessoryOfError(FirmwareConstants.ClientSideCode.ERROR_OTA_INVALID_RANGE);
            updateStatusReplaySubject.onError(new Throwable(updateData == null ? "OTA file not downloaded successfully" : "OTA file I/O error"));
            return;
        }

        // OTA invalid range
        if (offset + length > updateData.length) {
            // The range must lie inside the whole file: with a 1000-byte file, offset 990 and
            // length 10 pass, but offset 990 and length 20 are rejected.
            notifyAccessoryOfError(FirmwareConstants.ClientSideCode.ERROR_OTA_INVALID_RANGE);
            updateStatusReplaySubject.onError(new Throwable("OTA file I/O error"));
            return;
        }

        // Nothing to send
        if (length <= 0) {
            // A zero-length request sends nothing and leaves the stored range as it was.
            Timber.w("Invalid length");
            return;
        }

        // The buffer is always 20 bytes, so a shorter final piece is sent zero-padded to 20 bytes.
        byte[] chunk = new byte[20];
        System.arraycopy(updateData, offset, chunk, 0, length);

        // Update the current remaining data offset/length to write the remaining data.
        currentDataReqLength -= length;
        // The range is advanced before the write, so continueDataChunk resumes after this piece
        // even if the write below fails to start.
        currentDataReqOffset += length;

        // TODO: Find out where we should be listening for onCharacteristicWrite callback before sending next chunk.
        // For now, just sleep for a few ms to help the other end catch up.
        try {
            // Blocks the calling thread for 10 ms before each piece; if interrupted, it logs and
            // still sends the piece.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Timber.e(e, "Error sleeping thread");
        }

        sendDataChunk(chunk, sendDataCharacteristic);
    }

    private void sendDataChunk(byte [] chunk, BluetoothGattCharacteristic characteristic) {
        Timber.d("Sending FW update data chunk to accessory");
        // With a null chunk, GATT handle or characteristic, nothing is sent. A write that cannot
        // be started is only logged: there is no retry and the status stream is not failed.
        if (chunk != null && bluetoothGatt != null && characteristic != null) {
            characteristic.setValue(chunk);

            boolean initiatedSuccessfully = bluetoothGatt.writeCharacteristic(characteristic);
            if (!initiatedSuccessfully) {
                String reason = GattDebugger.getFailingWriteCharacteristicReason(bluetoothGatt, characteristic);
                Timber.w("Write to characteristic failed to initialized; possible reason: %s", reason);
            }
        }
    }

    private void processFile(byte[] updateFileBytes) {
        // Validate the file input.
        if (updateFileBytes == null || updateFileBytes.length < 16) {
            // Files shorter than the 16-byte header are rejected. Both arrays are cleared, so
            // startFirmwareUpdate sees a null header and a later prepareData reports the file as
            // missing.
            this.updateHeader = null;
            this.updateData = null;
            updateStatusReplaySubject.onError(new Throwable(updateFileBytes == null ? "OTA file not downloaded successfully" : "OTA file I/O error"));
            return;
        }

        // The header is a separate 16-byte copy, while updateData keeps the caller's array itself,
        // so the header bytes stay at offsets 0 to 15 of the data.
        byte[] updateHeaderBytes = new byte[16];

        // Copy the binary file data into the global byte arrays.
        System.arraycopy(updateFileBytes, 0, updateHeaderBytes, 0, updateHeaderBytes.length);

        this.updateHeader = updateHeaderBytes;
        this.updateData = updateFileBytes;
    }

    private int validateProgressPercentage(int progressPercentage) {
        // Clamps to the range 0 to 100: for example, -5 becomes 0 and 130 becomes 100.
        if (progressPercentage < 0) {
            progressPercentage = 0;
        } else if (progressPercentage > 100) {
            progressPercentage = 100;
        }
        return progressPercentage;
    }

    private void updateProgrammerProgress(int progressPercentage) {
        Timber.d("Updating programmer progress: %d", progressPercentage);
        updateStatusReplaySubject.onNext(new FirmwareUpdateStatus(FirmwareUpdateStatus.Status.PROGRESS, validateProgressPercentage(progressPercentage)));
    }

    private void handleStatusUpdate(FirmwareConstants.ServerSideCode type, int progressPercentage) {
        // Only a success code with exactly 100 completes the stream; success with any other value
        // is reported as clamped progress. Any other code, UNKNOWN included, errors the stream
        // with a generic message, and the specific reason is only logged.
        if (type == FirmwareConstants.ServerSideCode.OTA_SUCCESS) {
            if (progressPercentage == 100) {
                updateStatusReplaySubject.onComplete();
            } else {
                updateProgrammerProgress(progressPercentage);
            }
        } else {
            Timber.w("Failed FW update. Reason: %s; Last known progress: %d", type.humanReadable, progressPercentage);
            updateStatusReplaySubject.onError(new Throwable("OTA file I/O error"));
        }
    }
}
