/*
 * Wraps InternalPttModule.provideAudioPlayer as a Dagger Factory. Each get() asks contextProvider
 * for a Context and hands it to the module, with no caching in this class.
 */
package com.telnetec.obiwan.internalptt;

import android.content.Context;

import com.telnetec.obiwan.internalptt.audio.AudioPlayer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A factory that provides an audio player.
 * @see InternalPttModule
 */
public final class InternalPttModule_ProvideAudioPlayerFactory implements Factory<AudioPlayer> {
  private final InternalPttModule module;
  private final Provider<Context> contextProvider;

  public InternalPttModule_ProvideAudioPlayerFactory(
      InternalPttModule module, Provider<Context> contextProvider) {
    // Runs only with assertions enabled; otherwise a null provider surfaces as a
    // NullPointerException on the first get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioPlayer get() {
    // A null player from the module throws a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(
        module.provideAudioPlayer(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AudioPlayer> create(
      InternalPttModule module, Provider<Context> contextProvider) {
    return new InternalPttModule_ProvideAudioPlayerFactory(module, contextProvider);
  }
}
