/*
 * Supplies VoyagerFirmwareProgrammer to Dagger; each get calls provideVoyagerFirmwareProgrammer on
 * the stored module, which returns a new programmer every time.
 */
package com.telnetec.obiwan.bluetooth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BluetoothModule_ProvideVoyagerFirmwareProgrammerFactory
    implements Factory<VoyagerFirmwareProgrammer> {
  private final BluetoothModule module;

  public BluetoothModule_ProvideVoyagerFirmwareProgrammerFactory(BluetoothModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public VoyagerFirmwareProgrammer get() {  
    // checkNotNull turns a null from the module into a NullPointerException carrying this message,
    // so no null programmer is injected.
    return Preconditions.checkNotNull(
        module.provideVoyagerFirmwareProgrammer(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VoyagerFirmwareProgrammer> create(BluetoothModule module) {  
    return new BluetoothModule_ProvideVoyagerFirmwareProgrammerFactory(module);
  }
}
