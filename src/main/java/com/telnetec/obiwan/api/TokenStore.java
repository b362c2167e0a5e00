/*
 * Contract for reading and replacing one stored token string.
 */
package com.telnetec.obiwan.api;

interface TokenStore {
    String getToken();

    void setToken(String token);
}
