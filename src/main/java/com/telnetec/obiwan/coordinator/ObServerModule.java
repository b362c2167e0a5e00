package com.telnetec.obiwan.coordinator;

import android.preference.PreferenceManager;

import com.telnetec.obiwan.frameworks.TelneTec;

import java.net.MalformedURLException;
import java.net.URL;

public class ObServerModule {
  URL provideURL() {
    // MalformedURLException is checked, so it is rethrown unchecked. A bad literal fails on the
    // first call.
    try {
      // A stored "obApiServer" value takes precedence, as "obServer" does for API v1.
      return new URL(PreferenceManager.getDefaultSharedPreferences(TelneTec.getAppContext())
          .getString("obApiServer", "https://observatory.example"));
    } catch (MalformedURLException e) {
      throw new RuntimeException("Malformed URL:", e);
    }
  }
}
