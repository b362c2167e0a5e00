/*
 * Turns the injected Retrofit RestAdapter into the generated TelneTecApi implementation.
 */
package com.telnetec.obiwan.frameworks.api;

import dagger.Module;
import dagger.Provides;
import retrofit.RestAdapter;

/**
 * Dagger module that exposes TelneTecApi.
 */
@Module
public class TelneTecApiModule {

    @Provides public static TelneTecApi getTelneTecApi(RestAdapter restAdapter) {
        return restAdapter.create(TelneTecApi.class);
    }

}
