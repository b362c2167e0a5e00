/*
 * Converts talk permissions both ways between the enum and the server's strings, using the same
 * three pairs in each direction.
 */
package com.telnetec.obiwan.core;

public class TalkPermissionHelper {
    public static TalkPermission fromServerValue(String talkPermissionString) {
        // Matching is exact and case-sensitive; any other string throws, and a null argument
        // throws NullPointerException from the switch.
        switch (talkPermissionString) {
            case "default":
                return TalkPermission.DEFAULT;
            case "followerToLeader":
                return TalkPermission.LEADERS_ONLY;
            case "followerSilent":
                return TalkPermission.NO_ONE;
            default:
                throw new RuntimeException("Unknown talk permission: " + talkPermissionString);
        }
    }

    public static String toServerValue(TalkPermission talkPermission) {
        // The default case fires only for a constant without a case here.
        switch (talkPermission) {
            case DEFAULT:
                return "default";
            case LEADERS_ONLY:
                return "followerToLeader";
            case NO_ONE:
                return "followerSilent";
            default:
                throw new RuntimeException("Unknown talk permission:" + talkPermission);
        }
    }

}
