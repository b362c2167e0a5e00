/*
 * Wraps InternalPttModule.provideOpusEncoder as a Dagger Factory. Each get() takes an OpusCodec
 * from opusCodecProvider and passes it to the module. Whether the encoder shares a codec instance
 * with the decoder depends on that provider, not on this class.
 */
package com.telnetec.obiwan.internalptt;

import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.internalptt.audio.OpusEncoder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A factory that provides an OPUS encoder.
 * @see InternalPttModule
 */
public final class InternalPttModule_ProvideOpusEncoderFactory implements Factory<OpusEncoder> {
  private final InternalPttModule module;
  private final Provider<OpusCodec> opusCodecProvider;

  public InternalPttModule_ProvideOpusEncoderFactory(
      InternalPttModule module, Provider<OpusCodec> opusCodecProvider) {
    assert module != null;
    this.module = module;
    assert opusCodecProvider != null;
    this.opusCodecProvider = opusCodecProvider;
  }

  @Override
  public OpusEncoder get() {
    // The codec is fetched again on every call. A null encoder from the module throws a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideOpusEncoder(opusCodecProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OpusEncoder> create(
      InternalPttModule module, Provider<OpusCodec> opusCodecProvider) {
    return new InternalPttModule_ProvideOpusEncoderFactory(module, opusCodecProvider);
  }
}
