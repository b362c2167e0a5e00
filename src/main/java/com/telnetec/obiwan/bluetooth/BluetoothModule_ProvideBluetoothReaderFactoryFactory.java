/*
 * Supplies BluetoothReader.Factory to Dagger by fetching a Context from its provider and passing
 * it to provideBluetoothReaderFactory, which returns a BluetoothReaderApi21.Factory.
 */
package com.telnetec.obiwan.bluetooth;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothModule_ProvideBluetoothReaderFactoryFactory
    implements Factory<BluetoothReader.Factory> {
  private final BluetoothModule module;
  private final Provider<Context> contextProvider;

  public BluetoothModule_ProvideBluetoothReaderFactoryFactory(
      BluetoothModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public BluetoothReader.Factory get() {  
    // The context is requested on every get, so each call builds a new factory around the context
    // the provider gives at that moment.
    return Preconditions.checkNotNull(
        module.provideBluetoothReaderFactory(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BluetoothReader.Factory> create(
      BluetoothModule module, Provider<Context> contextProvider) {  
    return new BluetoothModule_ProvideBluetoothReaderFactoryFactory(module, contextProvider);
  }
}
