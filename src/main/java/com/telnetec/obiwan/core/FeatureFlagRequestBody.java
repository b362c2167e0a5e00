/*
 * Holds an array of flag names that can be set but never read back.
 */
package com.telnetec.obiwan.core;

public class FeatureFlagRequestBody {

    private String[] flags;

    public void setFlags(String[] flags) {
        this.flags = flags;
    }
}
