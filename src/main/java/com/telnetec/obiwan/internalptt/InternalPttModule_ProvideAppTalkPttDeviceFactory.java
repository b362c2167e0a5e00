/*
 * Adapts InternalPttModule.provideAppTalkPttDevice to Dagger's Factory interface. The constructor
 * stores the module and five dependency providers. Each get() pulls one value from every provider,
 * passes them to the module method and returns its result. Nothing is cached here, so whether
 * callers share one AppTalkPttDevice depends on the module and on any scoping wrapped around this
 * factory.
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
 * A factory that provides the app talk PTT implementation of internal PTT.
 * @see InternalPttModule
 */
public final class InternalPttModule_ProvideAppTalkPttDeviceFactory implements Factory<AppTalkPttDevice> {
  private final InternalPttModule module;
  private final Provider<Context> contextProvider;
  private final Provider<AudioPlayer> audioPlayerProvider;
  private final Provider<OpusDecoder> opusDecoderProvider;
  private final Provider<AudioRecorder> audioRecorderProvider;
  private final Provider<OpusEncoder> opusEncoderProvider;

  public InternalPttModule_ProvideAppTalkPttDeviceFactory(
      InternalPttModule module,
      Provider<Context> contextProvider,
      Provider<AudioPlayer> audioPlayerProvider,
      Provider<OpusDecoder> opusDecoderProvider,
      Provider<AudioRecorder> audioRecorderProvider,
      Provider<OpusEncoder> opusEncoderProvider) {
    // These asserts run only when Java assertions are enabled; otherwise a null argument is stored
    // silently and later fails as a NullPointerException inside get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert audioPlayerProvider != null;
    this.audioPlayerProvider = audioPlayerProvider;
    assert opusDecoderProvider != null;
    this.opusDecoderProvider = opusDecoderProvider;
    assert audioRecorderProvider != null;
    this.audioRecorderProvider = audioRecorderProvider;
    assert opusEncoderProvider != null;
    this.opusEncoderProvider = opusEncoderProvider;
  }

  @Override
  public AppTalkPttDevice get() {
    // Java evaluates arguments left to right, so the providers are queried in the order context,
    // player, decoder, recorder, encoder. If the module returns null, a NullPointerException with
    // the message below is thrown instead.
    return Preconditions.checkNotNull(
        module.provideAppTalkPttDevice(
            contextProvider.get(),
            audioPlayerProvider.get(),
            opusDecoderProvider.get(),
            audioRecorderProvider.get(),
            opusEncoderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alternative to the constructor; it takes the same parameters in the same order and does
   * no extra checks.
   */
  public static Factory<AppTalkPttDevice> create(
      InternalPttModule module,
      Provider<Context> contextProvider,
      Provider<AudioPlayer> audioPlayerProvider,
      Provider<OpusDecoder> opusDecoderProvider,
      Provider<AudioRecorder> audioRecorderProvider,
      Provider<OpusEncoder> opusEncoderProvider) {
    return new InternalPttModule_ProvideAppTalkPttDeviceFactory(
        module,
        contextProvider,
        audioPlayerProvider,
        opusDecoderProvider,
        audioRecorderProvider,
        opusEncoderProvider);
  }
}
