/*
 * Application subclass that builds the process-wide object graph in onCreate and exposes much of
 * the app's shared state through static accessors. onCreate sets the static instance, records the
 * saved user id in a new StateManager, initialises the Branch and Facebook SDKs, builds the Dagger
 * application component and injects the coordinator fields. It then starts logging, stores the
 * version code, registers a connectivity receiver and adds the process lifecycle observer. Static
 * fields hold the token, user id, stats, channel and call state; accessors that reach through
 * instance or applicationComponent need onCreate to have run.
 */
package com.telnetec.obiwan.frameworks;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.api.UserStatusRequestBody;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.bluetooth.BluetoothModule;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.LegacyEventWrapper;
import com.telnetec.obiwan.coordinator.LocalStorage;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.core.BatteryStat;
import com.telnetec.obiwan.core.TelneTecStat;
import com.telnetec.obiwan.core.RxStat;
import com.telnetec.obiwan.core.TxStat;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.network.ConnectionStatusReceiver;
import com.telnetec.obiwan.frameworks.network.RestAdapterModule;
import com.telnetec.obiwan.frameworks.util.DataUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.interactors.application.AppModule;
import com.telnetec.obiwan.interactors.application.ApplicationComponent;
import com.telnetec.obiwan.interactors.application.DaggerApplicationComponent;
import com.telnetec.obiwan.interactors.application.ManagerModule;
import com.telnetec.obiwan.interactors.application.OBAccountManager;
import com.telnetec.obiwan.interactors.setup.DaggerSetupActivityComponent;
import com.telnetec.obiwan.interactors.setup.LocalBroadcastManagerModule;
import com.telnetec.obiwan.interactors.setup.LoginManagerModule;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;
import com.telnetec.obiwan.logging.LoggingDelegate;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlerModule;
import com.telnetec.obiwan.routers.LifecycleProviderModule;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import io.branch.referral.Branch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class TelneTec extends Application {

    private static TelneTec instance;
    private static ApplicationComponent applicationComponent;
    private static SetupActivityComponent setupActivityComponent;
    private static WeakReference<SetupActivity> setupActivityComponentOwner;

    /**
     * Holds at most 25 distinct ids once the static block below turns on head eviction, acting as
     * a rolling window of the most recent ids.
     */
    public static PttArray<String> pttIds = new PttArray<>(25);

    protected AccessoryCoordinator accessoryCoordinator;
    protected ApiCoordinator apiCoordinator;
    protected LegacyEventWrapper legacyEventWrapper;
    protected PttCoordinator pttCoordinator;
    protected UserCoordinator userCoordinator;
    protected LocalStorage localStorage;

    /**
     * Filled lazily from preferences by getToken and replaced by setToken.
     */
    private static String mCurrentToken;
    @Deprecated
    private static String mUserId;
    private static String mUserEtag;
    private static Context mContext;

    //Stats
    private static TxStat txStat;
    private static RxStat rxStat;
    private static BatteryStat batteryStat;
    /**
     * Zero means no timestamp yet; getLastMessageReceived replaces it with the current time on
     * first read.
     */
    private static long lastMessageReceived = 0;

    //MediaBase
    public static String currentMediaBase = null;
    public static String chronId = null;
    public static String currentStream = null;
    //Action
    public static Double currentStreamSequenceNum = 0.0;

    //channel states
    private static volatile boolean isChannelOpen = false;

    //isInCall
    private static boolean mCurrentlyInCall = false;

    //firmware update
    public static boolean forcedfirmwareUpdateRequired = false;

    private StateManager mStateManager;
    private LoggingDelegate loggingDelegate;


    private SharedPreferences mSharedPrefs;

    //static init
    static {
        // Runs at class load, before onCreate, so pttIds evicts from the head and the three stat
        // objects exist before any static accessor uses them.
        pttIds.removeFromHeadIfreachesMaxCapacityForNewInsertion(true);
        txStat = new TxStat();
        rxStat = new RxStat();
        batteryStat = new BatteryStat();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because static accessors such as setToken, getBatteryStat and
        // setEventChannelActive dereference instance.
        instance = this;

        // Branch object initialization
        Branch.getAutoInstance(this);
        // Created before the component because ManagerModule below receives this same object.
        mStateManager = new StateManager();

        //Context
        mContext = getApplicationContext();

        //StateManager
        mStateManager.setContext(getApplicationContext());
        // The saved id is null when nothing was stored under obUserId; the local user is tracked
        // with that value either way.
        User savedUser = new User();

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        savedUser.setId(mSharedPrefs.getString("obUserId", null));
        //Track locally
        mStateManager.setLocalUser(savedUser);

        //Utils
        DataUtil.setupBuildValues(mContext);
        // A process started in the background reads the Facebook token before any screen runs.
        FacebookSdk.sdkInitialize(mContext);

        // Must be built before inject(this) and before the lifecycle observer, whose account
        // manager comes from this component through getOBAccountManager.
        applicationComponent = DaggerApplicationComponent.builder()
                .appModule(getAppModule())
                .bluetoothModule(new BluetoothModule())
                .restAdapterModule(new RestAdapterModule("https://api.vendor.example"))
                .managerModule(new ManagerModule(mStateManager))
                .build();
        // Fills the protected coordinator fields; localStorage and the coordinators passed to the
        // listener below are null until this returns.
        applicationComponent.inject(this);


        //Log setup
        loggingDelegate = new LoggingDelegate();
        loggingDelegate.init(this);

        // Depends on localStorage, which only exists after the injection above.
        localStorage.setSavedVersionCode();

        //CONNECTIVITY_ACTION receiver
        IntentFilter connectivityActionIntentFilter = new IntentFilter();
        connectivityActionIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application itself, so the receiver lives as long as the process.
        registerReceiver(new ConnectionStatusReceiver(), connectivityActionIntentFilter);

        // Added last, once injection and preferences are ready; on addition the observer receives
        // ON_CREATE at once and schedules its delayed background checks.
        ProcessLifecycleOwner.get().getLifecycle()
                .addObserver(new ApplicationLifecycleListener(userCoordinator,
                        accessoryCoordinator, getOBAccountManager(), mSharedPrefs));
    }


    /**
     * Package-private hook that supplies the AppModule; each call returns a new module bound to
     * this application.
     */
    AppModule getAppModule() {
        return new AppModule(this);
    }


    public SetupActivityComponent getOrCreateSetupActivityComponent(SetupActivity setupActivity) {

        // Cached in a static per SetupActivity. A call from a different SetupActivity builds a
        // new component tied to that activity.
        if (setupActivityComponent == null || setupActivityComponentOwner == null
                || setupActivityComponentOwner.get() != setupActivity) {
            // The owner is held weakly: once that activity is collected, get() returns null, the
            // check above fails and the next caller gets a fresh component. The builder uses the
            // static applicationComponent, so onCreate must have run.
            setupActivityComponentOwner = new WeakReference<>(setupActivity);
            setupActivityComponent = DaggerSetupActivityComponent.builder()
                    .applicationComponent(applicationComponent)
                    .setupActivityActionHandlerModule(new SetupActivityActionHandlerModule())
                    .lifecycleProviderModule(new LifecycleProviderModule(setupActivity))
                    .localBroadcastManagerModule(new LocalBroadcastManagerModule())
                    .loginManagerModule(new LoginManagerModule())
                    .build();
        }

        return setupActivityComponent;
    }


    public ApplicationComponent getApplicationComponent() {
        return applicationComponent;
    }


    /**
     * Class constructor.
     */
    public TelneTec() {}


    /**
     * @deprecated replace with Annotations / Dependency Injection
     */
    @Deprecated
    public static String getUserId_2() {

        // Reads preferences only while the cache is null; after setUserId stores a non-null id the
        // stored value is no longer consulted, and setUserId(null) makes the next call read
        // preferences again.
        if (mUserId == null) {
            mUserId = PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .getString("obUserId", null);
        }

        return mUserId;
    }


    /**
     * Set our current user's obId
     *
     * @param user The obId to set
     *
     * @deprecated this should be handled by DI
     */
    @Deprecated
    public static void setUserId(String user) {
        mUserId = user;
    }


    /**
     * Get current JWT authentication token
     */
    public static String getToken() {

        // Same lazy pattern as getUserId_2 with the obToken key; setToken only updates memory and
        // the API coordinator, so a token set there is not written back to preferences by this
        // code.
        if (mCurrentToken == null) {
            mCurrentToken = PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .getString("obToken", null);
        }

        return mCurrentToken;
    }


    /**
     * Set our current user's valid JWT authentication token
     */
    public static void setToken(String token) {
        mCurrentToken = token;
        // Pushes the token to the API coordinator too, which needs instance and its injected field
        // to exist.
        TelneTec.instance.apiCoordinator.setApiToken(token);
    }


    /**
     * Get Battery Stats
     */
    public static BatteryStat getBatteryStat() {

        // Refreshes the shared stat object from the current accessory and returns that same
        // object, so earlier holders see the update; callers must only use it while a current
        // accessory is present.
        int currentBatteryPercent =
                instance.accessoryCoordinator.getCurrentBluetoothAccessory()
                        .getBatteryPercentage();
        batteryStat.setBattery(currentBatteryPercent);

        return batteryStat;
    }


    /**
     * Setter for our device battery stat obj
     */
    public static void setBatteryStat(BatteryStat battery) {
        batteryStat = battery;
    }


    /**
     * Used in no-context setting to retrieve the current Application Context
     */
    public static Context getAppContext() {

        // Falls back to the instance's context if mContext has not been set yet; before onCreate
        // both are null and this returns null.
        if (mContext == null && instance != null) {
            mContext = instance.getApplicationContext();
        }

        return mContext;
    }


    /**
     * Should be provided through dependency injection instead.
     *
     * @return An TelneTec AccountManager
     */
    @Deprecated
    public OBAccountManager getOBAccountManager() {
        return applicationComponent.getOBAccountManager();
    }


    @Deprecated
    public static Gson getGson() {
        return applicationComponent.getGson();
    }


    /**
     * Get our current Transmit Stats
     */
    public static TxStat getTxStat() {
        return txStat;
    }


    /**
     * Set our current transmit stats
     */
    public static void setTxStat(TxStat txStatObj) {
        txStat = txStatObj;
    }


    /**
     * Get our current Receive Stats
     */
    public static RxStat getRxStat() {
        return rxStat;
    }


    /**
     * Set our current receive stats
     */
    public static void setRxStat(RxStat rxStatObj) {
        TelneTec.rxStat = rxStatObj;
    }


    /**
     * Tell the application if the api channel is open
     */
    public static synchronized void setApiChannelState(boolean connected) {

        Timber.d("ApiChannelState changed to: " + connected);
        // Acts only on a change. Example: open is true and false arrives, so the event channel is
        // first marked inactive, broadcasting evt-channel-down, and then the flag becomes false.
        // Going from false to true only records the flag and leaves the event channel to its
        // caller. Both methods lock the class, so the nested call re-enters the same lock.
        if (isChannelOpen != connected) {
            if (!connected) {
                setEventChannelActive(false);
            }
            isChannelOpen = connected;

        } else {
            //State did not change
            Timber.d("State did not change");
        }
    }


    /**
     * Tells the ptt coordinator and broadcasts on every call, even when the state is unchanged.
     */
    public static synchronized void setEventChannelActive(boolean isActive) {
        Timber.d("Setting event channel active: %b", isActive);
        TelneTec.instance.pttCoordinator.setEventChannelActive(isActive);

        if (isActive) {
            Util.broadcastMessage(instance, "evt-channel-up");
        } else {
            Util.broadcastMessage(instance, "evt-channel-down");
        }
    }


    /**
     * Get if our channel is open or not
     */
    public static synchronized boolean isApiChannelStateOpen() {
        return isChannelOpen;
    }


    /**
     * Get our current API Client
     *
     * @deprecated DI
     */
    @Deprecated
    public static TelneTecApi getApiClient() {
        return applicationComponent.getTelneTecApi();
    }


    /**
     * Deliver a stat to the API
     */
    public static void deliverStat(final TelneTecStat statObj) {

        Timber.d("Sending Stats Object");

        Callback<Response> cb = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Timber.d("Stat: " + statObj.getName() + " delivered");
            }


            @Override
            public void failure(RetrofitError error) {
                Timber.e(error, "Stat: " + statObj.getName() + " failed");
            }
        };

        // Posts asynchronously with the current token; the callback only logs by the stat's name
        // and nothing is retried.
        getApiClient().postStats(getToken(), statObj, cb);
    }


    /**
     * Send a request to override My Presence status
     *
     * @param muted If user's microphone is muted or not
     */
    public static void sendUserMuted(boolean muted) {

        // Both callbacks are empty, so the outcome of the status update is not reported anywhere.
        Callback<Response> updatePresenceCb = new Callback<Response>() {
            @Override
            public void success(Response success, Response response2) {
            }


            @Override
            public void failure(RetrofitError error) {
            }
        };

        UserStatusRequestBody userStatusRequestBody = new UserStatusRequestBody();
        // Presence is always sent as online; only the muted flag varies.
        userStatusRequestBody.setPresence("online");
        userStatusRequestBody.setMuted(muted);

        TelneTecApi mApiManager = TelneTec.getApiClient();

        mApiManager
                .updateUserStatus(TelneTec.getToken(), TelneTec.getUserId_2(), userStatusRequestBody,
                        updatePresenceCb);
    }


    /**
     * @deprecated Use the accessory coordinator instead.
     */
    @Deprecated
    public static BluetoothAccessory getCurrentBluetoothAccessory() {
        return TelneTec.instance.accessoryCoordinator.getCurrentBluetoothAccessory();
    }


    /**
     * Resets the last received message
     */
    public static void resetLastMessageReceived() {
        // Zero does not make the channel look stale: the next getLastMessageReceived stamps the
        // current time, so the ten-minute window restarts from that read.
        lastMessageReceived = 0;
    }


    /**
     * Update the last message received timestamp
     */
    public static void updateLastMessageReceived() {
        lastMessageReceived = new Date().getTime();
    }


    /**
     * Gets the last time a message was received
     *
     * @return The Date represented in ms
     */
    public static long getLastMessageReceived() {

        if (lastMessageReceived == 0) {
            lastMessageReceived = new Date().getTime();
        }

        return lastMessageReceived;
    }


    /**
     * Calculate if we have timed out while waiting for a message response
     *
     * @return Whether or not we have time out from the event channel
     */
    public static boolean hasChannelTimedOut() {

        boolean retVal = false;

        long timestamp = new Date().getTime();
        // Example: a last message 11 minutes ago gives 660000 ms, above 600000, so the channel
        // counts as timed out; at exactly 600000 ms it does not, since the test is strictly
        // greater. With no timestamp yet the elapsed time is zero.
        long timeSinceLastMessage = timestamp - TelneTec.getLastMessageReceived();

        //Allow for 10 minutes before we force a reconnect on the channel
        if (timeSinceLastMessage > (10 * 60 * 1000)) {

            Timber.w("Channel timed out");
            retVal = true;
        } else {
            Timber.d("Channel still alive");
        }

        return retVal;
    }


    public static String getUserEtag() {
        return mUserEtag;
    }


    public static void setUserEtag(String etag) {
        mUserEtag = etag;
    }


    public static boolean isCurrentlyInCall() {
        return mCurrentlyInCall;
    }


    public static void setCurrentlyInCall(boolean inCall) {
        Timber.d("inCall: " + inCall);
        mCurrentlyInCall = inCall;
    }

    public StateManager getStateManager() {
        return mStateManager;
    }


    public static void setBleMode(boolean bleEnabled) {
        // Uses the static context, so onCreate or getAppContext must have set it; apply() updates
        // the in-memory preferences at once and writes to disk asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("obBleMode", bleEnabled);
            editor.apply();
        }
    }


    /**
     * ArrayList that refuses duplicates and can cap its size; the checks live only in the add(T)
     * override, so other insertion methods bypass them.
     */
    public static class PttArray<T> extends ArrayList<T> {
        private int maxCapacity = 0;
        private boolean removeFromHead = false;

        /**
         * An int, so remove(ZERO_INDEX) calls the index overload and drops the first element
         * rather than removing an equal object.
         */
        private final int ZERO_INDEX = 0;

        /**
         * Private, so instances are made only inside TelneTec, as pttIds is.
         */
        private PttArray(int maxSize) {
            super();
            maxCapacity = maxSize;
        }


        /**
         * This will clear the head of the list when the list is at capacity from being added to
         * again.
         */
        public void removeFromHeadIfreachesMaxCapacityForNewInsertion(boolean removeFromHead) {
            this.removeFromHead = removeFromHead;
        }


        @Override
        public boolean add(T object) {

            // if the contains check returns true, do not add again
            boolean retVal = false;
            Timber.d("add(" + object + ") contains = " + contains(object));

            // contains compares with equals, so an equal id already present is rejected with false
            // and nothing is evicted.
            if (contains(object)) {
                Timber.d("Object '" + object + "' already exists in an Array, cannot add again");
            } else {
                // Example with capacity 25 and eviction on: with 25 ids stored, adding a new one
                // removes the oldest at index 0 and appends, keeping the size at 25. With eviction
                // off, the list grows past the capacity.
                if (size() == maxCapacity && removeFromHead) {
                    remove(ZERO_INDEX);
                }

                retVal = super.add(object);
            }

            return retVal;
        }
    }
}
