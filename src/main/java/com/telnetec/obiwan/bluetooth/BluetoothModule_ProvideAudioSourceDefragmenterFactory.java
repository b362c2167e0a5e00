/*
 * Supplies AudioSourceDefragmenter to Dagger, calling provideAudioSourceDefragmenter on the stored
 * module once per get.
 */
package com.telnetec.obiwan.bluetooth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BluetoothModule_ProvideAudioSourceDefragmenterFactory
    implements Factory<AudioSourceDefragmenter> {
  private final BluetoothModule module;

  public BluetoothModule_ProvideAudioSourceDefragmenterFactory(BluetoothModule module) {  
    // The assert rejects a null module only when Java assertions are enabled. Otherwise the null
    // is stored and get fails when it calls the module.
    assert module != null;
    this.module = module;
  }

  @Override
  public AudioSourceDefragmenter get() {  
    return Preconditions.checkNotNull(
        module.provideAudioSourceDefragmenter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AudioSourceDefragmenter> create(BluetoothModule module) {  
    return new BluetoothModule_ProvideAudioSourceDefragmenterFactory(module);
  }
}
