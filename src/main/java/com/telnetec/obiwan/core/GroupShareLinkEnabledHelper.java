package com.telnetec.obiwan.core;

public class GroupShareLinkEnabledHelper {
    /**
     * Convert enable/disable into representation acceptable to server.
     */
    public static String toServerValue(boolean isJoinLinkEnabled) {
        // The input is a primitive, so only these two strings can ever be returned.
        return isJoinLinkEnabled ? "enabled" : "disabled";
    }
}
