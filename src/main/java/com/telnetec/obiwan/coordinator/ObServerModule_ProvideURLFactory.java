/*
 * Supplies the server URL by delegating each get() to ObServerModule.provideURL, which reads a
 * preference and builds the URL. A null result is rejected with NullPointerException.
 */
package com.telnetec.obiwan.coordinator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.net.URL;

public final class ObServerModule_ProvideURLFactory implements Factory<URL> {
  private final ObServerModule module;

  public ObServerModule_ProvideURLFactory(ObServerModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public URL get() {
    return Preconditions.checkNotNull(module.provideURL(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<URL> create(ObServerModule module) {
    return new ObServerModule_ProvideURLFactory(module);
  }
}
