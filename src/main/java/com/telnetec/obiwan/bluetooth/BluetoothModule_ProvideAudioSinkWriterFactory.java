/*
 * Supplies AudioSinkWriter to Dagger by calling provideAudioSinkWriter on the stored module each
 * time get is called.
 */
package com.telnetec.obiwan.bluetooth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BluetoothModule_ProvideAudioSinkWriterFactory implements Factory<AudioSinkWriter> {
  private final BluetoothModule module;

  public BluetoothModule_ProvideAudioSinkWriterFactory(BluetoothModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public AudioSinkWriter get() {  
    // A null result from the module throws a NullPointerException with this message instead of
    // being injected.
    return Preconditions.checkNotNull(
        module.provideAudioSinkWriter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AudioSinkWriter> create(BluetoothModule module) {  
    return new BluetoothModule_ProvideAudioSinkWriterFactory(module);
  }
}
