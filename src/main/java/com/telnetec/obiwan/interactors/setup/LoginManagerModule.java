/*
 * Turns one Facebook login attempt into an Observable of its access-token string, and supplies the
 * LoginManager and CallbackManager that the attempt uses.
 */
package com.telnetec.obiwan.interactors.setup;

import android.app.Application;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.account.FacebookUtil;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

public class LoginManagerModule {
  /**
   * Subscribing registers a callback on loginManager through callbackManager. The result then
   * passes a null check, a split on required permissions and token extraction, ending after at
   * most one token. For example, granted permissions yield one token string and then completion.
   * Missing permissions log out, show a toast and complete with no item. A cancel also completes
   * empty, and an SDK error reaches onError.
   */
  public Observable<String> getFacebookLoginToken(final Application context,
                                                  final CallbackManager callbackManager,
                                                  final LoginManager loginManager) {
    // Runs when the Observable is built, not on subscription, so the SDK is initialized as soon as
    // a provider first calls this method.
    FacebookSdk.sdkInitialize(context);

    return Observable.<LoginResult>create(new Observable.OnSubscribe<LoginResult>() {
            @Override
            public void call(final Subscriber<? super LoginResult> subscriber) {
              // Runs once per subscription and, because of subscribeOn below, on an io thread; the
              // callback itself is driven through callbackManager.
              loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                  @Override
                  public void onSuccess(LoginResult loginResult) {
                    subscriber.onNext(loginResult);
                    subscriber.onCompleted();
                  }

                  @Override
                  public void onCancel() {
                    OBLog.d(SetupActivity.class, "FB create cancel");
                    subscriber.onCompleted();
                  }

                  @Override
                  public void onError(FacebookException error) {
                    subscriber.onError(error);
                  }
                });
            }
          })
          .filter(new Func1<LoginResult, Boolean>() {
            @Override
            public Boolean call(LoginResult loginResult) {
              // Drops a null result or one without an access token, so such a login ends with
              // completion and no value.
              boolean hasToken = loginResult != null && loginResult.getAccessToken() != null;
              if (!hasToken) {
                OBLog.e(SetupActivity.class, "FB returned null access token.. exit");
              }
              return hasToken;
            }
          })
          .groupBy(
              new Func1<LoginResult, Boolean>() {
                @Override
                public Boolean call(LoginResult loginResult) {
                  return FacebookUtil.hasRequiredPermissions(loginResult.getAccessToken().getPermissions());
                }
              })
          .observeOn(AndroidSchedulers.mainThread())
          .flatMap(new Func1<GroupedObservable<Boolean, LoginResult>, Observable<LoginResult>>() {
            @Override
            public Observable<LoginResult> call(GroupedObservable<Boolean, LoginResult> booleanBooleanGroupedObservable) {
              Observable<LoginResult> resultObservable = booleanBooleanGroupedObservable;
              if (!booleanBooleanGroupedObservable.getKey()) {
                OBLog.i(SetupActivity.class, "User failed to provide required facebook permissions");
                // Clears the login that lacked permissions before telling the user why setup
                // stopped.
                loginManager.logOut();
                Toast.makeText(context, context.getString(R.string.setup_error_facebook_permission_not_granted), Toast.LENGTH_SHORT).show();
                resultObservable = Observable.empty();
              }

              return resultObservable;
            }
          })
          .map(new Func1<LoginResult, String>() {
            @Override
            public String call(LoginResult loginResult) {
              return loginResult.getAccessToken().getToken();
            }
          })
          .take(1)
          .subscribeOn(Schedulers.io());
  }

  /**
   * Returns the SDK singleton; the component scopes it as well.
   */
  public LoginManager getLoginManager() {
    return LoginManager.getInstance();
  }

  /**
   * Creates a new CallbackManager on each call. The component's ScopedProvider keeps one per
   * component, so the activity and the token Observable share it.
   */
  public CallbackManager getCallbackManager() {
    return new CallbackManagerImpl();
  }
}
