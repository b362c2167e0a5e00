/*
 * Callbacks for login outcomes: Facebook new, existing and completed logins, regular login
 * completion, several failure cases (two receive the RetrofitError), and hiding progress.
 */
package com.telnetec.obiwan.frameworks.util.account;

import retrofit.RetrofitError;

public interface LoginStateHandler {
    void handleFacebookLoginNewUser();
    void handleFacebookLoginExistingUser();
    void handleFacebookLoginComplete();
    void handleFacebookLoginFailure(RetrofitError error);
    void handleRegularLoginComplete();
    void handleAuthenticationFailure(RetrofitError error);
    void handleAuthenticationException();
    void handleGetUserFailure();
    void handleHideProgress();
}
