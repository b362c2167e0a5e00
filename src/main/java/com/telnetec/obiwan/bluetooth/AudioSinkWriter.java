/*
 * Streams Opus audio to the accessory over GATT in two phases. Setting the fragment observable
 * writes the first fragment's stream key to the PTT Sink characteristic. When that write is
 * reported back through onPttSinkWritten, the fragment observable is subscribed again, and each
 * fragment is written after a delay to one of four Audio Sink characteristics chosen by its
 * position. When the stream completes, fails or is stopped by stopWriting, a send-complete event
 * is published and the empty OFF payload is written to PTT Sink; the later report of that write is
 * ignored. The GATT, characteristics and event subject must be set before streaming starts.
 */
package com.telnetec.obiwan.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.telnetec.obiwan.core.OpusFragment;
import com.telnetec.obiwan.core.util.HexUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * This class handles writing to the PTT Sink Characteristic and depending on the data, writes to
 * Audio Sink characteristics.
 * After initiating streaming of Audio data to the Accessory, it is monitored for completion.
 *
 */
class AudioSinkWriter {
    /**
     * Empty payload used as the OFF command; onPttSinkWritten compares by content with
     * Arrays.equals, so any zero-length array counts as OFF.
     */
    public static final byte[] SINK_DATA_OFF = new byte[0];

    /**
     * Pause inserted before every fragment, the first included; at 10 ms, 100 fragments take at
     * least about one second to send.
     */
    private int gattWriteDelayBetweenFragmentsMilliseconds = 10;
    /**
     * Volatile because stopWriting runs on the caller's thread while the takeWhile check runs on
     * an Rx scheduler thread.
     */
    private volatile boolean interrupt;

    private PublishSubject<AccessoryEvent> accessoryEventPublishSubject;
    private Observable<OpusFragment> opusFragmentObservable;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic audioSink1GattCharacteristic;
    private BluetoothGattCharacteristic audioSink2GattCharacteristic;
    private BluetoothGattCharacteristic audioSink3GattCharacteristic;
    private BluetoothGattCharacteristic audioSink4GattCharacteristic;
    private BluetoothGattCharacteristic pttSinkGattCharacteristic;

    public void setAccessoryEventPublishSubject(PublishSubject<AccessoryEvent> accessoryEventPublishSubject) {
        this.accessoryEventPublishSubject = accessoryEventPublishSubject;
    }

    /**
     * Setter.
     *
     * After setting a stream, AudioSinkWriter will write the StreamKey to the PTT Sink data
     * and be ready for OpusFragments to be written to Audio Sink characteristics
     *
     * @param opusFragmentObservable An audio stream to be written to the Accessory
     */
    void setOpusFragmentObservable(Observable<OpusFragment> opusFragmentObservable) {
        this.opusFragmentObservable = opusFragmentObservable;

        // take(1) reads only the first fragment, for its stream key, and then unsubscribes. The
        // audio is written by a second subscription in subscribeToOpusFragmentStream, so that
        // subscription gets the same fragments only if the observable delivers them again to each
        // subscriber.
        this.opusFragmentObservable
                .take(1L)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(opusFragment -> writePttSink(opusFragment.getStreamKey()))
                .subscribe(initializedSuccessfully -> {
                    // A false result is only logged; nothing here starts the audio writes.
                    if (!initializedSuccessfully) {
                        Timber.e("Failed to initialize write of StreamKey to PTT Sink");
                    }
                }, throwable -> {
                    Timber.e(throwable, "Error observing OpusFragment stream");
                });
    }

    void setGattWriteDelayMilliseconds(int delayMilliseconds) {
        gattWriteDelayBetweenFragmentsMilliseconds = delayMilliseconds;
    }

    void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    void setAudioSink1Characteristic(BluetoothGattCharacteristic audioSink1GattCharacteristic) {
        this.audioSink1GattCharacteristic = audioSink1GattCharacteristic;
    }

    void setAudioSink2Characteristic(BluetoothGattCharacteristic audioSink2GattCharacteristic) {
        this.audioSink2GattCharacteristic = audioSink2GattCharacteristic;
    }

    void setAudioSink3Characteristic(BluetoothGattCharacteristic audioSink3GattCharacteristic) {
        this.audioSink3GattCharacteristic = audioSink3GattCharacteristic;
    }

    void setAudioSink4Characteristic(BluetoothGattCharacteristic audioSink4GattCharacteristic) {
        this.audioSink4GattCharacteristic = audioSink4GattCharacteristic;
    }

    void setPttSinkCharacteristic(BluetoothGattCharacteristic pttSinkGattCharacteristic) {
        this.pttSinkGattCharacteristic = pttSinkGattCharacteristic;
    }

    /**
     * Called once the PTT Sink characteristic has been written.
     *
     * When the OFF command is written to PTT Sink, nothing further happens.
     * Otherwise, handle a StreamKey write
     */
    void onPttSinkWritten(byte[] data) {
        // Any non-empty payload is treated as a stream key; the OFF write from resetPttSink also
        // arrives here and is ignored, so it does not restart streaming.
        if (!Arrays.equals(data, SINK_DATA_OFF)) {
            // a StreamKey was written to the PTT Sink

            // begin writing Audio Sink characteristics
            subscribeToOpusFragmentStream();
        }
    }

    void stopWriting() {
        // Takes effect at the next fragment that reaches takeWhile, which then completes the
        // stream and runs the completion handler; a fragment already being written still finishes.
        interrupt = true;
    }

    private void subscribeToOpusFragmentStream() {
        // Cleared before subscribing so that a stop left over from an earlier stream does not end
        // the new one at its first fragment.
        interrupt = false;
        // concatMap waits for each delayed inner observable to finish before taking the next
        // fragment, so order is kept and writes are spaced by the delay.
        opusFragmentObservable
                .concatMap(opusFragment ->
                        Observable.just(opusFragment)
                                .delay(gattWriteDelayBetweenFragmentsMilliseconds, TimeUnit.MILLISECONDS)
                )
                .takeWhile(opusFragment -> {
                    // Returning false ends the stream as completed, not as an error, so a stop
                    // runs the same cleanup as a natural end.
                    boolean interruptStream = false;
                    if (interrupt) {
                        interruptStream = true;
                        Timber.d("Interrupting audio write stream");
                    }
                    return !interruptStream;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(opusFragment -> {
                    // A failed write is logged and the fragment is dropped; streaming goes on with
                    // the next one.
                    boolean writeSuccessful = sendAudioToAccessory(opusFragment.getData(), opusFragment.getPosition());
                    if (!writeSuccessful) {
                        Timber.w("Failed to send opus fragment to accessory");
                    }
                }, error -> {
                    // Errors get the same cleanup as completion: interrupt is cleared, a
                    // send-complete event is published and PTT Sink is set back to OFF.
                    Timber.e(error, "Error observing opus fragment stream");
                    Timber.d("Stopped audio playback");
                    interrupt = false;
                    accessoryEventPublishSubject.onNext(new VoyagerSendAudioCompleteEvent());
                    resetPttSink();
                }, () -> {
                    Timber.d("Stopped audio playback");
                    interrupt = false;
                    accessoryEventPublishSubject.onNext(new VoyagerSendAudioCompleteEvent());
                    resetPttSink();
                });
    }

    private boolean sendAudioToAccessory(byte[] opusFragmentBytes, int fragmentPosition) {
        boolean written;

        // Position picks the sink in turn: position 0 goes to sink 1, position 5 to sink 2 (5 % 4
        // = 1), position 7 to sink 4. A negative position gives a negative remainder and falls to
        // the default branch.
        int currentChannel = fragmentPosition % 4;
        switch (currentChannel) {
            case 0:
                audioSink1GattCharacteristic.setValue(opusFragmentBytes);
                // Audio uses write without response, so a true result only means the write was
                // initiated, not that the accessory received it.
                audioSink1GattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                written = bluetoothGatt.writeCharacteristic(audioSink1GattCharacteristic);
                break;
            case 1:
                audioSink2GattCharacteristic.setValue(opusFragmentBytes);
                audioSink2GattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                written = bluetoothGatt.writeCharacteristic(audioSink2GattCharacteristic);
                break;
            case 2:
                audioSink3GattCharacteristic.setValue(opusFragmentBytes);
                audioSink3GattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                written = bluetoothGatt.writeCharacteristic(audioSink3GattCharacteristic);
                break;
            case 3:
                audioSink4GattCharacteristic.setValue(opusFragmentBytes);
                audioSink4GattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                written = bluetoothGatt.writeCharacteristic(audioSink4GattCharacteristic);
                break;
            default:
                Timber.e("unknown channel: %d", currentChannel);
                written = false;
        }
        return written;
    }

    private void resetPttSink() {
        // Sends the empty OFF payload through the same retrying write used for the stream key.
        boolean initializedSuccessfully = writePttSink(SINK_DATA_OFF);
        if (!initializedSuccessfully) {
            Timber.e("Failed to initialize write of OFF command to PTT Sink");
        }
    }

    /**
     * Write PTT Sink GATT characteristic, retrying while the write cannot be initiated.
     *
     * @param bytes Bytes to write to the Accessory
     */
    private boolean writePttSink(byte[] bytes) {
        // Fails at once when the PTT Sink characteristic was never set.
        if (pttSinkGattCharacteristic == null) {
            Timber.e("PTT Sink GATT characteristic is null");
            return false;
        }
        if (bytes != null) {
            pttSinkGattCharacteristic.setValue(bytes);
            // PTT Sink uses a write with response, unlike the audio sinks, so the start and stop
            // of a stream are acknowledged by the accessory.
            pttSinkGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean result = false;
            final int MAX_TRY_COUNT = 50;
            // The bound is inclusive, so up to 51 attempts are made; each refused attempt logs a
            // reason from GattDebugger and sleeps 20 ms, so a lasting failure blocks the calling
            // thread for about 51 × 20 = 1020 ms.
            for (int i = 0; i <= MAX_TRY_COUNT; i++) {
                result = bluetoothGatt.writeCharacteristic(pttSinkGattCharacteristic);
                if (!result) {
                    String reason = GattDebugger.getFailingWriteCharacteristicReason(
                            bluetoothGatt, pttSinkGattCharacteristic);
                    Timber.w("PTT Sink write failed to write data: 0x %s on attempt # %d. " +
                            "Possible reason: %s", HexUtils.bytesToHex(bytes), i + 1, reason);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep is logged and the retries continue at
                        // once.
                        Timber.e(e, "Error sleeping thread");
                    }
                } else {
                    break;
                }
            }
            if (result) {
                return true;
            } else {
                Timber.e("PTT Sink write retry abort after max attempts");
                return false;
            }
        } else {
            Timber.e("No data to write to PTT Sink");
            return false;
        }
    }
}
