/*
 * Supplies AudioSourceReader to Dagger. get first asks the defragmenter provider for an instance,
 * then passes it to provideAudioSourceReader, so every reader is built around whatever
 * defragmenter that provider returns.
 */
package com.telnetec.obiwan.bluetooth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothModule_ProvideAudioSourceReaderFactory
    implements Factory<AudioSourceReader> {
  private final BluetoothModule module;
  private final Provider<AudioSourceDefragmenter> audioSourceDefragmenterProvider;

  public BluetoothModule_ProvideAudioSourceReaderFactory(
      BluetoothModule module,
      Provider<AudioSourceDefragmenter> audioSourceDefragmenterProvider) {  
    assert module != null;
    this.module = module;
    assert audioSourceDefragmenterProvider != null;
    this.audioSourceDefragmenterProvider = audioSourceDefragmenterProvider;
  }

  @Override
  public AudioSourceReader get() {  
    // The defragmenter is requested inside get rather than in the constructor, so it is fetched
    // only when a reader is needed and once per reader.
    return Preconditions.checkNotNull(
        module.provideAudioSourceReader(audioSourceDefragmenterProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AudioSourceReader> create(
      BluetoothModule module,
      Provider<AudioSourceDefragmenter> audioSourceDefragmenterProvider) {  
    return new BluetoothModule_ProvideAudioSourceReaderFactory(
        module, audioSourceDefragmenterProvider);
  }
}
