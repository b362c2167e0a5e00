/*
 * Runs the sign-in screen. It restores a saved email and password from shared preferences, moving
 * an older plain stored password into encrypted storage, then either tries an automatic sign-in or
 * shows an error passed in through the launching intent. Email/password and Facebook sign-ins both
 * hide the form behind a progress view and hand the work to the account manager. The manager
 * reports back through the LoginStateHandler callbacks at the bottom, which either restore the
 * form with an error or move on to the main screen or the setup flow. checkForExtras in onCreate
 * must have set mEnableAutoSignIn and mError before afterViewsLoaded reads them.
 */
package com.telnetec.obiwan.presenters.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.ForgotPassword;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.frameworks.util.DataUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.frameworks.util.account.FacebookUtil;
import com.telnetec.obiwan.frameworks.util.account.LoginStateHandler;
import com.telnetec.obiwan.interactors.application.OBAccountManager;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.preferences.PreferencesActivity;
import com.telnetec.obiwan.presenters.util.OBZendeskContactActivity_;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.routers.setup.SetupActivity;
import com.telnetec.obiwan.routers.setup.SetupFlowEscapement;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Implements LoginStateHandler so that both attemptRegularLogin and attemptFacebookLogin can pass
 * this activity to the account manager as the receiver of every outcome; mSharedPrefs,
 * mTelneTecApiManager and showUpdateAppPopUp come from the TelneTecActivity base.
 */
public class LoginActivity extends TelneTecActivity implements LoginStateHandler {

    @ViewById
    protected View mLoginFormView;

    @ViewById
    protected View mLoginStatusView;

    @ViewById
    protected EditText mEmailView;

    @ViewById
    protected EditText mPasswordView;

    @ViewById
    protected TextView mForgotPassword;

    @ViewById
    protected ImageView mFacebookLoginButton;

    @ViewById
    protected TextView mLoginStatusMessageView;

    @ViewById
    protected TextView mAppVersion;

    /**
     * Created in onCreate and fed activity results in onActivityResult; mFacebookCallback is only
     * reached through it.
     */
    private CallbackManager facebookCallbackManager;

    private OBAccountManager mObAccountManager;
    private InputMethodManager mInputMethodManager;

    /**
     * Starts as the stored email and is replaced by the trimmed field text each time
     * validateCredentials runs.
     */
    private String mEmail = null;
    /**
     * The email saved under "obUser" when the screen opened; validateCredentials compares the
     * typed email against it to detect a switch of user.
     */
    private String mStoredEmail = null;
    /**
     * Plain-text password held in memory, taken from the decrypted "obEpass", the migrated
     * "obPass" or the password field, and encrypted again only when it is sent.
     */
    private String mPassword = null;
    /**
     * Tap counter for enableDevSettings; it is reset to 0 on reaching 5 and also starts at 0
     * whenever the activity is recreated.
     */
    private int mEnableDevSetting = 0;
    /**
     * Defaults to true; checkForExtras turns it off when the intent says so or when it carries a
     * parseable error.
     */
    private boolean mEnableAutoSignIn = true;
    /**
     * Error parsed from the launching intent; when set, afterViewsLoaded handles it instead of
     * signing in automatically.
     */
    private com.telnetec.obiwan.core.Error mError = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read first so the auto sign-in flag and the error are in place before the
        // views are set up.
        if (getIntent() != null) {
            checkForExtras(getIntent());
        }

        // Bundle.getBoolean returns false for a missing key, so the deactivation dialog only
        // appears when the extra is explicitly true.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("evt-logoff-user-with-alert")) {
                showUserDeactivationAlert();
            }
        }

        // The SDK is initialized before the callback manager is created and the login callback
        // registered, since both use the Facebook SDK.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        this.mInputMethodManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        facebookCallbackManager = CallbackManager.Factory.create();
        mObAccountManager = ((TelneTec) getApplication()).getOBAccountManager();
        // Ties mFacebookCallback to this callback manager, so results forwarded in
        // onActivityResult end in onSuccess, onCancel or onError.
        LoginManager.getInstance()
                .registerCallback(this.facebookCallbackManager, this.mFacebookCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * After views are loaded
     */
    @AfterViews
    public void afterViewsLoaded() {
        this.mAppVersion.setText("v" + Util.getAppVersionName());
        // With no "obUser" entry mEmail stays null, which later keeps the form empty and rules out
        // the saved-credential auto sign-in.
        this.mStoredEmail = this.mSharedPrefs.getString("obUser", null);
        this.mEmail = this.mStoredEmail;
        // Set up the login form.
        this.mPasswordView.setTypeface(Typeface.DEFAULT);
        this.mPasswordView.setTransformationMethod(new PasswordTransformationMethod());

        // If the encrypted password doesn't exist, migrate the old plain one to encrypted storage
        final String ePass = this.mSharedPrefs.getString("obEpass", null);
        OBLog.d(LoginActivity.class,
                "Safe pass doesn't exist, let's try to get the old one and save it? : "
                        + (ePass != null ? "********" : null));
        // When no encrypted password exists, an old plain "obPass" value is encrypted and stored
        // under "obEpass". The plain key is removed only when encryption returns a value; if it
        // returns null, putString with null removes "obEpass", the plain copy stays and the
        // migration is tried again next time.
        if (ePass == null) {
            final String tempPass = this.mSharedPrefs.getString("obPass", null);
            OBLog.d(LoginActivity.class, "tempPass: ********");
            if (tempPass != null) {
                final String enc = CredsUtil.getInstance(this).encrypt(tempPass);
                final SharedPreferences.Editor editor = this.mSharedPrefs.edit();
                editor.putString("obEpass", enc);
                if (enc != null)
                    editor.remove("obPass");
                editor.apply();
                // The plain value is kept in memory either way so the form can be prefilled.
                this.mPassword = tempPass;
                OBLog.d(LoginActivity.class,
                        "assign mPasswd: ********");
            }
        } else {
            this.mPassword = CredsUtil.getInstance(this)
                    .decrypt(ePass);
            OBLog.d(LoginActivity.class,
                    "decrypted: ********");
        }
        // Both fields are prefilled only when email and password are both known; with just one of
        // them both fields stay empty.
        if (this.mEmail != null && this.mPassword != null) {
            this.mEmailView.setText(this.mEmail);
            this.mPasswordView.setText(this.mPassword);
        }

        this.mPasswordView.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView textView, final int id,
                            final KeyEvent keyEvent) {
                        // An accepted keyboard action on the password field submits the form
                        // exactly as the sign-in button does.
                        if (Util.isAcceptedKeyboardActionKey(id)) {
                            LoginActivity.this.validateCredentials();
                            return true;
                        }
                        return false;
                    }
                });
        final Activity activity = this;
        this.mFacebookLoginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        OBLog.d(LoginActivity.class, "FB button pressed");
                        // These read permissions are requested so that
                        // FacebookUtil.hasRequiredPermissions can later find the ones it needs in
                        // the granted set; attemptFacebookLogin logs out when they are missing.
                        final List<String> permissions = new ArrayList<>();
                        permissions.add("email");
                        permissions.add("public_profile");
                        permissions.add("user_friends");
                        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
                    }
                });

        // A parsed error always disables auto sign-in in checkForExtras, so the error is shown
        // here instead of being passed over by a login attempt; if the extra alone disabled auto
        // sign-in, mError may be null and nothing happens.
        if (this.mEnableAutoSignIn) {
            OBLog.i(LoginActivity.class, "Auto sign in is enabled");
            attemptAutoSignIn();
            OBLog.i(LoginActivity.class, "Auto sign was attempted ");
        } else {
            OBLog.i(LoginActivity.class, "Auto sign in is disabled");
            if (mError != null) {
                handleErrorFromExtra();
            }
        }
    }

    /**
     * onActivityResult for facebook
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding the result finishes the Facebook flow started by logInWithReadPermissions;
        // without it the callback would never fire.
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Show current server
     */
    @Click
    protected void showServer() {
        Toast.makeText(getApplicationContext(), Constants.TELNETEC_BASE_URL, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Send feedback
     */
    @Click
    protected void sendFeedback() {
        Util.startActivity(this, OBZendeskContactActivity_.class, false);
    }

    /**
     * On sign in button pressed
     */
    @Click
    protected void signInButtonClick() {
        validateCredentials();
    }

    /**
     * On create account button pressed
     */
    @Click
    protected void createAccountButtonClick() {
        // commit writes synchronously, so the cleared token and active fragment are stored before
        // SetupActivity starts on the first account-creation page attached to the intent.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putString("obToken", null);
        edit.putString("obActiveFragment", null);
        edit.commit();
        startActivity(
                SetupFlowEscapement.VOYAGER_SETUP_PAGE.PAGE_USER_CREATE_ACCOUNT_PART_1
                        .attachToIntent(new Intent(this, SetupActivity.class))
        );
    }

    /**
     * Validate credentials
     */
    private void validateCredentials() {
        // The keyboard is hidden and earlier field errors are cleared before the new values are
        // checked.
        this.mInputMethodManager.hideSoftInputFromWindow(
                this.getWindow().getDecorView().getWindowToken(), 0
        );
        this.mEmailView.setError(null);
        this.mPasswordView.setError(null);

        // The email is trimmed but the password is not, so spaces around a password are sent as
        // typed.
        this.mEmail = this.mEmailView.getText().toString().trim();
        this.mPassword = this.mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The password is checked before the email, so when both are empty the email field takes
        // focus, being the last one assigned.
        if (TextUtils.isEmpty(this.mPassword)) {
            this.mPasswordView.setError(this.getString(R.string.error_field_required));
            focusView = this.mPasswordView;
            cancel = true;
        } else if (this.mPassword.length() < 1) {
            this.mPasswordView.setError(this.getString(R.string.warning_password_length));
            focusView = this.mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(this.mEmail)) {
            this.mEmailView.setError(this.getString(R.string.error_field_required));
            focusView = this.mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            // A null stored email never equals the typed one, so a first sign-in also runs the
            // account manager's logout cleanup before logging in.
            if (!this.mEmail.equals(this.mStoredEmail)) {
                OBLog.d(LoginActivity.class, "Different user detected");
                this.mObAccountManager.cleanupAfterLogout(getApplicationContext());
            }

            attemptRegularLogin();
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @SuppressLint("NewApi")
    private void showProgress(final boolean show) {

        // The message is reset to the signing-in text on every call, hiding included, which undoes
        // the finalizing text set in handleFacebookLoginNewUser.
        this.mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
        final int shortAnimTime = this.getResources()
                .getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before animating so the fade can run from a hidden state;
        // each end listener then sets the final visibility. With show true the status view fades
        // to alpha 1 and the form fades to 0 and becomes GONE; with false the reverse happens.
        this.mLoginStatusView.setVisibility(View.VISIBLE);
        this.mLoginStatusView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        LoginActivity.this.mLoginStatusView
                                .setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });

        this.mLoginFormView.setVisibility(View.VISIBLE);
        this.mLoginFormView.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        LoginActivity.this.mLoginFormView
                                .setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
    }

    /**
     * Facebook callback
     */
    FacebookCallback mFacebookCallback = new FacebookCallback<LoginResult>() {
        // A usable access token goes on to attemptFacebookLogin; a missing result or token only
        // shows the generic login error and leaves the form visible.
        @Override
        public void onSuccess(final LoginResult loginResult) {
            OBLog.d(LoginActivity.class, "FB create success");
            if (loginResult != null && loginResult.getAccessToken() != null) {
                OBLog.d(LoginActivity.class, "\t\ttoken: ********");
                attemptFacebookLogin(loginResult.getAccessToken());
            } else {
                OBLog.e(LoginActivity.class, "FB returned null access token.. exit");
                Toast.makeText(getApplicationContext(),
                        getString(R.string.error_generic_login), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            OBLog.d(LoginActivity.class, "FB create cancel");
        }

        @Override
        public void onError(final FacebookException e) {
            Util.logException(e, LoginActivity.class, "FB create error");
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Request password reset
     */
    @Click
    protected void requestPasswordReset() {
        // The dialog's only content is a bare EditText for the address, read when the positive
        // button is pressed.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.settings_forgot_password_dialog_title));

        alert.setMessage(getString(R.string.settings_forgot_password_dialog_content));

        final EditText emailText = new EditText(this);
        alert.setView(emailText);

        alert.setPositiveButton(getString(R.string.settings_forgot_password_email_reset_link_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        final String emailAddress = emailText.getText().toString().trim();
                        LoginActivity.this.mInputMethodManager
                                .hideSoftInputFromWindow(emailText.getWindowToken(), 0);
                        // The address is checked locally first, so a badly formed one shows a
                        // toast and sends no request.
                        if (!DataUtil.isProperEmailFormat(emailAddress)) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.settings_forgot_password_invalid_email),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The reset request carries the email as its uid. The success toast
                            // puts the address between two string resources, and any failure shows
                            // a single error toast.
                            final ForgotPassword forgotPassword = new ForgotPassword();
                            forgotPassword.setUid(emailAddress);
                            mTelneTecApiManager.forgotPassword(forgotPassword,
                                    new Callback<Response>() {
                                        @Override
                                        public void success(final Response response,
                                                final Response response2) {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(
                                                            R.string.settings_forgot_password_reset_sent_in_1) + emailAddress +
                                                            getString(
                                                                    R.string.settings_forgot_password_reset_sent_in_2),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void failure(final RetrofitError error) {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(
                                                            R.string.settings_forgot_password_reset_sent_error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }
                });

        alert.setNegativeButton(getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    // The keyboard is hidden before cancelling so it does not stay open over the
                    // login form.
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        LoginActivity.this.mInputMethodManager
                                .hideSoftInputFromWindow(emailText.getWindowToken(), 0);
                        dialog.cancel();
                    }
                });

        alert.show();
    }

    /**
     * Unlocks development settings after 5 taps.
     */
    @Click({R.id.obAppIconLogin, R.id.obAppNameLogin})
    protected void enableDevSettings() {
        // Counts taps on the app icon or name. On the fifth tap it sets "obDevOverride", resets
        // the counter and opens the preferences screen, so every further five taps repeat this.
        this.mEnableDevSetting++;

        if (this.mEnableDevSetting == 5) {
            final SharedPreferences.Editor editor = this.mSharedPrefs.edit();
            editor.putBoolean("obDevOverride", true);
            editor.apply();

            Toast.makeText(getApplicationContext(), "Dev settings unlocked and full logging enabled",
                    Toast.LENGTH_LONG).show();

            this.mEnableDevSetting = 0;

            final Intent prefsActivity = new Intent(this, PreferencesActivity.class);
            this.startActivity(prefsActivity);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the welcome screen instead of just closing this activity.
        Util.startActivity(this, WelcomeActivity_.class, true);
    }

    private void attemptAutoSignIn() {
        OBLog.d(LoginActivity.class, "Attemting auto sign in");
        // A current Facebook token takes precedence over saved credentials. The saved-credential
        // path also needs a local user in the state manager and both prefilled values, and then
        // reuses validateCredentials, which re-reads the prefilled fields.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        final StateManager stateManager = ((TelneTec) getApplicationContext()).getStateManager();
        if (accessToken != null && accessToken.getToken() != null) {
            OBLog.d(LoginActivity.class, "Facebook token exists");
            attemptFacebookLogin(accessToken);
        } else if (stateManager != null && stateManager.getLocalUser() != null &&
                this.mEmail != null && this.mPassword != null) {
            Timber.d("Existing user; log them in");
            validateCredentials();
        } else {
            Timber.d("No existing credentials found, must sign in");
        }
    }

    public void attemptRegularLogin() {
        showProgress(true);
        // The password is encrypted with the same CredsUtil used for storage before being handed
        // to the account manager, which answers through this handler.
        final String encryptedPass = CredsUtil.getInstance(this).encrypt(this.mPassword);
        mObAccountManager.attemptRegularLogin(mEmail, encryptedPass, this);
    }

    private void attemptFacebookLogin(final AccessToken accessToken) {
        // When the token lacks the required permissions, the Facebook session is logged out so the
        // next button press asks again. showProgress(false) then fades the form back in even if
        // progress was never shown.
        final boolean hasRequiredFBPermissions =
                FacebookUtil.hasRequiredPermissions(accessToken.getPermissions());
        if (hasRequiredFBPermissions) {
            OBLog.d(LoginActivity.class, "\t\t" + "Required permissions exist..");
            OBLog.d(LoginActivity.class, "\t\t" + "\tAttempt facebook login..");
            showProgress(true);
            mObAccountManager.attemptFacebookLogin(accessToken.getToken(), this);
        } else {
            OBLog.d(LoginActivity.class, "\t\t" + "Missing required permissions");
            LoginManager.getInstance().logOut();
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_missing_fb_required_permissions),
                    Toast.LENGTH_SHORT).show();
            showProgress(false);
        }
    }

    private void checkForExtras(final Intent intent) {
        if (intent != null) {
            // The extra defaults to true, so auto sign-in stays on unless the launcher disables
            // it.
            mEnableAutoSignIn =
                    intent.getBooleanExtra("obExtraBooleanEnableAutoSignIn", true);
            final String jsonErrorObjectString =
                    intent.getStringExtra("obExtraStringJsonErrorObject");

            // The error extra is JSON parsed with the application's Gson; a non-null result forces
            // auto sign-in off.
            if (jsonErrorObjectString != null) {
                mError = TelneTec.getGson().fromJson(jsonErrorObjectString,
                        com.telnetec.obiwan.core.Error.class);

                if (mError != null) {
                    if (mEnableAutoSignIn) {
                        mEnableAutoSignIn = false;
                    }
                }
            }
        }
    }

    private void handleErrorFromExtra() {
        if (this.mError != null) {
            OBLog.d(LoginActivity.class, "Handling error: " + mError.getId());
            OBLog.d(LoginActivity.class, "\t\tDescription: " + mError.getDescription());

            // Only this code gets a user-visible response; every other id is just logged with its
            // description.
            switch (mError.getId()) {
                // client version incompatible with server
                case 40901:
                    showUpdateAppPopUp(mError);
                    break;
                default:
                    OBLog.e(LoginActivity.class, "Received unknown error code id: " + mError.getId());
                    OBLog.e(LoginActivity.class, "\t\tDescription: " + mError.getDescription());
                    break;
            }
        }
    }

    private void continueIntoApp() {
        Timber.d("Continue into app");
        // The static MainActivity.MENU_CURRENT is reset to -1 before the main screen starts.
        MainActivity.MENU_CURRENT = -1;
        Util.startActivity(this, MainActivity.class, true);
    }

    @Override
    public void handleAuthenticationFailure(final RetrofitError retrofitError) {
        OBLog.d(LoginActivity.class, "Authentication failure");
        showProgress(false);
        // The connectivity toast does not depend on the response, so an offline failure shows it
        // whatever the status.
        if (!PhoneUtil.isConnected(getApplication())) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_internet_connectivity_issue), Toast.LENGTH_LONG)
                    .show();
        }

        // Only a 401 response marks the email and password fields; other failures just bring the
        // form back.
        if (retrofitError != null && retrofitError.getResponse() != null &&
                retrofitError.getResponse().getStatus() == 401) {
            // unauthorized (401)
            if (this.mEmailView != null) {
                mEmailView.setError(getString(R.string.error_invalid_email));
            }
            if (mPasswordView != null) {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
            }
        }
    }

    @Override
    public void handleAuthenticationException() {
        OBLog.d(LoginActivity.class, "Authentication exception");
        // An exception during authentication restores the form and shows the generic login error.
        showProgress(false);
        Toast.makeText(getApplicationContext(),
                getString(R.string.error_generic_login), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleGetUserFailure() {
        OBLog.d(LoginActivity.class, "Failed to get user");
        // Authentication may have worked but fetching the user failed; the form comes back with
        // its own message.
        showProgress(false);
        Toast.makeText(getApplicationContext(),
                getString(R.string.error_get_user_failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleHideProgress() {
        OBLog.d(LoginActivity.class, "Hiding progress");
        // Lets the account manager restore the form without reporting an error.
        showProgress(false);
    }

    @Override
    public void handleRegularLoginComplete() {
        OBLog.d(LoginActivity.class, "Regular login complete");
        // A completed email/password sign-in goes straight to the main screen.
        continueIntoApp();
    }

    @Override
    public void handleFacebookLoginComplete() {
        // Only logs; navigation after a Facebook sign-in happens in
        // handleFacebookLoginExistingUser and handleFacebookLoginNewUser.
        OBLog.d(LoginActivity.class, "Facebook login complete");

    }

    @Override
    public void handleFacebookLoginFailure(final RetrofitError retrofitError) {
        OBLog.e(LoginActivity.class, "Facebook login failure");
        // The form is always restored, but a toast appears only for a 401 response.
        showProgress(false);

        if (retrofitError != null && retrofitError.getResponse() != null &&
                retrofitError.getResponse().getStatus() == 401) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_generic_login), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handleFacebookLoginExistingUser() {
        OBLog.d(LoginActivity.class, "Facebook login: existing user");
        // A missing "obCurrentSetupComplete" entry counts as complete, so only an explicit false
        // sends the user back into setup.
        boolean isSetupCompleted = mSharedPrefs
                .getBoolean("obCurrentSetupComplete", true);

        if (isSetupCompleted) {
            Timber.d("Either FUE completed or never started");
            continueIntoApp();
        } else {
            Timber.d("FUE started but not completed");
            startActivity(SetupActivity.setUserSwitchingAccessory(this));
        }
    }

    @Override
    public void handleFacebookLoginNewUser() {
        OBLog.d(LoginActivity.class, "Facebook login: new user");
        // The progress view stays up with the finalizing text while the setup flow starts.
        mLoginStatusMessageView.setText(R.string.login_progress_finalizing_sign_in);
        startActivity(SetupActivity.setUserSwitchingAccessory(this));
    }

    private void showUserDeactivationAlert() {
        // The dialog has no buttons, so it is dismissed through the default cancel behaviour, such
        // as the back key.
        final AlertDialog alertDialog =
                new AlertDialog.Builder(this).setTitle(R.string.error_deactivate_account_alert)
                        .setMessage(R.string.error_deactivate_account_alert_message).create();
        alertDialog.show();
    }
}
