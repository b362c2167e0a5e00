package com.telnetec.obiwan.interactors.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Module for managing shared preferences.
 */
public class SharedPreferencesModule {

    /**
     * Retrieves the {@link SharedPreferences default shared preferences}.
     *
     * @param context TelneTec {@link Application application}
     *
     * @return {@link SharedPreferences default shared preferences}
     */
    @Deprecated
    public static SharedPreferences getSharedPreferences(Application context) {
        // Static, so the factory needs no module instance. It returns the app's default
        // preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
