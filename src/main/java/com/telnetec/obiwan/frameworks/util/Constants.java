package com.telnetec.obiwan.frameworks.util;

/**
 * App-wide values. TELNETEC_BASE_URL mirrors the server in use (set by RestAdapterModule), and
 * BUILD_TYPE_PROD is set once at start by DataUtil.setupBuildValues.
 */
public class Constants {

    public static String TELNETEC_BASE_URL;

    /**
     * True unless the app is built debuggable; stays true until setupBuildValues runs.
     */
    public static boolean BUILD_TYPE_PROD = true;

    /**
     * Shortest phone number the profile screen accepts.
     */
    public static final int PROFILE_PHONE_LENGTH = 5;

    /**
     * Names stored under "obActiveFragment" for the fragment the user is in.
     */
    public enum FRAGMENT {
        PROFILE,
        CONTACTS
    }
}
