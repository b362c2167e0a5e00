/*
 * Shows the signed-in user's groups and lets the user filter them, join one, or swipe one away to
 * leave it, while a slide-up notification panel prompts for a push-to-talk accessory. onResume
 * registers local broadcast receivers, requests the group list (getUserGroups → groupListCallback
 * → loadGroups, which builds the adapter) and picks the panel state from the current PTT device
 * type and readiness; for a Voyager that is not ready, it also polls once a second for up to 25 s.
 * Tapping a group passes a battery-optimization gate and device-specific preparation, then
 * joinGroup stores the group in shared preferences and asks MainActivity to load it. The receivers
 * react to device, Bluetooth, permission and panel-button events. onPause unregisters most
 * receivers and cancels polling. The static loadedGroups list is shared by both network callbacks,
 * loadGroups and leaveGroup.
 */
package com.telnetec.obiwan.presenters.groups;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.PttDeviceSwitcher.PttDeviceType;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.api.GroupsListResponseBody;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.PttDevice;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.MsgUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.frameworks.util.UserUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.interactors.background.OBBluetoothService;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.uicomponents.BluetoothConnectionClickListener;
import com.telnetec.obiwan.presenters.uicomponents.BluetoothConnectionClickListener.NOTIFICATION_TYPE;
import com.telnetec.obiwan.presenters.uicomponents.GroupSearchEditText;
import com.telnetec.obiwan.presenters.uicomponents.NotificationPanel;
import com.telnetec.obiwan.presenters.util.PermissionListAdapter;
import com.telnetec.obiwan.routers.TelneTecFragment;
import com.telnetec.obiwan.routers.setup.SetupActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Acts as the hosting MainActivity's back-press listener for the search field, so a back press
 * there only hides the keyboard and restores the panel.
 */
public class GroupsFragment extends TelneTecFragment implements MainActivity.OnBackPressedListener {

    private static final String TAG = GroupsFragment.class.getSimpleName();

    /**
     * Null until loadGroups runs for the first time. loadGroups replaces it on each call, while
     * the pull-to-refresh path reuses it and only notifies it.
     */
    private GroupAdapter groupAdapter;

    //local storage
    private SharedPreferences sharedPrefs;

    //networking
    private TelneTecApi apiManager;

    //UI modifiers
    private long pollingStartTime;
    /**
     * Bound to the main looper, so delayed polling checks can touch views. onPause drops every
     * pending check through removeCallbacksAndMessages(null).
     */
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());
    /**
     * Recreated on each onResume. The same instance is unregistered in onPause, and also earlier
     * when a HWPTT/AppTalk group tap forgets the current accessory.
     */
    protected EventReceiver eventReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    private NotificationPanelOnClickReceiver notificationPanelOnClickReceiver;
    /**
     * Snapshot of the panel's visibility, taken after onResume or createNotificationPanel settles
     * the panel. keyBoardHidden writes it back, so hiding the keyboard undoes keyBoardShown's
     * GONE.
     */
    private int notificationPanelVisibility;
    /**
     * Created once in onCreate and kept registered across pause/resume. It is only unregistered in
     * onDestroyView, so permission results that arrive while the fragment is paused are still
     * handled.
     */
    private PermissionReceiver permissionReceiver;

    private boolean isReconnectingExistingVoyager;
    /**
     * Read from the "user-is-switching-groups" argument. While true, the device-connected and
     * channel-up events leave the user on this list instead of jumping to the main screen.
     */
    private boolean switchedGroups;

    /**
     * Filled by hasDisableBatteryOptimizationPermission and consumed, then cleared, by the OK
     * button of showPrePermissionDialog. The dialog does nothing when the list is null or empty.
     */
    private ArrayList<String> permissionList;

    // ----------------------------------
    // Injections
    // ----------------------------------
    @Inject protected Analytics analytics;
    @Inject protected BluetoothCoordinator bluetoothCoordinator;
    @Inject protected AccessoryCoordinator accessoryCoordinator;
    @Inject protected PttDeviceSwitcher pttDeviceSwitcher;

    // ------------------------------------
    // Views
    // ------------------------------------
    protected SwipeMenuListView groupsListView;
    protected View groupsMessageView;
    protected GroupSearchEditText groupSearchEditText;
    protected NotificationPanel notificationPanel;
    protected ListView permissionListView;
    /**
     * Static, so the list outlives this fragment instance. groupListCallback and the refresh
     * callback refill it in place when it exists, and leaveGroup sets it to null to force a fresh
     * list on the next load.
     */
    public static List<Group> loadedGroups;

    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        TelneTec telneTec = (TelneTec) activity.getApplicationContext();
       // Fills the @Inject fields as soon as the fragment is attached, before onCreate runs.
       telneTec.getApplicationComponent().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because getUserGroups and leaveGroup use it; onResume re-reads it each
        // time the screen comes back.
        apiManager = TelneTec.getApiClient();
        setHasOptionsMenu(true);
        // Created here rather than in onResume, so the one instance can be unregistered and
        // registered again without ever piling up duplicates.
        permissionReceiver = new PermissionReceiver();

        // DI
        TelneTec applicationContext = (TelneTec) TelneTec.getAppContext().getApplicationContext();
        // Injects through the application component again, this time reached from the global app
        // context instead of the attaching activity.
        applicationContext.getApplicationComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_groups, container, false);

        //get reference to the default shared preferences
        Activity activity = getActivity();
        // Used by joinGroup, leaveGroup and EventReceiver to read and write "activeGroupId".
        // handleVoyagerReconnect re-fetches it if it is still null.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        //keep the keyboard from showing
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Bundle args = getArguments();
        if(args != null) {
            // Bundle.getBoolean returns false for a missing key, so a fragment started without
            // this flag behaves as "not switching".
            switchedGroups = args.getBoolean("user-is-switching-groups");
            OBLog.d(GroupsFragment.class, "User switched groups: " + switchedGroups);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fresh receivers each time the screen resumes, paired with the unregister calls in
        // onPause.
        eventReceiver = new EventReceiver();
        bluetoothStateReceiver = new BluetoothStateReceiver();
        notificationPanelOnClickReceiver = new NotificationPanelOnClickReceiver();

        apiManager = TelneTec.getApiClient();
        // Starts the refresh spinner and the groups request; the list is rebuilt when
        // groupListCallback succeeds.
        getUserGroups();

        Activity activity = getActivity();
        PttDeviceType pttDeviceType = pttDeviceSwitcher.getCurrentPttDeviceType();
        if(activity != null) {
            // Unregistering first keeps repeated resumes from stacking registrations, since this
            // receiver is not removed in onPause.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(permissionReceiver);
            // The same receiver is registered once per action. A single unregisterReceiver call
            // removes every registration of it.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    permissionReceiver, new IntentFilter("evt-permission-denied"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    permissionReceiver, new IntentFilter("evt-permission-granted"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(eventReceiver,
                    new IntentFilter("evt-dev-disconnected"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(eventReceiver,
                    new IntentFilter("evt-dev-connected"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(eventReceiver,
                    new IntentFilter("evt-channel-up"));
            // Panel-button and Bluetooth-state events only matter for Bluetooth-backed devices. A
            // HWPTT device gets only the event receiver, so panel buttons and Bluetooth broadcasts
            // are ignored for it.
            if(pttDeviceType == PttDeviceType.VOYAGER || pttDeviceType == PttDeviceType.APPTALK) {
                LocalBroadcastManager.getInstance(activity).registerReceiver(notificationPanelOnClickReceiver,
                        new IntentFilter("evt-onclick-connect-device"));
                LocalBroadcastManager.getInstance(activity).registerReceiver(notificationPanelOnClickReceiver,
                        new IntentFilter("evt-onclick-pair-new-device"));
                LocalBroadcastManager.getInstance(activity).registerReceiver(notificationPanelOnClickReceiver,
                        new IntentFilter("evt-onclick-enable-bluetooth"));
                LocalBroadcastManager.getInstance(activity).registerReceiver(notificationPanelOnClickReceiver,
                        new IntentFilter("evt-onclick-pair-existing-device"));
                LocalBroadcastManager.getInstance(activity).registerReceiver(bluetoothStateReceiver,
                        new IntentFilter("evt-bluetooth-on"));
                LocalBroadcastManager.getInstance(activity).registerReceiver(bluetoothStateReceiver,
                        new IntentFilter("evt-bluetooth-off"));
                LocalBroadcastManager.getInstance(activity).registerReceiver(bluetoothStateReceiver,
                        new IntentFilter("evt-bluetooth-connection-failed"));
                // "evt-dev-disconnected" is also registered on eventReceiver above, so one
                // broadcast reaches both receivers: one restarts the search or shows the
                // Bluetooth-off panel, the other shows the accessory-not-detected panel.
                LocalBroadcastManager.getInstance(activity).registerReceiver(bluetoothStateReceiver,
                        new IntentFilter("evt-dev-disconnected"));
                IntentFilter btFilter = new IntentFilter();
                btFilter.addAction(BluetoothDevice.ACTION_FOUND);
                btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            }
        }

        PttDevice pttDevice = pttDeviceSwitcher.getCurrentPttDevice();
        // The panel state is chosen in priority order. For a Voyager, Bluetooth being off wins
        // over device readiness. Example: a Voyager with Bluetooth on but not ready gets the
        // searching panel and polling, while a ready Voyager or a HWPTT device falls through to
        // hiding the panel.
        if(!PhoneUtil.isBluetoothEnabled() && pttDeviceType == PttDeviceType.VOYAGER) {
            Timber.d("Current PTT device is voyager, but bluetooth is not enabled; showing 'BT disabled' dialog");
            createNotificationPanel(NOTIFICATION_TYPE.BLUETOOTH_DISABLED);
        } else if(pttDeviceType == PttDeviceType.VOYAGER && !pttDevice.isReady()) {
            Timber.d("Current PTT device is voyager, but device not ready, showing 'searching' dialog");
            createNotificationPanel(NOTIFICATION_TYPE.ACCESSORY_NOT_DETECTED);
            notificationPanel.showSearchingForOnyxContainer();
            // Resetting the start time on every resume gives each visit to the screen its own
            // 25-second search window.
            pollingStartTime = System.currentTimeMillis();
            pollForConnected();
        } else if(pttDeviceType == PttDeviceType.APPTALK && !pttDevice.isReady()) {
            Timber.d("Current PTT device is apptalk, but device is not ready, showing 'pair onyx' dialog");
            createNotificationPanel(NOTIFICATION_TYPE.ACCESSORY_NOT_DETECTED);
            // An AppTalk device gets the connect prompt without the searching spinner, because no
            // polling runs for it.
            notificationPanel.hideSearchingForOnyxContainer();
        } else {
            hideNotificationPanel();
        }
        // Captured after the branch above has shown or hidden the panel, so the keyboard handlers
        // restore this state.
        notificationPanelVisibility = notificationPanel.getVisibility();
        groupSearchEditText.requestFocus();
        if (pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceType.HWPTT ||
                pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceType.APPTALK) {
            // While this screen is visible for HWPTT or AppTalk, the hardware volume keys adjust
            // the music stream; onPause undoes this.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Re-schedules itself every 1000 ms until the device reports ready or more than 25000 ms have
     * passed. Example: started at t=0, checks run at about 1 s, 2 s, …, 25 s (elapsed 25000 is not
     * > 25000), and the call at about 26 s gives up.
     */
    private void pollForConnected() {
        long elapsedTime = System.currentTimeMillis() - pollingStartTime;
        long maxPollingDuration = 25000;
        if (elapsedTime > maxPollingDuration) {
            Timber.d("Max polling duration reached, showing connect panel");
            // On timeout, pttDeviceSwitcher is told to switch to AppTalk and the spinner is
            // hidden, leaving the connect prompt on screen.
            pttDeviceSwitcher.userWantsToSwitchToAppTalk();
            if (notificationPanel != null) {
                notificationPanel.hideSearchingForOnyxContainer();
            }
        } else {
            // The handler is bound to the main thread's looper, so the delayed check may touch
            // views. Pending checks are removed in onPause.
            Handler handler = pollingHandler;
            // Each tick reads readiness fresh. A ready device hides the panel and posts nothing
            // further, which ends the chain.
            handler.postDelayed(() -> {
                Timber.d("'Search for voyager' timer completed");
                if (pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
                    Timber.d("Connected; hiding panel entirely");
                    hideNotificationPanel();
                } else {
                    Timber.d("Restarting 'search for voyager' timer");
                    pollForConnected();
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        if (activity != null) {
            // Only these three receivers are dropped here; permissionReceiver stays registered
            // until onDestroyView.
            Util.unregisterBroadcastReceiver(activity, eventReceiver);
            Util.unregisterBroadcastReceiver(activity, bluetoothStateReceiver);
            Util.unregisterBroadcastReceiver(activity, notificationPanelOnClickReceiver);
        }
        // Cancels any pending polling tick, so no check fires against this screen after it is
        // paused.
        pollingHandler.removeCallbacksAndMessages(null);

        // When we leave the groups screen, hide the connecting progress dialog
        dismissProgressDialog();
        if(pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceType.HWPTT ||
                pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceType.APPTALK) {
            // Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, which hands the volume
            // keys back to the system's default stream choice.
            getActivity().setVolumeControlStream(Integer.MIN_VALUE);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the permissionReceiver registration made in onResume.
        Util.unregisterBroadcastReceiver(getActivity(), permissionReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);


        // The badge is only updated when the inflated menu actually contains the notification
        // item.
        MenuItem notificationItem = menu.findItem(R.id.action_notification);
        if(notificationItem != null) {
            updateNotificationBadge(menu, notificationItem);
        }
    }

    @Override
    public void doBack() {
        // Called when back is pressed in the search field (wired in afterViewsLoaded). It hides
        // the keyboard and restores the panel.
        keyBoardHidden();
    }

    /**
     * Wires the search field, item focus and pull-to-refresh once the view fields are available.
     * The text watcher filters the adapter live.
     */
    @SuppressWarnings("ConstantConditions")
    public void afterViewsLoaded() {
        setTitle(getString(R.string.groups_title));
        setSubtitle(null);

        setSearchAction();
        setGroupOnClick();
        swipeRefreshLayout.requestFocus();
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        groupSearchEditText.setonBackPressListener(this);

        groupSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change re-runs the adapter's filter. Before the first successful load
                // the adapter is null, so typing has no effect.
                if(groupAdapter != null && s != null) {
                    groupAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void keyBoardHidden() {
        // Restores the notification panel once the keyboard is hidden; also used for back presses

        if(getActivity() == null || isDetached()) {
            // Guards against a call arriving after the fragment has left its activity, such as a
            // late back press.
            return;
        }

        try {
            if(getTelneTecActivity() != null) {
                InputMethodManager imm = (InputMethodManager)getTelneTecActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token comes from the search field, the view that owns the keyboard.
                imm.hideSoftInputFromWindow(groupSearchEditText.getWindowToken(), 0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(notificationPanel != null) {
                // Runs from finally, so the saved panel visibility comes back after 500 ms even if
                // hiding the keyboard threw. The inner null check covers the panel being cleared
                // before the delay ends.
                notificationPanel.postDelayed(() -> {
                    //to keep app from crashing
                    if(notificationPanel != null) {
                        notificationPanel.setVisibility(notificationPanelVisibility);
                    }
                }, 500);
            }
        }
    }

    private void keyBoardShown() {
        try {
            if(getTelneTecActivity() != null) {
                InputMethodManager input = (InputMethodManager)getTelneTecActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // The panel is hidden only while an input method is active and the panel is
                // showing. notificationPanelVisibility keeps its earlier value, so keyBoardHidden
                // can bring the panel back.
                if(input.isActive() && notificationPanel.getVisibility() == View.VISIBLE) {
                    notificationPanel.setVisibility(View.GONE);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setGroupOnClick() {
        // Hides the notification panel while the keyboard is in use
        groupSearchEditText.setOnClickListener(view -> keyBoardShown());
    }

    private void setSearchAction() {
        // Pressing "done" hides the keyboard and restores the notification panel
        groupSearchEditText.setOnEditorActionListener((view, actionId, event) -> {
            boolean handled = false;
            // Only IME_ACTION_DONE is consumed. Other actions return false, so the editor's
            // default handling still runs.
            switch(actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    keyBoardHidden();
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        });
    }

    private void getUserGroups() {

        // The spinner is stopped by groupListCallback, in its finally block or its failure
        // handler while the fragment is added, or below when the request cannot be made.
        swipeRefreshLayout.setRefreshing(true);
        // A request needs both the API client and a local user. Otherwise it logs which one is
        // missing and stops the spinner at once.
        User localUser = getLocalUser();

        if(apiManager != null && localUser != null) {
            // The token and user id are read from TelneTec's static state, not from localUser,
            // which only serves as a precondition.
            apiManager.getUserGroups(TelneTec.getToken(),
                    TelneTec.getUserId_2(),
                    groupListCallback);
            if(isAdded()) {
            }
        } else {
            //TODO better error control here
            OBLog.e(GroupsFragment.class, "Error retrieving groups...");
            if(apiManager == null) {
                OBLog.e(GroupsFragment.class, "apiManager == null in getUserGroups()");
            }
            if(localUser == null) {
                OBLog.e(GroupsFragment.class, "localUser == null in getUserGroups()");
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The pull-to-refresh path refills loadedGroups and notifies the existing adapter without
     * rebuilding it. When no list or adapter exists from an earlier load, the list is built
     * through loadGroups instead; any exception here ends in ERR_GENERIC and stops the spinner.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A new callback is built for each pull, so each refresh is handled by its own
            // instance.
            Callback<GroupsListResponseBody> groupListCallback = new Callback<GroupsListResponseBody>() {
                @SuppressWarnings({"TryFinallyCanBeTryWithResources", "ConstantConditions"})
                @Override
                public void success(GroupsListResponseBody groupsListResponseBody, Response response) {
                    Group[] groups = groupsListResponseBody.toGroups();
                    try {
                        // Decided before the list is created below. Example: after leaveGroup sets
                        // loadedGroups to null, a pull sees rebuild = true, so loadGroups creates
                        // a new adapter instead of notifying a missing one.
                        boolean rebuild = loadedGroups == null || groupAdapter == null;
                        if (loadedGroups == null) {
                            loadedGroups = new ArrayList<>();
                        }
                        OBLog.d(GroupsFragment.class, "Groups before refresh: " + loadedGroups.size());

                        // The list is refilled in place, keeping the same list object while its
                        // contents are swapped.
                        loadedGroups.clear();
                        ArrayList<Group> temp = new ArrayList<>(Arrays.asList(groups));
                        loadedGroups.addAll(temp);
                        OBLog.d(GroupsFragment.class, "Groups after refresh: " + loadedGroups.size());
                        if (rebuild) {
                            if (isAdded()) {
                                // Rebuilding touches views and resources, so it is skipped when
                                // the fragment is no longer added.
                                loadGroups();
                            }
                        } else {
                            groupAdapter.notifyDataSetChanged();
                        }
                        OBLog.d(GroupsFragment.class, "Pull to refresh success");
                        if(isAdded()) {
                            dismissProgressDialog();
                        }
                    } catch(Exception e) {
                        OBLog.e(GroupsFragment.class, "Pull to refresh exception");
                        e.printStackTrace();

                        showMessage(MsgUtil.MSG.ERR_GENERIC);
                    } finally {
                        if(isAdded()) {
                            dismissProgressDialog();
                        }
                        // Runs whether the update succeeded or threw, so the pull spinner stops in
                        // both cases.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

                // A network failure shows the network error and stops the spinner even when the
                // fragment is detached. Only the dialog dismissal checks isAdded.
                @Override
                public void failure(RetrofitError error) {
                    OBLog.e(GroupsFragment.class, "Network error");
                    showMessage(MsgUtil.MSG.ERR_NETWORK);
                    swipeRefreshLayout.setRefreshing(false);
                    if (isAdded()) {
                        dismissProgressDialog();
                    }
                }
            };

            // Reads the client fresh rather than using the field set in onCreate/onResume.
            TelneTecApi apiManager = TelneTec.getApiClient();
            // Token, user id and client must all be present. Otherwise ERR_GENERIC is shown and
            // the spinner stopped without any request.
            if(TelneTec.getToken() != null && TelneTec.getUserId_2() != null && apiManager != null) {
                apiManager.getUserGroups(TelneTec.getToken(),
                        TelneTec.getUserId_2(),
                        groupListCallback);

                if (isAdded()) {
                    // Shown after the request is queued; both callback outcomes dismiss it.
                    showProgressDialog(getString(R.string.groups), true);
                }
            } else {
                showMessage(MsgUtil.MSG.ERR_GENERIC);
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
        }
    };

    /**
     * Handles results for getUserGroups, which runs from onResume and after a successful
     * leaveGroup. Unlike the refresh path, it rebuilds the adapter on every success.
     */
    private Callback<GroupsListResponseBody> groupListCallback = new Callback<GroupsListResponseBody>() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void success(GroupsListResponseBody groupsListResponseBody, Response response) {
            Group[] groups = groupsListResponseBody.toGroups();
            try {
                // An existing list is cleared and refilled, keeping the same object. A null list,
                // as after leaveGroup, is replaced with a new one.
                if (loadedGroups != null) {
                    // should clear then keep same reference

                    loadedGroups.clear();
                    loadedGroups.addAll(Arrays.asList(groups));
                } else {
                    loadedGroups = new ArrayList<>(Arrays.asList(groups));
                }

                // When detached, the new data is stored but the UI is left alone; the next load
                // will build the adapter.
                if (isAdded()) {
                    dismissProgressDialog();
                    loadGroups();
                }

            } catch(Exception e){
                OBLog.e(GroupsFragment.class, "Error loading groups...");
                e.printStackTrace();
                if(isAdded()) {
                    showMessage(MsgUtil.MSG.ERR_GROUPS_LOAD);
                }
            } finally {
                // The spinner is only stopped while attached, since its view belongs to this
                // fragment.
                if(isAdded()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            OBLog.e(GroupsFragment.class, "Network error...");
            // Only touches the UI while added.
            if(isAdded()) {
                swipeRefreshLayout.setRefreshing(false);
                showMessage(MsgUtil.MSG.ERR_NETWORK);
            }
        }
    };

    private AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Takes the item from the adapter, so with a filter applied the position refers to the
            // filtered list.
            Group group = groupAdapter.getItem(position);
            Timber.d("User clicked on group from list: %s", group.getName());

            // The battery-optimization exemption is checked first. Without it the pre-permission
            // dialog appears and the tap joins nothing, so the user has to tap again after
            // granting it.
            if(!hasDisableBatteryOptimizationPermission()) {
                showPrePermissionDialog();
            } else {

                PttDeviceType pttDeviceType = pttDeviceSwitcher.getCurrentPttDeviceType();
                Timber.d("Current PttDeviceType is: %s", pttDeviceType);

                // With a Voyager the group is joined even if the device is not ready yet
                switch (pttDeviceType) {
                    case VOYAGER:
                        if (!pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
                        }
                        break;
                    // HWPTT and AppTalk do not use the paired Bluetooth accessory, so any current
                    // accessory is disconnected and forgotten before joining.
                    case HWPTT:
                        //Fall through
                    case APPTALK:
                        if (bluetoothCoordinator.getCurrentAccessory() != null) {
                            Activity activity = getActivity();
                            if(activity != null) {
                                // The receivers are dropped before the disconnect, so disconnect
                                // broadcasts raised by it do not drive this screen's panel.
                                Util.unregisterBroadcastReceiver(activity, eventReceiver);
                                Util.unregisterBroadcastReceiver(activity, bluetoothStateReceiver);
                            }

                            bluetoothCoordinator.disconnectAndForgetCurrentAccessory();
                        }

                        // Check for audio permission
                        int hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);

                        // Without RECORD_AUDIO, MainActivity turns off its services and clears the
                        // current group, then the permission is requested. The join happens in the
                        // permission callback, so this path returns before joinGroup and the
                        // analytics event.
                        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                            ((MainActivity) getActivity()).turnOffServicesAndClearCurrentGroup();
                            requestAudioPermission(group);
                            return;
                        }

                        // With the audio permission present, the device is marked ready before
                        // joining.
                        pttDeviceSwitcher.getCurrentPttDevice().setReady(true);
                        break;
                    default:
                        // Any device type outside the three handled here stops with an exception
                        // instead of joining.
                        throw new RuntimeException("Unhandled pttDeviceType: " + pttDeviceType);
                }

                joinGroup(group);
                // Tracked only on the direct-join path; a join made after granting audio
                // permission goes through requestAudioPermission and records no event here.
                analytics.trackGroupEvent("Group Selected", "List Item", group.getId());
            }
        }
    };

    /**
     * On grant, marks the current device ready and joins the group. On denial, shows an
     * explanation dialog whose OK button may open the app's settings page.
     */
    private void requestAudioPermission(Group group) {
        RxPermissions rxPermissions = new RxPermissions(getActivity());
        rxPermissions.requestEach(Manifest.permission.RECORD_AUDIO)
                .subscribe(permission -> {
                    if (permission.granted) {
                        // `permission.name` is granted !
                        pttDeviceSwitcher.getCurrentPttDevice().setReady(true);
                        joinGroup(group);
                    } else {
                        // Denied permission; send the user to the app settings if asking again is blocked
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.permission_dialog_audio_title)
                                .setMessage(R.string.permission_dialog_audio_message)
                                .setCancelable(true)
                                .setPositiveButton(
                                        getString(android.R.string.ok),
                                        (dialog, id) -> {
                                            // shouldShowRequestPermissionRationale is false when
                                            // the system will no longer show the prompt, for
                                            // example after "don't ask again". Only then does OK
                                            // open the app details settings, where the user can
                                            // grant the permission by hand.
                                            if (!permission.shouldShowRequestPermissionRationale) {
                                                Intent intent = new Intent();
                                                intent.setAction(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // The dialog's own context is used to launch
                                                // settings, not the fragment's activity.
                                                Context context = ((Dialog) dialog).getContext();
                                                Uri uri = Uri.fromParts("package",
                                                        context.getPackageName(),
                                                        null);
                                                intent.setData(uri);
                                                context.startActivity(intent);
                                            }
                                        })
                                .create()
                                .show();
                    }
                });
    }

    /*** group adapter methods ***/
    private void joinGroup(Group aGroup) {
        // Stops OBEventService, stores the chosen group in shared preferences, and has
        // MainActivity load the stored group.
        OBLog.d(GroupsFragment.class, "User selected to join group: " + aGroup.getName() + "; shutting down service");
        Timber.d("AND-2224 stopping service because user selected to join a (different?) group");
        ServiceUtil.stopService(getActivity().getApplicationContext(), OBEventService.class);
        //Store Group last visited
        if(aGroup.getType().equals(Group.GroupType.ECHO)) {
            UserUtil.saveGroup(sharedPrefs, aGroup, "echo");
        } else {
            UserUtil.saveGroup(sharedPrefs, aGroup, "regular");
        }

        OBLog.d(GroupsFragment.class, "Ready to listen to new group: " + sharedPrefs.getString("activeGroupId", null));
        // A static flag on OBEventService, set before the main screen loads the stored group.
        OBEventService.INITIAL_LOAD = true;
        loadMainScreen();
    }

    /**
     * Relies on the host being MainActivity; the cast fails with any other activity.
     */
    private void loadMainScreen() {
        ((MainActivity)getActivity()).loadStoredGroup();
    }

    /**
     * A null list shows the message view and hides search without building an adapter. Fewer than
     * two groups (0 or 1) shows the message and pins the refresh area to 200 dp; two or more hides
     * the message, shows search and lets the area wrap its content.
     */
    private void loadGroups() {
        if(loadedGroups == null) {
            groupsMessageView.setVisibility(View.VISIBLE);
            groupSearchEditText.setVisibility(View.GONE);
        } else {

            if(loadedGroups.size() < 2) {
                groupsMessageView.setVisibility(View.VISIBLE);
                groupSearchEditText.setVisibility(View.GONE);
                RelativeLayout.LayoutParams swipeParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, PhoneUtil.dp2px(getResources(), 200));
                // In both branches the refresh layout is positioned below the groups list.
                swipeParams.addRule(RelativeLayout.BELOW, R.id.groups_list);
                swipeRefreshLayout.setLayoutParams(swipeParams);
            } else {
                groupsMessageView.setVisibility(View.GONE);
                groupSearchEditText.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams swipeParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                swipeParams.addRule(RelativeLayout.BELOW, R.id.groups_list);
                swipeRefreshLayout.setLayoutParams(swipeParams);
            }
            // A new adapter is built on every call, and all list listeners are attached again to
            // the current view.
            groupAdapter = new GroupAdapter(TelneTec.getAppContext(), 0, loadedGroups, pttDeviceSwitcher);
            groupsListView.setAdapter(groupAdapter);
            groupsListView.setOnItemClickListener(groupItemClickListener);

            groupsListView.setMenuCreator(swipeMenuCreator);
            groupsListView.setCloseInterpolator(new AccelerateInterpolator());
            groupsListView.setOpenInterpolator(new AccelerateInterpolator());
            groupsListView.setOnSwipeListener(swipeListener);
            groupsListView.setOnMenuItemClickListener(swipeMenuClickListener);
        }

        //In case of search/update, notify adapter
        if(groupAdapter != null) {
            // The new Handler uses the calling thread's looper, and it notifies whatever adapter
            // the field holds after one second.
            new android.os.Handler().postDelayed(() -> groupAdapter.notifyDataSetChanged(), 1000);
        }
    }

    /**
     * Builds a single swipe item, the red delete button. Its index 0 is the case
     * swipeMenuClickListener handles.
     */
    private SwipeMenuCreator swipeMenuCreator = menu -> {
        SwipeMenuItem deleteMenu = new SwipeMenuItem(getActivity().getApplicationContext());
        deleteMenu.setBackground(new ColorDrawable(getResources().getColor(R.color.red_destructive_action)));
        deleteMenu.setTitle(getResources().getString(R.string.group_delete));
        deleteMenu.setTitleColor(getResources().getColor(R.color.white));
        deleteMenu.setTitleSize(20);
        // The button is 70 dp wide, converted to pixels for this screen.
        deleteMenu.setWidth(PhoneUtil.dp2px(getActivity().getResources(), 70));
        menu.addMenuItem(deleteMenu);
    };

    private SwipeMenuListView.OnSwipeListener swipeListener = new SwipeMenuListView.OnSwipeListener() {
        @Override
        public void onSwipeStart(int position) {
            // Pull-to-refresh is disabled while a row is being swiped sideways and enabled again
            // when the swipe ends.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(false);
            }
        }

        @Override
        public void onSwipeEnd(int position) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
            }
        }
    };

    private SwipeMenuListView.OnMenuItemClickListener swipeMenuClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            OBLog.d(GroupsFragment.class, "Menu clicked at: " + position + " index:" + index);
            switch (index) {
                // Index 0 is the only item created by swipeMenuCreator. A missing or non-removable
                // group only shows a toast.
                case 0:
                    if(groupAdapter != null) {
                        Group group = groupAdapter.getItem(position);
                        OBLog.d(GroupsFragment.class, "Here we call removeGroup");
                        if(group != null && group.isRemovable()) {
                            leaveGroup(group);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.group_not_removable), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private void leaveGroup(Group group) {
        if(group != null) {
            OBLog.d(GroupsFragment.class, "Group to remove: " + group.getName());
            String activeGroupId = sharedPrefs.getString("activeGroupId", null);
            // The group currently stored as active cannot be left. The id is compared with the
            // value joinGroup saved.
            if(activeGroupId != null && activeGroupId.equals(group.getId())) {
                //Show toast message - Cannot leave active group
                Toast.makeText(getActivity(), getString(R.string.error_cant_leave_active_group), Toast.LENGTH_SHORT).show();
            } else {
                apiManager.leaveGroup(TelneTec.getToken(), TelneTec.getUserId_2(), group.getId(), new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        //fires on under 300 response
                        OBLog.d(GroupsFragment.class, "Group removed");
                        // Clearing the list makes the following load, and a later pull-to-refresh,
                        // treat the data as new and rebuild the adapter.
                        loadedGroups = null;
                        getUserGroups();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        //fires on failed to leave group
                        OBLog.d(GroupsFragment.class, "Failed to leave group");
                        // Leaving failed, so the list is left untouched and only a toast is shown.
                        Toast.makeText(getActivity(), getString(R.string.leave_group_failure_message), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /** PANEL NOTIFICATION METHODS **/

    // Shows the slide-up panel that prompts the user to connect an accessory
    private void createNotificationPanel(final NOTIFICATION_TYPE notificationType) {
        Activity activity = getActivity();
        // Late broadcasts can arrive after the fragment has left its activity; resources and
        // animations need a live activity.
        if (activity == null || isDetached()) {
            Timber.e("Fragment detached, failed to create slide panel notification");
            return;
        }

        if (notificationPanel == null) {
            Timber.e("Error creating slide panel notification, view is null");
        } else {
            // Every call sets the same images, texts and button on the panel.
            notificationPanel.setArchImageResource(R.drawable.bluetooth_connection_background_orion);
            notificationPanel.setArchIconResource(R.drawable.icon_onyx_logo);
            notificationPanel.setRectangleBackgroundResource(R.drawable.slide_panel_rectangle_background);
            notificationPanel.setButtonBackgroundResource(R.drawable.slide_panel_button_background);

            notificationPanel.isButtonVisisble(true);
            notificationPanel.setReasonString(getString(R.string.notification_panel_reason));
            notificationPanel.setDescriptionString(getString(R.string.notification_panel_description));
            notificationPanel.setButtonString(getString(R.string.device_connect_title));

            // Panel button taps go through this listener, which carries the ACCESSORY_NOT_DETECTED
            // type.
            BluetoothConnectionClickListener notificationPanelListener =
                    new BluetoothConnectionClickListener(NOTIFICATION_TYPE.ACCESSORY_NOT_DETECTED, activity);
            notificationPanel.setButtonClickListener(notificationPanelListener);

            Animation slideUpAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                    R.anim.anim_slide_up_panel);
            Animation slideDownAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                    R.anim.anim_slide_down_panel);
            notificationPanel.setPanelOpenAnimation(slideUpAnimation);
            notificationPanel.setPanelCloseAnimation(slideDownAnimation);
            // The open and close animations are set before showing, so showPanel can use the
            // slide-up animation.
            showNotificationPanel();

            // Remembered so the panel can be restored once the keyboard is hidden
            notificationPanelVisibility = notificationPanel.getVisibility();
        }
    }

    /**
     * Both show and hide do nothing when the panel view is null.
     */
    private void showNotificationPanel() {
        if (notificationPanel != null) {
            notificationPanel.showPanel();
        }
    }

    private void hideNotificationPanel() {
        if (notificationPanel != null) {
            notificationPanel.hidePanel();
        }
    }

    /**
     * Maps the notification state that led to the connection onto an analytics source label, then
     * clears it, so one connection is counted once.
     */
    private void trackAccessoryConnectedStats() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        StateManager stateManager = ((TelneTec)activity.getApplicationContext()).getStateManager();
        if (stateManager == null) {
            return;
        }

        // With no stored state, as when the connection was not started from a panel prompt,
        // nothing is tracked.
        NOTIFICATION_TYPE notificationState = stateManager.getOnClickNotificationState();
        if (notificationState == null) {
            return;
        }

        switch (notificationState){
            case ACCESSORY_NOT_DETECTED:
                analytics.trackAccessoryConnected("Accessory Connected", "AlertSheet Picker");
                break;
            case BLUETOOTH_DISABLED:
                analytics.trackAccessoryConnected("Accessory Connected", "Bluetooth Enable");
                break;
            case CONNECTION_FAILED:
                analytics.trackAccessoryConnected("Accessory Connected", "Reconnect");
                break;
            default:
                break;
        }

        // Reset so a later connection is not credited to this earlier prompt.
        stateManager.setOnClickNotificationState(null);
    }

    private void showSelectAccessoryScreen() {
        // Opens SetupActivity through its user-switching-accessory intent.
        startActivity(SetupActivity.setUserSwitchingAccessory(getActivity()));
    }

    private void handleVoyagerReconnect() {
        // Asks the hosting activity's bluetooth service to reconnect to the last accessory. The
        // progress dialog started here is dismissed by "evt-dev-connected",
        // "evt-bluetooth-connection-failed" or onPause.
        Log.d(TAG, "Handling Voyager reconnect");
        Activity activity = getActivity();

        // The button can be pressed before onCreateView has filled sharedPrefs, so it is fetched
        // here if needed.
        if(sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        // Without the host activity or its bluetooth service, the reconnect cannot start, so a
        // connection-failed toast is shown instead.
        if(getTelneTecActivity() == null) {
                OBLog.e(GroupsFragment.class, "TelneTecActivity null");
                Toast.makeText(activity, getString(R.string.bluetooth_connection_failed), Toast.LENGTH_SHORT).show();
        } else {
            OBBluetoothService obBluetoothService = getTelneTecActivity().getBluetoothService();
            if(obBluetoothService == null) {
                OBLog.e(GroupsFragment.class, "OBBluetooth Service null");
                Toast.makeText(activity, getString(R.string.bluetooth_connection_failed), Toast.LENGTH_SHORT).show();
            } else  {
                isReconnectingExistingVoyager = true;
                showProgressDialog(getString(R.string.connecting_to_last_connected), true);
                obBluetoothService.reconnectToPreviouslyConnectedToAccessory();
            }
        }
    }

    /**
     * Checks whether the app is exempt from battery optimization. If it is not, the missing
     * permission is added to permissionList so a pre-permission dialog can be shown.
     */
    private boolean hasDisableBatteryOptimizationPermission() {
        boolean hasPermissionForOs = true;
        Activity activity = getActivity();
        // With no activity, the check reports success so it does not block anything.
        if (activity == null) {
            return true;
        }
        // Battery optimization permission required
        Context applicationContext = activity.getApplicationContext();
        if (applicationContext != null) {
            if(permissionList == null) {
                permissionList = new ArrayList<>();
            }

            // Cleared on every call, so the list only reflects the latest check. A true result
            // leaves it empty, which makes showPrePermissionDialog return at once.
            permissionList.clear();
            if(!PermissionsUtil.isIgnoringBatteryOptimizations(applicationContext)) {
                hasPermissionForOs = false;
                permissionList.add(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            }
        }

        return hasPermissionForOs;
    }


    private void showPrePermissionDialog() {
        Activity activity = getActivity();
        // Nothing to show without an activity or a missing permission.
        if(activity == null || permissionList == null || permissionList.isEmpty()) {
            return;
        }

        permissionListView = (ListView) activity.
                getLayoutInflater().inflate(R.layout.simple_list, null, true);

        PermissionListAdapter adapter = new PermissionListAdapter(activity, 0, permissionList);
        permissionListView.setAdapter(adapter);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(getString(R.string.pre_permission_dialog_title));
        // Not cancelable, so the user can only leave the dialog through OK.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setView(permissionListView)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // if ok is selected, get setup activity and reach out to request permission
                    MainActivity setupActivity = (MainActivity) activity;

                    // A list holding only the battery-optimization action uses the dedicated
                    // MainActivity request; any other contents go through requestOrionPermission
                    // with the whole list.
                    if (permissionList != null && permissionList.size() == 1 &&
                            permissionList.get(0).equals(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                        setupActivity.requestDisableBatteryOptimization();
                    } else {
                        setupActivity.requestOrionPermission(permissionList);
                    }
                    // Cleared after the request so a stale entry is not shown again; the next
                    // check refills it.
                    permissionList.clear();
                });
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /** BROADCAST RECEIVER **/

    private class PermissionReceiver extends BroadcastReceiver {

        /**
         * Location permission results arrive here. On grant it broadcasts
         * "evt-onclick-pair-new-device", so NotificationPanelOnClickReceiver (registered while
         * resumed for Voyager/AppTalk) continues to the select-accessory screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if(action == null || action.isEmpty()) {
                    return;
                }

                switch(action) {
                    case "evt-permission-denied":
                        OBLog.d(GroupsFragment.class, "location permission denied");
                        break;
                    case "evt-permission-granted":
                        OBLog.d(GroupsFragment.class, "location permission granted, moving on to show select accessory screen");
                        Util.broadcastMessage(context.getApplicationContext(),
                                "evt-onclick-pair-new-device");
                        break;
                }
            }
        }
    }

    /**
     * Reacts to device connect and disconnect and to the event channel coming up. After a
     * connection it may leave this screen for the main screen.
     */
    private class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the guard; sharedPrefs is assigned in onCreateView, which precedes the
            // onResume registration.
            String activeGroupId = sharedPrefs.getString("activeGroupId", null);
            Activity activity = getActivity();
            if(intent != null && intent.getAction() != null && activity != null && !isDetached()) {
                String action = intent.getAction();
                switch(action) {
                    case "evt-dev-disconnected":
                        OBLog.d(GroupsFragment.class, "Device disconnected");
                        // With Bluetooth on, a lost device shows the searching spinner and starts
                        // OBBluetoothService. With Bluetooth off, the Bluetooth-disabled panel is
                        // shown instead.
                        if (!isDetached() && PhoneUtil.isBluetoothEnabled()) {
                            notificationPanel.showSearchingForOnyxContainer();
                            ServiceUtil.startService(activity.getApplicationContext(), OBBluetoothService.class);
                        } else if (!isDetached() && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            notificationPanel.hideSearchingForOnyxContainer();
                            createNotificationPanel(NOTIFICATION_TYPE.BLUETOOTH_DISABLED);
                        }
                        //TODO handle device reconnect
                        break;
                    case "evt-dev-connected":
                        OBLog.d(GroupsFragment.class, "Device connected");
                        OBLog.d(GroupsFragment.class, "Hiding notification panel");
                        notificationPanel.hideSearchingForOnyxContainer();
                        hideNotificationPanel();
                        // Dismisses the reconnect progress dialog from handleVoyagerReconnect, if
                        // one is open.
                        dismissProgressDialog();

                        trackAccessoryConnectedStats();

                        //Connected to onyx, but permissions must be met to move forward, otherwise onClick will take care of this
                        if(!hasDisableBatteryOptimizationPermission()) {
                                showPrePermissionDialog();
                        } else if(activeGroupId != null && !switchedGroups) {
                            OBLog.d(GroupsFragment.class, "Dev Connected to phone, show map screen");
                            loadMainScreen();
                        }
                        break;
                    case "evt-channel-up":
                        PttDevice pttDevice = pttDeviceSwitcher.getCurrentPttDevice();
                        // The channel coming up is ignored until the PTT device is ready; after
                        // that the same active-group and switching rule as a connection applies.
                        if (!pttDevice.isReady()) {
                            Timber.d("Event channel is up but device is not ready; do nothing");
                            return;
                        }
                        if(activeGroupId != null && !switchedGroups) {
                            Timber.d("Event channel is up and device is ready, show map screen");
                            loadMainScreen();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reacts to Bluetooth being turned on or off, a failed connection and a lost device by
     * updating the panel and the searching spinner.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        /**
         * Created with the looper of the thread that builds the receiver, which is onResume's
         * thread.
         */
        private android.os.Handler searchOnyxHandler = new android.os.Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if(intent != null && intent.getAction() != null && activity != null && !isDetached()) {
                String action = intent.getAction();

                switch(action) {
                    case "evt-bluetooth-on":
                        OBLog.d(GroupsFragment.class, "Bluetooth turned on");
                        // show loading spinner after timer in case pressed "enable" and not "cancel"
                        if (!isDetached()) {
                            notificationPanel.showSearchingForOnyxContainer();
                            // TODO not sure if it's correct to wait 7 second then show notification panel
                            OBLog.d(GroupsFragment.class, "Starting OBBluetoothService");
                            ServiceUtil.startService(activity.getApplicationContext(), OBBluetoothService.class);
                            // Dropping earlier callbacks means repeated "on" events restart the
                            // 7-second timer instead of stacking timers.
                            searchOnyxHandler.removeCallbacksAndMessages(null);
                            searchOnyxHandler.postDelayed(() -> {
                                // After 7000 ms, a device that is still not ready swaps the
                                // spinner for the accessory prompt. The isAdded check skips this
                                // once the fragment has gone.
                                if (isAdded() && !pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
                                    notificationPanel.hideSearchingForOnyxContainer();
                                    createNotificationPanel(NOTIFICATION_TYPE.ACCESSORY_NOT_DETECTED);
                                }
                            }, 7000);
                        } else if (!isDetached() && notificationPanel != null) {
                            notificationPanel.hideSearchingForOnyxContainer();
                            createNotificationPanel(NOTIFICATION_TYPE.ACCESSORY_NOT_DETECTED);
                        }
                        //TODO automatically begin searching for onyx if in proximity
                        break;
                    case "evt-bluetooth-off":
                        OBLog.d(GroupsFragment.class, "Bluetooth turned off");
                        // Bluetooth turned off: the spinner is hidden and the Bluetooth-disabled
                        // panel is shown.
                        notificationPanel.hideSearchingForOnyxContainer();
                        //TODO this may be unnecessary since the event_device_disconnected already shows the panel
                        createNotificationPanel(NOTIFICATION_TYPE.BLUETOOTH_DISABLED);
                        break;
                    case "evt-bluetooth-connection-failed":
                        OBLog.d(GroupsFragment.class, "Bluetooth connection to device FAILED");
                        // A failed connection ends any reconnect dialog and shows the
                        // connection-failed panel.
                        dismissProgressDialog();
                        notificationPanel.hideSearchingForOnyxContainer();
                        createNotificationPanel(NOTIFICATION_TYPE.CONNECTION_FAILED);
                        break;
                    case "evt-dev-disconnected":
                        OBLog.d(GroupsFragment.class, "Device not connected");
                        createNotificationPanel(NOTIFICATION_TYPE.ACCESSORY_NOT_DETECTED);
                        break;

                }
            }
        }
    }

    /**
     * Handles the panel's buttons. For each button action, the fragment needs an attached activity
     * for the activity calls below.
     */
    private class NotificationPanelOnClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if(action == null || action.isEmpty()) {
                    return;
                }
                Activity activity = getActivity();
                // The three connect and pair actions need fine location. Without it, the
                // permission is requested (API 23+) and this tap ends; a grant then re-broadcasts
                // pair-new-device. Enabling Bluetooth skips this check.
                if ("evt-onclick-connect-device".equals(action) || "evt-onclick-pair-new-device".equals(action)
                        || "evt-onclick-pair-existing-device".equals(action)) {
                    if (!PermissionsUtil.isPermissionAvailable(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        OBLog.d(GroupsFragment.class, "\tPermission required to continue: " + Manifest.permission.ACCESS_FINE_LOCATION);
                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mainActivity.requestOrionPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                        return;
                    }
                }

                switch(action) {
                    case "evt-onclick-connect-device":
                        OBLog.d(GroupsFragment.class, "onClick() retry connection button");
                        handleVoyagerReconnect();
                        //TODO revisit this
                        break;
                    case "evt-onclick-pair-new-device":
                        OBLog.d(GroupsFragment.class, "onClick() pair new device");
                        showSelectAccessoryScreen();
                        break;
                    case "evt-onclick-enable-bluetooth":
                        OBLog.d(GroupsFragment.class, "onClick() enable bluetooth");
                        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Started from the activity, so the result goes to the activity's
                        // onActivityResult rather than this fragment's.
                        activity.startActivityForResult(enableBluetoothIntent, 3);
                        break;
                    case "evt-onclick-pair-existing-device":
                        OBLog.d(GroupsFragment.class, "onClick() pair but has existing device");
                        // Pairing when a device already exists opens the same accessory selection
                        // screen as pairing a new one.
                        showSelectAccessoryScreen();
                }
            }
        }
    }
}
