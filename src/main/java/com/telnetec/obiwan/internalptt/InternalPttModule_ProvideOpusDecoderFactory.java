/*
 * Wraps InternalPttModule.provideOpusDecoder as a Dagger Factory. Each get() takes an OpusCodec
 * from opusCodecProvider and passes it to the module. Whether the decoder shares a codec instance
 * with the encoder depends on that provider, not on this class.
 */
package com.telnetec.obiwan.internalptt;

import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.internalptt.audio.OpusDecoder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A factory that provides an OPUS decoder.
 * @see InternalPttModule
 */
public final class InternalPttModule_ProvideOpusDecoderFactory implements Factory<OpusDecoder> {
  private final InternalPttModule module;
  private final Provider<OpusCodec> opusCodecProvider;

  public InternalPttModule_ProvideOpusDecoderFactory(
      InternalPttModule module, Provider<OpusCodec> opusCodecProvider) {
    assert module != null;
    this.module = module;
    assert opusCodecProvider != null;
    this.opusCodecProvider = opusCodecProvider;
  }

  @Override
  public OpusDecoder get() {
    // The codec is fetched again on every call. A null decoder from the module throws a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideOpusDecoder(opusCodecProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OpusDecoder> create(
      InternalPttModule module, Provider<OpusCodec> opusCodecProvider) {
    return new InternalPttModule_ProvideOpusDecoderFactory(module, opusCodecProvider);
  }
}
