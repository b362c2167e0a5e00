/*
 * Declares the server's REST endpoints as a Retrofit interface, and the RestAdapter generates the
 * implementation. Every method returns void and reports its outcome through its Callback. Typed
 * callbacks receive the body converted into that type, while Callback<Response> receives the raw
 * Retrofit response. Most methods take the token as their Authorization header. createAccount,
 * login, postFacebookToken and forgotPassword send no token, so they can be called before a token
 * exists. Each {name} segment in a path is filled from the @Path argument with that name.
 */
package com.telnetec.obiwan.frameworks.api;

import com.telnetec.obiwan.api.ContactsListResponseBody;
import com.telnetec.obiwan.api.GroupsListResponseBody;
import com.telnetec.obiwan.api.JoinDeepLinkGroupResponseBody;
import com.telnetec.obiwan.api.SingleProfileResponseBody;
import com.telnetec.obiwan.api.UserResponseBody;
import com.telnetec.obiwan.api.UserStatusRequestBody;
import com.telnetec.obiwan.core.AddRemoveContacts;
import com.telnetec.obiwan.core.ContactUpload;
import com.telnetec.obiwan.core.CreateGroup;
import com.telnetec.obiwan.core.Divert;
import com.telnetec.obiwan.core.FeatureFlagRequestBody;
import com.telnetec.obiwan.core.FeatureFlagResponseBody;
import com.telnetec.obiwan.core.FindContact;
import com.telnetec.obiwan.core.Firmware;
import com.telnetec.obiwan.core.ForgotPassword;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.GroupName;
import com.telnetec.obiwan.core.GroupOwners;
import com.telnetec.obiwan.core.InviteEmailRequest;
import com.telnetec.obiwan.core.TelneTecEvent;
import com.telnetec.obiwan.core.TelneTecStat;
import com.telnetec.obiwan.core.ProfileUpdate;
import com.telnetec.obiwan.core.PushInfo;
import com.telnetec.obiwan.core.SSOFacebook;
import com.telnetec.obiwan.core.Transaction;
import com.telnetec.obiwan.core.UserAuth;
import com.telnetec.obiwan.core.UserCreate;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.core.UserMemos;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public interface TelneTecApi {

    /**
     * Posts a Divert body. Success only tells the caller that the request was accepted, because
     * the raw response body is left unparsed.
     */
    @POST("/ptt/divert")
    void configEventChannelVerbosity(@Header("Authorization") String token,
                                     @Body Divert channelVerbosity,
                                     Callback<Response> callback);

    /**
     * The contact list for the given user arrives converted into ContactsListResponseBody.
     */
    @GET("/users/{userId}/contacts")
    void getUserContacts(@Header("Authorization") String token,
                         @Path("userId") String userId,
                         Callback<ContactsListResponseBody> callback);

    /**
     * Adding contacts and deleteUserContacts share the same path and the same AddRemoveContacts
     * body shape, and differ only by HTTP method.
     */
    @POST("/users/{userId}/contacts")
    void postUserContacts(@Header("Authorization") String token,
                          @Path("userId") String userId,
                          @Body AddRemoveContacts addRemoveContacts,
                          Callback<Response> callback);

    @com.telnetec.obiwan.frameworks.http.DELETE("/users/{userId}/contacts")
    void deleteUserContacts(@Header("Authorization") String token,
                            @Path("userId") String userId,
                            @Body AddRemoveContacts addRemoveContacts,
                            Callback<Response> callback);

    /**
     * Sends no token, because the account does not exist yet.
     */
    @POST("/users")
    void createAccount(@Body UserCreate userCreate, Callback<Response> callback);

    /**
     * The token and user id arrive in UserIdTokenResponse. OBAuthenticator posts a UserAuth
     * synchronously to its own login URL outside this interface when it needs to refresh a token.
     */
    @POST("/login")
    void login(@Body UserAuth userAuth, Callback<UserIdTokenResponse> callback);

    /**
     * The caller supplies the body object, and only the raw response comes back.
     */
    @POST("/logout")
    void logout(@Header("Authorization") String token, @Body RequestBody obj, Callback<Response> callback);

    // FACEBOOK / SSO
    @POST("/sso/facebook")
    void postFacebookToken(@Body SSOFacebook fbUser, Callback<SSOFacebook> callback);

    // USERS
    @Deprecated
    @GET("/users/{userId}")
    void getUser(@Header("Authorization") String token,
                 @Path("userId") String userId,
                 Callback<UserResponseBody> callback);

    /**
     * Leaders are added with PUT and removed by removeLeadersFromTheGroup with a DELETE carrying
     * the same GroupOwners body.
     */
    @PUT("/groups/{group_id}/leaders")
    void addLeadersTotheGroup(@Header("Authorization") String token,
                              @Path("group_id") String groupId,
                              @Body GroupOwners groupOwners,
                              Callback<Response> callback);

    @com.telnetec.obiwan.frameworks.http.DELETE("/groups/{group_id}/leaders")
    void removeLeadersFromTheGroup(@Header("Authorization") String token,
                                   @Path("group_id") String groupId,
                                   @Body GroupOwners groupOwners,
                                   Callback<Response> callback);

    /**
     * Has the same URL pattern as leaveGroup, so removing a member and leaving a group hit the
     * same resource.
     */
    @com.telnetec.obiwan.frameworks.http.DELETE("/users/{user_id}/groups/{group_id}")
    void removeMemberFromGroup(@Header("Authorization") String token,
                               @Path("user_id") String userId,
                               @Path("group_id") String groupId,
                               Callback<Response> callback);

    /**
     * The version goes in If-Match, so under HTTP conditional-request rules a server honouring it
     * rejects the patch when the profile changed since that version was read.
     */
    @PATCH("/users/{userId}")
    void updateUser(@Header("Authorization") String token,
                    @Header("If-Match") String version,
                    @Path("userId") String userId,
                    @Body ProfileUpdate updateProfileBody,
                    Callback<Response> callback);

    /**
     * Only the status is patched, with no version check, unlike updateUser.
     */
    @PATCH("/users/{userId}/status")
    void updateUserStatus(@Header("Authorization") String token,
                          @Path("userId") String userId,
                          @Body UserStatusRequestBody status,
                          Callback<Response> callback);

    /**
     * A TypedFile body is streamed with the file's own MIME type rather than converted to JSON.
     */
    @POST("/users/{userId}/avatar/body")
    void postAvatar(@Header("Authorization") String token,
                    @Path("userId") String userId,
                    @Body TypedFile image,
                    Callback<Response> callback);

    /**
     * Starts a contact association for the uploaded contacts and returns a Transaction.
     * getAddedContacts then reads that association back.
     */
    @POST("/users/{userId}/associate")
    void uploadContacts(@Header("Authorization") String token,
                        @Path("userId") String userId,
                        @Body ContactUpload contactsUpload,
                        Callback<Transaction> callback);

    /**
     * The {txId} segment is bound to the request_id argument, and the result arrives as a raw
     * response for the caller to parse.
     */
    @GET("/users/{userId}/associate/{txId}")
    void getAddedContacts(@Header("Authorization") String token,
                          @Path("userId") String userId,
                          @Path("txId") String request_id,
                          Callback<Response> callback);

    /**
     * The reply body is converted directly into a list of strings.
     */
    @GET("/users/{user_id}/oauth")
    void getIntegrationsForUser(@Header("Authorization") String token,
                                @Path("user_id") String user_id,
                                Callback<ArrayList<String>> callback);


    /**
     * Posts the Firmware body, and the reply is converted back into a Firmware object.
     */
    @POST("/firmware")
    void postFirmwareVersion(@Header("Authorization") String token,
                             @Body Firmware firmware,
                             Callback<Firmware> callback);


    // GROUPS
    @POST("/groups")
    void createGroup(@Header("Authorization") String token,
                     @Body CreateGroup createGroup,
                     Callback<Group> callback);

    @Deprecated
    @GET("/groups/{groupId}")
    void getGroup(@Header("Authorization") String token,
                  @Path("groupId") String groupId,
                  Callback<Response> callback);

    /**
     * The user's groups arrive converted into GroupsListResponseBody.
     */
    @GET("/users/{userId}/groups")
    void getUserGroups(@Header("Authorization") String token,
                       @Path("userId") String userId,
                       Callback<GroupsListResponseBody> callback);

    /**
     * The group is identified by its deep link id, not its group id, and the reply converts into
     * JoinDeepLinkGroupResponseBody.
     */
    @POST("/users/{userId}/groups/{deepLinkId}")
    void joinGroupSpecifiedByDeepLinkId(@Header("Authorization") String token,
                                        @Path("userId") String userId,
                                        @Path("deepLinkId") String deepLinkId,
                                        @Body RequestBody obj,
                                        Callback<JoinDeepLinkGroupResponseBody> callback);

    /**
     * Uses the project's DELETE annotation even though it sends no body.
     */
    @com.telnetec.obiwan.frameworks.http.DELETE("/users/{userId}/groups/{groupId}")
    void leaveGroup(@Header("Authorization") String token,
                    @Path("userId") String userId,
                    @Path("groupId") String groupId,
                    Callback<Response> callback);

    @DELETE("/groups/{groupId}")
    void deleteGroup(@Header("Authorization") String token,
                     @Path("groupId") String groupId,
                     Callback<Response> callback);

    /**
     * Mirrors postAvatar, but for a group: the image file goes to the group's avatar path.
     */
    @POST("/groups/{group_id}/avatar/body")
    void postAvatarForGroup(@Header("Authorization") String token,
                            @Path("group_id") String groupId,
                            @Body TypedFile image,
                            Callback<Response> callback);

    @POST("/groups/{group_id}/name")
    void postGroupName(@Header("Authorization") String token,
                       @Path("group_id") String groupId,
                       @Body GroupName groupName,
                       Callback<Response> callback);

    /**
     * Invites reuse the AddRemoveContacts body type used for the contact list.
     */
    @POST("/groups/{groupId}/invite")
    void postInvites(@Header("Authorization") String token,
                     @Path("groupId") String groupId,
                     @Body AddRemoveContacts contacts,
                     Callback<Response> callback);

    /**
     * The callback, though named pushNotification, receives the raw HTTP response like the other
     * Callback<Response> methods.
     */
    @POST("/groups/{groupId}/page/{userId}")
    void pageUser(@Header("Authorization") String token,
                  @Path("groupId") String groupId,
                  @Path("userId") String userId,
                  @Body RequestBody obj,
                  Callback<Response> pushNotification);

    // PUSH
    @POST("/users/{userId}/push")
    void addGcmRegistrationId(@Header("Authorization") String token,
                              @Path("userId") String userId,
                              @Body PushInfo pushInfo,
                              Callback<Response> callback);

    // MEMOS
    @GET("/users/{userId}/memos")
    void getUserMemos(@Header("Authorization") String token,
                      @Path("userId") String userId,
                      Callback<UserMemos> callback);

    /**
     * Executing a memo is started with this POST and removed by deleteUserMemoExecute on the same
     * path.
     */
    @POST("/users/{userId}/memos/{memoId}/execute")
    void postUserMemoExecute(@Header("Authorization") String token,
                             @Path("userId") String userId,
                             @Path("memoId") String memoId,
                             @Body RequestBody obj,
                             Callback<Response> callback);

    /**
     * Uses the project's DELETE annotation and has no body.
     */
    @com.telnetec.obiwan.frameworks.http.DELETE("/users/{userId}/memos/{memoId}/execute")
    void deleteUserMemoExecute(@Header("Authorization") String token,
                               @Path("userId") String userId,
                               @Path("memoId") String memoId,
                               Callback<Response> callback);


    // EMAIL
    @POST("/find")
    void findContact(@Header("Authorization") String token,
                     @Body FindContact profileEmail,
                     Callback<SingleProfileResponseBody> callback);

    /**
     * Sends no token, because it serves users who cannot log in.
     */
    @POST("/forgot")
    void forgotPassword(@Body ForgotPassword email, Callback<Response> callback);

    @POST("/entice")
    void sendEmailInvite(@Header("Authorization") String token, @Body InviteEmailRequest request, Callback<Response> callback);


    // FEATURE FLAGS
    @POST("/users/{userId}/configs")
    void getFeatureFlags(@Header("Authorization") String token,
                         @Path("userId") String userId,
                         @Body FeatureFlagRequestBody featureFlags,
                         Callback<FeatureFlagResponseBody> callback);


    // PTT
    @POST("/ptt/{channelId}")
    void postPtt(@Header("Authorization") String token,
                 @Path("channelId") String id,
                 @Body TelneTecEvent telneTecEvent,
                 Callback<Response> pttResponse);

    /**
     * Posts a TelneTecStat body, and only the raw response comes back.
     */
    @POST("/stats")
    void postStats(@Header("Authorization") String token,
                   @Body TelneTecStat telneTecStat,
                   Callback<Response> statsResponse);
}
