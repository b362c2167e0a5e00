/*
 * Signs the app's one local user in, creates accounts and clears state on sign-out, all against
 * TelneTecApi. Both login paths, email with an encrypted password and a Facebook access token,
 * first obtain a token and user id and store them on TelneTec. They then run
 * initializeUserInformationReturnRecognition, which joins GCM registration, the user fetch, an
 * optional deep-link group join and the feature-flag and memo lookups into one Boolean, writing
 * profile fields to the injected SharedPreferences. Sign-out paths reset static caches, overwrite
 * keys in the default SharedPreferences and cancel the scheduled contact import. Network work is
 * wrapped in RxJava Observables that subscribe on the io scheduler, and failures the user should
 * see are shown as Toasts.
 */
package com.telnetec.obiwan.interactors.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.api.JoinDeepLinkGroupResponseBody;
import com.telnetec.obiwan.api.UserResponseBody;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.core.Email;
import com.telnetec.obiwan.core.FeatureFlagRequestBody;
import com.telnetec.obiwan.core.FeatureFlagResponseBody;
import com.telnetec.obiwan.core.Flag;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.Memo;
import com.telnetec.obiwan.core.Phone;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.SSOFacebook;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.core.UserAuth;
import com.telnetec.obiwan.core.UserCreate;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.core.UserMemos;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.gcm.GcmUtil;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.frameworks.util.FeatureFlagsConstants;
import com.telnetec.obiwan.frameworks.util.JobScheduler.Jobs.ImportContactsOneShotJobReceiver;
import com.telnetec.obiwan.frameworks.util.JobScheduler.OBJobScheduler;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.frameworks.util.UserUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.frameworks.util.account.LoginStateHandler;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.interactors.background.OBBluetoothService;
import com.telnetec.obiwan.internalptt.InternalPttButtonListenerService;
import com.telnetec.obiwan.presenters.contacts.ContactsFragment;
import com.telnetec.obiwan.presenters.groups.GroupsFragment;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment;
import com.telnetec.obiwan.presenters.login.LoginActivity_;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Instance methods rely on the collaborators passed to the constructor, while the static sign-out
 * helpers need only a Context, so they can run without a built manager.
 */
public class OBAccountManager {

    /**
     * Written by every constructor call, so it points at the most recently built manager and keeps
     * that manager and its Context reachable from static scope.
     */
    @Deprecated
    @SuppressLint("StaticFieldLeak")
    private static OBAccountManager instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final CredsUtil credsUtil;
    private final GcmUtil gcmUtil;
    private final UserCoordinator userCoordinator;
    private final Analytics analytics;

    private StateManager stateManager;
    private TelneTecApi telneTecApi;

    public OBAccountManager(final Context context,
                            final StateManager stateManager,
                            final TelneTecApi telneTecApi,
                            final SharedPreferences sharedPreferences,
                            final CredsUtil credsUtil,
                            final GcmUtil gcmUtil,
                            final UserCoordinator userCoordinator,
                            final Analytics analytics) {
        this.context = context;
        this.stateManager = stateManager;
        this.telneTecApi = telneTecApi;
        this.sharedPreferences = sharedPreferences;
        this.credsUtil = credsUtil;
        this.gcmUtil = gcmUtil;
        this.userCoordinator = userCoordinator;
        this.analytics = analytics;
        // Publishing happens last, after all fields are set; a second construction replaces the
        // first.
        OBAccountManager.instance = this;
    }

    /**
     * context must be the TelneTec application object, since it is cast to it. A null context clears
     * only the token and user id.
     */
    private static void clearLocalUserInfo(final Context context) {
        Timber.d("Clearing local user info");
        TelneTec.setUserId(null);
        TelneTec.setToken(null);
        if (null != context) {
            final TelneTec app = (TelneTec) context;
            final StateManager bsm = app.getStateManager();
            if (null != bsm) {
                bsm.setLocalUser(null);
            }
        }
    }

    /**
     * Local data is cleared and jobs are cancelled before the Facebook SDK session ends and
     * analytics and the user coordinator are told, so by then the static user, token and
     * preferences are already reset. Unlike forceLogoutUserWithAlert, it neither stops services
     * nor opens the login screen.
     */
    public void cleanupAfterLogout(final Context context) {
        Timber.d("Cleaning up after logout");
        OBAccountManager.clearLocalDataAndSharedPrefs(context);
        OBAccountManager.cancelScheduledJobs(context);

        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();

        analytics.onUserLogout();
        userCoordinator.onUserLoggedOut();
    }

    private static void cancelScheduledJobs(final Context context) {
        // The job is identified by its receiver class together with 1003; cancelling leaves the
        // stored import timestamp and counter alone, which clearUserPreferences resets separately.
        OBJobScheduler.cancelScheduledJob(context, ImportContactsOneShotJobReceiver.class, 1003);
    }

    /**
     * Shared by both sign-out paths. In-memory group caches go first, then the static token, id
     * and local user, then the preference keys.
     */
    private static void clearLocalDataAndSharedPrefs(final Context context) {
        OBAccountManager.clearActiveGroupInfo();
        OBAccountManager.clearLocalUserInfo(context);
        OBAccountManager.clearUserPreferences(context);
    }

    /**
     * Drops the previous user's group and contact lists held in static fields of the two
     * fragments, and restarts the stream sequence number at 0.0.
     */
    public static void clearActiveGroupInfo() {
        Timber.d("Clearing Active Group Info");
        TelneTec.resetLastMessageReceived();
        GroupsFragment.loadedGroups = null;
        ContactsFragment.loadedContacts = null;
        TelneTec.currentStreamSequenceNum = 0.0;
    }

    private static void clearUserPreferences(final Context context) {
        // Each key is overwritten instead of calling clear(), so only the listed keys change; keys
        // not listed, such as obDeepLinkId, survive sign-out. Putting null for a string or string
        // set removes that key, while the int, long and boolean keys go back to fixed values such
        // as -1 for obCurrentSetupPage and true for the two active-group switches.
        if (null != context) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (null != sp) {
                final SharedPreferences.Editor prefEditor = sp.edit();
                if (null != prefEditor) {
                    Timber.d("Clearing user preferences");
                    prefEditor.putString("obUser", null);
                    prefEditor.putString("obEmail", null);
                    prefEditor.putString("obUserId", null);
                    prefEditor.putString("obEpass", null);
                    prefEditor.putString("obFullName", null);
                    prefEditor.putString("obPhone", null);
                    prefEditor.putString("obPass", null);
                    prefEditor.putString("obKey", null);
                    prefEditor.putString("obToken", null);
                    prefEditor.putString("obDeviceName", null);
                    prefEditor.putStringSet("pref_groups_user_is_leader_of", null);

                    prefEditor.putString("activeGroupId", null);
                    prefEditor.putString("activeGroupName", null);
                    prefEditor.putString("activeGroupType", null);
                    prefEditor.putString("obActiveFragment", null);
                    prefEditor.putInt("obUserMemoCount", 0);
                    prefEditor.putBoolean("activeGroupInviteable", true);
                    prefEditor.putBoolean("activeGroupShareEnabled", true);

                    prefEditor.putString("organization_id", null);
                    prefEditor.putString("organization_name", null);

                    prefEditor.putString("registration_id", null);
                    prefEditor.putString("appVersion", null);
                    prefEditor.putInt("obCurrentSetupPage", -1);

                    prefEditor.putLong("obJobContactImportTimeStamp", 0);
                    prefEditor.putInt("obJobContactImportCounter", 0);

                    prefEditor.putBoolean("obFwUpdate", false);

                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads in this process already see the cleared values.
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Stops the Bluetooth, event and internal PTT listener services first, then clears data and
     * jobs like cleanupAfterLogout but skips the Facebook logout and the analytics and coordinator
     * notifications.
     */
    public static void forceLogoutUserWithAlert(final Context context) {
        ServiceUtil.stopService(context, OBBluetoothService.class);
        ServiceUtil.stopService(context, OBEventService.class);
        ServiceUtil.stopService(context, InternalPttButtonListenerService.class);

        OBAccountManager.clearLocalDataAndSharedPrefs(context);
        OBAccountManager.cancelScheduledJobs(context);

        final Intent logoff = new Intent(context, LoginActivity_.class);
        logoff.putExtra("evt-logoff-user-with-alert", true);
        logoff.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK allows starting from a non-Activity Context, and CLEAR_TASK with CLEAR_TOP
        // drops the whole back stack so the user cannot navigate back into signed-in screens.
        logoff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        logoff.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(logoff);
    }

    /**
     * defaultIfEmpty(false) turns a login stream that completes without a value into false.
     * Example: a 401 (filtered out upstream), a 409, or an error with no HTTP response all
     * complete empty, so onNext gets false and the handler hears of a failure; an unexpected
     * status such as 500 reaches onError instead. Progress is hidden only in onCompleted, not on
     * the error path.
     */
    public void attemptRegularLogin(final String email, final String password, final LoginStateHandler loginStateHandler) {
        final Subscriber<Boolean> bs = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                loginStateHandler.handleHideProgress();
            }

            @Override
            public void onError(Throwable e) {
                Util.logException(e, OBAccountManager.class, "error in regular login");
                loginStateHandler.handleAuthenticationException();
            }

            // true after a full successful login; false when the login ended without a session
            // (a rejected password, whose null result is filtered out upstream).
            @Override
            public void onNext(Boolean recognizedUser) {
                if (null == recognizedUser) {
                    loginStateHandler.handleAuthenticationException();
                } else {
                    if (!recognizedUser) {
                        // A synthetic 401 RetrofitError with a placeholder URL lets the handler
                        // treat every empty outcome like a rejected password.
                        loginStateHandler.handleAuthenticationFailure(RetrofitError.httpError("dummyUrl", new Response("dummyUrl", 401, "because", new ArrayList<>(), null), null, null));
                    } else {
                        userCoordinator.onUserLoggedIn();
                        loginStateHandler.handleRegularLoginComplete();
                    }
                }
            }
        };
        attemptRegularLoginObs(email, password).defaultIfEmpty(false).subscribe(bs);
    }

    /**
     * The password stays encrypted until wrapTelneTecLogin decrypts it for the request, and the
     * encrypted form is what recognizeUser later saves as obEpass. The request runs on io and the
     * result is checked on the main thread; a null body, which wrapTelneTecLogin emits for HTTP
     * 401, shows a rejection Toast and is filtered out, leaving the stream empty.
     */
    public Observable<Boolean> attemptRegularLoginObs(final String email, final String encryptedPassword) {
        return Observable.create(wrapTelneTecLogin(email, encryptedPassword))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(idAndToken -> {
                    final boolean authenticated = idAndToken != null;
                    if (!authenticated) {
                        Toast.makeText(context, context.getString(R.string.error_login_rejected), Toast.LENGTH_SHORT).show();
                    }
                    return authenticated;
                })
                .doOnNext(idAndToken -> {
                    // The token and id are stored on TelneTec before the follow-up requests start;
                    // they are also passed to those requests explicitly.
                    TelneTec.setToken(idAndToken.getToken());
                    TelneTec.setUserId(idAndToken.getId());
                }).flatMap(idAndToken -> initializeUserInformationReturnRecognition(idAndToken.getToken(), idAndToken.getId(), encryptedPassword));
    }

    /**
     * Callback-style entry point over attemptFBLoginObs. FBSub remembers whether any value
     * arrived: completing without one is reported as a Facebook failure using a synthetic 401. A
     * value leads to the new-user or existing-user callback in onNext and then to
     * handleFacebookLoginComplete in onCompleted.
     */
    @Deprecated
    public void attemptFacebookLogin(final String access_token, final LoginStateHandler loginStateHandler) {
        class FBSub extends Subscriber<Boolean> {
            private boolean receivedValue;

            @Override
            public void onCompleted() {
                if (!receivedValue) {
                    loginStateHandler.handleFacebookLoginFailure(RetrofitError.httpError("dummyUrl", new Response("dummyUrl", 401, "because", new ArrayList<>(), null), null, null));
                    return;
                }
                userCoordinator.onUserLoggedIn();
                loginStateHandler.handleFacebookLoginComplete();
            }

            @Override
            public void onError(Throwable e) {
                // RetrofitError from a request goes to the Facebook failure callback, OBError from
                // the user fetch goes to handleGetUserFailure, and anything else is only logged,
                // so the handler gets no callback for it.
                if (e instanceof RetrofitError) {
                    loginStateHandler.handleFacebookLoginFailure((RetrofitError) e);
                } else if (e instanceof OBError) {
                    loginStateHandler.handleGetUserFailure();
                } else {
                    Util.logException(e, OBAccountManager.class, "error in FB login");
                }
            }


            @Override
            public void onNext(Boolean recognizedUser) {
                receivedValue = true;
                if (recognizedUser == null) {
                    loginStateHandler.handleFacebookLoginFailure(RetrofitError.httpError("dummyUrl", new Response("dummyUrl", 401, "because", new ArrayList<>(), null), null, null));
                } else {
                    if (!recognizedUser) {
                        Timber.d("Facebook user does not have Orion Account");
                        userCoordinator.onUserLoggedIn();
                        loginStateHandler.handleFacebookLoginNewUser();
                    } else {
                        Timber.d("Facebook user has Orion Account");
                        userCoordinator.onUserLoggedIn();
                        loginStateHandler.handleFacebookLoginExistingUser();
                    }
                }
            }
        }
        // Without a handler no request is made; only an error is logged.
        if (loginStateHandler == null) {
            Timber.e("Calling class must implement regularLoginStateHandler, try using the new observable!");
        } else {
            final Subscriber<Boolean> bs = (Subscriber<Boolean>) new FBSub();
            attemptFBLoginObs(access_token)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bs);
        }
    }

    /**
     * Posts the Facebook access token and emits the returned SSOFacebook only when it has a token
     * and user id and is not marked new. Every other outcome, including a missing field, a new
     * user and any HTTP or network failure, completes empty, so this stage signals no error
     * itself; errors can only come from the initialization that follows.
     */
    public Observable<Boolean> attemptFBLoginObs(final String access_token) {
        return Observable.<SSOFacebook>create(subscriber -> {
            final SSOFacebook token = new SSOFacebook();
            token.setAccessToken(access_token);

            telneTecApi.postFacebookToken(token, new Callback<SSOFacebook>() {
                @Override
                public void success(SSOFacebook t, Response response) {

                    // Example: a body with a token and user id but isNew true is treated like a
                    // missing token, giving a Toast and an empty completion, which FBSub reports
                    // as a Facebook failure.
                    final boolean inadequateParameters = (t == null) || (t.getToken() == null) || (t.getUserId() == null);
                    if (inadequateParameters || t.isNew()) {
                        if (!inadequateParameters) Timber.e("New Facebook user: does not have Orion account");
                        Timber.e("Facebook login failed");
                        Toast.makeText(context, context.getString(R.string.error_sign_in_failed), Toast.LENGTH_SHORT).show();
                        subscriber.onCompleted();
                    } else {
                        subscriber.onNext(t);
                        subscriber.onCompleted();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Timber.e(error, "Error posting facebook token");

                    if ((error != null) && (error.getResponse() != null) && (error.getResponse().getStatus() == 401)) {
                        Toast.makeText(context, context.getString(R.string.error_facebook_unauthorized), Toast.LENGTH_SHORT).show();
                    }
                    subscriber.onCompleted();
                }
            });
        })
                .doOnSubscribe(() -> Timber.d("subscribed to FB obs!"))
                .doOnNext(ssoFacebook -> {
                    TelneTec.setToken(ssoFacebook.getToken());
                    TelneTec.setUserId(ssoFacebook.getUserId());
                })
                .flatMap(ssoFacebook -> initializeUserInformationReturnRecognition(ssoFacebook.getToken(), ssoFacebook.getUserId(), null));
    }

    /**
     * emails must hold at least one entry, because the first is sent as the primary address
     * alongside the full arrays. A successful response body is ignored and the stream emits true.
     */
    public Observable<Boolean> createAccount(final String name, final String password, final String[] emails, final String[] phones) {
        return Observable.<Boolean>create(subscriber -> {
            telneTecApi.createAccount(new UserCreate(emails[0], name, password, emails, phones), new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                }

                @Override
                public void failure(RetrofitError error) {
                    subscriber.onError(error);
                }
            });
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(t -> {
                    // Code 409 conflict = account already exists
                    Timber.e(t, "Account was not created: failure");
                    // Order matters here. Connectivity is checked before a missing response, a
                    // 409 and a 403, so an offline device never surfaces a 403. Only 403 and
                    // non-Retrofit errors reach the subscriber
                    // as errors; other failures end empty or with false.
                    if (t instanceof RetrofitError) {
                        final RetrofitError err = (RetrofitError) t;
                        // 1) is it a connectivity issue?
                        if (!PhoneUtil.isConnected(context)) {
                            Toast.makeText(context, context.getString(R.string.error_create_account_offline), Toast.LENGTH_LONG).show();
                            // Offline: Toast and an empty completion, so the subscriber sees
                            // onCompleted with no value.
                            return Observable.empty();
                        }

                        if (null == err.getResponse()) {
                            // no response to inspect
                            return Observable.empty();
                        }

                        // Example: an address that already has an account returns 409, which shows
                        // the rejection Toast and completes empty.
                        if (err.getResponse().getStatus() == 409) {
                            Toast.makeText(context, context.getString(R.string.error_login_rejected), Toast.LENGTH_LONG).show();
                            return Observable.empty();
                        }

                        if (err.getResponse().getStatus() == 403) {
                            return Observable.error(t);
                        }

                        // 2) default case: just give a generic error
                        Toast.makeText(context, context.getString(R.string.error_create_account), Toast.LENGTH_LONG).show();
                        // Example: a 500 response on a connected device ends here with a generic
                        // Toast and a single false.
                        return Observable.just(false);
                    }

                    return Observable.error(t);
                })
                .take(1);
    }

    /**
     * combineLatest waits until all four sources have emitted once before running the combiner;
     * take(1) then keeps that first result and unsubscribes. If any source errors, such as the
     * user fetch raising OBError, the whole stream errors; if one completes without emitting, the
     * stream completes empty. Each source's doOnNext runs before it emits, so the combiner's
     * preference writes come last and win for keys written twice, such as obUser and obToken.
     */
    private Observable<Boolean> initializeUserInformationReturnRecognition(final String token, final String userId, final String crypto_pass) {
        return Observable.combineLatest(
                gcmUtil.registerWithGCMObs(token, userId),
                getGetUserObs(token, userId),
                joinGroupSpecifiedByDeepLinkId(token, userId),
                recognizeUser(token, userId, crypto_pass),

                (registeredWithGCM, retrievedUser, didJoinDeepLinkedGroup, recognizedUser) -> {
                    Timber.d("Authenticating");
                    stateManager.setLocalUser(retrievedUser);
                    final Profile profile = retrievedUser.getProfile();

                    final String userID = profile.getId();
                    final SharedPreferences.Editor prefs = sharedPreferences.edit();
                    prefs.putString("obToken", token);
                    prefs.putString("obUser", profile.getUid());
                    prefs.putString("obUserId", userID);
                    prefs.putString("obFullName", profile.getName());
                    prefs.putString("organization_id", profile.getOrganizationId());
                    prefs.putString("organization_name", profile.getOrganizationName());
                    final HashSet<String> leaderOfGroups = new HashSet<>();
                    // Null group or leader arrays count as empty. Example: for user id u1, with
                    // group g1 led by [u1, u2] and g2 led by [u3], the saved set is {g1}.
                    for (final Group group : retrievedUser.getGroups() == null ? new Group[0] : retrievedUser.getGroups()) {
                        for (final String leaderId : group.getLeaderIds() == null ? new String[0] : group.getLeaderIds()) {
                            if (userID.equals(leaderId)) {
                                leaderOfGroups.add(group.getId());
                            }
                        }
                    }
                    prefs.putStringSet("pref_groups_user_is_leader_of", leaderOfGroups);

                    final Email[] emails = profile.getEmails();
                    // Only the first email and first phone are kept, matching what getGetUserObs
                    // writes.
                    if ((emails != null) && (emails.length > 0) && (emails[0] != null)) {
                        prefs.putString("obEmail", emails[0].getBody());
                    }
                    final Phone[] phones = profile.getPhones();
                    if ((phones != null) && (phones.length > 0)) {
                        prefs.putString("obPhone", phones[0].getBody());
                    }

                    prefs.apply();
                    Timber.d("Authenticated");
                    return recognizedUser;
                })
                .doOnError(t -> {
                    Timber.e(t, "Authentication failed!");
                })
                .take(1)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetches the feature flags, then the memo counts, saves them with the token and id, and emits
     * true; since the final map ignores its input, this stream yields only true whenever it yields
     * anything. Neither wrapped request calls onCompleted: take(1) is what completes the flags
     * stage, the memo stage never completes, and the outer take(1) ends the whole login stream.
     */
    private Observable<Boolean> recognizeUser(final String token, final String userId, final String crypto_pass) {
        return Observable
                .create(getFeatureFlags(token, userId))
                .observeOn(Schedulers.io())
                .doOnNext(featureFlagResponseBody -> {
                    if (null == featureFlagResponseBody) {
                        // the flags request failed; carry on without flags
                        return;
                    }
                    final Flag[] flags = featureFlagResponseBody.getFlags();
                    userCoordinator.setUserFeatureFlags(flags);

                    // Only the one key matched below changes behavior, turning analytics off when
                    // enabled; any other key is logged as unexpected.
                    for (final Flag flag : flags) {
                        if (null == flag) {
                            // flag shouldn't be null, but belt and suspenders and all that
                            continue;
                        }

                        final String key = flag.getKey();
                        switch(key) {
                            case "user_skip_mixpanel": {
                                if (flag.isEnabled()) {
                                    analytics.disable();
                                }
                                break;
                            } default: {
                                Timber.w("Received unexpected feature flag: %s", key);
                            }
                        }
                    }
                })
                .take(1)
                .flatMap(throwaway -> Observable.create(getUserMemos(token, userId)).subscribeOn(Schedulers.io()))
                .doOnNext(memoMap -> {
                    final SharedPreferences.Editor prefs = sharedPreferences.edit();
                    prefs.putString("obUserId", userId);
                    prefs.putString("obToken", token);
                    if (null != memoMap) {
                        // getMemosCount always puts group_invite, so this get does not return
                        // null. Example: three counted invitations store obUserMemoCount 3, while
                        // a failed memo request emits null and leaves the old count.
                        prefs.putInt("obUserMemoCount", memoMap.get("group_invite"));
                    }

                    // Only password logins pass a value, so obEpass keeps its previous value for
                    // Facebook logins.
                    if (null != crypto_pass)
                        prefs.putString("obEpass", crypto_pass);

                    prefs.apply();
                })
                .map(memoMap -> (true));
    }

    /**
     * Emits the fetched User after two side-effect stages. The first saves the ETag, analytics
     * profile and crash-report identity from the raw response. The second saves profile name, uid,
     * first email and first phone to preferences and puts the user into stateManager. A failed
     * fetch surfaces as OBError from wrapGetUser.
     */
    private Observable<User> getGetUserObs(final String token, final String userId) {
        return Observable.create(wrapGetUser(token, userId)).subscribeOn(Schedulers.io())
                .doOnNext(userResponsePair -> {
                    final Response theResponse = userResponsePair.second;
                    saveEtag(theResponse);
                    final User theUser = userResponsePair.first;
                    analytics.setProfile(theUser.getProfile());
                    setCrashlyticsCredentials(userResponsePair.first);
                })
                .map(userResponsePair -> userResponsePair.first)
                .doOnNext(user -> {
                    final SharedPreferences.Editor prefs = sharedPreferences.edit();
                    final Profile userProfile = user.getProfile();
                    prefs.putString("obUser", userProfile.getUid());
                    prefs.putString("obFullName", userProfile.getName());

                    final Email[] emails = userProfile.getEmails();
                    if ((emails != null) && (emails.length > 0) && (emails[0] != null)) {
                        prefs.putString("obEmail", emails[0].getBody());
                    }
                    final Phone[] phones = userProfile.getPhones();
                    if ((phones != null) && (phones.length > 0)) {
                        prefs.putString("obPhone", phones[0].getBody());
                    }
                    prefs.apply();
                    stateManager.setLocalUser(user);
                });
    }

    /**
     * A failed request emits null instead of an error so login continues without a count; the
     * status is logged only when a response exists. No onCompleted is sent, so consumers must
     * limit the stream themselves.
     */
    private Observable.OnSubscribe<Map<String, Integer>> getUserMemos(final String token, final String userId) {
        return subscriber -> {
            telneTecApi.getUserMemos(token, userId, new Callback<UserMemos>() {
                @Override
                public void success(UserMemos userMemos, Response response) {
                    Timber.d("Memos returned: " + response.getStatus());
                    subscriber.onNext(getMemosCount(userMemos));
                }

                @Override
                public void failure(RetrofitError error) {
                    String msg = "Memos callback failed: ";
                    if (error.getResponse() != null) {
                        msg += error.getResponse().getStatus();
                        Timber.e(error, msg);
                    }
                    // user can still use the app, so no point halting the whole auth process
                    subscriber.onNext(null);
                }
            });
        };
    }

    /**
     * Asks for the fixed list in FeatureFlagsConstants; a failure emits null, which recognizeUser
     * skips. Like getUserMemos, it never completes.
     */
    private Observable.OnSubscribe<FeatureFlagResponseBody> getFeatureFlags(final String token, final String userId) {
        return subscriber -> {
            final FeatureFlagRequestBody requestBody = new FeatureFlagRequestBody();
            requestBody.setFlags(FeatureFlagsConstants.FEATURE_FLAGS_LIST);
            telneTecApi.getFeatureFlags(token, userId, requestBody, new Callback<FeatureFlagResponseBody>() {
                @Override
                public void success(FeatureFlagResponseBody featureFlagResponseBody, Response response) {
                    Timber.d("Success got feature flags");
                    subscriber.onNext(featureFlagResponseBody);
                }

                @Override
                public void failure(RetrofitError error) {
                    Timber.e(error, "Failed to get feature flags");
                    // user can still use the app, so no point halting the whole auth process
                    subscriber.onNext(null);
                }
            });
        };
    }

    /**
     * Without a stored obDeepLinkId this emits false at once with no request. With one, it posts a
     * zero-length body with no content type. Success saves the returned group as active and emits
     * whether that worked, leaving the stored id in place; failure removes the id and emits false.
     * It emits one value and sends no onCompleted.
     */
    private Observable<Boolean> joinGroupSpecifiedByDeepLinkId(final String token, final String uid) {
        return Observable.<Boolean>create(subscriber -> {
            final String deepLinkId = sharedPreferences.getString("obDeepLinkId", null);
            if (deepLinkId == null) {
                subscriber.onNext(false);
            } else {
                telneTecApi.joinGroupSpecifiedByDeepLinkId(token, uid, deepLinkId, RequestBody.create(null, new byte[]{}), new Callback<JoinDeepLinkGroupResponseBody>() {
                    @Override
                    public void success(JoinDeepLinkGroupResponseBody body, Response response) {
                        Timber.d("Joined deep linked group");

                        final Group group = body.toGroup();
                        final boolean saved = saveGroupAsActiveGroup(group);
                        subscriber.onNext(saved);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Timber.e(error, "Failed to join group");
                        clearDeepLinkIdPreference();
                        subscriber.onNext(false);
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The converted User is given to userCoordinator before the pair is emitted, so the
     * coordinator has it even if a later stage fails. Failure shows a sign-in Toast and emits
     * OBError rather than the RetrofitError, which lets FBSub route it to handleGetUserFailure.
     */
    private Observable.OnSubscribe<Pair<User, Response>> wrapGetUser(final String authToken, final String userId) {
        return subscriber -> {
            telneTecApi.getUser(authToken, userId, new Callback<UserResponseBody>() {
                @Override
                public void success(UserResponseBody user, Response response) {
                    final User realUser = user.toUser();
                    userCoordinator.setUser(realUser);
                    subscriber.onNext(new Pair<>(realUser, response));
                }

                @Override
                public void failure(RetrofitError error) {
                    Timber.e(error, "Failed to get user");
                    Toast.makeText(context, context.getString(R.string.error_sign_in_failed), Toast.LENGTH_SHORT).show();
                    subscriber.onError(new OBError("Unrecognized User"));
                }
            });
        };
    }

    /**
     * Decrypts the password only inside the subscription, just before the request. Success emits
     * the body and completes; 401 emits null for attemptRegularLoginObs to filter; 409 and any
     * failure without a response show a Toast and complete empty; other statuses become onError.
     */
    private Observable.OnSubscribe<UserIdTokenResponse> wrapTelneTecLogin(final String email, final String encyptedPassword) {
        return subscriber -> {
            final String decryptedPassword = credsUtil.decrypt(encyptedPassword);

            final UserAuth auth = new UserAuth(email, decryptedPassword);

            telneTecApi.login(auth, new Callback<UserIdTokenResponse>() {
                @Override
                public void success(UserIdTokenResponse body, Response response) {
                    subscriber.onNext(body);
                    subscriber.onCompleted();
                }

                @Override
                public void failure(RetrofitError error) {
                    Timber.e(error, "Authentication failure");
                    if (null != error && null != error.getResponse()) {
                        final int statusCode = error.getResponse().getStatus();
                        if (statusCode == 401) {
                            subscriber.onNext(null); // handled by consumer
                            subscriber.onCompleted();
                        } else if (statusCode == 409) {
                            Toast.makeText(context, R.string.error_login_conflict, Toast.LENGTH_LONG).show();
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(error);
                        }
                    } else {
                        // With no response, the error's own message is shown when present, else
                        // the generic login-failed string.
                        if ((null != error) && !TextUtils.isEmpty(error.getMessage())) {
                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                            subscriber.onCompleted();
                        } else {
                            Toast.makeText(context, R.string.error_login_failed, Toast.LENGTH_LONG).show();
                            subscriber.onCompleted();
                        }
                    }
                }
            });
        };
    }

    /**
     * Takes the first header whose name is exactly ETag, compared case-sensitively; when none
     * matches, null is stored, replacing any earlier tag.
     */
    private void saveEtag(final Response response) {
        String etag = null;
        for (final Header header : response.getHeaders()) {
            if ("ETag".equals(header.getName())) {
                etag = header.getValue();
                break;
            }
        }
        TelneTec.setUserEtag(etag);

    }

    /**
     * Skipped for package names containing debug and for users without a profile id. The
     * identifier set is user.getId(), not the profile id checked here. The email comes from the
     * obUser preference, which getGetUserObs writes only in its next stage, so this reads the
     * value stored before the current fetch; it is used only if it contains an @.
     */
    private void setCrashlyticsCredentials(final User user) {
        if (this.context.getPackageName().contains("debug")
                || (null == user) || (null == user.getProfile()) || (null == user.getProfile().getId())) {
            return;
        }

        Crashlytics.setUserIdentifier(user.getId());

        final String email = sharedPreferences.getString("obUser", null);
        if ((null != email) && email.contains("@")) {
            Crashlytics.setUserEmail(email);
        }

        if (null != user.getProfile().getName()) {
            Crashlytics.setUserName(user.getProfile().getName());
        }
    }

    /**
     * Starts with a zero group_invite count, so null memos or a null memo list yield
     * {group_invite=0}. Collected invitations are grouped by InvitationsFragment, and the stored
     * count is the size of the sorted map it returns rather than the length of the collected list.
     */
    private Map<String, Integer> getMemosCount(final UserMemos userMemos) {
        final Map<String, Integer> memosCountMap = new HashMap<>();
        List<Memo> pendingInvitations = new ArrayList<>();
        memosCountMap.put("group_invite", 0);
        if (userMemos == null || userMemos.getMemos() == null) {
            return memosCountMap;
        }

        for (final Memo memo : userMemos.getMemos()) {
            // A memo with a null type is skipped. Any type other than group_invite is logged and
            // skipped.
            if (null == memo.getType()) {
                continue;
            }

            switch (memo.getType()) {
                case "group_invite":
                    pendingInvitations.add(memo);
                    break;
                default:
                    Timber.w("Unhandled memo type: %s", memo.getType());
                    break;
            }
        }
        Map<String, List<Memo>> mapMemosPerGroup = InvitationsFragment.getMapMemosPerGroup(pendingInvitations);
        memosCountMap.put("group_invite", InvitationsFragment.getSortedMemoMap(mapMemosPerGroup).size());
        return memosCountMap;
    }

    /**
     * Removes the pending deep-link id, since putting null deletes a string key; called after a
     * failed join so the next login reads no id and sends no join request.
     */
    private void clearDeepLinkIdPreference() {
        final SharedPreferences.Editor prefs = sharedPreferences.edit();
        if (prefs != null) {
            prefs.putString("obDeepLinkId", null);
            prefs.apply();
        }

    }

    /**
     * Needs a non-null group, name and id; ECHO groups are saved under the echo label and all
     * other types under regular. Returns whether anything was saved, which becomes the deep-link
     * stage's value.
     */
    private boolean saveGroupAsActiveGroup(final Group group) {
        boolean successfullySavedGroupAsActive = false;
        if (group != null && group.getName() != null && group.getId() != null) {
            if (group.getType().equals(Group.GroupType.ECHO)) {
                UserUtil.saveGroup(sharedPreferences, group, "echo");
            } else {
                UserUtil.saveGroup(sharedPreferences, group, "regular");
            }
            Timber.d("Updated active group; name: %s,  id: %s", group.getName(), group.getId());
            successfullySavedGroupAsActive = true;
        } else {
            Timber.e("Failed to save active group to shared prefs because group, name, or ID is null");
        }
        return successfullySavedGroupAsActive;
    }

    /**
     * An Error subclass emitted into the stream when the user fetch fails, distinct from
     * RetrofitError so FBSub.onError can tell the two apart.
     */
    private static class OBError extends Error {
        OBError(final String message) {
            super(message);
        }
    }
}
