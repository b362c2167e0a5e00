package com.telnetec.obiwan.api;

import com.telnetec.obiwan.core.Group;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Backend API interface.
 */
public interface ApiService {

    /**
     * API endpoint to get a user's details.
     *
     * @param userId User ID.
     * @return {@link Single} of type {@link UserResponseBody} which represents the API response,
     * and is later transformed into a {@link com.telnetec.obiwan.core.User} object.
     */
    @GET("api/users/{user_id}")
    Single<UserResponseBody> getUserById(
            @Path("user_id") String userId);

    /**
     * API endpoint to get a group's details.
     *
     * @param groupId Group ID.
     * @return {@link Single} of type {@link Group} which represents the API response.
     */
    @GET("api/groups/{group_id}")
    Single<Group> getGroupById(
            @Path("group_id") String groupId);

    /**
     * API endpoint to set a group's talk permission.
     *
     * @param groupId         Group ID.
     * @param talkPermissions String representing the talk permissions.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @PUT("api/groups/{group_id}/conversation/{mode}")
    Single<Response<Void>> putGroupTalkPermission(
            @Path("group_id") String groupId,
            @Path("mode") String talkPermissions);


    /**
     * API endpoint to set a user's PTT setting.
     *
     * @param userId  User ID.
     * @param pttMode PTT mode setting.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @PUT("api/users/{user_id}/ptt/{mode}")
    Single<Response<Void>> putUserPttSetting(
            @Path("user_id") String userId,
            @Path("mode") String pttMode);


    /**
     * API endpoint to set a user's LED setting.
     *
     * @param userId     User ID.
     * @param ledSetting The LED setting: on or off.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @POST("api/users/{user_id}/led/{setting}")
    Single<Response<Void>> postUserLedSetting(
            @Path("user_id") String userId,
            @Path("setting") String ledSetting);

    /**
     * API endpoint to set a user's haptic setting.
     *
     * @param userId   User ID.
     * @param haptic_setting The vibration setting: on or off.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @POST("api/users/{user_id}/haptic/{setting}")
    Single<Response<Void>> postUserHapticSetting(
            @Path("user_id") String userId,
            @Path("setting") String haptic_setting);

    /**
     * API endpoint to set if allow location preference of a user.
     *
     * @param userId             User ID.
     * @param location_permitted The location preference: on or off.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @POST("api/users/{user_id}/location/{setting}")
    Single<Response<Void>> postUsersLocationPreference(
            @Path("user_id") String userId,
            @Path("setting") String location_permitted);


    /**
     * API endpoint to set a group's single-speaker.
     *
     * @param groupId Group ID.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @POST("api/groups/{group_id}/floor")
    Single<Response<Void>> enableSingleSpeaker(
            @Path("group_id") String groupId);

    /**
     * API endpoint to disable a group's single-speaker.
     *
     * @param groupId Group ID.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @DELETE("api/groups/{group_id}/floor")
    Single<Response<Void>> disableSingleSpeaker(
            @Path("group_id") String groupId);

    /**
     * API endpoint to set a group's share-link setting.
     *
     * @param groupId              Group ID.
     * @param isGroupSharedAllowed Whether a group's deep-links sharing is allowed.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @POST("api/groups/{group_id}/deeplinks/{state}")
    Single<Response<Void>> setGroupShareLinkSetting(
            @Path("group_id") String groupId,
            @Path("state") String isGroupSharedAllowed);

    /**
     * API endpoint to set a group's invitation-permission.
     *
     * @param groupId              Group ID.
     * @param invitationPermission Invitation permission server value.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @PUT("api/groups/{group_id}/invitation/{mode}")
    Single<Response<Void>> setGroupInvitationPermission(
            @Path("group_id") String groupId,
            @Path("mode") String invitationPermission);

    /**
     * API endpoint to restrict access to a group.
     *
     * @param groupId Group ID.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @POST("api/groups/{group_id}/memberships/restrict")
    Single<Response<Void>> restrictGroupAccessPermission(
            @Path("group_id") String groupId);

    /**
     * API endpoint to allow access to a group.
     *
     * @param groupId Group ID.
     * @return {@link Single} whose onSuccess emits the {@link Response} of the API call.
     */
    @DELETE("api/groups/{group_id}/memberships/restrict")
    Single<Response<Void>> allowGroupAccessPermission(
            @Path("group_id") String groupId);
}
