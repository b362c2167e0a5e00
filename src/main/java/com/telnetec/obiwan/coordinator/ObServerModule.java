package com.telnetec.obiwan.coordinator;

import java.net.MalformedURLException;
import java.net.URL;

public class ObServerModule {
  URL provideURL() {
    // MalformedURLException is checked, so it is rethrown unchecked. A bad literal fails on the
    // first call.
    try {
      return new URL("https://observatory.example");
    } catch (MalformedURLException e) {
      throw new RuntimeException("Malformed URL:", e);
    }
  }
}
