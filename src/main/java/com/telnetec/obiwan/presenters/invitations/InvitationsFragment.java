/*
 * Fetches the user's pending group invitations from the API, collapses them to one row per group
 * and shows them in a list, keeping the invitations badge in MainActivity in step with the row
 * count. getInvitations runs once after the views are bound and again whenever the local
 * "evt-group-invite-refresh" broadcast arrives; the swipe listener runs its own fetch. Every
 * successful response goes through getMapMemosPerGroup and then getSortedMemoMap, and the
 * condensed result replaces mPendingInvitations. loadInvitations then builds a new adapter from
 * that list, and updateNotificationCounter pushes its size to MainActivity. onPause saves the
 * current counter to shared preferences under "obUserMemoCount" and removes the broadcast
 * receiver.
 */
package com.telnetec.obiwan.presenters.invitations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Memo;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.core.UserMemos;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.MsgUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.routers.TelneTecFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.fragment_invitation_list)
public class InvitationsFragment extends TelneTecFragment implements InvitationsAdapter.NoMoreMemosListener
{
    //region Instance Variables
    //-----------------------------------------------------------------------------------------------------------------

    private List<Memo> mPendingInvitations;
    /**
     * Replaced by a new adapter on every loadInvitations call rather than updated in place.
     */
    private InvitationsAdapter mInvitationAdapter;

    /**
     * A new receiver is created in each onResume, so the one unregistered in onPause is always the
     * most recent.
     */
    private GroupInviteEventReceiver mEventReceiver;

    @ViewById(R.id.frag_invite_list)
    protected ListView mInvitationList;

    @ViewById(R.id.invitation_no_invites_txt)
    protected TextView mNoInvitesText;

    @ViewById(R.id.invitations_swiperefresh_relative_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Inject
    protected PttDeviceSwitcher pttDeviceSwitcher;
    /**
     * Static, so every instance of this fragment shares it; reassigned from getLocalUser on each
     * onResume.
     */
    private static User mUser;
//-----------------------------------------------------------------------------------------------------------------
    //endregion
//region Public Functions
    //-----------------------------------------------------------------------------------------------------------------
    public static Map<String, List<Memo>> getMapMemosPerGroup(List<Memo> pendingInvitations)
    {
        // Buckets memos by payload group id while keeping arrival order inside each bucket, e.g.
        // A(g1), B(g2), C(g1) gives {g1:[A,C], g2:[B]}. The map is a HashMap, so the order of
        // groups is not defined.
        Map<String, List<Memo>> memosMapForGroupList = new HashMap<>();
        List<Memo> tempMemoList;

        for(Memo memo : pendingInvitations)
        {
            // HashMap accepts a null key, so memos whose group id is null all share one bucket.
            tempMemoList = memosMapForGroupList.get(memo.getPayload().getGroupId());

            if(tempMemoList == null)
            {
                tempMemoList = new ArrayList<>();
            }

            tempMemoList.add(memo);

            // Putting the same list again is harmless; it only stores the list the first time a
            // group is seen.
            memosMapForGroupList.put(memo.getPayload().getGroupId(), tempMemoList);
        }
        return memosMapForGroupList;
    }

    /**
     * Returns one memo per group, changing invitor and group names on the memo objects themselves
     * rather than on copies. The output follows the map's iteration order, so group order is not
     * defined.
     */
    public static List<Memo> getSortedMemoMap(Map<String, List<Memo>> memoMap)
    {
        // A 30-character group name becomes its first 22 characters plus "...", 25 characters in
        // all.
        int maxGroupNameCharLimit = 22;
        List<Memo> memoListForGroup;
        List<Memo> condensedMemoList = new ArrayList<>();
        Memo updatedMemo;

        //List of memos grouped by ID

        Set<Map.Entry<String, List<Memo>>> memosMapForGroupSet = memoMap.entrySet();
        for (Iterator<Map.Entry<String, List<Memo>>> it = memosMapForGroupSet.iterator(); it.hasNext(); )
        {
            Map.Entry<String, List<Memo>> mapEntry = it.next();
            //We have a list of memos for each group
            memoListForGroup = mapEntry.getValue();

            String shortenedGroupName;
            String shortenedInvitorName;

            // Each list built by getMapMemosPerGroup holds at least one memo, so get(0) in the
            // branches below always has an element.
            if(memoListForGroup.size() > 1)
            {
                //Sort the memos of this group
                Collections.sort(memoListForGroup);
                // Sorting first decides which memo sits at index 0. That memo becomes the row, and
                // supplies the first name if it has an invitor name, when no contact sent an
                // invitation.
                updatedMemo = getUpdatedMemo(memoListForGroup);
            }
            //Only 1 already
            else if(memoListForGroup.get(0) != null && memoListForGroup.get(0).getPayload() != null && memoListForGroup.get(0).getPayload().getInvitor() != null && memoListForGroup.get(0).getPayload().getInvitor().getName() != null)
            {
                //Get the memo to get payload
                updatedMemo = memoListForGroup.get(0);
                //Get invitor name
                shortenedInvitorName = memoListForGroup.get(0).getPayload().getInvitor().getName();

                //Checking the length of the invitor name and shrinking accordingly
                if(shortenedInvitorName.length() > maxGroupNameCharLimit)
                {
                    // A 30-character invitor name becomes 22 characters plus "...\n", so the
                    // stored name ends with a line break.
                    shortenedInvitorName = shortenedInvitorName.substring(0, maxGroupNameCharLimit);
                    shortenedInvitorName = shortenedInvitorName + "...\n";

                    //setting new shortened name
                    updatedMemo.getPayload().getInvitor().setName(shortenedInvitorName);
                }
            }
            //No invitors, no need to update and shorten invitor name
            else
            {
                updatedMemo = memoListForGroup.get(0);
            }

            // Group name cropping applies to whichever memo was chosen above, in all three
            // branches.
            shortenedGroupName = updatedMemo.getPayload().getGroup().getName();
            //Checking the length of the group name and shrinking accordingly
            if(shortenedGroupName.length() > maxGroupNameCharLimit)
            {
                shortenedGroupName = shortenedGroupName.substring(0, maxGroupNameCharLimit);
                shortenedGroupName = shortenedGroupName + "...";

                updatedMemo.getPayload().getGroup().setName(shortenedGroupName);
            }
            // Exactly one memo per map entry is added, so the result size equals the number of
            // distinct group ids.
            condensedMemoList.add(updatedMemo);
        }
        return condensedMemoList;
    }
    //-----------------------------------------------------------------------------------------------------------------
    //endregion
    //region Private Functions
    //-----------------------------------------------------------------------------------------------------------------

    //Check for contact memo first
    private static Memo getUpdatedMemo(List<Memo> memoList)
    {
        // Prefers the first memo whose invitor is a contact as the group's row; otherwise the
        // first memo after sorting is used. Its invitor name is overwritten with the combined
        // string, unless that first memo has no invitor name, which then stays untouched.
        Memo foundContactsMemo = getMyContactsMemo(memoList);
        String invitorName;

        // A contact's memo takes priority even when it did not sort first; it keeps its place in
        // the list and only its invitor name changes.
        if(foundContactsMemo != null)
        {
            invitorName = foundContactsMemo.getPayload().getInvitor().getName();

            String completeName = buildInvitorNameString(invitorName, memoList);
            foundContactsMemo.getPayload().getInvitor().setName(completeName);
        }
        else if(memoList.get(0).getPayload().getInvitor() != null && memoList.get(0).getPayload().getInvitor().getName() != null)
        {
            //Get current 'core' memo
            invitorName = memoList.get(0).getPayload().getInvitor().getName();

            //Build the invitor name string
            String completeName = buildInvitorNameString(invitorName, memoList);
            //Set invitor name accordingly
            memoList.get(0).getPayload().getInvitor().setName(completeName);

            // The first memo after sorting stands for the group when no invitor is a contact.
            foundContactsMemo = memoList.get(0);
        }
        //No invitor, no need to build the invitor name string
        else
        {
            foundContactsMemo = memoList.get(0);
        }

        return foundContactsMemo;
    }

    //Returns null if not found
    private static Memo getMyContactsMemo(List<Memo> memoList)
    {
        //No memos?
        if(memoList != null)
        {
            // Returns the first contact in list order, so the sort in getSortedMemoMap decides
            // which contact wins when several exist; memos with a null payload or invitor are
            // skipped.
            for(Memo memo : memoList)
            {
                if(memo.getPayload() != null && memo.getPayload().getInvitor() != null)
                {
                    //Check whether the invitor is a contact
                    if(memo.getPayload().getInvitor().isContact())
                    {
                        return memo;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only called with lists of two or more memos. With exactly two, the other memo's invitor
     * name is added: the first memo's when the named invitor is the contact of the second, else
     * the second memo's. With more, or when that other memo has no invitor name, only a count is
     * added, e.g. "Ann and 3 others" for four memos.
     */
    private static String buildInvitorNameString(String invitorName, List<Memo> memoList)
    {
        // Same 22-character limit as the group name, applied to the primary invitor only.
        int maxInvitorNameLimit = 22;
        //Crop invitor name if needed

        if(invitorName.length() > maxInvitorNameLimit)
        {
            invitorName = invitorName.substring(0, maxInvitorNameLimit);
            // The cropped form ends in "...\n\r", so any text appended after it starts on a new
            // line.
            invitorName = invitorName + "...\n\r";
        }

        String returnedInvitorName;
        // getUpdatedMemo names the first contact's memo, so the other memo is not always the second.
        Memo otherMemo = memoList.get(getMyContactsMemo(memoList) == memoList.get(1) ? 0 : 1);

        if(memoList.size() == 2 && otherMemo.getPayload().getInvitor() != null && otherMemo.getPayload().getInvitor().getName() != null)
        {
            String nameSubstring = otherMemo.getPayload().getInvitor().getName();

            // The limit for the second name is 22 minus 4 = 18, leaving room for "and ". A
            // 25-character name becomes 18 characters plus "...\n\r" and is joined with "\nand ",
            // so it starts a new line.
            if(nameSubstring.length() > (maxInvitorNameLimit - "and ".length()))
            {
                nameSubstring = nameSubstring.substring(0, maxInvitorNameLimit - "and ".length());
                nameSubstring = nameSubstring + "...\n\r";

                returnedInvitorName = invitorName + "\nand " + nameSubstring;
            }
            else
            {
                returnedInvitorName = invitorName + " and " + nameSubstring;
            }
        }
        else
        {
            // Also reached with exactly two memos when the other memo has no invitor name; "Ann"
            // then becomes "Ann and 1 others".
            returnedInvitorName = invitorName + " and " + (memoList.size()-1) + " others";
        }

        return returnedInvitorName;
    }
    //-----------------------------------------------------------------------------------------------------------------
    //endregion
//region Android Lifecycle
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered on every resume and removed in onPause, so refresh broadcasts are only
        // handled while the fragment is in the foreground.
        mEventReceiver = new GroupInviteEventReceiver();

        LocalBroadcastManager.getInstance(this.getActivity())
                .registerReceiver(mEventReceiver, new IntentFilter("evt-group-invite-refresh"));

        // Refreshed on each resume so the static field reflects the user who is currently logged
        // in.
        mUser = getLocalUser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the badge item is not shown.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_invitation_list, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The application context must be the TelneTec application. pttDeviceSwitcher is set here,
        // before any adapter is built.
        super.onAttach(activity);
        ((TelneTec) activity.getApplicationContext()).getApplicationComponent().inject(this);
    }

    @AfterViews
    public void afterViewsLoaded()
    {
        // Runs once the views are bound; the first fetch starts before the swipe listener is
        // attached.
        setTitle(getString(R.string.invitations_title));
        setSubtitle(null);

        getInvitations();

        mSwipeRefreshLayout.setOnRefreshListener(swipeRefreshListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        SharedPreferences.Editor editor = prefs.edit();

        // The host must be a MainActivity, otherwise this cast throws.
        MainActivity mainActivity = (MainActivity) getActivity();

        // The counter saved here is whatever was last written by updateNotificationCounter, i.e.
        // the number of grouped rows.
        int count = mainActivity.getNotificationMapCounter(getString(R.string.side_menu_invitations));
        editor.putInt("obUserMemoCount", count);
        editor.apply();

        try
        {
            // The try/catch turns a failed unregister, for example a receiver that was never
            // registered, into a log line instead of a crash.
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mEventReceiver);
        }
        catch(Exception e)
        {
            OBLog.e(InvitationsFragment.class, "Receiver was not registered");
        }
    }
//-----------------------------------------------------------------------------------------------------------------
    //endregion
    //region Private Methods
    //-----------------------------------------------------------------------------------------------------------------

    private void getInvitations()
    {
        Callback<UserMemos> callback = new Callback<UserMemos>()
        {
            @Override
            public void success(UserMemos userMemos, Response response)
            {
                OBLog.d(InvitationsFragment.class, "Memos status returned: " + response.getStatus());

                // A null body or memo array leaves mPendingInvitations and the list unchanged;
                // only the spinner, badge and dialog are updated.
                if(userMemos != null && userMemos.getMemos() != null)
                {
                    Memo[] memos = userMemos.getMemos();

                    // Arrays.asList gives a fixed-size list backed by the array; it is replaced by
                    // the condensed list before the adapter sees it.
                    mPendingInvitations = Arrays.asList(memos);

                    if(memos.length > 0)
                    {
                        // Hides the empty-state text before the list is filled.
                        InvitationsFragment.this.showNoNewMemosText(false);

                        //Update list, minimizing multiple invitations to the same group
                        Map<String, List<Memo>> mapMemosPerGroup = getMapMemosPerGroup(mPendingInvitations);
                        //Sort + minimize multiple invitations to same group
                        List<Memo> updatedMemoList = getSortedMemoMap(mapMemosPerGroup);

                        mPendingInvitations = updatedMemoList;

                        InvitationsFragment.this.loadInvitations();

                    }
                    else
                    {
                        InvitationsFragment.this.showNoNewMemosText(true);
                        // An empty adapter replaces any one still showing earlier invitations.
                        InvitationsFragment.this.loadInvitations();
                    }
                }
                // These steps run for every successful response, including a null body.
                mSwipeRefreshLayout.setRefreshing(false);
                // The badge counts condensed rows, that is groups, not raw memos; none while no
                // list has come yet.
                updateNotificationCounter(mPendingInvitations != null ? mPendingInvitations.size() : 0);
                InvitationsFragment.this.dismissProgressDialog();
            }

            @Override
            public void failure(RetrofitError error)
            {
                // On failure the list and badge keep their previous values; only the spinner and
                // dialog are cleared and an error shown.
                InvitationsFragment.this.dismissProgressDialog();
                mSwipeRefreshLayout.setRefreshing(false);
                OBLog.e(InvitationsFragment.class, "Network error");
                InvitationsFragment.this.showMessage(MsgUtil.MSG.ERR_NETWORK);
            }
        };
        // The spinner is started before the request so a broadcast-triggered fetch shows it as
        // well.
        mSwipeRefreshLayout.setRefreshing(true);

        TelneTecApi apiManager = TelneTec.getApiClient();

        // The progress dialog is only shown while the fragment is attached, since getString needs
        // a context.
        if(isAdded()) showProgressDialog(getString(R.string.progress_fetching_invitations), true);
        // The request is asynchronous; the result arrives in the success or failure callback
        // above.
        apiManager.getUserMemos(TelneTec.getToken(), TelneTec.getUserId_2(), callback);
    }

    private void loadInvitations()
    {
        // Null until the first successful response, in which case nothing is shown.
        if(mPendingInvitations != null)
        {
            // Gets the condensed list, this fragment as its no-more-memos listener, and the
            // injected pttDeviceSwitcher, which must already be set by onAttach.
            mInvitationAdapter = new InvitationsAdapter(this.getActivity(), 0, mPendingInvitations, this, pttDeviceSwitcher);
            mInvitationList.setAdapter(mInvitationAdapter);
            mInvitationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Row clicks only write a log line; any row action is inside the adapter.
                    OBLog.d(InvitationsFragment.class, "Add logic here...");
                }
            });
        }
    }

    //Pull to refresh reloads the invitations
    SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // Mirrors getInvitations, but also guards against a detached fragment and catches
            // exceptions from processing the response.
            final Callback<UserMemos> refreshCallback = new Callback<UserMemos>()
            {
                @Override
                public void success(UserMemos userMemos, Response response)
                {
                    // Responses that arrive after the fragment is detached are dropped entirely,
                    // including the spinner reset.
                    if(isAdded())
                    {
                        try
                        {
                            OBLog.d(InvitationsFragment.class, "Memos before refresh: " + (mPendingInvitations != null ? mPendingInvitations.size() : 0));
                            // A fresh mutable list is built from the raw response before it is
                            // condensed.
                            mPendingInvitations = new ArrayList<>();

                            //Adding the returned memos to the list
                            ArrayList<Memo> tmp = new ArrayList<>(Arrays.asList(userMemos.getMemos()));

                            mPendingInvitations.addAll(tmp);

                            if(mInvitationAdapter != null)
                            {
                                // Notifies the adapter that currently exists; loadInvitations
                                // below replaces it with one built on the condensed list.
                                mInvitationAdapter.notifyDataSetChanged();
                            }

                            OBLog.d(InvitationsFragment.class, "Pull to refresh success");
                            //Show or hide the no invitations text depending on the list size
                            if(mPendingInvitations.size() > 0)
                            {
                                // The empty-state text follows the raw memo count, which is zero
                                // exactly when the condensed count is zero.
                                showNoNewMemosText(false);
                            }
                            else if(mPendingInvitations.size() == 0)
                            {
                                showNoNewMemosText(true);
                            }

                            //Mapping memos to the group
                            Map<String, List<Memo>> mapMemosPerGroup = getMapMemosPerGroup(mPendingInvitations);

                            //Get updated merged Memos
                            List<Memo> updatedMemoList = getSortedMemoMap(mapMemosPerGroup);

                            // From here on mPendingInvitations holds one memo per group, matching
                            // what getInvitations stores.
                            mPendingInvitations = updatedMemoList;

                            OBLog.d(InvitationsFragment.class, "Memos after refresh: " + mPendingInvitations.size());

                            // The badge shows the number of grouped rows, not raw memos.
                            updateNotificationCounter(mPendingInvitations.size());

                            loadInvitations();
                        }
                        catch(Exception e)
                        {
                            OBLog.e(InvitationsFragment.class, "Pull to refresh exception");
                            e.printStackTrace();
                        }
                        finally
                        {
                            if(isAdded())
                            {
                                InvitationsFragment.this.dismissProgressDialog();
                            }

                            // The finally block stops the spinner whether processing succeeded or
                            // threw.
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error)
                {
                    OBLog.e(InvitationsFragment.class, "Network error");
                    showMessage(MsgUtil.MSG.ERR_NETWORK);
                    mSwipeRefreshLayout.setRefreshing(false);
                    if(isAdded()) dismissProgressDialog();
                }
            };

            //Server call to get memos
            TelneTecApi apiManager = TelneTec.getApiClient();

            // The request is only sent when token, user id and API client are all present;
            // otherwise a generic error is shown and no request is made.
            if(TelneTec.getToken() != null && TelneTec.getUserId_2() != null && apiManager != null)
            {
                apiManager.getUserMemos(TelneTec.getToken(), TelneTec.getUserId_2(), refreshCallback);
                // The dialog is shown after the call is queued; the request runs asynchronously,
                // so the result arrives in refreshCallback later.
                if(isAdded()) showProgressDialog(getString(R.string.progress_fetching_invitations), true);
            }
            else
            {
                showMessage(MsgUtil.MSG.ERR_GENERIC);
            }
        }
    };

    private void updateNotificationCounter(int count)
    {
        // Clamps negative input to zero so the badge never shows a negative count.
        if(count < 0)
        {
            count = 0;
        }
        // getActivity is null once the fragment is detached, in which case nothing is updated.
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null)
        {
            try
            {
                // The counter is keyed by the side-menu title string, the same key onPause reads.
                activity.setNotificationMapCounter(getString(R.string.side_menu_invitations), count);

                //Forcing the menu to update so all the badges are in sync
                activity.invalidateOptionsMenu();
                ((MainActivity) getActivity()).setMenuAdapter();
            }
            catch(Exception e)
            {
                // Any exception from the activity calls, such as a failing cast, is only logged.
                OBLog.e(InvitationsFragment.class, "Fragment issue");
            }
        }
    }

    public void showNoNewMemosText(boolean show)
    {
        if(show)
        {
            // VISIBLE and GONE are the only two states; GONE also frees the text's layout space.
            mNoInvitesText.setVisibility(View.VISIBLE);
        }
        else
        {
            mNoInvitesText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.inbox, menu);

        // The menu may lack this item, so the badge is only updated when it is found.
        MenuItem badgeNotification = menu.findItem(R.id.action_notification);

        if(badgeNotification != null)
        {
            updateNotificationBadge(menu, badgeNotification);
        }
    }

    /**
     * Inner class, so each receiver keeps a reference to the fragment that created it and calls
     * its getInvitations.
     */
    protected class GroupInviteEventReceiver extends BroadcastReceiver
    {
        //
        // receiver for group invite refresh broadcasts
        // registered in onResume, unregistered in onPause
        //
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Compares only the action; the filter in onResume already limits delivery to this
            // action.
            if(intent.getAction().equals("evt-group-invite-refresh"))
            {
                OBLog.d(GroupInviteEventReceiver.class, "Invitation received via notifications, refreshing...");
                getInvitations();
            }
        }
    }
//-----------------------------------------------------------------------------------------------------------------
    //endregion

}
