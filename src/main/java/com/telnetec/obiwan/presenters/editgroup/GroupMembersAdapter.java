/*
 * Shows a group's members in two sections, leaders and other members, and lets the user promote,
 * demote, remove and search them. The constructor splits the group's members by leader id into
 * base lists. Each section gets a filtered list that either is the base list itself or holds
 * search results. Promotions and demotions change only local lists and queue ids until
 * onSaveButtonClick sends promotions and then demotions to the server and closes the activity.
 * Removals are sent at once and undone locally if the request fails. Every change ends in
 * refreshAdapter, which sorts the shown lists by name and redraws.
 */
package com.telnetec.obiwan.presenters.editgroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.widget.Button;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.GroupOwners;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.interactors.editgroup.GroupLeadersAPIManager;
import com.telnetec.obiwan.presenters.editgroup.GroupMembersSection.GroupMembersType;
import com.telnetec.obiwan.presenters.groups.GroupsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Acts as the DataChangeListener of both sections, so taps inside either section call back into
 * changeMemberStatus and removeMember.
 */
public class GroupMembersAdapter extends SectionedRecyclerViewAdapter implements GroupMembersSection.DataChangeListener {

    private Context context;
    private FragmentActionBarChangesListener fragmentActionBarChangesListener;
    private Group currentGroup;

    //Elements passed to search adapter
    private List<Profile> leaders = new Vector<>();
    private List<Profile> otherMembers = new Vector<>();
    /**
     * Lists the sections display. Outside a search they are the same objects as leaders and
     * otherMembers, so an edit through either name shows in both.
     */
    private List<Profile> filteredLeaders;
    private List<Profile> filteredOtherMembers;

    /**
     * Ids of the current leaders and non-leaders as edited on this screen, kept alongside the
     * profile lists and used to tell whether the signed-in user is a leader.
     */
    private List<String> leaderIdsArray = new ArrayList<>();
    private List<String> otherMembersIdsArray = new ArrayList<>();

    //Pending promotions and demotions, sent on save
    private List<String> processedLeaderIdsArray = new ArrayList<>();
    /**
     * An id sits in at most one of these two pending lists, since queuing it in one removes it
     * from the other.
     */
    private List<String> processedOtherMembersIdsArray = new ArrayList<>();

    private GroupLeadersAPIManager apiManager;
    private ProgressDialog progressDialog;

    private GroupMembersSection leadersSection;
    private GroupMembersSection otherMembersSection;

    public GroupMembersAdapter(Context context, Group currentGroup) {
        super();
        this.context = context;
        this.currentGroup = currentGroup;

        createSectionsFromLeadersAndMembers(currentGroup);
        //Initialize the api manager
        apiManager = new GroupLeadersAPIManager();
        // Created once and reused for every save. It is not cancelable, so it stays up until a
        // save callback dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Please wait...");
        progressDialog.setMessage("loading...");
        progressDialog.setCancelable(false);
    }

    /**
     * Must be set before the user can change a member's status or remove themselves, since those
     * paths call the listener without a null check.
     */
    public void setFragmentActionBarChangesListener(FragmentActionBarChangesListener fragmentActionBarChangesListener) {
        this.fragmentActionBarChangesListener = fragmentActionBarChangesListener;
    }

    private void createSectionsFromLeadersAndMembers(Group currentGroup) {
        //Add each item into the respective array list
        List<Profile> allMembers = new ArrayList<>();
        List<String> leadersIds = new ArrayList<>();

        // With no leader ids, leaderIdsArray stays the empty list it was initialised with and
        // every member lands in otherMembers.
        if (currentGroup.getLeaderIds() != null) {
            Collections.addAll(leadersIds, currentGroup.getLeaderIds());
            leaderIdsArray = leadersIds;
        }
        if (currentGroup.getMembers() != null) {
            Collections.addAll(allMembers, currentGroup.getMembers());
        }

        for (int i = 0; i < allMembers.size(); i++) {
            Profile currentMember = allMembers.get(i);
            // A member is a leader only if its id matches one of the group's leader ids; a leader
            // id with no matching member adds no profile.
            if (leadersIds.contains(allMembers.get(i).getId())) {
                //Add the leader profile into the leaders array
                leaders.add(currentMember);
            } else {
                //Add the member into the other members array
                otherMembers.add(currentMember);
                otherMembersIdsArray.add(currentMember.getId());
            }
        }

        // The filtered lists start as the very same objects as the base lists, not copies.
        filteredLeaders = leaders;
        filteredOtherMembers = otherMembers;

        //Create the sections
        leadersSection = new GroupMembersSection(GroupMembersType.LEADERS, filteredLeaders);
        otherMembersSection = new GroupMembersSection(GroupMembersType.OTHER_MEMBERS, filteredOtherMembers);

        // Both sections get the same flag: whether the signed-in user's id is among the leader ids
        // at creation.
        leadersSection.setIsCurrentUserLeader(leaderIdsArray.contains("" + TelneTec.getUserId_2()));
        otherMembersSection.setIsCurrentUserLeader(leaderIdsArray.contains("" + TelneTec.getUserId_2()));

        //Add sections to adapter
        attachSectionToAdapter(leadersSection);
        attachSectionToAdapter(otherMembersSection);

        //Set the datachange listener on the section
        leadersSection.setListener(this);
        otherMembersSection.setListener(this);
    }

    private void attachSectionToAdapter(GroupMembersSection section) {
        addSection(section);
    }

    @Override
    public void changeMemberStatus(final GroupMembersType memberType, final Profile profile) {
        // Only a leader giving up their own leadership is asked to confirm. The change waits for
        // the positive button, and dismissing leaves every list untouched.
        if (TelneTec.getUserId_2().equalsIgnoreCase(profile.getId()) && memberType == GroupMembersType.LEADERS) {
            //Ask user
            showDialog(context, context.getString(R.string.edit_leaders_confirm_title),
                    context.getString(R.string.edit_leaders_confirm_message),
                    context.getString(R.string.edit_leaders_confirm_demote),
                    context.getString(R.string.edit_leaders_dismiss),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (memberType) {
                                case OTHER_MEMBERS:
                                    setProfileToLeaders(profile);
                                    filterLeaderIds(profile);
                                    break;
                                case LEADERS:
                                    setProfileToOtherMembers(profile);
                                    filterOtherMemberIds(profile);
                                    break;
                            }
                            fragmentActionBarChangesListener.setSaveButtonEnabled(true);
                            refreshAdapter();
                        }
                    });
        } else {
            // Moves the profile between lists and queues its id as a promotion or demotion;
            // nothing reaches the server until save.
            switch (memberType) {
                case OTHER_MEMBERS:
                    setProfileToLeaders(profile);
                    filterLeaderIds(profile);
                    break;
                case LEADERS:
                    setProfileToOtherMembers(profile);
                    filterOtherMemberIds(profile);
                    break;
            }

            //A change has been made -> tell the fragment to enable the save button
            fragmentActionBarChangesListener.setSaveButtonEnabled(true);
            refreshAdapter();
        }
    }

    /**
     * The contains checks stop duplicates when the filtered and base lists are the same object,
     * where the first add already puts the profile in both.
     */
    private void setProfileToOtherMembers(Profile profile) {
        if (!filteredOtherMembers.contains(profile))
            filteredOtherMembers.add(profile);

        if (!otherMembers.contains(profile))
            otherMembers.add(profile);

        filteredLeaders.remove(profile);
        leaders.remove(profile);

        if (!otherMembersIdsArray.contains("" + profile.getId()))
            otherMembersIdsArray.add("" + profile.getId());

        leaderIdsArray.remove("" + profile.getId());
    }

    public void refreshAdapter() {
        // While the filtered lists alias the base lists, this also sorts the base lists.
        Collections.sort(filteredLeaders, new ProfileNameComparator());
        Collections.sort(filteredOtherMembers, new ProfileNameComparator());
        notifyDataSetChanged();
    }

    //Search operations
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Matching is a case-insensitive substring test on the trimmed text; for example "  Ann "
     * becomes "ann" and matches "Joanna". Each search builds new Vectors, so the filtered lists
     * stop aliasing the base lists until the text is cleared or the search view is hidden.
     */
    public void afterTextChanged(Editable s) {
        String searchString = s.toString().trim().toLowerCase();
        if (searchString.length() > 0) {
            //User has entered a search string
            filteredLeaders = new Vector<>();
            for (Profile leader : leaders) {
                if (leader.getName().toLowerCase().contains(searchString))
                    filteredLeaders.add(leader);
            }
            leadersSection.setFilteredList(filteredLeaders);

            filteredOtherMembers = new Vector<>();
            for (Profile otherMember : otherMembers) {
                if (otherMember.getName().toLowerCase().contains(searchString))
                    filteredOtherMembers.add(otherMember);
            }
            otherMembersSection.setFilteredList(filteredOtherMembers);
        } else {
            //Search string is empty -> show default items
            filteredLeaders = leaders;
            filteredOtherMembers = otherMembers;
            leadersSection.setFilteredList(filteredLeaders);
            otherMembersSection.setFilteredList(filteredOtherMembers);
        }
        refreshAdapter();
    }

    public void onSearchButtonClick() {
    }

    public void searchViewShown() {
        refreshAdapter();
    }

    /**
     * Same reset as an empty search string, so hiding the search always returns both sections to
     * the full lists.
     */
    public void searchViewHidden() {
        //Revert back to orignal data
        filteredLeaders = leaders;
        filteredOtherMembers = otherMembers;

        leadersSection.setFilteredList(filteredLeaders);
        otherMembersSection.setFilteredList(filteredOtherMembers);
        refreshAdapter();
    }

    public class ProfileNameComparator implements Comparator<Profile> {
        @Override
        public int compare(Profile lhs, Profile rhs) {
            // String.compareTo is case-sensitive, so uppercase names come first: "Zed" sorts
            // before "amy".
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * The profile leaves the local lists before the request is sent, so its row disappears at
     * once. removeMemberFailed puts it back if the server refuses.
     */
    private void removeMemberFromGroup(final GroupMembersType memberType, final Profile profile) {
        switch (memberType) {
            case OTHER_MEMBERS:
                otherMembers.remove(profile);
                filteredOtherMembers.remove(profile);
                break;
            case LEADERS:
                filteredLeaders.remove(profile);
                leaders.remove(profile);
                break;
        }
        refreshAdapter();

        apiManager.removeGroupMember(TelneTec.getToken(), currentGroup.getId(), profile, memberType, new GroupLeadersAPIManager.GroupLeadersAPICallbacks() {
            @Override
            public void removeMemberSuccess(retrofit.client.Response response, retrofit.client.Response res, GroupMembersType memberType, Profile profile) {
                // When the signed-in user removes themselves, the code clears the stored active
                // group id, stops the event service, drops the cached group list and closes the
                // screen.
                if (profile.getId().equals("" + TelneTec.getUserId_2())) {
                    //Current user removed from group -> stop the service, clear the cached groups and close the activity
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    prefs.edit().putString("activeGroupId", null).apply();

                    Timber.d("AND-2224 stopping service because user was booted from group");
                    ServiceUtil.stopService(context, OBEventService.class);
                    GroupsFragment.loadedGroups = null;
                    fragmentActionBarChangesListener.finishActivity();
                }
                // The id lists change only once the server confirms, unlike the profile lists,
                // which were updated before the request.
                switch (memberType) {
                    case OTHER_MEMBERS:
                        otherMembersIdsArray.remove("" + profile.getId());
                        break;
                    case LEADERS:
                        leaderIdsArray.remove("" + profile.getId());
                        break;
                }
                refreshAdapter();
            }

            @Override
            public void removeMemberFailed(RetrofitError retrofitError, Profile profile, GroupMembersType memberType) {
                // Re-adds with contains checks so the profile is not duplicated when filtered and
                // base lists are the same object. refreshAdapter then sorts it back into place.
                switch (memberType) {
                    case OTHER_MEMBERS:
                        if (!filteredOtherMembers.contains(profile))
                            filteredOtherMembers.add(profile);

                        if (!otherMembers.contains(profile))
                            otherMembers.add(profile);

                        break;
                    case LEADERS:
                        if (!filteredLeaders.contains(profile))
                            filteredLeaders.add(profile);

                        if (!leaders.contains(profile))
                            leaders.add(profile);

                        break;
                }
                refreshAdapter();
            }
        });
    }

    @Override
    public void removeMember(final GroupMembersType memberType, final Profile profile) {
        // Removing oneself needs confirmation whichever section the profile is in. Removing anyone
        // else is sent immediately.
        if (profile.getId().equalsIgnoreCase(TelneTec.getUserId_2())) {
            //Ask user
            showDialog(context, context.getString(R.string.edit_leaders_confirm_title),
                    context.getString(R.string.edit_leaders_confirm_message),
                    context.getString(R.string.edit_leaders_confirm_remove),
                    context.getString(R.string.edit_leaders_dismiss),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeMemberFromGroup(memberType, profile);
                        }
                    });
        } else {
            //Remove the member
            removeMemberFromGroup(memberType, profile);
        }
    }

    /**
     * Promotions go first, and demotions are sent from the promotion success callback, so the two
     * requests never overlap. Example: after promoting A and demoting B, the first call sends [A],
     * processNonLeaders then sends [B], and the activity finishes. Each pending list is cleared
     * only when its own request succeeds, so a retry resends only what has not yet gone through.
     */
    public void onSaveButtonClick() {
        progressDialog.show();
        //Get the leader ids and non leader ids arrays and update respectively
        if (processedLeaderIdsArray.size() > 0) {
            GroupOwners groupOwners = new GroupOwners();
            groupOwners.setUser_ids(processedLeaderIdsArray.toArray(new String[processedLeaderIdsArray.size()]));

            apiManager.promoteGroupLeader(TelneTec.getToken(), currentGroup.getId(), groupOwners, new GroupLeadersAPIManager.GroupLeadersAPICallbacks() {
                @Override
                public void success(Response response, retrofit.client.Response res, GroupMembersType memberType) {
                    OBLog.d(getClass(), response.toString());
                    processedLeaderIdsArray.clear();
                    if (processedOtherMembersIdsArray.size() > 0) {
                        processNonLeaders();
                    } else {
                        progressDialog.dismiss();
                        // Updates the sections' leader flag from the locally edited ids before
                        // closing. The context must be an Activity for this cast to succeed.
                        leadersSection.setIsCurrentUserLeader(leaderIdsArray.contains("" + TelneTec.getUserId_2()));
                        otherMembersSection.setIsCurrentUserLeader(leaderIdsArray.contains("" + TelneTec.getUserId_2()));
                        ((Activity) context).finish();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    retrofitError.printStackTrace();
                    progressDialog.dismiss();
                    //Group update failed with error
                    showEditGroupFailureDialog(context,
                            context.getString(R.string.edit_leaders_failed_title),
                            context.getString(R.string.edit_leaders_failed_message),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onSaveButtonClick();
                                }
                            });
                }
            });
        } else if (processedOtherMembersIdsArray.size() > 0) {
            processNonLeaders();
        }//Nothing to process
        else {
            // With nothing queued the progress dialog just closes and the screen stays open.
            progressDialog.dismiss();
        }
    }

    /**
     * Sends all queued demotions as one GroupOwners payload. It is reached either directly from
     * save or after promotions have succeeded.
     */
    private void processNonLeaders() {
        GroupOwners groupOwners = new GroupOwners();
        groupOwners.setUser_ids(processedOtherMembersIdsArray.toArray(new String[processedOtherMembersIdsArray.size()]));

        apiManager.demoteGroupLeader(TelneTec.getToken(), currentGroup.getId(), groupOwners, new GroupLeadersAPIManager.GroupLeadersAPICallbacks() {
            @Override
            public void success(Response response, retrofit.client.Response res, GroupMembersType memberType) {
                OBLog.d(getClass(), response.toString());
                //Success
                processedOtherMembersIdsArray.clear();
                progressDialog.dismiss();
                leadersSection.setIsCurrentUserLeader(leaderIdsArray.contains("" + TelneTec.getUserId_2()));
                otherMembersSection.setIsCurrentUserLeader(leaderIdsArray.contains("" + TelneTec.getUserId_2()));
                ((Activity) context).finish();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
                progressDialog.dismiss();
                //Group update failed with error
                showEditGroupFailureDialog(context,
                        context.getString(R.string.edit_leaders_failed_title),
                        context.getString(R.string.edit_leaders_failed_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onSaveButtonClick();
                            }
                        });
            }
        });
    }

    /**
     * Mirrors setProfileToOtherMembers: the profile moves from the other-members lists to the
     * leaders lists, and its id moves between the id lists. The contains checks guard against
     * duplicates when lists are aliased.
     */
    private void setProfileToLeaders(Profile profile) {
        if (!filteredLeaders.contains(profile))
            filteredLeaders.add(profile);

        if (!leaders.contains(profile))
            leaders.add(profile);

        filteredOtherMembers.remove(profile);
        otherMembers.remove(profile);

        if (!leaderIdsArray.contains("" + profile.getId()))
            leaderIdsArray.add("" + profile.getId());

        otherMembersIdsArray.remove("" + profile.getId());
    }

    /**
     * Queues a promotion and cancels any pending demotion for the same id, so promoting and then
     * demoting a user leaves only the demotion queued.
     */
    private void filterLeaderIds(Profile profile) {
        if (!processedLeaderIdsArray.contains("" + profile.getId()))
            processedLeaderIdsArray.add("" + profile.getId());
        processedOtherMembersIdsArray.remove("" + profile.getId());
    }

    /**
     * Counterpart of filterLeaderIds: queues a demotion and drops any pending promotion for the
     * same id.
     */
    private void filterOtherMemberIds(Profile profile) {
        if (!processedOtherMembersIdsArray.contains("" + profile.getId()))
            processedOtherMembersIdsArray.add("" + profile.getId());
        processedLeaderIdsArray.remove("" + profile.getId());
    }

    /**
     * Try again reruns the whole save. Cancel only closes the dialog and leaves the pending lists
     * as they are, so a later save can send them.
     */
    private void showEditGroupFailureDialog(Context context, String errorTitle, String errorMessage,
                                            DialogInterface.OnClickListener tryAgainPositiveListener) {
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(context, R.style.AlertDialogStyle);

        builder.setTitle(errorTitle);
        builder.setMessage(errorMessage);

        builder.setPositiveButton(R.string.edit_leaders_failed_try_again, tryAgainPositiveListener);
        builder.setNegativeButton(R.string.edit_leaders_failed_cancel, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Used for self-demotion and self-removal confirmations; the listener runs only on the
     * positive button, and the negative button has no listener, so it just closes the dialog.
     */
    private void showDialog(Context context, String errorTitle, String errorMessage, String positiveBtnText, String negativeBtnText,
                            DialogInterface.OnClickListener demoteListener) {
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(context, R.style.AlertDialogStyle);

        builder.setTitle(errorTitle);
        builder.setMessage(errorMessage);

        builder.setPositiveButton(positiveBtnText, demoteListener);
        builder.setNegativeButton(negativeBtnText, null);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

        // AlertDialog buttons exist only after the dialog is shown, so their text colours are set
        // after show().
        Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(context.getResources().getColor(R.color.dialog_negative_button_text));

        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(context.getResources().getColor(R.color.dialog_positive_button_text));
    }
}
