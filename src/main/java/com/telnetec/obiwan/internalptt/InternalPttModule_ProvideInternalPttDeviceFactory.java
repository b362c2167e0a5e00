/*
 * Adapts InternalPttModule.provideInternalPttDevice to Dagger's Factory interface. The constructor
 * stores the module and providers for a context, recorder, player, Opus encoder and Opus decoder.
 * Each get() draws one fresh value from every provider and passes them to the module, returning
 * its result uncached.
 */
package com.telnetec.obiwan.internalptt;

import android.content.Context;

import com.telnetec.obiwan.internalptt.audio.AudioPlayer;
import com.telnetec.obiwan.internalptt.audio.AudioRecorder;
import com.telnetec.obiwan.internalptt.audio.OpusDecoder;
import com.telnetec.obiwan.internalptt.audio.OpusEncoder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A factory that provides the device instance for the internal push-to-talk implementations.
 * @see InternalPttModule
 */
public final class InternalPttModule_ProvideInternalPttDeviceFactory implements Factory<InternalPttDevice> {
  private final InternalPttModule module;
  private final Provider<Context> contextProvider;
  private final Provider<AudioRecorder> audioRecorderProvider;
  private final Provider<AudioPlayer> audioPlayerProvider;
  private final Provider<OpusEncoder> opusEncoderProvider;
  private final Provider<OpusDecoder> opusDecoderProvider;

  public InternalPttModule_ProvideInternalPttDeviceFactory(
      InternalPttModule module,
      Provider<Context> contextProvider,
      Provider<AudioRecorder> audioRecorderProvider,
      Provider<AudioPlayer> audioPlayerProvider,
      Provider<OpusEncoder> opusEncoderProvider,
      Provider<OpusDecoder> opusDecoderProvider) {
    // These asserts run only with assertions enabled; when they are off, a null provider is stored
    // and fails later as a NullPointerException in get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert audioRecorderProvider != null;
    this.audioRecorderProvider = audioRecorderProvider;
    assert audioPlayerProvider != null;
    this.audioPlayerProvider = audioPlayerProvider;
    assert opusEncoderProvider != null;
    this.opusEncoderProvider = opusEncoderProvider;
    assert opusDecoderProvider != null;
    this.opusDecoderProvider = opusDecoderProvider;
  }

  @Override
  public InternalPttDevice get() {
    // Arguments are evaluated left to right: context, recorder, player, encoder, decoder. These
    // are the same five types as in the app talk factory, but in a different order, so each
    // argument must follow this module method's own parameter list. A null device throws a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideInternalPttDevice(
            contextProvider.get(),
            audioRecorderProvider.get(),
            audioPlayerProvider.get(),
            opusEncoderProvider.get(),
            opusDecoderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alternative to the constructor with the identical parameter order, which differs from
   * the order used by the app talk factory's create.
   */
  public static Factory<InternalPttDevice> create(
      InternalPttModule module,
      Provider<Context> contextProvider,
      Provider<AudioRecorder> audioRecorderProvider,
      Provider<AudioPlayer> audioPlayerProvider,
      Provider<OpusEncoder> opusEncoderProvider,
      Provider<OpusDecoder> opusDecoderProvider) {
    return new InternalPttModule_ProvideInternalPttDeviceFactory(
        module,
        contextProvider,
        audioRecorderProvider,
        audioPlayerProvider,
        opusEncoderProvider,
        opusDecoderProvider);
  }
}
