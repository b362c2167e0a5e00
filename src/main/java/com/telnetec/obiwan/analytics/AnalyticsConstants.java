/*
 * Holds two fixed lists of failure-reason texts as public static arrays, one for transmission
 * failures and one for receiving failures, so each kind can be checked on its own.
 */
package com.telnetec.obiwan.analytics;

public class AnalyticsConstants {

    /**
     * Final fixes only the array reference, not its entries, so code elsewhere can still change
     * the texts at run time.
     */
    public static final String[] NON_USER_ERROR_TX_FAILURES = new String[]{
            "PostPttEvent failed",
            "Output stream failed to write",
            "Output stream failed",
            "OutputStream Failed to connect",
            "Failed to get OutputStream",
            "Audio recorder already in use",
            "Exception playing cue file",
            "Audio recorder not created",
            "Audio recorder not started",
            "Audio recorder couldn't read data from mic",
            "Audio manager or Codec failed to initialize"
    };

    public static final String[] NON_USER_ERROR_RX_FAILURES = new String[]{
            "Error opening connection",
            "Error getting stream",
            "Error reading incoming buffer",
            "Bluetooth Socket is Closed"
    };
}
