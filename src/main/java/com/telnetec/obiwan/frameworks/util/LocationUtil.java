package com.telnetec.obiwan.frameworks.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Location helpers: the user's location-sharing preference and coordinate rounding.
 */
public class LocationUtil {

    /**
     * Writes the "obLocationPref" switch that the settings screen shows.
     */
    public static void enableLocationPreference(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("obLocationPref", enabled)
                .apply();
    }

    /**
     * Rounds to four decimal places (about 11 m), so nearby fixes compare equal.
     */
    public static Double roundCoordinate(double coordinate) {
        return Math.round(coordinate * 10000d) / 10000d;
    }
}
