/*
 * Gives OkHttp a retried request after an authentication failure, carrying a fresh token in the
 * Authorization header. authenticate reads the error id from the failed response and counts
 * earlier attempts. On the first attempt it logs in again with the stored email and decrypted
 * password; on the next it exchanges the current Facebook token. Either login path goes through
 * setUserAuthReturnToken, which saves the new token and user id. Returning null tells OkHttp to
 * stop retrying, and a 410 from either login forces a logout with an alert.
 */
package com.telnetec.obiwan.frameworks.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.telnetec.obiwan.core.SSOFacebook;
import com.telnetec.obiwan.core.UserAuth;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.interactors.application.OBAccountManager;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.Charset;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OBAuthenticator implements Authenticator {

    private CredsUtil credsUtil;
    private final OkHttpClient okHttpClient;
    private final Gson gson;
    private final SharedPreferences sharedPrefs;
    private Context context;

    public OBAuthenticator(OkHttpClient okHttpClient, CredsUtil credsUtil, Gson gson, SharedPreferences sharedPrefs, Context context) {
        this.okHttpClient = okHttpClient;
        this.credsUtil = credsUtil;
        this.gson = gson;
        this.sharedPrefs = sharedPrefs;
        this.context = context;
    }

    @Override
    public Request authenticate(Proxy proxy, Response response) throws IOException {
        int errorId;
        try {
            BufferedSource responseBody = response.body().source();
            // request(Long.MAX_VALUE) pulls the whole body into the buffer, and reading a clone
            // leaves those bytes unread, so the body can still be consumed after this method.
            responseBody.request(Long.MAX_VALUE);
            String responseBodyString = responseBody.buffer().clone().readString(Charset.forName("UTF-8"));
            // The body must be a JSON object with an integer "id". Anything else throws
            // JSONException, and returning null then means no retry.
            errorId = (new JSONObject(responseBodyString)).getInt("id");
        } catch (JSONException e) {
            Timber.e(e, "Error getting ID from response body");
            return null;
        }

        // Counts this response plus its priorResponse chain. The first 401 gives 1, which leads to
        // the stored-credentials login; the retry failing gives 2, which leads to Facebook; a
        // third failure gives 3, which returns null.
        int responseCount = responseCount(response);

        // If there have been three failures on this request, give up
        if (responseCount > 2 || (errorId != 40101 && errorId != 401)) return null;

        // On the first retry, log in again with the stored credentials
        String authToken;
        // Credentials come from the "obEmail" and "obEpass" preferences, and the password is
        // stored encrypted.
        String obEpass = sharedPrefs.getString("obEpass", null);
        String obEmail = sharedPrefs.getString("obEmail", null);
        // Stored credentials are used only when the count is 1. At count 2 the Facebook path runs
        // even if credentials exist.
        if (obEpass != null && obEmail != null && responseCount == 1) {
            authToken = getNewAuthHeaderFromOB(credsUtil.decrypt(obEpass), obEmail);
        } else { // Otherwise try using Facebook
            authToken = getNewAuthHeaderFromThirdParties();
        }

        // A null token covers a 410 logout and a missing Facebook session. A token equal to the
        // one just rejected would fail the same way, so both cases end the retries.
        if (authToken == null || authToken.equals(response.request().header("Authorization"))) {
            return null;
        }

        // newBuilder copies the failed request, and header() replaces its Authorization value
        // rather than adding a second one.
        Request newRequest = response.request().newBuilder().header("Authorization", authToken).build();
        return newRequest;
    }

    @Override
    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
        // Returning null leaves proxy authentication challenges unanswered.
        return null;
    }

    private String getNewAuthHeaderFromThirdParties() throws IOException {
        AccessToken currentFbAccessToken = AccessToken.getCurrentAccessToken();
        // With no current Facebook session there is nothing to exchange, so no network call is
        // made.
        return currentFbAccessToken == null ? null : getNewAuthHeaderWithFBToken(currentFbAccessToken.getToken());
    }

    private String getNewAuthHeaderWithFBToken(String fbToken) throws IOException {
        if (fbToken != null) {
            Request req = new Request.Builder()
                    .url(Constants.TELNETEC_BASE_URL + "/api/sso/facebook")
                    .post(RequestBody.create(MediaType.parse("application/json"), gson.toJson(new SSOFacebook().setAccessToken(fbToken))))
                    .build();
            // execute() blocks, so the token exchange finishes before authenticate returns its
            // decision.
            Response res = okHttpClient.newCall(req).execute();
            try {
                if(res.isSuccessful()) {
                    return setUserAuthReturnToken(extractTokenAndIdFromFBResponse(res));
                } else if (res.code() == 410) {
                    OBAccountManager.forceLogoutUserWithAlert(context);
                } else {
                    // Any other failed status throws, so the IOException reaches the caller of the
                    // original request instead of null.
                    throw new IOException("Unauthorized FB token");
                }
            } finally {
                // The finally block closes the body on every path, after a successful response has
                // already been parsed.
                res.body().close();
            }
        }
        return null;
    }

    private String getNewAuthHeaderFromOB(String pass, String email) throws IOException {
        Request req = new Request.Builder()
                .url(Constants.TELNETEC_BASE_URL + "/api/login")
                .post(RequestBody.create(MediaType.parse("application/json"), gson.toJson(new UserAuth(email, pass))))
                .build();

        Response res = okHttpClient.newCall(req).execute();

        try {
            if (res.isSuccessful()) {
                return setUserAuthReturnToken(extractTokenAndIdFromOBResponse(res));
            } else if (res.code() == 410) {
                OBAccountManager.forceLogoutUserWithAlert(context);
                return null;
            } else {
                throw new IOException("Unauthorized user store");
            }
        } finally {
            res.body().close();
        }
    }

    private Pair<String, String> extractTokenAndIdFromOBResponse(Response res) throws IOException {
        // Gson reads the JSON straight from the body stream, and the token and user id become the
        // pair's first and second values.
        UserIdTokenResponse idToken = gson.fromJson(res.body().charStream(), UserIdTokenResponse.class);
        return new Pair<>(idToken.getToken(), idToken.getId());
    }

    private Pair<String, String> extractTokenAndIdFromFBResponse(Response res) throws IOException {
        SSOFacebook idToken = gson.fromJson(res.body().charStream(), SSOFacebook.class);
        return new Pair<>(idToken.getToken(), idToken.getUserId());
    }

    /**
     * Persists the pair asynchronously through apply() and updates TelneTec's copies. The token is
     * returned as the raw Authorization header value.
     */
    private String setUserAuthReturnToken(Pair<String, String> tokenAndUser) {
        String token = tokenAndUser.first;
        String id = tokenAndUser.second;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("obToken", token);
        editor.putString("obUserId", id);
        editor.apply();
        TelneTec.setToken(token);
        TelneTec.setUserId(id);
        return token;
    }

    private int responseCount(Response response) {
        int result = 1;
        // Each step follows priorResponse until it is null: a response with two earlier responses
        // in its chain gives 3.
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }
}
