/*
 * Lets the user add contacts to, or drop them from, the group whose id is stored under
 * "activeGroupId" in shared preferences. Once views load it fetches the user's contacts, then the
 * group. It strips the local user, current members and, for restricted groups, contacts outside
 * the user's organisation, then lists the rest as GroupUser rows. Row taps move users between
 * pending subscribe and unsubscribe lists, swap the row icons and show the Save item when either
 * list is non-empty. Save refills the shared active-group profile map and posts invites for the
 * subscribing ids, closing with RESULT_OK on success.
 */
package com.telnetec.obiwan.presenters.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.api.ContactsListResponseBody;
import com.telnetec.obiwan.core.AddRemoveContacts;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.GroupUser;
import com.telnetec.obiwan.core.GroupUsersUpdate;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.routers.TelneTecActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;

import timber.log.Timber;

public class ModifyGroupActivity extends TelneTecActivity {

    /**
     * Filled by the application component's inject call in onCreate; used only to track the invite
     * event in sendInvite.
     */
    @Inject
    protected Analytics analytics;

    @BindView(R.id.contactsListView)
    protected ListView contactsListView;

    @BindView(R.id.no_contacts)
    protected TextView noContactsTextView;

    @BindView(R.id.search)
    protected EditText searchContactsEditText;

    /**
     * Pending changes, as profiles to add and profiles to remove; both are created in
     * afterViewsLoaded, which the menu and click handlers assume has run.
     */
    private List<Profile> subscribingProfiles;
    private List<Profile> unsubscribingProfiles;
    /**
     * Members decoded from the group response, minus the local user and entries without an id.
     */
    private List<Profile> existingGroupMembers;
    /**
     * Stays null until the contacts response arrives; getUserContacts uses null to decide whether
     * a fetch is needed.
     */
    private List<Profile> loadedContacts;
    /**
     * Rows shown by the adapter; the adapter can replace this list through dataChangeListener, so
     * click positions index into the list it last reported.
     */
    private List<GroupUser> groupUserProfiles;

    private ModifyGroupContactAdapter adapter;
    private ModifyGroupActivity.DataChangeListener dataChangeListener;
    /**
     * Drives the Save item's visibility in onCreateOptionsMenu; false until a tap leaves a pending
     * change.
     */
    private boolean canCreateGroup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, then Dagger fills the @Inject fields through the application
        // component.
        super.onCreate(savedInstanceState);
        ((TelneTec) getApplication()).getApplicationComponent().inject(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu contacts) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_contacts_menu, contacts);
        // Item 0 is the Save action; invalidateOptionsMenu after each row tap re-runs this method
        // so Save appears once canCreateGroup is true.
        contacts.getItem(0).setVisible(canCreateGroup); // save group
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean surrenderToSuper = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.save: {
                // Save does nothing when no change is pending, for example after adding and then
                // removing the same contact, which leaves both lists empty.
                if(subscribingProfiles.size() > 0 || unsubscribingProfiles.size() > 0) {
                    saveGroupUpdates();
                }
                break;
            }
            default: {
                surrenderToSuper = true;
                break;
            }
        }

        // Only unrecognised items reach the superclass; home and save are consumed here by
        // returning true.
        if(surrenderToSuper) {
            return super.onOptionsItemSelected(item);
        }
        return true;

    }

    @Override
    public void finish() {
        // The keyboard is hidden before the window closes, on both the back path and the finish
        // after a successful save.
        hideSoftKeyboard();
        super.finish();
    }

    protected void afterViewsLoaded() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // load profiles
        getUserContacts();

        // getUserContacts is called above while loadedContacts is still null, so on first load a
        // fetch is started; these lists are assigned in the same call, before its callback uses
        // them.
        subscribingProfiles = new ArrayList<>();
        unsubscribingProfiles = new ArrayList<>();
        existingGroupMembers = new ArrayList<Profile>();
        loadedContacts = new ArrayList<Profile>();

        searchContactsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is skipped until displayContacts has built an adapter, so text typed
                // before then is not applied.
                if (adapter != null && adapter.getFilter() != null) {
                    adapter.getFilter().filter(s);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The adapter reports its current list here, keeping groupUserProfiles in step with the
        // rows the click handler indexes.
        dataChangeListener = updatedDataList -> groupUserProfiles = updatedDataList;
    }

    /*
     * Communicate with TelneTec service to get contacts
     */

    /*
     * Callback for getUserContacts() call. Display contacts
     */
    private Callback<ContactsListResponseBody> contactsCallback = new Callback<ContactsListResponseBody>() {
        // Converts the body to profiles, drops the local user and id-less entries, then chains to
        // the group request; the progress dialog is dismissed while that second request is still
        // pending.
        @Override
        public void success(ContactsListResponseBody contactsListResponseBody, Response response) {
            //TODO: Move out of activity
            Profile[] contacts = contactsListResponseBody.toContacts();
            // Load contacts to list
            loadedContacts = new ArrayList<Profile>(Arrays.asList(contacts));
            // Remove local user from the list of contacts
            removeLocalUser(loadedContacts);
            getGroupContacts();
            dismissProgressDialog();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // On failure the chain stops here: the group request is not made and only the toast
            // reports the error.
            Timber.e(retrofitError, "Failed to get users contacts");
            dismissProgressDialog();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_retrieve_contacts), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Perform the API to fetch the user contacts
     */
    private void getUserContacts() {
        // A non-null loadedContacts means contacts were already fetched, so only the group request
        // is repeated.
        if (loadedContacts == null) {
            // The API client is created lazily here and in saveGroupUpdates; getGroupContacts
            // relies on one of these paths having set it.
            if (mTelneTecApiManager == null) {
                mTelneTecApiManager = TelneTec.getApiClient();
            }
            mTelneTecApiManager.getUserContacts(TelneTec.getToken(), TelneTec.getUserId_2(), contactsCallback);
            showProgressDialog(getString(R.string.loading_contacts));
        } else {
            getGroupContacts();
        }
    }

    /**
     * Show list of contacts from the server
     */
    private void displayContacts() {
        // Null means no rows were built; an empty list means every contact was filtered out, for
        // example because all of them are already in the group.
        if (groupUserProfiles == null || groupUserProfiles.size() == 0) {
            contactsListView.setVisibility(View.GONE);
            showNoContactsMessage();
        } else {
            Timber.d("Showing contacts; count: " + loadedContacts.size());
            adapter = new ModifyGroupContactAdapter(getApplicationContext(), 0, groupUserProfiles);
            adapter.setListener(dataChangeListener);
            contactsListView.setAdapter(adapter);
            // The listener is attached on each adapter build; the row's add and remove icons
            // decide whether a tap adds or removes.
            contactsListView.setOnItemClickListener((parent, view, position, id) -> {

                ImageView remove = (ImageView) view.findViewById(R.id.row_contact_remove);
                ImageView add = (ImageView) view.findViewById(R.id.row_contact_add);

                GroupUser selectedUser = groupUserProfiles.get(position);

                // A visible add icon means the user is not yet chosen, so the tap adds (1);
                // otherwise it removes (0).
                int contactSelected = add.getVisibility() == View.VISIBLE ? 1 : 0;

                Timber.d("Contact selected? : " + (contactSelected) + " at pos: " + position);
                subscribeOrUnsubscribeUser(contactSelected, selectedUser, remove, add);

                showOrHideSaveButton();
                // Re-runs onCreateOptionsMenu so the Save item reflects the canCreateGroup value
                // just computed.
                invalidateOptionsMenu();

            });
        }
    }

    /**
     * Determines if a user should be added or removed from the list of users to
     * subscribe or unsubscribe
     *
     * @param contactSelected - 1 to add the user, 0 to remove the user
     */
    private void subscribeOrUnsubscribeUser(int contactSelected, GroupUser selectedUser, ImageView remove, ImageView add) {
        boolean userFound = false;
        switch (contactSelected) {
            case 0: { // remove user
                // Example: tapping a contact that was just added removes it from
                // subscribingProfiles; it is queued for unsubscribing only if its id matches an
                // existing member.
                subscribingProfiles.remove(selectedUser);

                for (Profile e : existingGroupMembers) {
                    if (e != null && e.getId() != null && selectedUser != null && selectedUser.getId() != null &&
                            e.getId().equals(selectedUser.getId())) {
                        // One entry is added for each matching member, compared by id rather than
                        // by equals.
                        unsubscribingProfiles.add(selectedUser);
                    }
                }

                Timber.d("User removed: " + selectedUser.getName());
                selectedUser.setIsInGroup(false);
                remove.setVisibility(View.GONE);
                add.setVisibility(View.VISIBLE);
                break;
            }
            case 1: { // add user
                // Duplicate adds are caught by id, so tapping add on a user who is already pending
                // only updates the icons.
                for (Profile profile : subscribingProfiles) {
                    if (profile != null && profile.getId() != null && selectedUser != null && selectedUser.getId() != null &&
                            profile.getId().equals(selectedUser.getId())) {
                        userFound = true;
                        break;
                    }
                }
                if (!userFound) {
                    // This check uses equals rather than id; a match only cancels a pending
                    // removal and restores the icons, without queueing a subscribe.
                    if (existingGroupMembers.contains(selectedUser)) {
                        Timber.d("User already exists in group");
                        unsubscribingProfiles.remove(selectedUser);
                        remove.setVisibility(View.VISIBLE);
                        add.setVisibility(View.GONE);
                        break;
                    }
                    Timber.d("User added: " + selectedUser.getName());
                    subscribingProfiles.add(selectedUser);
                    selectedUser.setIsInGroup(true);
                }
                // Adding back a user who was pending removal cancels that removal.
                unsubscribingProfiles.remove(selectedUser);
                remove.setVisibility(View.VISIBLE);
                add.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Determine whether the 'Save' menu option should be shown
     */
    private void showOrHideSaveButton() {
        // Example: one pending add and no removals gives canCreateGroup true; removing that add
        // empties both lists and sets it false. The logging is diagnostic only.
        if(subscribingProfiles.size() > 0 || unsubscribingProfiles.size() > 0) {
            for (Profile profile : subscribingProfiles) {
                Timber.d("User subscribed: " + profile.getName());
            }
            for (Profile u : unsubscribingProfiles) {
                Timber.d("User unsubscribed: " + u.getName());
            }

            canCreateGroup = true;
        } else {
            canCreateGroup = false;
        }
    }

    /**
     * Show message when no contacts are available
     */
    private void showNoContactsMessage() {
        Timber.d("Show no contacts message");
        searchContactsEditText.setVisibility(View.GONE);
        noContactsTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Handle selection of the save contact button in the action bar
     */
    private void saveGroupUpdates() {
        Timber.d("Saving: " + subscribingProfiles.size() + " members");

        // This static map is shared with OBEventService; it is cleared and refilled with the
        // subscribing profiles, keyed by id, before the request is sent, whatever the request's
        // outcome.
        Map<String, Profile> activeGroupUsers = OBEventService.ACTIVE_GROUP_PROFILES;

        // Arrays are sized from the pending lists, so 3 adds and 1 removal give lengths 3 and 1.
        User[] subscribingUsers = new User[subscribingProfiles.size()];
        User[] unsubscribingUsers = new User[unsubscribingProfiles.size()];
        GroupUsersUpdate groupUsersUpdate = new GroupUsersUpdate();

        activeGroupUsers.clear();

        setSubscribingUsers(subscribingUsers, activeGroupUsers);
        setUnsubscribingUsers(unsubscribingUsers);

        groupUsersUpdate.setSubscribe(subscribingUsers);
        groupUsersUpdate.setUnsubscribe(unsubscribingUsers);

        if (mTelneTecApiManager == null) {
            mTelneTecApiManager = TelneTec.getApiClient();
        }

        // Same preference key as in getGroupContacts; null if no group id was stored.
        String groupId = mSharedPrefs.getString("activeGroupId", null);
        showProgressDialog("Inviting users. Please wait.");
        sendInvite(groupUsersUpdate, groupId);
    }

    /**
     * Set the list of subscribing users & update list of active users
     */
    private void setSubscribingUsers(User[] subscribingUsers, Map<String, Profile> activeUsers) {
        // i advances only for profiles with an id, so the array fills from index 0 in list order,
        // and a profile without an id goes into neither the array nor the map.
        int i = 0;
        for (Profile profile : subscribingProfiles) {
            String profileId = profile.getId();
            if (profileId != null) {
                User tmpUser = new User();
                tmpUser.setId(profileId);
                tmpUser.setProfile(null);
                subscribingUsers[i++] = tmpUser;
                activeUsers.put(profileId, profile);
            }
        }
    }

    /**
     * Set the list of unsubscribing users
     */
    private void setUnsubscribingUsers(User[] unsubscribingUsers) {
        // Unlike the subscribe side, every profile is copied here, including one whose id is null.
        int i = 0;
        for (Profile profile : unsubscribingProfiles) {
            User tmpUser = new User();
            tmpUser.setId(profile.getId());
            tmpUser.setProfile(null);
            unsubscribingUsers[i++] = tmpUser;
        }
    }

    /**
     * Get list of contacts to add in the current group
     * <p/>
     * After loaded contacts are retrieved, get the group to which we want to
     * add contacts and remove the contacts that already belong to the group,
     * so only contacts not yet in the group are listed.
     */
    private void getGroupContacts() {
        // Second step of the load chain: it runs after contacts are loaded, and the filtering
        // below needs both lists.
        Callback<Response> getGroupCallback = new Callback<Response>() {
            @Override
            public void success(Response response, Response res2) {
                try {
                    GsonConverter converter = new GsonConverter(TelneTec.getGson());
                    // The raw response body is decoded into a Group with the app's Gson instance;
                    // a malformed body throws ConversionException, handled below.
                    Group currentGroup = (Group) converter.fromBody(response.getBody(), Group.class);
                    Map<String, Profile> groupMemberProfileMap = new HashMap<>(currentGroup.getMembers().length);

                    for (Profile profile : currentGroup.getMembers()) {
                        groupMemberProfileMap.put(profile.getId(), profile);
                        existingGroupMembers.add(profile);
                    }

                    // Remove local user from existing group members
                    removeLocalUser(existingGroupMembers);
                    // removeAll relies on Profile equality between contact and member objects,
                    // which come from separate responses.
                    loadedContacts.removeAll(existingGroupMembers);

                    // For restricted groups only contacts in the local user's organisation remain.
                    if (currentGroup.isGroupAccessRestricted()) {
                        removeNonOrgMemberProfiles();
                    }

                    groupUserProfiles = new ArrayList<GroupUser>();

                    // Every remaining contact is wrapped with isInGroup false, since current
                    // members were already removed.
                    addUsersToList(groupUserProfiles, loadedContacts, false);
                    Timber.d("Number profiles added to master list: " + groupUserProfiles.size());

                    displayContacts();

                } catch (ConversionException e) {
                    Timber.e(e, "Error converting contacts response");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_retrieve_contacts), Toast.LENGTH_SHORT).show();
                    showNoContactsMessage();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Timber.e(retrofitError, "Error getting users contacts");
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_retrieve_contacts), Toast.LENGTH_SHORT).show();
                showNoContactsMessage();
            }
        };

        // groupId may be null if the preference is missing; it is passed to the request as is.
        String groupId = mSharedPrefs.getString("activeGroupId", null);
        mTelneTecApiManager.getGroup(TelneTec.getToken(), groupId, getGroupCallback);
    }

    private void removeNonOrgMemberProfiles() {
        // Expects the local user and its profile to exist; only the organisation id is
        // null-checked.
        User localUser = getStateManager().getLocalUser();
        String localUserOrgId = localUser.getProfile().getOrganizationId();

        if (localUserOrgId == null) {

            Timber.w("Trying to remove non-org members when local user *itself* is not in an org");

        } else {

            // Matches are collected first and removed afterwards, so loadedContacts is not
            // modified while it is being iterated.
            List<Profile> nonOrgMembers = new LinkedList<>();
            for (Profile profile : loadedContacts) {
                // equals is called on the local org id, so a contact with a null organisation id
                // counts as outside the org and is removed.
                if (!localUserOrgId.equals(profile.getOrganizationId())) {
                    // Local user and this member are in different orgs. Give this
                    // member the axe.
                    nonOrgMembers.add(profile);
                }
            }

            loadedContacts.removeAll(nonOrgMembers);
        }
    }

    /**
     * Add users to the list of group users being built up
     */
    private void addUsersToList(List<GroupUser> masterList, List<Profile> contacts, boolean existsInGroup) {
        // Each contact's display fields are copied into a new GroupUser, so later state changes
        // such as setIsInGroup apply to these copies, not to the profiles.
        GroupUser groupUser;
        for (Profile profile : contacts) {
            groupUser = new GroupUser();
            groupUser.setId(profile.getId());
            groupUser.setName(profile.getName());
            groupUser.setStatus(profile.getStatus());
            groupUser.setAvatars(profile.getAvatars());
            groupUser.setInitials(profile.getInitials());
            groupUser.setIsInGroup(existsInGroup);
            masterList.add(groupUser);
        }
    }

    /**
     * Remove local user, and entries without an id, from the list of contacts
     */
    private void removeLocalUser(List<Profile> users) {
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<Profile> profileIterator = users.iterator();
        User localUser = getStateManager().getLocalUser();

        while (profileIterator.hasNext()) {
            Profile profile = profileIterator.next();

            // The local user is matched against TelneTec.getUserId_2(), and localUser only has to be
            // non-null. If either is null, the local user stays, while entries that are null or
            // have no id are removed in every case.
            if (profile != null && profile.getId() != null && localUser != null && TelneTec.getUserId_2() != null) {
                if (profile.getId().equals(TelneTec.getUserId_2())) {
                    profileIterator.remove();
                }
            }
            else if (profile == null || profile.getId() == null) {
                profileIterator.remove();
            }

        }
    }

    /*
     * Invite a list of users to the current group
     */

    // Callback for postInvites API call
    private Callback<Response> inviteCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            Timber.d("Posted users to group");
            // Resetting canCreateGroup hides Save if the menu is rebuilt before the activity
            // closes.
            canCreateGroup = false;
            dismissProgressDialog();

            Intent returnIntent = new Intent();
            // The empty intent carries no data; the caller sees only RESULT_OK.
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public void failure(RetrofitError error) {
            // On failure the pending lists are kept, so the user can press Save again.
            dismissProgressDialog();
            Timber.e(error, "Failed to post users to group");
            Toast.makeText(getApplicationContext(), "Unable to save group changes. Please try again.", Toast.LENGTH_SHORT).show();
        }
    };

    private void sendInvite(GroupUsersUpdate groupUsersUpdate, String groupId) {

        AddRemoveContacts groupInvites = new AddRemoveContacts();
        // Only subscribing users are sent; the loop copies each user's id, in array order, into
        // the request body.
        User[] invitedUsers = groupUsersUpdate.getSubscribe();
        String[] invitedUserIds = new String[invitedUsers.length];

        int i = 0;
        for (User user:invitedUsers) {
            invitedUserIds[i++] = user.getId();
        }

        groupInvites.setUserIds(invitedUserIds);

        // The event is recorded before the request, so it is logged even if the post fails.
        analytics.trackGroupEvent("Group Invite Sent", "Tick", groupId);
        hideSoftKeyboard();
        mTelneTecApiManager.postInvites(TelneTec.getToken(), groupId, groupInvites, inviteCallback);
    }

    /**
     * Hide the soft keyboard
     */
    private void hideSoftKeyboard() {

        // Without a focused view that holds a window token there is nothing to hide, so the call
        // is skipped.
        View view = getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Allows the data in this activity to be updated. Forwarded to the corresponding adapter
     */
    public interface DataChangeListener {
        /**
         * Implemented in afterViewsLoaded by a lambda that replaces groupUserProfiles with the
         * given list.
         */
        void setUpdatedDataList(List<GroupUser> updatedDataList);
    }
}
