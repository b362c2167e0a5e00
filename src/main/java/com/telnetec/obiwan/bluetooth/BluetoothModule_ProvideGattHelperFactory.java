/*
 * Supplies GattHelper to Dagger by passing the provided Context to the static provideGattHelper,
 * so unlike the sibling factories it holds no module instance.
 */
package com.telnetec.obiwan.bluetooth;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothModule_ProvideGattHelperFactory implements Factory<GattHelper> {
  private final Provider<Context> contextProvider;

  public BluetoothModule_ProvideGattHelperFactory(Provider<Context> contextProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public GattHelper get() {  
    // Each get builds a new GattHelper; a null result throws instead of being injected.
    return Preconditions.checkNotNull(
        BluetoothModule.provideGattHelper(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GattHelper> create(Provider<Context> contextProvider) {  
    return new BluetoothModule_ProvideGattHelperFactory(contextProvider);
  }
}
