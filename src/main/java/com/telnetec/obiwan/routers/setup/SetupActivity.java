/*
 * Runs a multi-page setup flow that covers account creation, Facebook or regular login, contact
 * import, accessory pairing and a location/Bluetooth settings check, and then hands off to the
 * login screen or the main screen. The constructor registers RxNavi lifecycle hooks, and on CREATE
 * they inject dependencies, bind the layout and choose the start page. The page changes only when
 * code sets the current page on the bound SetupActivityViewModel, using the page's getNext or
 * getPrevious. Results from the system come back as RxNavi permission and activity-result events,
 * matched by request code 37869 for battery optimization and 2342 for location settings
 * resolution. Shared preferences hold the saved page ordinal under "obCurrentSetupPage" and the
 * flag "obCurrentSetupComplete".
 */
package com.telnetec.obiwan.routers.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.databinding.ActivitySetupBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.interactors.application.OBAccountManager;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;
import com.telnetec.obiwan.presenters.login.LoginActivity_;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.presenters.setup.SetupAnimatorManager;
import com.telnetec.obiwan.presenters.util.PermissionListAdapter;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.views.setup.SetupActivityViewModel;
import com.trello.navi.Event;
import com.trello.navi.NaviComponent;
import com.trello.navi.model.ActivityResult;
import com.trello.navi.rx.RxNavi;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SetupActivity extends TelneTecActivity {

    private static final String TAG = SetupActivity.class.getSimpleName();

    /**
     * Receives every result passed to onActivityResult, but only once it has been set; while it is
     * null, forwarding is skipped.
     */
    public CallbackManager mCallbackManager;
    @Inject
    CredsUtil credsUtil;
    @Inject
    LifecycleProvider<ActivityEvent> lifecycleProvider;
    @Inject
    PttDeviceSwitcher pttDeviceSwitcher;
    @Inject
    SetupFlowEscapement setupFlowEscapement;
    @Inject
    InputMethodManager inputManager;
    @Inject
    public OBAccountManager obAccountManager;

    @Inject
    SharedPreferences sharedPrefs;

    @Inject
    SetupAnimatorManager setupAnimatorManager;

    @Inject
    SetupActivityActionHandlers actionHandlers;

    /**
     * attemptFacebookLogin subscribes to this on every onResumeFragments, and each token it emits
     * starts one Facebook login attempt.
     */
    @Inject
    Observable<String> facebookTokenObs;

    /**
     * Cached after getIsLocationAndBleEnabled obtains a connected client, reused by later calls to
     * that method instead of building a new client, and disconnected when the DESTROY event fires.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Recomputed on every onResume from the current PTT device type; it is true only for HWPTT.
     */
    private boolean supportsHwptt;

    /**
     * The activity itself, typed as a NaviComponent so RxNavi can observe its lifecycle,
     * permission and activity-result events. It is set at field initialization, so the constructor
     * can already use it.
     */
    private final NaviComponent naviComponent = this;

    /**
     * Read from the intent on CREATE. When true, setup starts on the device selection page, back
     * on that page leaves the activity, and completeVoyagerSetup finishes without opening
     * MainActivity.
     */
    protected boolean isUserSwitchingAccessory = false;

    /**
     * Held from continueCreateAccount until finallyCreateAccount, which wraps email and phone each
     * in a one-element array; email is also the login name for the regular login that follows.
     */
    private String name = null;// set on first create account screen
    private String email = null;// set on first create account screen
    private String phone = null;// set on first create account screen

    /**
     * Starts at -1 and is handed out by getError.
     */
    private int error = -1;

    private ActivitySetupBinding binding;

    /**
     * The setup work sits in RxNavi subscriptions made in the constructor, so they exist before
     * the framework delivers the CREATE event; the CREATE handler does what onCreate would
     * otherwise do.
     */
    public SetupActivity() {
        RxNavi.observe(naviComponent, Event.CREATE).subscribe(new Action1<Bundle>() {
            @Override
            public void call(Bundle bundle) {
                // The injected fields, including sharedPrefs, are only usable after the inject
                // call below, so every step after it depends on that order.
                SetupActivityComponent activityComponent =
                        ((TelneTec) getApplication()).getOrCreateSetupActivityComponent(SetupActivity.this);
                // Figure out if the user is here only to pick an accessory.
                isUserSwitchingAccessory = getIntent().getBooleanExtra(
                        "obExtraBooleanUserSwitchingAccessory", false);
                // Inject component into this activity
                activityComponent.inject(SetupActivity.this);
                // Set the content view
                binding =
                        (ActivitySetupBinding) DataBindingUtil.setContentView(SetupActivity.this,
                                R.layout.activity_setup, activityComponent);

                setSupportActionBar(binding.toolbarSetup);

                Intent initialIntent = getIntent();
                // -1 means no saved page. skipUserCreation and resetFueCompletedPref write it
                // back, so a finished or skipped flow starts fresh next time.
                int lastKnownPageOrdinal = sharedPrefs.getInt("obCurrentSetupPage", -1);

                // Picks the start page in this order: accessory switching goes to
                // PAGE_USER_SELECT_DEVICE; otherwise a saved ordinal of -1 defers to the launching
                // intent; otherwise the saved ordinal wins. For example, with ordinal 3 saved and
                // no switching extra, getFromOrdinal(3) is used and the intent is ignored.
                binding.setSetupActivityModel(new SetupActivityViewModel(
                        isUserSwitchingAccessory ? SetupFlowEscapement.VOYAGER_SETUP_PAGE.PAGE_USER_SELECT_DEVICE
                                : lastKnownPageOrdinal < 0 ?
                                SetupFlowEscapement.VOYAGER_SETUP_PAGE.getFromIntent(initialIntent)
                                : SetupFlowEscapement.VOYAGER_SETUP_PAGE.getFromOrdinal(lastKnownPageOrdinal)));

                // Gives the layout its click handlers through data binding.
                binding.setActionHandlers(actionHandlers);

            }
        });

        // Releases the Google API client that getIsLocationAndBleEnabled cached, if one was ever
        // stored.
        RxNavi.observe(naviComponent, Event.DESTROY).subscribe(aVoid -> {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
        });

    }

    /**
     * Generates an intent that can be used to open the {@link SetupActivity}, with an extra param
     * to signify that the user is only switching accessories.
     */
    public static Intent setUserSwitchingAccessory(Context context) {
        // The extra key has to match the one read in the CREATE handler, or the accessory-only
        // mode is never entered.
        return new Intent(context, SetupActivity.class)
                .putExtra("obExtraBooleanUserSwitchingAccessory", true);
    }

    /**
     * Broadcasts "evt-bluetooth-enabled-by-user" at most once for each time the parent sets the
     * flag, then starts a fresh Facebook token subscription on every resume.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Let listeners know if the user turned on bluetooth
        if (mUserEnabledBluetooth) {
            // Reset in case the user navigates back to this Activity via back soft key
            mUserEnabledBluetooth = false;

            Util.broadcastMessage(getApplicationContext(), "evt-bluetooth-enabled-by-user");
        }

        attemptFacebookLogin();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setup_activity_menu, menu);
        // The skip-account item is hidden every time the menu is built, including after
        // invalidateOptionsMenu.
        menu.findItem(R.id.action_skip_account_creation).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's up button goes through onBackPressed, so it follows the same
            // page-stepping rules as the hardware back key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees the result first; the Facebook callback manager then gets the same
        // result if it has been set.
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty on purpose, so whatever the parent class does in this hook does not run for this
     * activity; bindToGATTService below is overridden the same way.
     */
    @Override
    protected void enableBluetoothService() {
        /* no-op */
    }

    @Override
    protected void bindToGATTService() {
    /* no-op */
    }

    /**
     * The super call is made only through backPressedNotHandled, which is why the lint check is
     * suppressed. The animator manager gets the first chance to consume the press; if it emits
     * nothing, defaultIfEmpty turns that into null, and null or false counts as not handled. For
     * example, on a page whose getPrevious is P, the model moves to P and the activity stays; on
     * the first page getPrevious is null, so the system back runs and normally leaves the
     * activity.
     */
    @Override
    @android.annotation.SuppressLint("MissingSuperCall")
    public void onBackPressed() {
        // An empty result counts as not handled
        setupAnimatorManager.handleBackPress().defaultIfEmpty(null).take(1).observeOn(AndroidSchedulers.mainThread())
                .subscribe(handled -> {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        // 0 restores the theme's default up indicator.
                        actionBar.setHomeAsUpIndicator(0);
                    }

                    if (handled == null || !handled) {
                        Timber.d("Passing back press to system");
                        SetupActivityViewModel model = binding.getSetupActivityModel();
                        SetupFlowEscapement.SetupPageEnum currentPage = model.getCurrentSetupPage();
                        SetupFlowEscapement.SetupPageEnum previousPage = currentPage.getPrevious();

                        // In accessory-only mode the device selection page is the entry point, so
                        // back from it leaves instead of stepping to earlier account pages.
                        if (currentPage == SetupFlowEscapement.VOYAGER_SETUP_PAGE.PAGE_USER_SELECT_DEVICE && isUserSwitchingAccessory) {
                            backPressedNotHandled();
                        } else if (previousPage == null) {
                            backPressedNotHandled();
                        } else {
                            model.setCurrentSetupPage(previousPage);
                        }
                    }
                }, error -> {
                    // An error in the animator chain still lets the system handle back, so the
                    // press is never lost.
                    Timber.e(error, "Error handling on back pressed");
                    backPressedNotHandled();
                });
    }

    /**
     * Has to run before finallyCreateAccount, because that method reads the name, phone and email
     * stored here. It resets MainActivity.MENU_CURRENT to -1, hides the keyboard and moves forward
     * exactly one page.
     */
    public void continueCreateAccount(String name, String phone, String email) {
        setName(name);
        setPhone(phone);
        setEmail(email);
        MainActivity.MENU_CURRENT = -1;
        hideSoftKeyboard();
        SetupActivityViewModel model = binding.getSetupActivityModel();
        model.setCurrentSetupPage(model.getCurrentSetupPage().getNext());
    }

    /**
     * groupBy splits the boolean results by value. The false group calls onBackPressed and emits
     * nothing, and true values pass on after clearing the setup-complete flag.
     * publish().autoConnect(2) runs createAccount once, and only after both subscribers below have
     * attached. If a subscriber is removed, the chain never starts; if one is added, the third one
     * misses the emissions. Trace: if createAccount emits true, the flag is cleared, the menu is
     * refreshed and a login starts; if it emits false, the page steps back and no login happens.
     */
    public void finallyCreateAccount(String password) {
        showProgressDialog(getString(R.string.app_busy_creating_user_account));
        Observable<Boolean> createAccountObs =
                obAccountManager.createAccount(name, password, new String[]{email}, new String[]{phone})
                        // Go back and stop here if account creation reported failure
                        .groupBy(moveForward -> moveForward).flatMap(observable -> {
                    Observable<Boolean> observable1 = observable;
                    if (!observable.getKey()) {
                        onBackPressed();
                        observable1 = Observable.empty();
                    }
                    return observable1;
                }).doOnNext(aBoolean -> setSetupCompletePreference(false))
                        .publish().autoConnect(2);

        // Refresh the options menu and progress dialog once the account is created
        updateUIOnCreateAccount(createAccountObs);

        // Kick off a regular login on a success response
        attemptRegularLoginThenUpdateUI(password, createAccountObs);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Deprecated
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getError() {
        return error;
    }

    /**
     * Jumps straight to the turn-on page from whatever page is current, without using getNext.
     */
    public void beginDeviceSetup() {
        SetupActivityViewModel model = binding.getSetupActivityModel();
        model.setCurrentSetupPage(SetupFlowEscapement.VOYAGER_SETUP_PAGE.PAGE_VOYAGER_ONYX_DEVICE_TURN_ON);
    }

    /**
     * Opens the system dialog that asks to ignore battery optimizations, using request code 37869.
     * getBatteryPermissionsObs listens for activity results with that code to learn the dialog has
     * closed.
     */
    @Override
    public void requestDisableBatteryOptimization() {
        Timber.d("Activity requesting battery optimization");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:com.telnetec.obiwan"));
        startActivityForResult(intent, 37869);
    }

    /**
     * Marks setup complete before leaving for the login screen.
     */
    public void finishedWithContactsFragment() {
        setSetupCompletePreference(true);
        skipUserCreation();
    }

    private void setSetupCompletePreference(boolean isCompleted) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("obCurrentSetupComplete", isCompleted);
        // commit writes synchronously, so the flag is stored before the caller goes on; other
        // preference writes in this class use apply instead.
        editor.commit();
    }

    /**
     * Immediately proceed to LOGIN screen.
     */
    public void skipUserCreation() {
        invalidateOptionsMenu();
        sharedPrefs.edit().putInt("obCurrentSetupPage", -1).apply();
        Intent intent = new Intent(this, LoginActivity_.class);
        startActivity(intent);
        finish();
    }

    /**
     * Hides the soft keyboard
     */
    private void hideSoftKeyboard() {
        View view = getCurrentFocus(); // guard against there being no focus
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only writes the -1 no-saved-page marker, asynchronously through apply; it does not touch the
     * setup-complete flag.
     */
    private void resetFueCompletedPref() {
        final SharedPreferences.Editor prefEditor = sharedPrefs.edit();
        prefEditor.putInt("obCurrentSetupPage", -1);
        prefEditor.apply();
    }

    /**
     * Every token is turned into a Facebook login. Each success moves forward two pages, skipping
     * the page right after the current one. The progress dialog is dismissed on error and on
     * completion, but not on success.
     */
    private void attemptFacebookLogin() {
        facebookTokenObs.flatMap(loginToken -> obAccountManager.attemptFBLoginObs(loginToken)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    SetupActivityViewModel model = binding.getSetupActivityModel();
                    model.setCurrentSetupPage(model.getCurrentSetupPage().getNext().getNext());
                }, error -> {
                    dismissProgressDialog();
                    Util.logException(error, SetupActivity.class, "Error while processing FB signin");
                }, this::dismissProgressDialog);
    }

    private void attemptRegularLoginThenUpdateUI(String password, Observable<Boolean> createAccountObs) {
        // Only true values reach this flatMap, because the false group was emptied upstream. The
        // password is encrypted by credsUtil before the login call. Success hides the keyboard and
        // moves one page forward; failure shows the invalid email or password toast.
        createAccountObs.flatMap(alwaysTrue -> obAccountManager.attemptRegularLoginObs(email, credsUtil.encrypt(password))).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            hideSoftKeyboard();
            dismissProgressDialog();
            SetupActivityViewModel model = binding.getSetupActivityModel();
            model.setCurrentSetupPage(model.getCurrentSetupPage().getNext());
        }, error -> {
            dismissProgressDialog();
            Toast.makeText(this, getString(R.string.app_invalid_email_or_password), Toast.LENGTH_SHORT).show();
            Util.logException(error, SetupActivity.class, "Account creation failed");
        }, this::dismissProgressDialog);
    }

    private void updateUIOnCreateAccount(Observable<Boolean> createAccountObs) {
        // Refreshes the menu, then dismisses the progress dialog and shows it again with the same
        // message, so it stays up while the login subscriber works; that subscriber dismisses it
        // when login ends.
        createAccountObs.observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            invalidateOptionsMenu();
            dismissProgressDialog();
            showProgressDialog(getString(R.string.app_busy_creating_user_account));
        }, error -> Timber.e(error, "Authentication failure!"));
    }

    /**
     * Calls the framework's back handling directly and skips this class's override, so the
     * animator and page logic do not run a second time.
     */
    private void backPressedNotHandled() {
        super.onBackPressed();
    }

    /**
     * Finishes accessory setup once the given observable emits, asking the user to disable
     * battery optimization first if needed.
     *
     * @param bluetoothGattCharacteristicObservable - emits once the accessory is ready
     */
    public void completeVoyagerSetup(Observable<BluetoothGattCharacteristic> bluetoothGattCharacteristicObservable) {
        bluetoothGattCharacteristicObservable
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(ignored -> {
                    Observable<Boolean> permissionObs;
                    // Ask to disable battery optimization unless it is already off.
                    if (!PermissionsUtil.isIgnoringBatteryOptimizations(this)) {
                        permissionObs = showPrePermissionDialog(
                                new ArrayList<String>() {
                                    {
                                        add(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    }
                                });
                    } else {
                        permissionObs = Observable.just(true);
                    }
                    return permissionObs;
                })
                .compose(lifecycleProvider.bindUntilEvent(ActivityEvent.STOP))
                .subscribe(permissionSuccessful -> {
                    if (permissionSuccessful != null && permissionSuccessful) {
                        Timber.d("'Battery optimization disabled' permission granted");
                        resetFueCompletedPref();
                        setSetupCompletePreference(true);
                        if (!isUserSwitchingAccessory) {
                            Intent intent = new Intent(SetupActivity.this, MainActivity.class);
                            Bundle extras = new Bundle();
                            MainActivity.MENU_CURRENT = 6;
                            // The boolean is true exactly when mSharedPrefs holds no
                            // "activeGroupName" string, which is a different preferences object
                            // from the injected sharedPrefs.
                            extras.putBoolean("activeGroupName", (mSharedPrefs.getString("activeGroupName", null) != null ? false : true));
                            intent.putExtras(extras);
                            startActivity(intent);
                        } else {
                            isUserSwitchingAccessory = false;
                        }
                        finish();
                    } else {
                        Timber.w("Permission not granted");
                    }
                }, error -> Timber.e(error, "Error connecting to accessory"),
                        () -> {
                            Timber.d("Finished connecting to accessory");
                            setSetupCompletePreference(true);
                        });
    }


    /**
     * The list must have at least one entry, because get(0) is read. Nothing happens until the
     * result is subscribed: subscribing creates and shows the non-cancelable dialog. Accept emits
     * true and then runs ShowPrePermissionDialogFunc. A battery-optimization entry first starts
     * the system request and then returns the battery listener. Any other entry requests those
     * permissions and returns both listeners merged. defaultIfEmpty(null) yields null if nothing
     * came through.
     */
    private Observable<Boolean> showPrePermissionDialog(final ArrayList<String> permissionsList) {
        final ListView permissionListView = (ListView) this.getLayoutInflater().inflate(
                R.layout.permission_list_view, null, true);
        final PermissionListAdapter permissionAdapter =
                new PermissionListAdapter(this, 0, permissionsList);
        permissionListView.setAdapter(permissionAdapter);

        class ShowPrePermissionDialogFunc implements Func1<Boolean, Observable<Boolean>> {
            @Override
            public Observable<Boolean> call(Boolean aBoolean) {
                Observable<Boolean> permissionObs =
                        Observable.merge(getOrionPermissionsObs(), getBatteryPermissionsObs());
                if (permissionsList.get(0).equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                    Timber.d("Requesting only battery permissions");
                    requestDisableBatteryOptimization();
                    permissionObs = getBatteryPermissionsObs();
                } else {
                    Timber.d("Requesting orion permissions");
                    requestOrionPermission(permissionsList);
                }
                return permissionObs;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.permission_title));
        builder.setCancelable(false);
        return Observable.<Boolean>create(subscriber -> {
            builder.setView(permissionListView)
                    .setPositiveButton(R.string.permission_accept, (dialog, which) -> {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }).flatMap(new ShowPrePermissionDialogFunc()).defaultIfEmpty(null);
    }

    /**
     * Splits each permission result into (permission, grant) pairs, passes every pair to
     * handlePermissionResult on the main thread, and emits true for each pair. For example,
     * permissions [A, B] with grants [0, -1] give the pairs (A, 0) and (B, -1) and two true
     * values. True therefore means a result arrived, not that it was granted; false appears only
     * if the stream completes empty. Results with code 37869 are dropped, because that code
     * belongs to the battery-optimization activity result.
     */
    private Observable<Boolean> getOrionPermissionsObs() {
        return RxNavi.observe(naviComponent, Event.REQUEST_PERMISSIONS_RESULT)
                .observeOn(Schedulers.io())
                // Filter out results we don't care about.
                .filter(requestPermissionsResult -> {
                    boolean invalidCode = requestPermissionsResult.requestCode() == 37869;
                    if (invalidCode) {
                        Timber.e("Invalid permission code returned from system: %d", requestPermissionsResult.requestCode());
                    }
                    return invalidCode ? false : true;
                })
                        // Convert the array into separate objects, map to a zipped pair
                .flatMap(requestPermissionsResult -> {
                    final int[] grantResults = requestPermissionsResult.grantResults();
                    return Observable.zip(
                            Observable.from(requestPermissionsResult.permissions()),
                            Observable.from(
                                    new ArrayList<Integer>() {
                                        {
                                            // The int[] is boxed into a list because
                                            // Observable.from cannot iterate a primitive array.
                                            // zip pairs the two sequences by position and stops at
                                            // the shorter one.
                                            for (int grantResult : grantResults) {
                                                add(grantResult);
                                            }
                                        }
                                    }),
                            Pair::create
                    );
                })
                        // Hand each permission result to the permission handler.
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(permissions -> handlePermissionResult(permissions.first, permissions.second))
                // Set to null for empty
                .defaultIfEmpty(null)
                // An empty stream maps to false.
                .map(stringIntegerPair -> stringIntegerPair != null);
    }

    /**
     * Creates an observable that listens for activity results corresponding to
     * the battery optimization request code.
     *
     * @return whether a matching result was received
     */
    private Observable<Boolean> getBatteryPermissionsObs() {
        // Emits true for every activity result carrying request code 37869, whatever its
        // resultCode, because the system dialog's answer is not checked here. Results with other
        // codes are logged and dropped.
        return RxNavi.observe(naviComponent, Event.ACTIVITY_RESULT)
                .observeOn(Schedulers.io())
                // Filter out results we don't care about.
                .filter(activityResult -> {
                    boolean validCode = activityResult.requestCode() == 37869;
                    if (!validCode) {
                        Timber.e("Invalid permission code returned from system: %d",
                                activityResult.requestCode());
                    }
                    return validCode;
                })
                // Set to null for empty
                .defaultIfEmpty(null)
                // An empty stream maps to false.
                .map(activityResult -> {
                    boolean responseReceived = activityResult != null;
                    if (!responseReceived) {
                        Timber.e("No valid response while requesting battery permissions");
                    }
                    return responseReceived ? true : false;
                });
    }

    public void userNeedsHelp() {
    }

    /**
     * Click handler called when the contact import step is finished.
     */
    public void contactImportFinished(View view) {
        // The view's context must be this activity itself, or the cast throws ClassCastException.
        SetupActivity activity = (SetupActivity) view.getContext();
        finishContacts(activity);
    }

    private void finishContacts(SetupActivity activity) {
        finishedWithContactsFragment();
    }

    /**
     * If the user started the contact import from the setup screen, the contacts step is
     * finished on resume once the permission has been granted.
     *
     * @param userInitiatedContactPermission - read contacts permission requested by the user
     */
    public void setUserInitiatedContactPermission(boolean userInitiatedContactPermission) {
        // onResume reads this flag and clears it unless the read contacts result was just granted.
        this.isUserInitiatedContactPermission = userInitiatedContactPermission;
    }

    // Set when the user requested the contacts permission from the setup screen.
    private boolean isUserInitiatedContactPermission = false;

    @Override
    protected void onResume() {
        // The stored read contacts result is consumed on every resume, even when the flag is
        // false, because handledContactsPermissionResult runs first in the condition. Only a grant
        // plus the flag finishes the contacts step and moves on to login.
        super.onResume();
        supportsHwptt = pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT;
        if (handledContactsPermissionResult(Manifest.permission.READ_CONTACTS) && isUserInitiatedContactPermission) {
            finishContacts(this);
        } else {
            isUserInitiatedContactPermission = false;
        }
    }

    /**
     * Consumes the stored result for the given permission.
     *
     * @return true if the read contacts permission was granted
     */
    public boolean handledContactsPermissionResult(String permission) {
        boolean handled = false;
        HashMap<String, Boolean> permissionMap = getPermissionResultMap();
        if (permissionMap != null) {
            Boolean permissionBoolean = permissionMap.remove(permission);
            if (permissionBoolean != null) {
                boolean permissionGranted = permissionBoolean.booleanValue();
                switch (permission) {
                    case Manifest.permission.READ_CONTACTS:
                        handled = permissionGranted;
                        break;
                }
            }
        }
        return handled;
    }

    /**
     * Resolves to one boolean. A cached client is emitted at once; otherwise an auto-managed
     * client with the location API is built, and it emits itself on connect or fails with an
     * Error. The client is stored, the location settings check runs, and its status decides the
     * result: SUCCESS gives true, RESOLUTION_REQUIRED asks the user, and every other code gives
     * false. subscribeOn keeps the client's creation on the main thread.
     */
    public Observable<Boolean> getIsLocationAndBleEnabled() {
        // Create a subscription to google API and on onConnect request our location settings status.
        return Observable.fromEmitter(new Action1<Emitter<GoogleApiClient>>() {
            // Set when build() returns, so onConnected can emit the same instance it belongs to.
            private GoogleApiClient googleApiClient;

            @Override
            public void call(Emitter<GoogleApiClient> emitter) {
                GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        emitter.onNext(googleApiClient);
                        emitter.onCompleted();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // A suspended connection ends the check with an error instead of waiting
                        // for a reconnect.
                        emitter.onError(new Error("connection to google API suspended"));
                    }
                };
                // The cached client is used as it is, without waiting for or checking a new
                // connection.
                if (mGoogleApiClient != null) {
                    emitter.onNext(mGoogleApiClient);
                    emitter.onCompleted();
                } else {
                    googleApiClient = new GoogleApiClient.Builder(SetupActivity.this)
                            .enableAutoManage(SetupActivity.this,
                                    connectionResult -> emitter.onError(new Error("connection to google API failed" + connectionResult.getErrorMessage())))
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(connectionCallbacks)
                            .build();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(storeGoogleApiClient())
                .map(buildPendingLocationSettingsResult())
                .flatMap(getPendingResult())
                .flatMap((status) -> {
                    Observable<Boolean> locationAndBleEnabledResult;
                    Timber.d("Received location settings status code (0 == SUCCESS): " + status.getStatusCode());
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            locationAndBleEnabledResult = Observable.just(true);
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            locationAndBleEnabledResult = requestStatusResolution(status);
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        default:
                            locationAndBleEnabledResult = Observable.just(false);
                            break;
                    }
                    return locationAndBleEnabledResult;
                });
    }

    /**
     * Wraps the callback-based PendingResult in an Observable that emits the single Status it
     * delivers and then completes.
     */
    private static Func1<PendingResult<LocationSettingsResult>, Observable<Status>> getPendingResult() {
        return locationSettingsResultPendingResult -> Observable
                .<Status>fromEmitter(emitter -> locationSettingsResultPendingResult.setResultCallback(locationSettingsResult -> {
                    emitter.onNext(locationSettingsResult.getStatus());
                    emitter.onCompleted();
                }), Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Checks the settings for one balanced-power location request, with intervals of 10000 ms and
     * 5000 ms and a single update. setNeedBle(true) makes the check also require Bluetooth Low
     * Energy.
     */
    private static Func1<GoogleApiClient, PendingResult<LocationSettingsResult>> buildPendingLocationSettingsResult() {
        return googleApiClient -> LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(
                                new LocationRequest()
                                        .setInterval(10000L)
                                        .setFastestInterval(5000L)
                                        .setNumUpdates(1)
                                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY))
                        .setAlwaysShow(true)
                        .setNeedBle(true)
                        .build());
    }

    private Action1<GoogleApiClient> storeGoogleApiClient() {
        return this::setGoogleApiClient;
    }

    /**
     * Called for every client the chain emits, including the cached one, which is simply stored
     * again.
     */
    private void setGoogleApiClient(GoogleApiClient mGoogleApiClient) {
        this.mGoogleApiClient = mGoogleApiClient;
    }

    /**
     * The ACTIVITY_RESULT listener is subscribed before the resolution starts, because
     * doOnSubscribe runs at subscription time; the 2342 result therefore cannot arrive before
     * anything is listening. A failed start is rethrown wrapped in a RuntimeException. take(1)
     * ends the stream after the first matching result.
     */
    private Observable<Boolean> requestStatusResolution(Status status) {
        // Listen for the activity result of this resolution request, then ask the system to resolve it
        return RxNavi.observe(naviComponent, Event.ACTIVITY_RESULT).doOnSubscribe(() -> {
            try {
                status.startResolutionForResult(SetupActivity.this, 2342);
            } catch (IntentSender.SendIntentException error) {
                Timber.e(error, "Failed to start resolution for result");
                throw new RuntimeException(error);
            }
        }).filter(activityResult -> 2342 == activityResult.requestCode())
                // Triggers onCompleted as soon as this first filtered emission happens
                .take(1).flatMap(showDialogIfNonOKResult(status));
    }

    /**
     * RESULT_OK gives true. Any other result shows a dialog: Cancel gives false, and retry calls
     * requestStatusResolution again, which starts a new resolution. The loop continues until the
     * user accepts or cancels. For example, decline the settings, tap retry, then accept: the
     * second result is RESULT_OK and true is emitted.
     */
    private Func1<ActivityResult, Observable<Boolean>> showDialogIfNonOKResult(Status status) {
        return activityResult -> {
            boolean bypassedOrContinueFlagResult = activityResult.resultCode() == Activity.RESULT_OK;
            // Show a dialog to user and ask for permission again if not allowed, else continue pairing step.
            return bypassedOrContinueFlagResult ? Observable.just(true) : Observable
                    .<Boolean>fromEmitter(emitter -> new AlertDialog.Builder(SetupActivity.this)
                            .setTitle("Location Permissions Required")
                            .setMessage("In order to pair with BLE devices, your location services need to be turned on")
                            .setNegativeButton("Cancel", (dialogInterface, i) -> {
                                emitter.onNext(false);
                                emitter.onCompleted();
                            }).setPositiveButton("OK, let's try again", (dialogInterface, i) -> {
                                emitter.onNext(true);
                                emitter.onCompleted();
                            }).create().show(), Emitter.BackpressureMode.BUFFER)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .flatMap(tryAgain -> tryAgain ? requestStatusResolution(status) : Observable.just(false));
        };
    }
}
