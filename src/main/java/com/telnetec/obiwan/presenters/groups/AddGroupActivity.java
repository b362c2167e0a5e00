/*
 * Lets the user create a group by typing a name. The keyboard action and the send button both lead
 * to createGroup, after empty names are rejected with an inline error. createGroup blocks repeat
 * requests with mCreatingGroup and sends a CreateGroup request through mTelneTecApiManager. On
 * success the returned group takes the typed name and is saved as the active group in shared
 * preferences. It is then added to the local user's groups, and the activity finishes with
 * RESULT_OK. On failure the guard is cleared and a toast is shown.
 */
package com.telnetec.obiwan.presenters.groups;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.core.CreateGroup;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.UserUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.routers.TelneTecActivity;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddGroupActivity extends TelneTecActivity {

    /**
     * afterViewsLoaded dereferences these three views, so they must be set before it runs.
     */
    protected EditText mGroupNameText;
    protected ImageButton mCancelButton;
    protected ImageButton mSendButton;
    /**
     * Set when a request starts and cleared only on failure; on success the activity finishes
     * instead.
     */
    private boolean mCreatingGroup;

    /**
     * Filled in by AddGroupActivity_MembersInjector through the application component in onCreate.
     */
    @Inject protected Analytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TelneTec) getApplication()).getApplicationComponent().inject(this);
    }

    protected void afterViewsLoaded() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(null);
            actionBar.hide();
        }

        mGroupNameText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        mGroupNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty name shows the error and returns false. Only keys accepted by
                // Util.isAcceptedKeyboardActionKey start creation and consume the event; any other
                // action returns false.
                if (v.getText().toString().length() < 1) {
                    mGroupNameText.setError(getString(R.string.error_empty_group_text));
                } else if (Util.isAcceptedKeyboardActionKey(actionId)) {
                    createGroup(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dimming to 0.2 gives pressed feedback before leaving the screen.
                mCancelButton.setAlpha(0.2F);
                onBackPressed();
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSendButton.setAlpha(0.2F);
                // Alpha goes back to 1.0 only on the empty-name error; otherwise the button stays
                // dimmed while the request runs.
                if (mGroupNameText.getText().toString().length() < 1) {
                    mSendButton.setAlpha(1.0F);
                    mGroupNameText.setError(getString(R.string.error_empty_group_text));
                } else {
                    hideSoftKeyboard();
                    final String groupName = mGroupNameText.getText().toString();
                    createGroup(groupName);
                }
            }
        });
    }

    private void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        // Without a focused view holding a window token there is no keyboard to hide, so nothing
        // is done.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void createGroup(final String groupName) {
        // A second tap or keyboard action while a request is in flight returns here, so only one
        // group is created.
        if (mCreatingGroup) {
            return;
        }
        mCreatingGroup = true;
        Callback<Group> onCreateGroupCallback = new Callback<Group>() {
            @Override
            public void success(final Group group, final Response response) {
                // The typed name is written onto the returned group before it is saved and added
                // to the list.
                group.setName(groupName);
                updateActiveGroupPref(group);
                updateLocalGroupsList(group);
                // Reads back the active group id that saveGroup just stored.
                OBLog.i(GroupsFragment.class, "Ready to listen to new group: " + mSharedPrefs.getString("activeGroupId", null));
                sendUserToGroup();
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                mCreatingGroup = false;
                Toast.makeText(getApplicationContext(), getString(R.string.error_create_group), Toast.LENGTH_SHORT).show();
                OBLog.e(AddGroupActivity.class, "Error creating group");
            }
        };

        CreateGroup createGroup = new CreateGroup();
        createGroup.setName(groupName);
        mTelneTecApiManager.createGroup(TelneTec.getToken(), createGroup, onCreateGroupCallback);
        // The analytics event is tracked when the request is sent, before its outcome is known.
        analytics.trackGroupEvent("Group Created", "Tick", null);
    }

    private void updateActiveGroupPref(final Group group) {
        UserUtil.saveGroup(mSharedPrefs, group, "regular");
    }

    /**
     * Grows the local user's group array by one and puts the new group last. For example, 3 groups
     * become an array of 4 with the new group at index 3. This is skipped with a log when there is
     * no state manager or local user.
     */
    private void updateLocalGroupsList(final Group group) {
        if (getStateManager() == null || getStateManager().getLocalUser() == null) {
            OBLog.d(AddGroupActivity.class, "Cannot update local groups list");
            return;
        }
        final Group[] groups = getStateManager().getLocalUser().getGroups();
        final Group[] newGroups = new Group[groups.length + 1];

        int i = 0;
        for (Group g : groups) {
            newGroups[i++] = g;
        }
        newGroups[i] = group;
        getStateManager().getLocalUser().setGroups(newGroups);
    }

    private void sendUserToGroup() {
        Intent returnIntent = new Intent();
        // RESULT_OK with an empty intent tells the calling screen that a group was created.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void finish() {
        // Overriding finish makes every exit path, including success and back, hide the keyboard.
        hideSoftKeyboard();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        invalidateOptionsMenu();
        finish();
    }
}
