/*
 * Wraps InternalPttModule.provideOpusCodec as a Dagger Factory. The codec needs no inputs, and
 * each get() calls the module anew without caching.
 */
package com.telnetec.obiwan.internalptt;

import com.telnetec.obiwan.frameworks.opus.OpusCodec;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A factory that provides the Opus codec.
 * @see InternalPttModule
 */
public final class InternalPttModule_ProvideOpusCodecFactory implements Factory<OpusCodec> {
  private final InternalPttModule module;

  public InternalPttModule_ProvideOpusCodecFactory(InternalPttModule module) {
    // Checked only when assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public OpusCodec get() {
    // A null codec from the module throws a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(
        module.provideOpusCodec(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OpusCodec> create(InternalPttModule module) {
    return new InternalPttModule_ProvideOpusCodecFactory(module);
  }
}
