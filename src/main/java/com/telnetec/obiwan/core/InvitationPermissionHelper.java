/*
 * Maps the two InvitationPermission values to and from the server strings "default" and
 * "leaderOnly". The two switches must stay in step so that a value converted one way converts back
 * to itself.
 */
package com.telnetec.obiwan.core;

/**
 * Converts between the server's String value and an {@link InvitationPermission}.
 */
public final class InvitationPermissionHelper {
    public static InvitationPermission fromServerValue(String invitationPermissionString) {
        InvitationPermission invitationPermission;
        // Matching is exact and case-sensitive. Any other string throws a RuntimeException, and a
        // null argument throws NullPointerException from the string switch.
        switch (invitationPermissionString) {
            case "default":
                invitationPermission = InvitationPermission.DEFAULT;
                break;

            case "leaderOnly":
                invitationPermission = InvitationPermission.LEADER_ONLY;
                break;

            default:
                throw new RuntimeException("Unknown invitation permission: " + invitationPermissionString);
        }
        return invitationPermission;
    }

    public static String toServerValue(InvitationPermission invitationPermission) {
        String invitationPermissionString;
        switch (invitationPermission) {
            case DEFAULT:
                invitationPermissionString = "default";
                break;

            case LEADER_ONLY:
                invitationPermissionString = "leaderOnly";
                break;

            // This branch is unreachable with the current two constants; it throws if a new enum
            // value is added without a mapping.
            default:
                throw new RuntimeException("Unknown invitation permission: " + invitationPermission);
        }
        return invitationPermissionString;
    }
}
