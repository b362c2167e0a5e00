/*
 * Declares how the bluetooth objects are built for Dagger. LiveBluetoothCoordinator receives the
 * context plus the audio writer, audio reader, GATT helper, reader factory and firmware programmer
 * from the other provider methods. AudioSourceReader is built from the provided defragmenter, and
 * VoyagerPttDevice from the provided BluetoothCoordinator. No method carries a scope annotation,
 * so Dagger calls it for each injection.
 */
package com.telnetec.obiwan.bluetooth;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

@Module
public class BluetoothModule {

    @Provides
    BluetoothCoordinator provideBluetoothCoordinator(
        Context context,
        AudioSinkWriter audioSinkWriter,
        AudioSourceReader audioSourceReader,
        GattHelper gattHelper,
        BluetoothReader.Factory bluetoothReaderFactory,
        VoyagerFirmwareProgrammer voyagerFirmwareProgrammer) {
        return new LiveBluetoothCoordinator(context,
            audioSinkWriter,
            audioSourceReader,
            gattHelper,
            bluetoothReaderFactory,
            voyagerFirmwareProgrammer);
    }

    @Provides
    AudioSinkWriter provideAudioSinkWriter() {
        return new AudioSinkWriter();
    }

    /**
     * Static, so its factory calls it without a module instance.
     */
    @Provides
    static GattHelper provideGattHelper(Context context) {
        return new GattHelper(context);
    }

    @Provides
    BluetoothReader.Factory provideBluetoothReaderFactory(Context context) {
        return new BluetoothReaderApi21.Factory(context);
    }

    @Provides
    AudioSourceReader provideAudioSourceReader(AudioSourceDefragmenter audioSourceDefragmenter) {
        return new AudioSourceReader(audioSourceDefragmenter);
    }

    @Provides
    AudioSourceDefragmenter provideAudioSourceDefragmenter() {
        return new AudioSourceDefragmenter();
    }

    @Provides
    VoyagerFirmwareProgrammer provideVoyagerFirmwareProgrammer() {
        return new VoyagerFirmwareProgrammer();
    }

    @Provides
    VoyagerPttDevice provideVoyagerPttDevice(BluetoothCoordinator bluetoothCoordinator) {
        return new VoyagerPttDevice(bluetoothCoordinator);
    }

}
