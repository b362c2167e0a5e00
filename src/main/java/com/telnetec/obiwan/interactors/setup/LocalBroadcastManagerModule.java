/*
 * Supplies the process-wide LocalBroadcastManager for the given application context to the setup
 * component's factory.
 */
package com.telnetec.obiwan.interactors.setup;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcastManagerModule {
  LocalBroadcastManager getLocalBroadcastManager(Application context) {
    return LocalBroadcastManager.getInstance(context);
  }
}
