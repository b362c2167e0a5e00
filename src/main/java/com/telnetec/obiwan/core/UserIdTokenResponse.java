/*
 * Read-only pair of user id and token, with getters but no setters or constructor.
 */
package com.telnetec.obiwan.core;

@SuppressWarnings("PMD.UnnecessaryConstructor")
public class UserIdTokenResponse {

    private String id;
    private String token;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
