/*
 * Hosts the app's main screen: a left navigation drawer that swaps fragments into one content
 * frame, and a right drawer that lists the leaders and members of the group being managed. On each
 * resume it picks the screen from a pending push notification or deep link, or else from the
 * active group and fragment stored in shared preferences and the readiness of the current PTT
 * device. Local broadcast receivers react to firmware, volume, disconnect and accessory events by
 * rebuilding menu badges, showing a toast or showing a forced-update dialog. The static
 * MENU_CURRENT and the static groups cache in GroupsFragment are shared state that the reload
 * helpers reset.
 */
package com.telnetec.obiwan.presenters.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.core.Avatars;
import com.telnetec.obiwan.core.Firmware;
import com.telnetec.obiwan.core.Location;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.databinding.ActivityMainBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.JobScheduler.Jobs.ImportContactsOneShotJobReceiver;
import com.telnetec.obiwan.frameworks.util.JobScheduler.OBJobScheduler;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.frameworks.util.UserUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupFragment;
import com.telnetec.obiwan.presenters.contacts.ContactsFragment_;
import com.telnetec.obiwan.presenters.groups.AddGroupActivity_;
import com.telnetec.obiwan.presenters.groups.GroupsFragment;
import com.telnetec.obiwan.presenters.groups.GroupsFragment_;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment_;
import com.telnetec.obiwan.presenters.preferences.OrionAccessoryActivity2_;
import com.telnetec.obiwan.presenters.preferences.PreferencesActivity;
import com.telnetec.obiwan.presenters.profile.ProfileFragment_;
import com.telnetec.obiwan.presenters.util.OBZendeskContactActivity_;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.routers.editgroup.GroupLeadersActivity;
import com.telnetec.obiwan.routers.editgroup.GroupLeadersActivity_;
import com.telnetec.obiwan.routers.setup.SetupActivity;
import com.telnetec.obiwan.routers.setup.SetupFlowEscapement;
import com.telnetec.obiwan.views.main.MainActivityViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Menu positions used throughout match the indexes of the left drawer list and of
 * R.array.left_menu_array: 0 profile, 1 active group, 2 contacts, 3 invitations, then the three
 * named constants below.
 */
public class MainActivity extends TelneTecActivity {

    //
    // menu positions
    private final static int MENU_FEEDBACK = 4;
    /**
     * Positions 4 and 5 open separate activities rather than fragments; 6 shows the groups list,
     * whose title comes from its own string because it is not read from mLeftMenuTitles.
     */
    private final static int MENU_PREFERENCES = 5;
    private final static int MENU_GROUP_LIST = 6;

    /**
     * Static, so the last selected position outlives this instance within the process; -1 means
     * nothing is selected yet, and callers set it back to -1 to force selectItem(1) to rebuild the
     * active group screen instead of returning early.
     */
    public static int MENU_CURRENT = -1;

    public DrawerLayout mDrawerLayout;
    private LeftMenuAdapter menuAdapter;

    private ListView mLeftDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mLeftMenuTitles;
    /**
     * Badge counts keyed by menu title text, not by position; setMenuAdapter reads from it, and
     * the firmware receiver replaces it with a new map each time it rebuilds the menu.
     */
    private Map<String, Integer> mNotificationsMap;
    private InputMethodManager mInputMethodManager;
    /**
     * When true, the next selectItem(1) clears the static groups cache and builds the screen again
     * even if position 1 is already showing; it is set after a group is added or changed, after
     * leaving a group, and from the launch intent.
     */
    private boolean shouldRefreshGroupsList = false;

    private ActivityMainBinding activityDataBinding;

    /**
     * Broadcast receivers and callbacks
     */

    private BroadcastReceiver fwUpdateReceiver;
    private Observable.OnPropertyChangedCallback propertyChangedCallbackListener;
    private BroadcastReceiver mCompatibilityStateReceiver;
    /**
     * Registered in onResume and removed in onDestroy; every accessory connection triggers a
     * firmware version check against the server.
     */
    private final BroadcastReceiver accessoryConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "evt-dev-connected":
                        checkForForcedFirmwareUpgrade();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so volume toasts appear only while this
     * activity is in the foreground.
     */
    private final BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            OBLog.d(MainActivity.class, "Volume Event Received " + intent.getAction());
            if (intent.getAction() != null) {

                switch (intent.getAction()) {

                    case "evt-device-volume-change":
                        String message = intent.getStringExtra("broadcast-msg");
                        // The toast text is the volume label string followed directly by the
                        // broadcast-msg extra, with no separator added here.
                        String msgtext = getString(R.string.str_voyager_volume) + message;
                        // One Toast is reused and its text updated, so rapid volume changes
                        // replace the message shown instead of queuing a new toast for each step.
                        if (mVolumeMessage == null) {
                            mVolumeMessage = Toast.makeText(getApplicationContext(), msgtext, Toast.LENGTH_SHORT);
                        } else {
                            mVolumeMessage.setText(msgtext);
                        }
                        mVolumeMessage.show();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private Toast mVolumeMessage;
    protected Analytics analytics;
    protected PttDeviceSwitcher pttDeviceSwitcher;
    /**
     * Builds the toggle that links the hamburger icon to the drawers; opening and closing
     * invalidate the options menu so onPrepareOptionsMenu can hide or restore the action items.
     */
    private ActionBarDrawerToggle getDrawerListener() {
        return new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer, R.string.close_drawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                Timber.d("Drawer closed");
                MainActivity.this.invalidateOptionsMenu();
                // Closing a drawer drops any fragment back handler and the leader edit touch
                // listener installed when the drawer opened, so neither outlives the open drawer.
                MainActivity.this.mOnBackPressedListener = null;
                if (leaderListEditLeadersTouchListener != null) {
                    activityDataBinding.rightDrawerLeaderList.removeOnItemTouchListener(leaderListEditLeadersTouchListener);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Timber.d("Drawer opened");
                MainActivity.this.invalidateOptionsMenu();

                // The keyboard is hidden on open, so a field focused in the content view does not
                // stay on screen above the drawer.
                mInputMethodManager.hideSoftInputFromWindow(MainActivity.this.getWindow().getDecorView().getWindowToken(), 0);

                // The left adapter is refreshed only once it is attached to the list, so badge
                // changes made while the drawer was closed become visible.
                if (menuAdapter != null && mLeftDrawerList != null && mLeftDrawerList.getAdapter() != null) {
                    menuAdapter.notifyDataSetChanged();
                }

                RecyclerView leaderList = activityDataBinding.rightDrawerLeaderList;
                // The leader list always reopens scrolled to its first row.
                leaderList.getLayoutManager().scrollToPosition(0);

                // Only a leader of the current group gets a touch listener; both a tap and a long
                // press on a row open the leader editing screen, and the listener is removed again
                // in onDrawerClosed.
                if (activityDataBinding.getViewModel().isLeaderOfCurrentGroup()) {
                    leaderListEditLeadersTouchListener =
                            new LeaderListEditLeadersTouchListener(
                                    MainActivity.this,
                                    (LinearLayoutManager) leaderList.getLayoutManager(),
                                    leaderList.getResources().getDimension(R.dimen.drawer_item_touch),
                                    new LeaderListEditLeadersTouchListener.OnItemClickEventListener() {
                                        @Override
                                        public void onItemLongClick() {
                                            OBLog.d(LeaderListAdapterReadOnly.class, "got on long item clisk");
                                            editLeaders();
                                        }

                                        @Override
                                        public void onItemClick() {
                                            OBLog.d(LeaderListAdapterReadOnly.class, "got on item click");
                                            editLeaders();
                                        }
                                    });

                    leaderList.addOnItemTouchListener(leaderListEditLeadersTouchListener);
                }
            }
        };
    }

    /**
     * Watches the view model; when property id 10 changes it refreshes the options menu and takes
     * the view model's managed group user list as the list that subscribeLeaderListPopulator
     * updates.
     */
    private class PropertyChangedCallback extends Observable.OnPropertyChangedCallback {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (propertyId == 10) {
                // Invalidate the options menu
                MainActivity.this.invalidateOptionsMenu();
                managedGroupUsers = activityDataBinding.getViewModel().getUsersInManagedGroup();
            }
        }
    }

    /**
     * Returns a view that forwards every getter to the given status except isLeader, which returns
     * the supplied flag; it reads the wrapped object live rather than copying it, and is used to
     * look up a user in the sorted list under the opposite leader status.
     */
    private static UserStatusAndAvatar overrideLeaderStatus(final UserStatusAndAvatar userStatusAndAvatar, final boolean isLeader) {
        return new UserStatusAndAvatar() {
            @Override
            public String getId() { return userStatusAndAvatar.getId(); }

            @Override
            public String getPresence() { return userStatusAndAvatar.getPresence(); }

            @Override
            public String getName() { return userStatusAndAvatar.getName(); }

            @Override
            public String getFirstName() { return userStatusAndAvatar.getFirstName(); }

            @Override
            public String getOrgName() { return userStatusAndAvatar.getOrgName(); }

            @Override
            public boolean isContact() { return userStatusAndAvatar.isContact(); }

            @Override
            public boolean isLeader() { return isLeader; }

            @Override
            public boolean isInInvitableGroup() { return userStatusAndAvatar.isInInvitableGroup(); }

            @Override
            public boolean isInManagedGroup() { return userStatusAndAvatar.isInManagedGroup(); }

            @Override
            public Location getLocation() { return userStatusAndAvatar.getLocation(); }

            @Override
            public Avatars getAvatars() { return userStatusAndAvatar.getAvatars(); }

            @Override
            public String getInitials() { return userStatusAndAvatar.getInitials();}
        };
    }

    /**
     * Keeps only statuses of users who are in a managed group, so others never reach the leader
     * list.
     */
    private static Func1<UserStatusAndAvatar, Boolean> filterIfNotManaged() {
        return new Func1<UserStatusAndAvatar, Boolean>() {
            @Override
            public Boolean call(UserStatusAndAvatar userStatusAndAvatar) {
                return userStatusAndAvatar.isInManagedGroup();
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The component injection must run before anything below reads the injected analytics or
        // pttDeviceSwitcher fields.
        super.onCreate(savedInstanceState);
        ((TelneTec) getApplicationContext()).getApplicationComponent().inject(this);


        Timber.d("onCreate()");

        // Set the content view
        activityDataBinding = DataBindingUtil.setContentView(this, R.layout.activity_main);

        MainActivityViewModel viewModel = new MainActivityViewModel();
        activityDataBinding.setViewModel(viewModel);

        // getIdentifier returns 0 when the platform has no such dimension, in which case the right
        // drawer keeps its layout padding.
        int statusBarResId = MainActivity.this.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (statusBarResId > 0) {
            // Pads the right drawer's top by the status bar height, since the window draws the
            // system bar background and the drawer would otherwise sit under it.
            activityDataBinding.rightDrawerLayoutContainer.setPadding(0, MainActivity.this
                    .getResources()
                    .getDimensionPixelSize(statusBarResId), 0, 0);
        }

        /** Register the broadcast receivers below */
        /* Receiver for firmware update events */
        fwUpdateReceiver = new FirmwareVersionEventReceiver();
        propertyChangedCallbackListener = new PropertyChangedCallback();
        mCompatibilityStateReceiver = new CompatibilityStateReceiver();

        // Receivers registered here stay active until onDestroy, unlike the volume receiver, which
        // follows onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCompatibilityStateReceiver, new IntentFilter("evt-phone-not-supported"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mCompatibilityStateReceiver, new IntentFilter("evt-forced-firmware-update-needed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fwUpdateReceiver, new IntentFilter("evt-fw-update-available"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fwUpdateReceiver, new IntentFilter("evt-dev-disconnected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fwUpdateReceiver, new IntentFilter("evt-bluetooth-off"));

        // Set up action bar the way we want with toolbars
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // The refresh flag is taken from a boolean extra keyed "activeGroupName"; a missing
            // key yields false.
            shouldRefreshGroupsList = getIntent().getExtras().getBoolean("activeGroupName");
        }

        // Title
        mTitle = getTitle();

        // Left menu titles
        mLeftMenuTitles = getResources().getStringArray(R.array.left_menu_array);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mLeftDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Setup not finished yet: show the setup flow
        if (!mSharedPrefs.getBoolean("obCurrentSetupComplete", true)) {
            // The preference defaults to true, so a missing key counts as setup finished and only
            // an explicit false starts the setup flow on top of this activity.
            startActivity(SetupFlowEscapement.VOYAGER_SETUP_PAGE.PAGE_USER_CREATE_ACCOUNT_PART_1.attachToIntent(new Intent(this, SetupActivity.class)));
        }

        // Only the invitations row gets a stored badge at startup; every other title starts at 0,
        // and the map is filled in the same pass so setMenuAdapter can read it later.
        int memoCountInvites = mSharedPrefs.getInt("obUserMemoCount", 0);
        mNotificationsMap = new HashMap<>();

        List<LeftMenuItem> menuItems = new ArrayList<>();
        for (String title : mLeftMenuTitles) {
            LeftMenuItem model;
            if (title.equals(getString(R.string.navigation_drawer_menu_invitations))) {
                model = new LeftMenuItem(title, memoCountInvites);
                mNotificationsMap.put(title, memoCountInvites);
            } else {
                model = new LeftMenuItem(title, 0);
                mNotificationsMap.put(title, 0);
            }
            menuItems.add(model);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        menuAdapter = new LeftMenuAdapter(this, menuItems);
        mLeftDrawerList.setAdapter(menuAdapter);

        // Set the list's click listener
        mLeftDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        ActionBar actionBar = getSupportActionBar();

        // Enable ActionBar app icon to behave as action to toggle nav drawer
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = getDrawerListener();

        // The toggle is both the drawer listener and the handler for the home icon in
        // onOptionsItemSelected, and it is synced in onPostCreate.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // initialize the input method manager
        mInputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        // Contacts import is scheduled or cancelled on every creation, depending on whether the
        // contacts permission is currently granted.
        attemptImportContacts();

        // Added last, after the view model is bound; removed again in onDestroy so the view model
        // does not keep calling into a destroyed activity.
        activityDataBinding.getViewModel().addOnPropertyChangedCallback(propertyChangedCallbackListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The bluetooth service is started only when the adapter exists, is enabled and no call is
        // in progress.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !TelneTec.isCurrentlyInCall()) {
            enableBluetoothService();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        OBLog.d(getClass(), "just got " + resultCode + " with requestCode: " + requestCode + " and data: " + data);

        // Request code 1000 is judged by result code alone: result 1001 leaves the group and
        // clears it from preferences, and any other result is ignored, including RESULT_CANCELED.
        if (requestCode == 1000) {
            switch (resultCode) {
                case 1001:
                    Timber.d("AND-2224 stopping service because group deleted");
                    turnOffServicesAndClearCurrentGroup();
                    break;
                default:
                    //just continue, nothing to do
                    break;
            }
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                /*Adding this here to show its not unexpected*/
                case 2844:
                    // Returning from editing the group leaders, nothing to do
                    break;
                // 3855 is the request code used when starting AddGroupActivity_ from the menu;
                // both codes mark the groups list for refresh and stop the event service, which is
                // not restarted here.
                case 3850:
                case 3855:
                    shouldRefreshGroupsList = true;
                    Timber.d("AND-2224 stopping service because group was modified");
                    ServiceUtil.stopService(getApplicationContext(), OBEventService.class);
                    break;
                default:
                    OBLog.i(MainActivity.class, "returning from unrecognized activity");
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            OBLog.i(MainActivity.class, "Activity returned from a cancellation");
        } else {
            OBLog.w(MainActivity.class, "Got unexpected result code");
        }
    }

    /**
     * Stops the event service, clears the stored active group and fragment, resets the groups
     * cache and closes the right drawer. With both preferences cleared, the next onResume falls
     * through to the groups list.
     */
    public void turnOffServicesAndClearCurrentGroup() {
        OBLog.i(MainActivity.class, "turning off services and clearing current group");
        ServiceUtil.stopService(getApplicationContext(), OBEventService.class);
        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putString("obActiveFragment", null);
        edit.putString("activeGroupId", null);
        edit.apply();
        // Marks the event service so its next start performs a full initial load.
        OBEventService.INITIAL_LOAD = true;
        shouldRefreshGroupsList = true;
        GroupsFragment.loadedGroups = null;
        mDrawerLayout.closeDrawer(activityDataBinding.rightDrawerLayoutContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The volume receiver is registered on every resume, before the launch intent check, so it
        // is active on both branches below.
        LocalBroadcastManager.getInstance(this).registerReceiver(mVolumeReceiver, new IntentFilter("evt-device-volume-change"));

        // a push notification or deep link takes precedence over the stored state
        if (activityLaunchedFromIntent()) {
            OBLog.d(MainActivity.class, "activity launched from returningIntent flag set (every activity is launched from an returningIntent), not doing onResume");
        } else {
            String activeGroupId = mSharedPrefs.getString("activeGroupId", null);
            String activeFragment = mSharedPrefs.getString("obActiveFragment", null);
            Timber.d("Activity resumed; menu: %d; current group: %s", MENU_CURRENT, activeGroupId);
            // Example: device not ready gives the groups list; ready with stored fragment PROFILE
            // gives position 0; ready with no stored fragment and no group id gives the groups
            // list; ready with a group id gives position 1.
            if (!pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
                selectItem(MENU_GROUP_LIST);
            } else {
                if (activeFragment != null) {
                    handleActiveFragment(activeFragment);
                } else if (activeGroupId == null) {
                    selectItem(MENU_GROUP_LIST);
                } else {
                    selectItem(1);
                }
            }
            // register now the device connected
            LocalBroadcastManager.getInstance(this).registerReceiver(accessoryConnectedReceiver
                            , new IntentFilter("evt-dev-connected"));

            // Runs on every normal resume, so a forced firmware flag set while the activity was in
            // the background shows or hides the dialog on return.
            checkShowForcedFirmwareDialog();
        }
    }

    /**
     * Reconciles the dialog with the static forced update flag: when forced, it broadcasts the
     * event that CompatibilityStateReceiver handles to build and show the dialog; when not forced,
     * a dialog already showing is dismissed.
     */
    public void checkShowForcedFirmwareDialog() {
        if (TelneTec.forcedfirmwareUpdateRequired) {
            // The broadcast is skipped while the dialog is already on screen, so repeated checks
            // do not broadcast again.
            if (mForcedFirmwareUpdateDialog == null || !mForcedFirmwareUpdateDialog.isShowing()) {
                Util.broadcastMessage(getApplicationContext(), "evt-forced-firmware-update-needed");
            }
        } else if (mForcedFirmwareUpdateDialog != null && mForcedFirmwareUpdateDialog.isShowing()) {
            mForcedFirmwareUpdateDialog.dismiss();
        }
    }

    /**
     * Sends the connected accessory's versions to the server; nothing is sent when no accessory is
     * connected or no API client exists.
     */
    private void checkForForcedFirmwareUpgrade() {
        Firmware firmwareInfo = getFirmwareInfo();
        if (firmwareInfo != null) {
            TelneTecApi telneTecApi = TelneTec.getApiClient();
            if (telneTecApi != null) {
                telneTecApi.postFirmwareVersion(TelneTec.getToken(), firmwareInfo, new retrofit.Callback<Firmware>() {
                    @Override
                    public void success(Firmware firmware, Response response) {
                        if (firmware != null && firmware.getStatus() != null) {
                            // Only the "updateAvailable" status changes the forced flag, which is
                            // set to the server's isForced value; any other status or a failure
                            // leaves the flag as it was.
                            if ("updateAvailable".equals(firmware.getStatus())) {
                                TelneTec.forcedfirmwareUpdateRequired = firmware.isForced();
                                checkShowForcedFirmwareDialog();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Timber.e(error, "Failed to query firmware update");
                    }
                });

            }
        }

    }

    /**
     * Builds the firmware report from the current bluetooth accessory, or returns null when none
     * is connected.
     */
    private Firmware getFirmwareInfo() {
        Firmware firmware;
        if(TelneTec.getCurrentBluetoothAccessory() == null) {
            firmware = null;
        } else {
            String firmwareVersion = TelneTec.getCurrentBluetoothAccessory().getFirmwareVersion();
            String hardwareVersion = TelneTec.getCurrentBluetoothAccessory().getHardwareVersion();
            String serialNumber = TelneTec.getCurrentBluetoothAccessory().getSerialNumber();
            firmware = new Firmware();
            firmware.setFirmwareVersion(firmwareVersion);
            // Example: an accessory reporting a null hardware version and an empty serial is sent
            // as hardware "0.0.0" with serial "unavailable"; the firmware version is sent as
            // reported, even if null.
            if (hardwareVersion == null || hardwareVersion.equalsIgnoreCase("")) {
                hardwareVersion = "0.0.0";
            }
            firmware.setHardwareVersion(hardwareVersion);

            if (serialNumber == null || serialNumber.equalsIgnoreCase("")) {
                serialNumber = "unavailable";
            }
            firmware.setSerialNumber(serialNumber);
            // Without a model name from the accessory, the hardware name falls back to "onyx2".
            if (TelneTec.getCurrentBluetoothAccessory() != null && TelneTec.getCurrentBluetoothAccessory().getHardwareModelName() != null) {
                firmware.setHardwareName(TelneTec.getCurrentBluetoothAccessory().getHardwareModelName());
            } else {
                firmware.setHardwareName("onyx2");
            }
        }
        return firmware;
    }

    /**
     * Maps a stored fragment name to a menu position: PROFILE to 0, CONTACTS to 2, and any other
     * value to the groups list.
     */
    private void handleActiveFragment(String activeFragment) {
        if (activeFragment != null) {
            if (activeFragment.equals(Constants.FRAGMENT.PROFILE.name())) {
                selectItem(0);
            } else if (activeFragment.equals(Constants.FRAGMENT.CONTACTS.name())) {
                selectItem(2);
            } else {
                selectItem(MENU_GROUP_LIST);
            }
        }
    }

    /**
     * The push notification is checked first; the deep link is checked only when no push
     * notification was handled.
     */
    private boolean activityLaunchedFromIntent() {

        return (processedPushNotification() ||
                processedDeepLink());
    }

    /**
     * Process the push notification
     */
    private boolean processedPushNotification() {

        Timber.d("Checking if we have a GCM returning intent");
        // Each handled type consumes the intent by clearing its extras, so the same notification
        // is not handled again on the next resume.
        if (getIntent() != null && getIntent().getExtras() != null) {

            String gcmMessage = getIntent().getExtras().getString("notification_type");
            // getInt returns 0 when the extra is missing, so that id is cancelled in that case.
            int notificationId = getIntent().getExtras().getInt("notification_id");
            String groupId;
            String groupName;
            String groupAvatarX60Uri;

            OBLog.d(MainActivity.class, "gcmMessage is " + gcmMessage);

            if ("group_invite".equals(gcmMessage)) {
                OBLog.d(MainActivity.class, "Now we will select invitations");
                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
                getIntent().replaceExtras((Bundle) null);
                selectItem(3);
                return true;
            } else if ("page_to_group".equals(gcmMessage)) {
                // A page to group notification saves the sent group as the active one, then shows
                // the groups list; see processUserPageNotification.
                groupId = getIntent().getExtras().getString("group_page_id");
                groupName = getIntent().getExtras().getString("group_page_name");
                groupAvatarX60Uri = getIntent().getExtras().getString("gcm_notification_group_avatar_uri_x60");
                OBLog.d(MainActivity.class, "   Received poke for group: " + groupName);
                processUserPageNotification(groupId, groupName, groupAvatarX60Uri, notificationId);
                return true;
            } else if ("contacts_created".equals(gcmMessage)) {
                OBLog.d(MainActivity.class, "\t\tNow we will select contacts");
                selectItem(2);
                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
                getIntent().replaceExtras((Bundle) null);
                return true;
            }

        } else {
            // Reached when there are no extras at all; extras of any other notification type
            // return false without logging.
            Timber.d("No GCM event found");
        }

        return false;

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVolumeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /** unregister the broadcast receivers below */

        // Remove any references that would outlive this Activity
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fwUpdateReceiver);
        // Receivers registered in onCreate and onResume are unregistered here, after
        // super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCompatibilityStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accessoryConnectedReceiver);

        activityDataBinding.getViewModel().removeOnPropertyChangedCallback(propertyChangedCallbackListener);

        // Stops leader list updates so the subscriber no longer touches the view model and adapter
        // of this destroyed activity.
        if (managedGroupUserSubscription != null && !managedGroupUserSubscription.isUnsubscribed()) {
            managedGroupUserSubscription.unsubscribe();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set Edit Group visibility depended on if we are in a managed group
        MenuItem editGroupMenuItem = menu.findItem(R.id.action_edit_group);
        // Items are looked up by id, and the null checks cover a menu that does not contain them.
        if (editGroupMenuItem != null) {
            boolean inManagedGroup = activityDataBinding.getViewModel().isInManagedGroup();
            editGroupMenuItem.setVisible(inManagedGroup);
        }

        // Set quit Group visibility depended on if the PTT buttons are active
        MenuItem quitGroupMenuItem = menu.findItem(R.id.action_group_quit);
        if (quitGroupMenuItem != null) {
            // Quit group is shown only for the HWPTT and APPTALK device types.
            quitGroupMenuItem.setVisible(
                    pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT ||
                     pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.APPTALK);
        }

        // If the drawer is open, hide action items related to the content
        // view
        if (activityDataBinding.drawerLayout.isDrawerOpen(activityDataBinding.rightDrawerLayoutContainer)) {
            // Clearing runs after the visibility changes above, so while the right drawer is open
            // the menu is empty whatever those checks decided.
            menu.clear();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds the left menu: the groups row is labelled as groups when there is an active group,
     * an open API channel and a ready device, and as join group otherwise; every other row takes
     * its badge from mNotificationsMap.
     */
    public void setMenuAdapter() {
        String labelJoinGroup;
        String activeGroupId = mSharedPrefs.getString("activeGroupId", null);

        if (activeGroupId != null && TelneTec.isApiChannelStateOpen() && pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
            labelJoinGroup = getString(R.string.navigation_drawer_menu_groups);
        } else {
            labelJoinGroup = getString(R.string.navigation_drawer_menu_join_group);
        }

        List<LeftMenuItem> menuItems = new ArrayList<>();
        for (String title : mLeftMenuTitles) {
            LeftMenuItem model;
            // The groups row is matched by its original title before being renamed, and it always
            // gets a badge of 0.
            if (title.equals(getString(R.string.navigation_drawer_menu_groups))) {
                title = labelJoinGroup;
                model = new LeftMenuItem(title, 0);
            } else {
                model = new LeftMenuItem(title, mNotificationsMap.get(title));
            }
            menuItems.add(model);
        }
        // Uses the adapter attached to the list, which onCreate set to the menuAdapter field.
        LeftMenuAdapter menuAdapter = (LeftMenuAdapter) mLeftDrawerList.getAdapter();
        menuAdapter.setData(menuItems);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // The toggle consumes the home icon tap that opens or closes the drawer, so no other
            // case sees it.
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            // Shows the groups list first, then clears services and the stored group; both steps
            // close the right drawer.
            case R.id.action_group_quit:
                selectItem(MENU_GROUP_LIST);
                Timber.d("AND-2224 stopping service because user manually exited group");
                turnOffServicesAndClearCurrentGroup();
                break;
            case R.id.action_share_group:
                String currentGroupShareLink = mSharedPrefs.getString("activeGroupShareLink", null);
                String activeGroupId = mSharedPrefs.getString("activeGroupId", null);
                String currentGroupName = mSharedPrefs.getString("activeGroupName", null);


                // Sharing needs both a stored link and a name; the group id is only used for the
                // analytics event, so a missing id still lets sharing proceed.
                if (currentGroupShareLink != null && currentGroupName != null) {
                    if (activeGroupId != null)
                        analytics.trackGroupEvent("Group Shared", "Menu Item", activeGroupId);

                    String joinString = getString(R.string.group_share_subject_prefix);
                    String telnetecString = getString(R.string.group_share_subject_suffix);
                    // Example: group "Crew" gives subject "<prefix> Crew <suffix>" and message
                    // "<subject>: <link>", a blank line, then the message prefix, a space and the
                    // web home string.
                    String subject = joinString + " " + currentGroupName + " " + telnetecString;
                    String message =
                            subject +
                                    ": " +
                                    currentGroupShareLink +
                                    "\n\n" +
                                    getString(R.string.group_share_message_prefix) +
                                    " " +
                                    getString(R.string.web_home);

                    Util.showShareMenu(getApplicationContext(), message, subject);
                }
                break;
            case R.id.action_settings:
                Intent menuActivity = new Intent(MainActivity.this, PreferencesActivity.class);
                menuActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainActivity.this.startActivity(menuActivity);
                break;
            case R.id.action_edit_group:
                // Opens the right drawer, which holds the leader list of the managed group.
                if (mDrawerLayout != null && activityDataBinding != null && activityDataBinding.drawerLayout != null) {
                    mDrawerLayout.openDrawer(activityDataBinding.rightDrawerLayoutContainer);
                }
                break;
            case R.id.action_group_list:
                analytics.trackGroupEvent("Group List Shown", "Menu Item", null);
                // Create an object to send the extra grop information
                Bundle fragmentGroupBundle = new Bundle();
                // The extra tells the groups fragment that the user is switching groups, and
                // selectItem attaches it as the fragment's arguments.
                fragmentGroupBundle.putBoolean("user-is-switching-groups", true);
                selectItem(MENU_GROUP_LIST, fragmentGroupBundle);
                break;

            case R.id.action_add_group:
                // Adding a group needs a ready device; otherwise only a not connected toast is
                // shown.
                if (pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
                    analytics.trackGroupEvent("Group Create Shown", "Menu Item", null);

                    Intent intent = new Intent(this, AddGroupActivity_.class);
                    // The result comes back to onActivityResult under 3855, which marks the groups
                    // list for refresh.
                    startActivityForResult(intent, 3855);
                } else {
                    Toast.makeText(MainActivity.this.getApplicationContext(), R.string.str_not_connected, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Swaps fragments in the main content view. This method allows us to set the current selected
     * item in the Navigation Drawer.
     */
    public void selectItem(int position) {
        selectItem(position, null);
    }

    /**
     * Builds or reuses the fragment for a position, records it in MENU_CURRENT, replaces the
     * content frame with the position as the fragment tag, checks the list row, sets the title and
     * closes both drawers. Positions 4 and 5 start activities and return early, and position 1 may
     * return early without changes.
     */
    public void selectItem(int position, Bundle fragmentWithGroupBundle) {
        Fragment fragment = null;

        mDrawerLayout.closeDrawer(activityDataBinding.rightDrawerLayoutContainer);
        Intent intent;

        FragmentManager fragmentManager = getFragmentManager();

        switch (position) {
            case 0:
                // The profile fragment is reused from the fragment manager by its tag "0" when one
                // already exists.
                if (fragmentManager.findFragmentByTag(Integer.toString(position)) != null) {
                    fragment = fragmentManager.findFragmentByTag(Integer.toString(position));
                } else {
                    // when a fragment has complex data it is recommended to use newInstance for later
                    fragment = new ProfileFragment_();
                }
                break;
            case 1:
                // Reselecting the active group screen with no refresh pending only closes the
                // drawer, keeping the existing fragment and its state.
                if (MENU_CURRENT == 1 && shouldRefreshGroupsList == false) {
                    mDrawerLayout.closeDrawer(mLeftDrawerList);
                    return;
                } else if (shouldRefreshGroupsList == true) {

                    // The flag is consumed here, so a single refresh request rebuilds the screen
                    // once.
                    shouldRefreshGroupsList = false;
                    //clear out loadedGroups because it can be out of date
                    GroupsFragment.loadedGroups = null;
                }

                String activeGroupId = mSharedPrefs.getString("activeGroupId", null);

                // The leader flag is set from the stored set of groups the user leads; an empty
                // default set gives false, as does a null group id.
                Set<String> managedGroups = mSharedPrefs.getStringSet("pref_groups_user_is_leader_of", new HashSet<String>());

                activityDataBinding.getViewModel().setLeaderOfCurrentGroup(managedGroups.contains(activeGroupId));
                // Position 1 shows the active group only with a ready device and a stored group
                // id; in both other cases it falls back to the groups list with the right drawer
                // locked closed.
                if (pttDeviceSwitcher.getCurrentPttDevice().isReady() && activeGroupId != null) {
                    Timber.d("Connected to phone, show map screen");
                    String listeningGroupName = mSharedPrefs.getString("activeGroupName", null);
                    setTitle(listeningGroupName);

                    MainActivityViewModel viewModel = activityDataBinding.getViewModel();
                    viewModel.setCurrentGroupName(listeningGroupName);
                    viewModel.setCurrentGroupAvatartX120Uri(mSharedPrefs.getString("active_group_avatar_uri_x120", null));
                    viewModel.setCurrentGroupId(activeGroupId);

                    fragment = new ActiveGroupFragment();

                    // The drawer is unlocked only for a managed group; this branch never locks it,
                    // so it keeps whatever lock mode was set before.
                    boolean inManagedGroup = activityDataBinding.getViewModel().isInManagedGroup();
                    if (inManagedGroup) {
                        // We want the drawer to drag open so we can choose to edit who can speak
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, activityDataBinding.rightDrawerLayoutContainer);
                    }

                } else if (activeGroupId == null) {
                    // No group, force join
                    fragment = new GroupsFragment_();
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activityDataBinding.rightDrawerLayoutContainer);
                } else {
                    // a group exists but we aren't connected
                    fragment = new GroupsFragment_();
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activityDataBinding.rightDrawerLayoutContainer);
                }
                break;
            case 2:
                // when a fragment has complex data it is recommended to use newInstance
                fragment = new ContactsFragment_();
                break;

            case 3:
                fragment = new InvitationsFragment_();

                break;
            // Opens the feedback activity without updating MENU_CURRENT, the checked row or the
            // title.
            case MENU_FEEDBACK:
                intent = new Intent(this, OBZendeskContactActivity_.class);
                startActivity(intent);
                mDrawerLayout.closeDrawer(mLeftDrawerList);
                return;
            case MENU_PREFERENCES:
                intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                mDrawerLayout.closeDrawer(mLeftDrawerList);
                // Unlike feedback, preferences records position 5 as the current menu before
                // returning.
                setCurrentMenu(position);
                return;
            case MENU_GROUP_LIST:
                // when a fragment has complex data it is recommended to use newInstance
                fragment = new GroupsFragment_();
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activityDataBinding.rightDrawerLayoutContainer);
                break;

            default:
                break;
        }

        // If a group is being passed in then set fragment argument
        if (fragmentWithGroupBundle != null) {
            // The bundle is only passed by the group list menu action, where the fragment is
            // always created.
            fragment.setArguments(fragmentWithGroupBundle);
        }

        // Save the current menu selected
        setCurrentMenu(position);

        // Insert the fragment by replacing any existing fragment
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, Integer.toString(position)).commitAllowingStateLoss();

        // Highlight the selected item and update the title
        mLeftDrawerList.setItemChecked(position, true);

        // Position 1 keeps the group name set through setTitle above; the groups list uses its own
        // title string and every other position uses its menu title.
        if (position == MENU_GROUP_LIST)
            setActionBarTitle(getString(R.string.navigation_left_drawer_group_list));
        else if (position != 1)
            setActionBarTitle(mLeftMenuTitles[position]);

        // Close the drawer
        mDrawerLayout.closeDrawer(mLeftDrawerList);
    }

    /**
     * Writes the static field, so the value is seen by any instance in the same process.
     */
    private void setCurrentMenu(int position) {
        MENU_CURRENT = position;
    }

    /**
     * Updates one badge in memory but persists the value as the stored invitation count whatever
     * the key, and that count is what onCreate and the firmware receiver read back. The menu is
     * not redrawn here.
     */
    public void setNotificationMapCounter(String key, int value) {
        mNotificationsMap.put(key, value);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putInt("obUserMemoCount", value);
        edit.apply();

    }

    /**
     * Returns 0 when the map is not yet built or holds no entry for the key.
     */
    public int getNotificationMapCounter(String key) {
        if (mNotificationsMap != null && mNotificationsMap.get(key) != null) {
            return mNotificationsMap.get(key);
        } else {
            return 0;
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncing after restoration makes the toggle icon match a drawer state restored from the
        // saved bundle.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /* Receiver for firmware update and disconnection events */
    private class FirmwareVersionEventReceiver extends BroadcastReceiver {

        /**
         * Holds the Context of the last broadcast received; clearFWUpdatePreference uses it and
         * does nothing until a broadcast has arrived.
         */
        private Context context; //"This will hold the reference to the Context which received the broadcast"

        @Override
        public void onReceive(Context context, Intent intent) {

            this.context = context;

            // Both update events rebuild the left menu; disconnect and bluetooth off also clear
            // the stored update flag first, so the preferences badge drops to 0.
            switch (intent.getAction()) {
                case "evt-fw-update-available":
                    setDataSourceForLeftMenuAdapter();
                    break;

                // No break: a disconnect falls through to the bluetooth off case.
                case "evt-dev-disconnected":
                    //set firmware updates boolean pref to false
                case "evt-bluetooth-off":
                    clearFWUpdatePreference();
                    setDataSourceForLeftMenuAdapter();
                    break;

                default:
                    break;

            }
        }


        /**
         * Writes the update flag as false through the receiver's own preferences lookup, which
         * setDataSourceForLeftMenuAdapter then reads back through the activity's preferences.
         */
        private void clearFWUpdatePreference() {
            if (context != null) {
                SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = mSharedPrefs.edit();
                edit.putBoolean("obFwUpdate", false);
                edit.apply();
            }
        }

        /**
         * Rebuilds every row and badge from preferences: invitations get the stored count,
         * preferences get 1 when a firmware update flag is stored and 0 otherwise, and all others
         * get 0.
         */
        private void setDataSourceForLeftMenuAdapter() {
            String titleInvitationsString = MainActivity.this.getString(R.string.navigation_drawer_menu_invitations);
            String titleFirmwareStirng = MainActivity.this.getString(R.string.navigation_drawer_menu_preferences);

            boolean isfwUpdateAvailable = mSharedPrefs.getBoolean("obFwUpdate", false);
            int memoCountInvites = mSharedPrefs.getInt("obUserMemoCount", 0);

            // A new map replaces the old one, so any badges set through setNotificationMapCounter
            // are dropped, apart from what preferences hold.
            mNotificationsMap = new HashMap<>();

            List<LeftMenuItem> menuItems = new ArrayList<>();
            for (String title : mLeftMenuTitles) {

                LeftMenuItem model;
                if (title.equals(titleInvitationsString)) {
                    model = new LeftMenuItem(title, memoCountInvites);
                    mNotificationsMap.put(title, memoCountInvites);
                } else if (title.equals(titleFirmwareStirng)) {
                    // Example: with the update flag true, the preferences row shows a badge of 1;
                    // after a disconnect clears the flag it shows 0.
                    model = new LeftMenuItem(title, isfwUpdateAvailable ? 1 : 0);
                    mNotificationsMap.put(title, isfwUpdateAvailable ? 1 : 0);
                } else {
                    model = new LeftMenuItem(title, 0);
                    mNotificationsMap.put(title, 0);
                }
                menuItems.add(model);
            }

            menuAdapter.setData(menuItems);
        }

    }

    /**
     * Receives compatibility events such as a required firmware update
     */
    private class CompatibilityStateReceiver extends BroadcastReceiver {

        /**
         * Registered for two actions; only the forced update action does anything, and
         * "evt-phone-not-supported" is received but ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction() != null) {

                switch (intent.getAction()) {
                    case "evt-forced-firmware-update-needed":
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is built once on first need and reused for the life
                                // of the activity.
                                if (mForcedFirmwareUpdateDialog == null) {
                                    mForcedFirmwareUpdateDialog = buildForcedFirmwareAlert();
                                }
                                // Shown only when not already visible and when the current device
                                // is the VOYAGER type and ready, so other PTT devices never see
                                // it.
                                if (!mForcedFirmwareUpdateDialog.isShowing()
                                        && pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.VOYAGER
                                        && pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
                                    mForcedFirmwareUpdateDialog.show();
                                }
                            }
                        });
                        break;


                    case "evt-phone-not-supported":
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The dialog's only button opens the accessory screen where the update is done.
     */
    DialogInterface.OnClickListener forcedOtaClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            OBLog.d(CompatibilityStateReceiver.class, "Clicked on forced OTA button");
            Util.startActivity(MainActivity.this, OrionAccessoryActivity2_.class, false);
        }
    };
    /**
     * The click listener for ListView in the navigation drawer
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions equal menu positions, so the order of the titles array must match the
            // cases in selectItem.
            selectItem(position);
        }
    }

    @Override
    protected void onAccessoryTurnedOff() {
        // Handled only for the VOYAGER device type; for other types the base class handling is
        // skipped too. It then refreshes the options menu, relabels the groups row as join group
        // if the device is no longer ready, and shows the groups list.
        if (pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.VOYAGER) {
            super.onAccessoryTurnedOff();
            invalidateOptionsMenu();
            setMenuAdapter();
            selectItem(MENU_GROUP_LIST);
        }
    }

    /**
     * Lets a fragment take over the handling of the back button
     *
     */
    public interface OnBackPressedListener {
        /**
         * Called instead of the default back action while a fragment has registered itself; the
         * drawer close handler unregisters it.
         */
        void doBack();
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and null restores default
     * back handling.
     */
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // On the active group screen, with no listener set, back does nothing, so the activity
        // cannot be left this way from that screen.
        if (mOnBackPressedListener != null) mOnBackPressedListener.doBack();
        else if (MENU_CURRENT != 1) super.onBackPressed();
    }


    private OnBackPressedListener mOnBackPressedListener;

    /**
     * Edit leaders functionality.
     */

    private LeaderListEditLeadersTouchListener leaderListEditLeadersTouchListener;

    /**
     * Opens the leader editor; its result comes back under 2844, which onActivityResult treats as
     * needing no action.
     */
    public void editLeaders() {
        Intent intent = new Intent(this, GroupLeadersActivity_.class);
        intent.putExtra(GroupLeadersActivity.GroupLeaderScreens.class.getName(), GroupLeadersActivity.GroupLeaderScreens.EDIT_GROUP_LEADERS);
        startActivityForResult(intent, 2844);
    }

    private Subscription managedGroupUserSubscription;
    /**
     * The same list object the view model returns, taken in PropertyChangedCallback; until then it
     * is null and list updates are skipped, while the leader flag and adapter refresh below still
     * run.
     */
    private SortedList<UserStatusAndAvatar> managedGroupUsers;

    /**
     * Subscribes to a stream of user status changes on the main thread, applies deletes and
     * updates to managedGroupUsers, and keeps the view model's leader flag in step for the current
     * user. The subscription is kept so onDestroy can end it.
     */
    public void subscribeLeaderListPopulator(rx.Observable<UserStatusAndAvatar> groupUsers) {
        // Initialize
        managedGroupUserSubscription =
                groupUsers
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<UserStatusAndAvatar>() {
                    @Override
                    public void call(UserStatusAndAvatar userStatusAndAvatar) {
                        // A status with no avatars is treated as a delete; it is handled here in
                        // doOnNext, before the filters below can drop it.
                        if (managedGroupUsers != null && userStatusAndAvatar.getAvatars() == null) {
                            // A delete status: remove the user from the list
                            UserStatusAndAvatar inverse = overrideLeaderStatus(userStatusAndAvatar, !userStatusAndAvatar.isLeader());

                            // The lookup first uses a copy with the leader flag flipped, so it
                            // finds an entry stored under the opposite leader status; only when
                            // none is found is the status itself removed.
                            int index = managedGroupUsers.indexOf(inverse);
                            if (index != SortedList.INVALID_POSITION) {
                                managedGroupUsers.removeItemAt(index);
                            } else {
                                managedGroupUsers.remove(userStatusAndAvatar);
                            }
                        }
                    }
                })
                .filter(ActiveGroupFragment.filterNullAvatarOfDeleteStatuses())
                .filter(filterIfNotManaged())
                .subscribe(new Subscriber<UserStatusAndAvatar>() {
            // Completion and error both empty the list, so the drawer never shows a stale list
            // from an ended stream.
            @Override
            public void onCompleted() {
                // Clears the list on completion
                if (managedGroupUsers != null) {
                    managedGroupUsers.clear();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                OBLog.e(MainActivity.class, "error populating leader list: " + throwable.getMessage());
                throwable.printStackTrace();
                // Clears the list on error
                if (managedGroupUsers != null) {
                    managedGroupUsers.clear();
                }
            }

            @Override
            public void onNext(UserStatusAndAvatar userStatusAndAvatar) {
                if (managedGroupUsers != null) {
                    // Try to adjust the managed group users
                    UserStatusAndAvatar update = overrideLeaderStatus(userStatusAndAvatar, !userStatusAndAvatar.isLeader());

                    // Same flipped leader lookup as for deletes: a match is replaced in place by
                    // the new status, and otherwise the status is added as a new entry.
                    int index = managedGroupUsers.indexOf(update);
                    if (index != SortedList.INVALID_POSITION) {
                        managedGroupUsers.updateItemAt(index, userStatusAndAvatar);
                    } else {
                        managedGroupUsers.add(userStatusAndAvatar);
                    }
                }

                // When the status belongs to the signed in user, the view model's leader flag
                // follows it, so edit access in the drawer changes as leadership changes.
                if (TelneTec.getUserId_2().equals(userStatusAndAvatar.getId())) {
                    activityDataBinding.getViewModel().setLeaderOfCurrentGroup(userStatusAndAvatar.isLeader());
                }

                // The whole adapter is refreshed for each status received.
                activityDataBinding.rightDrawerLeaderList.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Resetting MENU_CURRENT first stops selectItem(1) from returning early, so the stored group
     * screen is always rebuilt.
     */
    public void loadStoredGroup() {
        activityDataBinding.getViewModel().setIsInManagedGroup(false);
        MENU_CURRENT = -1;
        selectItem(1);
    }

    /**
     * Clears the stored group id and the groups cache before showing the list, so the list loads
     * afresh and a later resume does not reopen the old group.
     */
    public void loadGroupsListWithRefresh() {
        activityDataBinding.getViewModel().setIsInManagedGroup(false);
        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putString("activeGroupId", null);
        edit.apply();
        GroupsFragment.loadedGroups = null;
        selectItem(MENU_GROUP_LIST);
    }

    /**
     * Leaves the stored group and cached groups as they are and only shows the list.
     */
    public void loadGroupsListWithoutRefresh() {
        activityDataBinding.getViewModel().setIsInManagedGroup(false);
        selectItem(MENU_GROUP_LIST);
    }
    /**
     *
     * Actions based on GCM notifications.
     *
     */

    private void processUserPageNotification(String groupId, String groupName, String groupAvatarUri, int notificationId) {
        // The group from the notification becomes the active group, with type "regular", before
        // the event service is stopped.
        UserUtil.saveGroup(mSharedPrefs, groupId, groupName, groupAvatarUri, "regular");
        // Stop the event service, the active group has changed
        ServiceUtil.stopService(getApplicationContext(), OBEventService.class);
        OBLog.i(MainActivity.class, "   Ready to listen to poked group: " + mSharedPrefs.getString("activeGroupId", null));

        // The reset has no effect on the groups list, which selectItem never skips; only position
        // 1 checks MENU_CURRENT.
        MENU_CURRENT = -1;
        selectItem(MENU_GROUP_LIST); // Show the group list

        // Cancel push notifications
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
        // Clearing extras consumes the intent, so the same page is not handled again on resume.
        getIntent().replaceExtras((Bundle) null);

    }

    /**
     * check if there is deep link and join to new group
     *
     * @return true is new deeplink was found otherwise false.
     */
    private boolean processedDeepLink() {

        Timber.d("Checking if we have deep link");
        // A stored id means a deep link is pending; it is cleared before being acted on, so each
        // link is handled only once even if what follows fails.
        String deepLinkId = mSharedPrefs.getString("obDeepLinkId", null);

        if (deepLinkId == null) {
            return false;
        }
        //delete pref
        SharedPreferences.Editor edit = mSharedPrefs.edit();
        edit.putString("obDeepLinkId", null);
        edit.apply();

        // Stop the event service, the active group has changed
        ServiceUtil.stopService(getApplicationContext(), OBEventService.class);
        Timber.d("Ready to join to new deep linked group with ID: %s", mSharedPrefs.getString("activeGroupId", null));

        // The event service will do a full load on its next start, for the newly linked group.
        OBEventService.INITIAL_LOAD = true;

        // Forces selectItem(1) past its early return so the active group screen is rebuilt for the
        // new group.
        MENU_CURRENT = -1;
        selectItem(1);
        return true;
    }

    private void attemptImportContacts() {
        // With the contacts permission, a one-shot import job is scheduled under job id 1003 with
        // a delay of 1500; without it, any job pending under that id is cancelled.
        if (PermissionsUtil.isPermissionAvailable(getApplicationContext(), android.Manifest.permission.READ_CONTACTS)) {
            OBJobScheduler.scheduleJobOneShot(getApplicationContext(), ImportContactsOneShotJobReceiver.class, 1003, 1500L);
        } else {
            OBJobScheduler.cancelScheduledJob(getApplication(), ImportContactsOneShotJobReceiver.class, 1003);
        }

    }

    /**
     * Built lazily by CompatibilityStateReceiver and kept so later checks can tell whether it is
     * showing and dismiss it.
     */
    private AlertDialog mForcedFirmwareUpdateDialog;

    /**
     * Builds the Firmware Alert Dialog w/ clickable link to OTA Update screen.
     *
     * @return {@link AlertDialog} object.
     */
    private AlertDialog buildForcedFirmwareAlert() {

        View inflated = View.inflate(this, R.layout.dialog_forced_firmware_update, null);
        TextView mTvMessage = (TextView) inflated.findViewById(R.id.tv_message);
        //Make link clickable!
        mTvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod, set just above, lets links inside the message text be tapped.
        mTvMessage.setText(R.string.dialog_install_firmware_update2);

        AlertDialog.Builder fwAlertBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back or an outside touch; the update button closes
        // it and then opens the accessory screen.
        fwAlertBuilder.setCancelable(false);
        fwAlertBuilder.setTitle(R.string.dialog_firmware_update);
        fwAlertBuilder.setView(inflated);
        fwAlertBuilder.setPositiveButton(R.string.update_voyager_text, forcedOtaClickListener);
        return fwAlertBuilder.create();
    }

}
