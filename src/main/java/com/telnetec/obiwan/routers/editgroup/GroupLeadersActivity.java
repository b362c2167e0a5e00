/*
 * Hosts the group leader screens. onCreate reads a GroupLeaderScreens value from the launching
 * intent and puts the matching fragment into the container without a back stack entry. After the
 * views load, the toolbar becomes the action bar with a title and a white back arrow, and the
 * status bar takes the dark primary color. Closing the activity hides the soft keyboard first.
 */
package com.telnetec.obiwan.routers.editgroup;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.telnetec.obiwan.presenters.editgroup.EditGroupLeadersFragment;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.routers.TelneTecFragment;
import com.zendesk.sdk.R;

import java.io.Serializable;

public class GroupLeadersActivity extends TelneTecActivity {

  protected Toolbar toolBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content view is added, so this call stays ahead
    // of fragment loading.
    getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    navigateToFragment(getIntent());

  }

  private void navigateToFragment(Intent intent) {
    if (null != intent) {
      // The extra is keyed by the enum's class name, so launchers must put it under that same key.
      GroupLeaderScreens screenName = (GroupLeaderScreens) intent.getSerializableExtra(GroupLeaderScreens.class.getName());
      switch (screenName) {
        case EDIT_GROUP_LEADERS:
          TelneTecFragment fragment = EditGroupLeadersFragment.newInstance();
          loadFragment(fragment, false, R.id.fragment_container);
          break;
        // GROUP_LEADER_EDIT_SETTINGS lands here and loads nothing.
        default:
          break;
      }
    }
  }

  public void afterViewsLoaded() {
    setSupportActionBar(toolBar);
    configureToolbarWithBackButton(R.string.group_leaders_title);
    setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
  }

  protected void configureToolbarWithBackButton(int res) {
    configureToolbarWithBackButton(getString(res), R.drawable.abc_ic_ab_back_material);
  }

  public void setStatusBarColor(int color) {
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(color);
  }

  public void configureToolbarWithBackButton(String title, int drawable) {
    if (null != toolBar) {
      toolBar.setTitle(title);
      setSupportActionBar(toolBar);
      if (null != getSupportActionBar()) {
        Drawable upArrow = getResources().getDrawable(drawable, null);

        if (null != upArrow) {
          // SRC_ATOP keeps the arrow's shape and paints its visible pixels white.
          upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
          getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
      }
    }
  }

  /**
   * Loads a fragment in to the TELNETEC activity.
   *
   * @param fragment     Fragment to load
   * @param addToBackStack Should this fragment be added to the back stack?
   * @param containerId  Inflation container layout
   */
  protected void loadFragment(TelneTecFragment fragment, boolean addToBackStack, int containerId){
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(containerId, fragment);
    if (addToBackStack) {
      // The tag is the fragment's simple class name, so two entries of the same class share one
      // name.
      transaction = transaction.addToBackStack(fragment.getClass().getSimpleName());
    } else {
      // With no back stack entry, Back does not undo this replace.
      transaction = transaction.disallowAddToBackStack();
    }
    transaction.commit();
  }
  private void hideSoftKeyboard() {
    View view = getCurrentFocus();
    if (view != null && view.getWindowToken() != null) {

      InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  @Override
  public void finish() {
    // Runs before super.finish() so the focused view still has a window token to hide the keyboard
    // from.
    hideSoftKeyboard();
    super.finish();
  }

  public enum GroupLeaderScreens implements Serializable {
    GROUP_LEADER_EDIT_SETTINGS,
    EDIT_GROUP_LEADERS
  }
}
