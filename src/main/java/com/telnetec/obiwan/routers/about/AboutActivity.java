/*
 * Fills the version label once views are loaded, and opens the terms, privacy and third-party
 * pages by looking up each address in string resources and passing it to the inherited openUrl.
 * Two handlers show long toasts, one of them with a fixed commit id.
 */
package com.telnetec.obiwan.routers.about;

import android.widget.TextView;
import android.widget.Toast;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.routers.TelneTecActivity;

/**
 * Shows the app version and links to the terms, privacy policy and third-party notices.
 */
public class AboutActivity extends TelneTecActivity {

  /**
   * Counts reveal() calls and goes back to zero after every third call, so the toast appears on
   * calls 3, 6, 9 and so on.
   */
  private int revealCount = 0;

  protected TextView textVersion;

  protected void openTermsUrl() {
    String url = getString(R.string.url_terms);
    openUrl(url);
  }

  protected void openPrivacyUrl() {
    String url = getString(R.string.url_privacy);
    openUrl(url);
  }

  protected void openThirdPartyUrl() {
    String url = getString(R.string.url_third_party);
    openUrl(url);
  }

  protected void afterViewsLoaded() {
    textVersion.setText(Util.getAppVersionName());
  }

  protected void showCommitId() {
    Toast.makeText(getApplicationContext(), "Commit ID: 8dc181103a556cb48bdb28b0cca149d419bed413", Toast.LENGTH_LONG).show();
  }

  protected void reveal() {
    revealCount++;
    if (revealCount == 3) {
      Toast.makeText(getApplicationContext(), "Brought to you by the Orion Android Team - @teammember1 & @teammember2",
          Toast.LENGTH_LONG).show();
      revealCount = 0;
    }
  }
}
