/*
 * A Dagger module whose single provider method builds a new ActiveGroupActionHandlers from the API
 * client, shared preferences and analytics passed to it.
 */
package com.telnetec.obiwan.interactors.activegroup;

import android.content.SharedPreferences;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers;

public class ActiveGroupActionHandlerModule {
    public ActiveGroupActionHandlers getActiveGroupActionHandlers(TelneTecApi telneTecApi, SharedPreferences sharedPreferences, Analytics analytics) {
        return new ActiveGroupActionHandlers(telneTecApi, sharedPreferences, analytics);
    }
}
