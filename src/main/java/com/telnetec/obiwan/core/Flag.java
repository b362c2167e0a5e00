/*
 * Pairs a key with a nullable Boolean, and isEnabled returns that Boolean as is, so the result can
 * be null.
 */
package com.telnetec.obiwan.core;

public class Flag {

    private String key;
    private Boolean value;

    public String getKey() {
        return key;
    }

    public Boolean isEnabled() {
        return value;
    }
}
