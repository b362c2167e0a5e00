/*
 * Exposes an array of Flag entries through a getter; nothing in this class ever assigns it.
 */
package com.telnetec.obiwan.core;

public class FeatureFlagResponseBody {

    private Flag[] flags;

    public Flag[] getFlags() {
        return flags;
    }
}
