/*
 * Observes the process-wide lifecycle to tune the audio prequeue length of the connected Bluetooth
 * accessory and, when the process seems to have started without any UI, to log the saved user back
 * in. ON_START and ON_STOP flip the shared foreground flag and reapply the prequeue setting.
 * ON_CREATE schedules two checks 2000 ms later on the current thread's looper; each acts only if
 * no ON_START has arrived by then. Login uses a Facebook token if one exists, otherwise stored
 * credentials, and reports to a handler that only logs failures.
 */
package com.telnetec.obiwan.frameworks;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.util.account.FacebookUtil;
import com.telnetec.obiwan.frameworks.util.account.LoginStateHandler;
import com.telnetec.obiwan.interactors.application.OBAccountManager;

import retrofit.RetrofitError;

import timber.log.Timber;

public class ApplicationLifecycleListener implements LifecycleObserver {
    private final UserCoordinator userCoordinator;
    private final AccessoryCoordinator accessoryCoordinator;
    private final OBAccountManager obAccountManager;
    private final SharedPreferences sharedPreferences;

    /**
     * Starts false and is changed only by the start and stop callbacks; the delayed checks read it
     * twice, once when scheduling and again when they run, so a UI start within the delay cancels
     * their work.
     */
    private boolean foreground;

    ApplicationLifecycleListener(final UserCoordinator userCoordinator,
            final AccessoryCoordinator accessoryCoordinator, final OBAccountManager obAccountManager,
            final SharedPreferences sharedPreferences) {
        this.userCoordinator = userCoordinator;
        this.accessoryCoordinator = accessoryCoordinator;
        this.obAccountManager = obAccountManager;
        this.sharedPreferences = sharedPreferences;
    }


    /**
     * Fires once per process; when the observer is added from the application's onCreate no UI has
     * started yet, so foreground is still false here and both delayed checks get scheduled.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onApplicationCreated() {

        Timber.d("App created");

        updateBluetoothParamsIfWeWereStartedInTheBackground();
        loginUserIfWeWereStartedInTheBackground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

        Timber.d("App moved to foreground");

        // Set before reapplying the params so the slow-stack branch below sees the new foreground
        // value.
        this.foreground = true;

        updateBluetoothAudioWriteParams();
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {

        Timber.d("App moved to background");

        // Cleared before reapplying so a slow-stack accessory switches to its background value.
        this.foreground = false;

        updateBluetoothAudioWriteParams();
    }


    /**
     * Picks the value from the slow-stack flag and the foreground flag: flag off gives 20 in
     * either state, flag on gives 20 in foreground and -1 in background. Example: flag on and
     * ON_STOP received, so foreground is false and -1 is sent as a byte. Nothing is sent when
     * there is no current accessory or it is not connected to the phone.
     */
    private void updateBluetoothAudioWriteParams() {

        if (accessoryCoordinator.getCurrentBluetoothAccessory() != null && accessoryCoordinator
                .getCurrentBluetoothAccessory().isConnectedToPhone()) {

            if (!userCoordinator.isSlowBluetoothStackFlagEnabled()) {
                Timber.d("Setting normal audio prequeue length");
                accessoryCoordinator.setAudioPrequeueLength((byte) 20);
            } else if (foreground) {
                Timber.d("Resuming normal audio prequeue length");
                accessoryCoordinator.setAudioPrequeueLength((byte) 20);
            } else {
                Timber.d("Increasing audio prequeue length");
                accessoryCoordinator.setAudioPrequeueLength(
                        (byte) -1);
            }

        } else {
            Timber.d("Accessory not connected, not changing audio prequeue length");
        }

    }


    /**
     * The 2000 ms delay gives a UI start time to arrive and set foreground first, in which case
     * ON_START has already applied the params and the posted task does nothing.
     */
    private void updateBluetoothParamsIfWeWereStartedInTheBackground() {
        if (!foreground) {
            // Looper.myLooper() ties the task to the thread delivering lifecycle events, so
            // foreground is read on the same thread that writes it.
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(() -> {

                if (!foreground) {
                    Timber.d("Inferring that app has been started in background, updating BT audio"
                            + " write params");
                    updateBluetoothAudioWriteParams();
                }

            }, 2000);
        }
    }

    /**
     * The Facebook token takes precedence: with a token and the required permissions it logs in
     * through Facebook; with a token but missing permissions it does nothing and does not fall
     * back to stored credentials. Without a token, regular login needs both stored values to be
     * non-null.
     */
    private void loginUserIfWeWereStartedInTheBackground() {
        if (!foreground) {
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(() -> {
                if (!foreground) {
                    Timber.d("Inferring that app has been started in background, logging in user");
                    // Read inside the task at run time, so values saved during the delay are used.
                    String pass = sharedPreferences
                            .getString("obEpass", null);
                    String uid = sharedPreferences
                            .getString("obUser", null);

                    AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
                    if (facebookAccessToken != null && facebookAccessToken.getToken() != null) {
                        //Facebook login was used
                        boolean hasRequiredFBPermissions =
                                FacebookUtil.hasRequiredPermissions(
                                        facebookAccessToken.getPermissions());
                        if (hasRequiredFBPermissions) {
                            Timber.d("Required permissions exist..");
                            Timber.d("Attempt facebook login..");
                            obAccountManager.attemptFacebookLogin(
                                    facebookAccessToken.getToken(), noOpHandler);
                        }
                    } else if (uid != null && pass != null) {
                        Timber.d("Attempt regular login");
                        obAccountManager.attemptRegularLogin(uid, pass, noOpHandler);
                    } else {
                        //User was not logged in
                        Timber.d("No user was previously logged in; doing nothing");
                    }
                }
            }, 2000);
        }
    }

    /**
     * Shared by both login paths and created at construction, so it exists before any delayed task
     * runs; failures are only logged and completion, progress and new or existing user callbacks
     * are ignored.
     */
    private LoginStateHandler noOpHandler =
            new LoginStateHandler() {
                @Override
                public void handleAuthenticationFailure(RetrofitError error) {
                    Timber.e(error, "Error authenticating");
                }

                @Override
                public void handleAuthenticationException() {
                    Timber.e("Authentication exception");
                }

                @Override
                public void handleGetUserFailure() {
                    Timber.e("Failed to get user");
                }

                @Override
                public void handleHideProgress() {
                }
                @Override
                public void handleRegularLoginComplete() {
                }
                @Override
                public void handleFacebookLoginComplete() {
                }
                @Override
                public void handleFacebookLoginFailure(RetrofitError error) {
                    Timber.e(error, "Error authenticating");
                }
                @Override
                public void handleFacebookLoginExistingUser() {
                }
                @Override
                public void handleFacebookLoginNewUser() {
                }
            };
}
