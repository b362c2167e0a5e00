/*
 * Supplies BluetoothCoordinator to Dagger by collecting six dependencies from their providers and
 * passing them to provideBluetoothCoordinator. The providers are only stored at construction and
 * are queried inside get, so each call asks every provider again. The order is context, audio sink
 * writer, audio source reader, GATT helper, reader factory, firmware programmer. create is a
 * static entry point that builds the factory from the same arguments as the constructor.
 */
package com.telnetec.obiwan.bluetooth;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothModule_ProvideBluetoothCoordinatorFactory
    implements Factory<BluetoothCoordinator> {
  private final BluetoothModule module;
  private final Provider<Context> contextProvider;
  private final Provider<AudioSinkWriter> audioSinkWriterProvider;
  private final Provider<AudioSourceReader> audioSourceReaderProvider;
  private final Provider<GattHelper> gattHelperProvider;
  private final Provider<BluetoothReader.Factory> bluetoothReaderFactoryProvider;
  private final Provider<VoyagerFirmwareProgrammer> voyagerFirmwareProgrammerProvider;

  public BluetoothModule_ProvideBluetoothCoordinatorFactory(
      BluetoothModule module,
      Provider<Context> contextProvider,
      Provider<AudioSinkWriter> audioSinkWriterProvider,
      Provider<AudioSourceReader> audioSourceReaderProvider,
      Provider<GattHelper> gattHelperProvider,
      Provider<BluetoothReader.Factory> bluetoothReaderFactoryProvider,
      Provider<VoyagerFirmwareProgrammer> voyagerFirmwareProgrammerProvider) {  
    // Each assert checks one constructor argument. With assertions disabled a null provider is
    // kept, and get throws when it dereferences it.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert audioSinkWriterProvider != null;
    this.audioSinkWriterProvider = audioSinkWriterProvider;
    assert audioSourceReaderProvider != null;
    this.audioSourceReaderProvider = audioSourceReaderProvider;
    assert gattHelperProvider != null;
    this.gattHelperProvider = gattHelperProvider;
    assert bluetoothReaderFactoryProvider != null;
    this.bluetoothReaderFactoryProvider = bluetoothReaderFactoryProvider;
    assert voyagerFirmwareProgrammerProvider != null;
    this.voyagerFirmwareProgrammerProvider = voyagerFirmwareProgrammerProvider;
  }

  @Override
  public BluetoothCoordinator get() {  
    // Java evaluates arguments left to right, so the providers run in the listed order. A null
    // coordinator makes checkNotNull throw with the message below.
    return Preconditions.checkNotNull(
        module.provideBluetoothCoordinator(
            contextProvider.get(),
            audioSinkWriterProvider.get(),
            audioSourceReaderProvider.get(),
            gattHelperProvider.get(),
            bluetoothReaderFactoryProvider.get(),
            voyagerFirmwareProgrammerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Takes the same arguments in the same order as the constructor and forwards them unchanged.
   */
  public static Factory<BluetoothCoordinator> create(
      BluetoothModule module,
      Provider<Context> contextProvider,
      Provider<AudioSinkWriter> audioSinkWriterProvider,
      Provider<AudioSourceReader> audioSourceReaderProvider,
      Provider<GattHelper> gattHelperProvider,
      Provider<BluetoothReader.Factory> bluetoothReaderFactoryProvider,
      Provider<VoyagerFirmwareProgrammer> voyagerFirmwareProgrammerProvider) {  
    return new BluetoothModule_ProvideBluetoothCoordinatorFactory(
        module,
        contextProvider,
        audioSinkWriterProvider,
        audioSourceReaderProvider,
        gattHelperProvider,
        bluetoothReaderFactoryProvider,
        voyagerFirmwareProgrammerProvider);
  }
}
