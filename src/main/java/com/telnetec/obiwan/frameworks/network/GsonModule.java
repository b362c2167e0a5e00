package com.telnetec.obiwan.frameworks.network;

import com.google.gson.Gson;

import dagger.Module;
import dagger.Provides;

/**
 * Module for the Gson instance that reads and writes the API's JSON. Default settings: fields
 * map by name (or @SerializedName) and null fields are left out.
 */
@Module
public class GsonModule {

    @Provides
    public static Gson getGson() {
        return new Gson();
    }
}
