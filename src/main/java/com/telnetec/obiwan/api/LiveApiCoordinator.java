/*
 * Turns each coordinator call into one ApiService request. Setters convert their argument into the
 * server's string form with a helper, send it, and map the HTTP Response to its isSuccessful flag,
 * while the two getters return the parsed group or a User converted from the response body.
 * Boolean settings whose endpoint has no value segment choose between a POST and a DELETE endpoint
 * instead. The token store is touched only by setApiToken.
 */
package com.telnetec.obiwan.api;

import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.GroupShareLinkEnabledHelper;
import com.telnetec.obiwan.core.InvitationPermission;
import com.telnetec.obiwan.core.InvitationPermissionHelper;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.TalkPermission;
import com.telnetec.obiwan.core.TalkPermissionHelper;
import com.telnetec.obiwan.core.User;

import io.reactivex.Single;

import retrofit2.Response;

/**
 * Live implementation for the {@link ApiCoordinator} interface.
 */
class LiveApiCoordinator implements ApiCoordinator {

    private final TokenStore tokenStore;
    private ApiService apiService;

    LiveApiCoordinator(final ApiService apiService,
                       final TokenStore tokenStore) {
        this.apiService = apiService;
        this.tokenStore = tokenStore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setGroupTalkPermission(final String groupId,
                                                  final TalkPermission permission) {
        final String talkPermissionString = TalkPermissionHelper.toServerValue(permission);
        // isSuccessful is true only for 2xx status codes, so a 4xx or 5xx reply emits false
        // through onSuccess; only transport failures, such as no connection, reach onError.
        return apiService.putGroupTalkPermission(groupId, talkPermissionString)
                         .map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setUserPttSetting(final String userId,
                                             final Profile.PttSetting mode) {
        // A null mode makes PttSettingHelper throw IllegalArgumentException right here, before any
        // Single exists, so the caller gets the exception directly instead of through onError.
        final String pttSettingString = PttSettingHelper.toServerValue(mode);
        return apiService.putUserPttSetting(userId, pttSettingString)
                         .map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setUserLedSetting(final String userId,
                                             final boolean isOn) {
        // OnOffSettingHelper maps true to "on" and false to "off", so isOn = true becomes a POST
        // to api/users/{user_id}/led/on.
        final String ledSettingString = OnOffSettingHelper.toServerValue(isOn);
        return apiService.postUserLedSetting(userId, ledSettingString)
                         .map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setUserHapticSetting(final String userId,
                                                final boolean isOn) {
        final String hapticSettingString = OnOffSettingHelper.toServerValue(isOn);
        return apiService.postUserHapticSetting(userId, hapticSettingString)
                         .map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setUserLocationPreference(final String userId,
                                                final boolean isOn) {
        final String locationPreferenceString = OnOffSettingHelper.toServerValue(isOn);
        return apiService.postUsersLocationPreference(userId, locationPreferenceString)
                .map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Group> getGroup(final String groupId) {
        // The group body is returned as parsed, so a non-2xx status surfaces through onError
        // rather than as a value.
        return apiService.getGroupById(groupId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setSingleSpeakerSetting(final String groupId,
                                                   final boolean enable) {
        // true issues POST api/groups/{group_id}/floor and false issues DELETE on the same path;
        // both results reduce to isSuccessful.
        return enable ? apiService.enableSingleSpeaker(groupId).map(Response::isSuccessful)
                      : apiService.disableSingleSpeaker(groupId).map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setGroupShareLinkSetting(final String groupId,
                                                    final boolean isGroupSharedAllowed) {
        final String groupShareLinkEnabledString = GroupShareLinkEnabledHelper.toServerValue(isGroupSharedAllowed);
        return apiService.setGroupShareLinkSetting(groupId, groupShareLinkEnabledString)
                         .map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setGroupInvitationPermission(final String groupId,
                                                        final InvitationPermission permission) {
        final String invitationPermissionString = InvitationPermissionHelper.toServerValue(permission);
        return apiService.setGroupInvitationPermission(groupId, invitationPermissionString)
                         .map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<Boolean> setRestrictedGroupAccessPermission(final String groupId,
                                                              final boolean isOn) {
        // isOn = true issues POST to api/groups/{group_id}/memberships/restrict, and false issues
        // DELETE on that path to lift the restriction.
        return isOn ? apiService.restrictGroupAccessPermission(groupId).map(Response::isSuccessful)
                    : apiService.allowGroupAccessPermission(groupId).map(Response::isSuccessful);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Single<User> getUser(final String userId) {
        // Unlike the setters, this keeps the body: the UserResponseBody is converted to a User,
        // and a non-2xx status reaches onError rather than emitting a value.
        return
                apiService.getUserById(userId)
                          .map(UserResponseBody::toUser);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setApiToken(String token) {
        // Writes only to the token store given at construction; no request is made.
        tokenStore.setToken(token);
    }
}
