/*
 * Wraps InternalPttModule.provideAudioRecorder as a Dagger Factory. The module method takes no
 * inputs, so each get() simply calls it again, and nothing is cached here.
 */
package com.telnetec.obiwan.internalptt;

import com.telnetec.obiwan.internalptt.audio.AudioRecorder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A factory that provides an audio recorder.
 * @see InternalPttModule
 */
public final class InternalPttModule_ProvideAudioRecorderFactory implements Factory<AudioRecorder> {
  private final InternalPttModule module;

  public InternalPttModule_ProvideAudioRecorderFactory(InternalPttModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public AudioRecorder get() {
    // A null recorder from the module raises a NullPointerException carrying the message below
    // instead of being handed to callers.
    return Preconditions.checkNotNull(
        module.provideAudioRecorder(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AudioRecorder> create(InternalPttModule module) {
    return new InternalPttModule_ProvideAudioRecorderFactory(module);
  }
}
