package com.telnetec.obiwan.api;

/**
 * Translates between the server value ("on"/"off") and a boolean
 * value.
 */
final class OnOffSettingHelper {

    /**
     * Transforms a String server value into a boolean value, or throws if the value is
     * unknown.
     *
     * @param serverValue The server-represented settings value.
     */
    static boolean fromServerValue(final String serverValue) {
        // Matching is exact and case-sensitive: "ON", "" or any other value throws
        // IllegalStateException, and null throws RuntimeException.
        if (serverValue == null) {
            throw new RuntimeException("Server value cannot be null");
        }

        switch (serverValue) {
            case "on":
                return true;

            case "off":
                return false;

            default:
                throw new IllegalStateException("Unknown server value: " + serverValue);
        }
    }

    /**
     * Transforms a boolean value into the String is-on or is-off server value.
     *
     * @param isOn The settings value.
     */
    static String toServerValue(final boolean isOn) {
        // Inverse of fromServerValue: every boolean round-trips.
        return isOn ? "on" : "off";
    }
}
