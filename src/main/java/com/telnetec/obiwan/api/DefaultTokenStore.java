package com.telnetec.obiwan.api;

/**
 * Keeps the token in memory. Reads and writes may come from any thread, so the field is volatile.
 */
class DefaultTokenStore implements TokenStore {

    private volatile String token;

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }
}
