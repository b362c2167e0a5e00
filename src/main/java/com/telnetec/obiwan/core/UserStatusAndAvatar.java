/*
 * Base type whose accessors are all left to subclasses; only equality and hashing live here. Both
 * use id, presence, first name, organisation name, the contact and leader flags and initials, so
 * values differing only in avatars, location or group membership compare equal and hash alike.
 */
package com.telnetec.obiwan.core;

public abstract class UserStatusAndAvatar {
    public abstract boolean isContact();
    public abstract boolean isLeader();
    public abstract String getId();
    public abstract String getPresence();
    public abstract String getFirstName();
    public abstract String getName();
    public abstract String getOrgName();
    public abstract String getInitials();
    public abstract Avatars getAvatars();
    public abstract Location getLocation();
    public abstract boolean isInManagedGroup();
    public abstract boolean isInInvitableGroup();

    @Override
    public int hashCode() {
        // Each string getter used here must return non-null, since hashCode is called on each
        // result directly.
        int result = getId().hashCode();
        result = 31 * result + getPresence().hashCode();
        result = 31 * result + getFirstName().hashCode();
        result = 31 * result + getOrgName().hashCode();
        // Each boolean adds one of two constants for true and false; the pair for isContact
        // matches Boolean.hashCode.
        result = 31 * result + (isContact() ? 1231 : 1237);
        result = 31 * result + (isLeader() ? 1337 : 1349);
        result = 31 * result + getInitials().hashCode();
        return result;
    }

    @SuppressWarnings({"PMD.BooleanGetMethodName", "PMD.CyclomaticComplexity", "PMD.NPathComplexity", "PMD.OnlyOneReturn"})
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact same runtime class, so instances of two different subclasses are
        // never equal even when their fields match.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        UserStatusAndAvatar userStatusAndAvatar = (UserStatusAndAvatar) obj;

        return getId().equals(userStatusAndAvatar.getId())
                && getPresence().equals(userStatusAndAvatar.getPresence())
               && getFirstName().equals(userStatusAndAvatar.getFirstName())
                && getOrgName().equals(userStatusAndAvatar.getOrgName())
                && (isContact() == userStatusAndAvatar.isContact())
                && (isLeader() == userStatusAndAvatar.isLeader())
                && getInitials().equals(userStatusAndAvatar.getInitials());
    }
}
