/*
 * Puts the given setup page's fragment into the frame and matches the toolbar title and home
 * button to that page, doing nothing while the frame is GONE. Pages up to device selection also
 * have their ordinal saved under "obCurrentSetupPage" in the component's shared preferences.
 */
package com.telnetec.obiwan.presenters.setup;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.widget.FrameLayout;

import com.telnetec.obiwan.databinding.ActivitySetupBinding;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;
import com.telnetec.obiwan.routers.setup.SetupActivity;
import com.telnetec.obiwan.routers.setup.SetupFlowEscapement;

import lombok.val;
import timber.log.Timber;

import static android.databinding.DataBindingUtil.findBinding;
import static android.view.View.GONE;

public class SetupActivityAdapter {

  /**
   * Inflate the Current Frame View to {@link FrameLayout}
   *
   * @param context the {@link SetupActivityComponent} providing the shared preferences
   * @param frameId the {@link FrameLayout}
   * @param currentFrame the current setup page
   */
  public static void setFrame(@NonNull SetupActivityComponent context,
                              FrameLayout frameId,
                              SetupFlowEscapement.SetupPageEnum currentFrame) {
    if (frameId.getVisibility() != GONE) {
      val activity = (SetupActivity) frameId.getContext();
      val binding = (ActivitySetupBinding) findBinding(frameId);
      val fm = activity.getFragmentManager();
      ActionBar actionBar = activity.getSupportActionBar();
      boolean enableHome = currentFrame.getHomeEnabled();
      // Without an action bar, the fragment swap and the page save are skipped too, not just the
      // toolbar changes.
      if (actionBar == null) {
        Timber.e("ActionBar cannot be null");
      } else {
        binding.toolbarSetupTitle.setText(currentFrame.getTitle(activity));
        actionBar.setHomeButtonEnabled(enableHome);
        actionBar.setDisplayHomeAsUpEnabled(enableHome);
        actionBar.setDisplayShowHomeEnabled(enableHome);
        Timber.d("Replacing current fragment with %d: %s",
                currentFrame.ordinal(),
                currentFrame.getFragment().getClass().getSimpleName());
        // commit() only schedules the transaction, so the new fragment is not yet attached when
        // setFrame returns.
        fm.beginTransaction().replace(frameId.getId(), currentFrame.getFragment()).commit();
        // Example: if PAGE_USER_SELECT_DEVICE had ordinal 3, pages 0 to 3 are saved, while page 4
        // leaves the stored value unchanged.
        if (currentFrame.ordinal() <= SetupFlowEscapement.VOYAGER_SETUP_PAGE.PAGE_USER_SELECT_DEVICE.ordinal()) {
          SharedPreferences.Editor editor = context.getSharedPreferences().edit();
          editor.putInt("obCurrentSetupPage", currentFrame.ordinal());
          // apply() writes to disk asynchronously without reporting failure.
          editor.apply();
        }
      }
    }
  }
}
