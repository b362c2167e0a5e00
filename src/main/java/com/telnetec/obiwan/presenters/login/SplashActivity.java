/*
 * A launch screen that waits 300 ms after each resume and then decides where the user goes: the
 * Login screen, the Welcome screen, or a background re-login that continues setup. The routing
 * reads three shared-preference keys: obCurrentSetupComplete, obUser and obEpass. During creation
 * it also starts a Branch session when the launch intent carries a URI, and it stores the ID from
 * a group-join deep link in preferences. Login outcomes come back through the LoginStateHandler
 * callbacks. A success opens SetupActivity, and most failures open WelcomeActivity.
 */
package com.telnetec.obiwan.presenters.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.frameworks.util.account.FacebookUtil;
import com.telnetec.obiwan.frameworks.util.account.LoginStateHandler;
import com.telnetec.obiwan.interactors.application.OBAccountManager;
import com.telnetec.obiwan.internalptt.GalmerioUtil;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import timber.log.Timber;

public class SplashActivity extends TelneTecActivity implements LoginStateHandler {

	// Controllers
	private OBAccountManager obAccountManager;
	private GalmerioUtil galmerioUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupBranch();
        FacebookSdk.sdkInitialize(getApplicationContext());
		checkPlayServices();

        obAccountManager = ((TelneTec) getApplication()).getOBAccountManager();
        galmerioUtil = ((TelneTec) getApplication()).getApplicationComponent().getGalmerioUtil();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TelneTec.setCurrentlyInCall(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs after each resume and not only once. If the user leaves for the
        // device-admin prompt and returns, the routing is tried again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPhoneCompatibilityAndContinue();
            }
        }, 300);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls see the newest launch intent.
        // Branch setup reads the intent only during onCreate.
        setIntent(intent);
    }

	private void checkUserSetupStatusAndContinue() {
		// Check if previous user setup was completed
		boolean setupCompletedOrNeverStarted = mSharedPrefs.getBoolean("obCurrentSetupComplete", true);
		boolean isUserAlreadyLoggedIn = false;

		String user = mSharedPrefs.getString("obUser", null);
		if (user != null && !user.equalsIgnoreCase("")){
			isUserAlreadyLoggedIn = true;
		}
		// Worked cases: obUser "ann" with the flag unset goes to Login. obUser empty and obEpass
		// "x" goes to attemptLogin. obUser null and obEpass empty goes to Welcome.
		if (setupCompletedOrNeverStarted && isUserAlreadyLoggedIn){
			// Existing user, no setup in progress, send to login
			Timber.d("Existing user; showing Login screen");
			Util.startActivity(this, LoginActivity_.class, true);

		} else if (!accountCreationComplete()) {
			// Show first-time user experience
			Timber.d("First time user; showing Welcome screen");
			Util.startActivity(this, WelcomeActivity_.class, true);
		} else {
			// Try and re-establish connection to get current user status
			Timber.d("Existing user, but FUE not complete");
			attemptLogin();
		}
	}


	private boolean accountCreationComplete(){
		// A missing key reads as an empty string, so only a non-empty stored password counts as a
		// created account.
		return mSharedPrefs.getString("obEpass", "").length() > 0;
	}


    @Override
    public StateManager getStateManager(){
		// The manager is fetched from the application once and cached. If the lookup throws, the
		// error is logged and null is returned.
		if (mStateManager == null){
			try {
				mStateManager = ((TelneTec) getApplicationContext()).getStateManager();
			} catch (Exception ex) {
				OBLog.e(SplashActivity.class, "Error getting StateManager");
				ex.printStackTrace();
			}
		}
		if (mStateManager == null) {
			OBLog.e(SplashActivity.class, "StateManager is null");
		}
		return mStateManager;
	}


    /**
	 * User existed, which is why we continued to FUE on same account
	 */
	private void attemptLogin() {
		String pass = mSharedPrefs.getString("obEpass", null);
		String uid = mSharedPrefs.getString("obUser", null);
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		// A Facebook token takes priority over stored credentials. Either login reports back
		// asynchronously through the handle callbacks below.
		if (accessToken != null && accessToken.getToken() != null) {
			OBLog.d(SplashActivity.class, "Facebook token exists");
			attemptFacebookLogin(accessToken, obAccountManager);
		} else if (uid != null && pass != null){
			OBLog.d(SplashActivity.class, "Attempt regular login");
			obAccountManager.attemptRegularLogin(uid, pass, this);
		} else {
			OBLog.e(SplashActivity.class, "Failed to login existing user to continue fue.. Send to Welcome Screen");
			Util.startActivity(this, WelcomeActivity_.class, true);
		}
	}

	private void attemptFacebookLogin(AccessToken accessToken, OBAccountManager obAccountManager) {
		// If the token lacks a required permission, the user is logged out of Facebook so that the
		// Welcome flow starts clean.
		boolean hasRequiredFBPermissions = FacebookUtil.hasRequiredPermissions(accessToken.getPermissions());
		if(hasRequiredFBPermissions) {
			OBLog.d(SplashActivity.class, "\t\tRequired permissions exist..");
			OBLog.d(SplashActivity.class, "\t\t\tAttempt facebook login..");
			obAccountManager.attemptFacebookLogin(accessToken.getToken(), this);
		} else {
			OBLog.d(SplashActivity.class, "\t\tMissing required permissions, restart FUE");
			// Logout Facebook Login Manager
			LoginManager.getInstance().logOut();
			// send to welcome activity
			Util.startActivity(this, WelcomeActivity_.class, true);
		}
	}

	@Override
	public void handleAuthenticationFailure(RetrofitError retrofitError) {
		OBLog.d(SplashActivity.class, "Authentication failure: send to Welcome Screen");
		// Only an HTTP 401 response routes to Welcome. Any other failure, or a null error, leaves
		// this screen where it is.
		if(retrofitError!=null && retrofitError.getResponse() != null &&
		   retrofitError.getResponse().getStatus() == 401) {
			Util.startActivity(this, WelcomeActivity_.class, true);
		}
	}

	@Override
	public void handleAuthenticationException() {
		OBLog.d(SplashActivity.class, "Authentication exception: send to Welcome Screen");
		Util.startActivity(this, WelcomeActivity_.class, true);
	}

	@Override
	public void handleGetUserFailure() {
		OBLog.d(SplashActivity.class, "Failed to get user profile: send to Welcome Screen");
		Util.startActivity(this, WelcomeActivity_.class, true);
	}

	@Override
	public void handleHideProgress() {
		OBLog.d(SplashActivity.class, "Dismiss progress dialog");
		dismissProgressDialog();
		// Dismissing progress also routes to Welcome, unless a login result already routed.
		if (!isFinishing()) {
			Util.startActivity(this, WelcomeActivity_.class, true);
		}
	}

	// Used for Password Login User
	@Override
	public void handleRegularLoginComplete() {
		OBLog.d(SplashActivity.class, "Regular login complete: user CONTINUE FUE");
        // The menu selection is reset before setup opens.
        MainActivity.MENU_CURRENT = -1;
		Util.startActivity(this, SetupActivity.class, true);
	}

	// Used for Facebook Login Users
	@Override
	public void handleFacebookLoginComplete() {
		OBLog.d(SplashActivity.class, "Facebook login complete: user CONTINUE FUE");
        MainActivity.MENU_CURRENT = -1;
		Util.startActivity(this, SetupActivity.class, true);
	}

	@Override
	public void handleFacebookLoginFailure(RetrofitError retrofitError) {
		OBLog.d(SplashActivity.class, "Facebook login failure: send to Welcome Screen");
		// Same rule as the authentication failure: only a 401 response moves the user to Welcome.
		if(retrofitError!=null && retrofitError.getResponse() != null &&
		   retrofitError.getResponse().getStatus() == 401) {
			Util.startActivity(this, WelcomeActivity_.class, true);
		}
	}

	@Override
	public void handleFacebookLoginExistingUser() {
		Timber.d("Existing Facebook account");
		// When setup is still in progress, this callback starts no activity.
		boolean setupCompletedOrNeverStarted = mSharedPrefs.getBoolean("obCurrentSetupComplete", true);
		// Just show login if no setup in progress
		if (setupCompletedOrNeverStarted){
			Timber.d("FUE complete or never started, showing login screen");
			Util.startActivity(this, LoginActivity_.class, true);
		}
	}


	@Override
	public void handleFacebookLoginNewUser() {
		OBLog.d(SplashActivity.class, "\tNew Facebook Account, ignore");
	}


	private void setupBranch() {
		// Initialize Branch instance
		Branch branch = Branch.getInstance();

		// Get referring URL if any
		Intent intent = getIntent();
		Uri referredURL = intent.getData();

		// Without a data URI on the intent, no Branch session is started.
		if (referredURL != null) {
			branch.initSession((JSONObject referringParams, BranchError error) -> {
				if (error != null) {
					Timber.e("Branch.io could not initialize; Branch error: %s", error.toString());
				} else if (referringParams.length() != 0) {
					Timber.d("Got Branch referring params: %s", referringParams.toString());
					String command;
					try {
						// Both path0 and path1 must be present. If either is missing, getString
						// throws and the catch only logs. Only the "group-join" command stores its
						// ID.
						command = referringParams.getString("path0");
						String deepLinkId = referringParams.getString("path1");
						switch (command) {
							case "group-join":
								Timber.d("Deep link ID: %s", deepLinkId);
								saveDeepLinkIdPreference(deepLinkId);
								break;
							default:
								Timber.d("Unhandled Branch command: %s", command);
						}
					} catch (JSONException e) {
						Timber.d("Branch referring params missing mapping(s); is Branch link expired?");
					}
				}
			}, referredURL, this);
		}
	}

	private void saveDeepLinkIdPreference(String deepLinkId) {
		// Preferences are reassigned to the default file before writing, so the ID lands where the
		// other ob keys are read from.
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putString("obDeepLinkId", deepLinkId);
		// The apply call commits the change in memory at once and writes it to disk in the
		// background.
		editor.apply();
		Timber.d("Saved deep link ID to shared prefs: %s", deepLinkId);
		OBAccountManager.clearActiveGroupInfo();
	}

    private void checkPhoneCompatibilityAndContinue() {
        // On Galmerio hardware-PTT phones, routing waits for device admin. Without it, this
        // returns, and the next resume asks again.
        if (PhoneUtil.isGalmerioHwPtt()) {
            boolean isDeviceAdmin = galmerioUtil.setupDeviceAdmin(this);
            if (!isDeviceAdmin) {
                return;
            } else {
                // Configuration runs only after device admin is granted.
                galmerioUtil.configure();
            }
        }
        // Proceed to FUE / Login Screens
        checkUserSetupStatusAndContinue();
    }

}
