package com.telnetec.obiwan.api;

import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.InvitationPermission;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.TalkPermission;
import com.telnetec.obiwan.core.User;

import io.reactivex.Single;

/**
 * Coordinates making of API calls into the back-end service.
 */
public interface ApiCoordinator {

    /**
     * Gets a {@link User}.
     *
     * @param userId The ID of the user.
     * @return {@link Single} whose onSuccess emits after successful API call with the user's
     * details, and whose onError emits on unsuccessful API call.
     */
    Single<User> getUser(String userId);

    /**
     * Sets the talk permission of a group.
     *
     * @param groupId    String representing the group's id.
     * @param permission The new {@link TalkPermission}.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setGroupTalkPermission(String groupId, TalkPermission permission);

    /**
     * Sets the PTT setting of a user.
     *
     * @param userId String representing the user's id.
     * @param mode   The new {@link Profile.PttSetting}.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setUserPttSetting(String userId, Profile.PttSetting mode);

    /**
     * Sets the LED setting of a user.
     *
     * @param userId String representing the user's id.
     * @param isOn   Whether the setting shall be enabled.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setUserLedSetting(String userId, boolean isOn);

    /**
     * Sets the haptic setting of a user.
     *
     * @param userId String representing the user's id.
     * @param isOn   Whether the setting shall be enabled.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setUserHapticSetting(String userId, boolean isOn);

    /**
     * Sets the location-preference of the user.
     *
     * @param userId String representing the user's id.
     * @param isOn   Whether the location-preference shall be enabled.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setUserLocationPreference(String userId, boolean isOn);

    /**
     * Gets a {@link Group}.
     *
     * @param groupId String representing the group's id.
     * @return {@link Single} whose onSuccess emits after successful API call with the group's
     * details, and whose onError emits on unsuccessful API call.
     */
    Single<Group> getGroup(String groupId);


    /**
     * Enables or disables the single speaker setting of a group.
     *
     * @param groupId String representing the group's id.
     * @param isOn    Whether single-speaker setting shall be enabled.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setSingleSpeakerSetting(String groupId, boolean isOn);

    /**
     * Enables or disables the deep-link sharing setting of a group.
     *
     * @param groupId String representing the group's id.
     * @param isOn    Whether sharing a deep-link for this group shall be enabled.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setGroupShareLinkSetting(String groupId, boolean isOn);

    /**
     * Sets the invitation permission of a group.
     *
     * @param groupId    String representing the group's id.
     * @param permission The new {@link InvitationPermission}.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setGroupInvitationPermission(String groupId, InvitationPermission permission);

    /**
     * Restricts or allows access to the group.
     *
     * @param groupId String representing the group's id.
     * @param isOn    Whether the group shall be restricted for access.
     * @return {@link Single} whose onSuccess emits whether the API call was successful.
     */
    Single<Boolean> setRestrictedGroupAccessPermission(String groupId, boolean isOn);

    /**
     * Sets the API token to be included in all outgoing API requests via the {@code Authorization}
     * header.
     *
     * @param token The API token.
     * @deprecated Use of this method is strongly discouraged.
     */
    @Deprecated
    void setApiToken(String token);
}
