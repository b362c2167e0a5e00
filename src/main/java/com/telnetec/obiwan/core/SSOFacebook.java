/*
 * Sends an access token through a chainable setter and returns a user id, token and new-user flag
 * that have getters only; isNew may return null.
 */
package com.telnetec.obiwan.core;

public class SSOFacebook {
    private String access_token;
    private String user_id;
    private String token;
    private Boolean is_new;

    public SSOFacebook setAccessToken(String accessToken) {
        this.access_token = accessToken;
        return this;
    }

    public String getUserId() {
        return user_id;
    }

    public String getToken() {
        return token;
    }

    public Boolean isNew() {
        return is_new;
    }
}
