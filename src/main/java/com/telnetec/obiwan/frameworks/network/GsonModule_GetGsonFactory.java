package com.telnetec.obiwan.frameworks.network;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Single-instance enum factory for the static GsonModule.getGson; each get() builds a new Gson.
 */
public enum GsonModule_GetGsonFactory implements Factory<Gson> {
  INSTANCE;

  @Override
  public Gson get() {
    return Preconditions.checkNotNull(
        GsonModule.getGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gson> create() {
    return INSTANCE;
  }
}
