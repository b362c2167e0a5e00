/*
 * Supplies VoyagerPttDevice to Dagger by obtaining a BluetoothCoordinator from its provider and
 * passing it to provideVoyagerPttDevice. The coordinator is fetched inside get, so each new device
 * takes whatever coordinator the provider returns at that call.
 */
package com.telnetec.obiwan.bluetooth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothModule_ProvideVoyagerPttDeviceFactory
    implements Factory<VoyagerPttDevice> {
  private final BluetoothModule module;
  private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;

  public BluetoothModule_ProvideVoyagerPttDeviceFactory(
      BluetoothModule module,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider) {  
    assert module != null;
    this.module = module;
    assert bluetoothCoordinatorProvider != null;
    this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
  }

  @Override
  public VoyagerPttDevice get() {  
    // A null device from the module throws here rather than being injected.
    return Preconditions.checkNotNull(
        module.provideVoyagerPttDevice(bluetoothCoordinatorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VoyagerPttDevice> create(
      BluetoothModule module,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider) {  
    return new BluetoothModule_ProvideVoyagerPttDeviceFactory(module, bluetoothCoordinatorProvider);
  }
}
