/*
 * Base fragment whose helpers reach the host activity for action bar titles, a reusable progress
 * dialog, a menu notification badge and the shared state manager, local user and profile. Most
 * helpers check for a missing activity and log or return null instead of failing, so callers must
 * handle null results. The state, user and profile getters chain through getTelneTecActivity, each
 * adding its own null check.
 */
package com.telnetec.obiwan.routers;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.util.MsgUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.presenters.main.MainActivity;

public class TelneTecFragment extends Fragment {

    private ProgressDialog progressDialog;
    /**
     * Static, so the badge button last found by any instance is shared by every fragment of this
     * class and its subclasses.
     */
    protected static Button mNotificationBadgeButton;

    public TelneTecFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates activity_main; subclasses that need their own layout override this.
        View rootView = inflater.inflate(R.layout.activity_main, container, false);
        return rootView;
    }

    /**
     * Does nothing when detached or when the host has no support action bar.
     */
    protected void setSubtitle(String subtitle){

        // if fragment is detached from activity, do nothing
        if (isDetached()) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity!=null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * Like setSubtitle but without the detached check; a missing activity is caught by the null
     * test.
     */
    protected void setTitle(String title){
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity!=null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Logs and returns null when the fragment has no activity.
     */
    public TelneTecActivity getTelneTecActivity(){
        if (getActivity()==null){
            OBLog.e(getClass(), "Activity is null");
            return null;
        }
        // The cast assumes the host is an TelneTecActivity.
        return (TelneTecActivity) getActivity();
    }

    /**
     * shows progress dialog
     * @param MessageText
     */
    public void showProgressDialog(String MessageText, boolean cancelable) {

        // Skipped when not attached, since the dialog needs the activity as its context.
        if (getActivity() == null || !isAdded())
            return;

        // Created once and reused, so later calls only change the message and cancelable flag of
        // the same dialog.
        if (progressDialog==null){
            progressDialog = new ProgressDialog(getActivity());
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(cancelable);
        progressDialog.setMessage(MessageText);
        // Shown only when hidden, so repeated calls while visible just update the text.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Dismiss the progress bar
     */
    public void dismissProgressDialog() {
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * updates notification badge
     */
    protected void updateNotificationBadge(final Menu menu, final MenuItem badgeNotification) {

        final Activity activity = getActivity();

        if (activity == null || menu == null || badgeNotification == null) {
            OBLog.e(TelneTecFragment.class, "Failed to update Notification Badge");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs == null) {
            OBLog.e(TelneTecFragment.class, "Failed to update Notification Badge, pref null");
            return;
        }

        // Defaults to 0 when the key was never written, which hides the badge item below.
        final int notificationCount = prefs.getInt("obUserMemoCount", 0);

        // The badge lives in the action view of the action_notification item; without an action
        // view a toast is shown and nothing else changes.
        View countView = MenuItemCompat.getActionView(menu.findItem(R.id.action_notification));
        if (countView != null) {

            mNotificationBadgeButton = (Button) countView.findViewById(R.id.notification_badge_button);

            if (mNotificationBadgeButton != null) {

                OBLog.d(TelneTecFragment.class, "Updating notification badge count: " + notificationCount);

                // hide badge if count is none
                if (notificationCount > 0) {

                    // A positive count becomes the button text, and a click selects item 3 in the
                    // host; that cast requires the host to be MainActivity.
                    mNotificationBadgeButton.setText(String.valueOf(notificationCount));
                    mNotificationBadgeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // handle click here
                            ((MainActivity) activity).selectItem(3);
                        }
                    });

                } else {
                    // A count of zero or less hides the whole menu item, not just the button.
                    badgeNotification.setVisible(false);

                }
            }
        } else {
            Toast.makeText(activity, "View is null", Toast.LENGTH_SHORT).show();
        }

    }

    protected void showMessage(MsgUtil.MSG msgCode) {
        TelneTecActivity activity = getTelneTecActivity();
        if (activity != null)
            activity.showMessage(msgCode);
    }

    protected StateManager getStateManager() {
        StateManager mStateManager = null;
        if (getTelneTecActivity() != null) {
            mStateManager = getTelneTecActivity().getStateManager();
        } else {
            OBLog.e(TelneTecFragment.class, "Activity was not found, returning null StateManager");
        }
        return mStateManager;
    }

    protected User getLocalUser() {
        User localUser = null;
        // Each getter calls the previous one twice, once to test and once to use, so every lookup
        // and its null logging runs again each time.
        if (getStateManager() != null) {
            localUser = getStateManager().getLocalUser();
        } else {
            OBLog.e(TelneTecFragment.class, "StateManager null, returning null localUser");
        }
        return localUser;
    }

    protected Profile getLocalUserProfile() {
        Profile localUserProfile = null;
        if (getLocalUser() != null) {
            localUserProfile = getLocalUser().getProfile();
        } else {
            OBLog.e(TelneTecFragment.class, "localUser null, returning null localUserProfile");
        }
        return localUserProfile;
    }
}
