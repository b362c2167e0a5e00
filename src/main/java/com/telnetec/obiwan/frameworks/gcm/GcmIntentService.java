/*
 * Handles Google Cloud Messaging intents one at a time on the IntentService worker thread, then
 * releases the wake lock taken by GcmBroadcastReceiver. Only ordinary messages are routed:
 * routeGcmMessage parses the message and body JSON and dispatches on notification_type. Group
 * invites broadcast a refresh, fetch the user's memos, then store the pending invite count and
 * notify. Pages are checked against the local user id and group membership, with groups fetched
 * first when none are loaded, and created contacts broadcast a refresh and notify, while send
 * errors and deleted-message notices are only logged.
 */
package com.telnetec.obiwan.frameworks.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.GroupsListResponseBody;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.Memo;
import com.telnetec.obiwan.core.UserMemos;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment;
import com.telnetec.obiwan.presenters.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Processes Google Cloud Messaging notifications (group invites, pages and created contacts).
 */

public class GcmIntentService extends IntentService {
    /**
     * Looked up for each handled intent and read later, possibly from a group-fetch callback, to
     * find out whether the current PTT device is muted.
     */
    PttDeviceSwitcher pttDeviceSwitcher;

	public GcmIntentService() {
		super("GcmIntentService");
		OBLog.d(GcmIntentService.class,"GcmIntentService started...");
	}

    @Override
    protected void onHandleIntent(Intent intent) {

        // Refreshed for each intent, before any routing that may use it.
        pttDeviceSwitcher = ((TelneTec)getApplication()).getApplicationComponent().getPttDeviceSwitcher();

		Bundle gcmBundle = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GcmIntentService.this);
		String messageType = gcm.getMessageType(intent);
        OBLog.d(GcmIntentService.class,"Message type received: "+ messageType);

		// An empty extras bundle skips all handling, but the wake lock below is still released.
		if(!gcmBundle.isEmpty()){
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	 			OBLog.e(GcmIntentService.class,"Send Error with message: " + "MESSAGE_TYPE_SEND_ERROR " + gcmBundle.toString());
	 		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	 			OBLog.e(GcmIntentService.class,"Deleted messages on server: " + "MESSAGE_TYPE_DELETED "+ gcmBundle.toString());
	 		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	 			OBLog.i(GcmIntentService.class,"GCM Message Received: " + gcmBundle.toString() );
                OBLog.i(GcmIntentService.class,"GCM Message Body: " + gcmBundle.getString("body"));
                OBLog.i(GcmIntentService.class,"GCM Message Type: " + gcmBundle.getString("notification_type"));

                routeGcmMessage(gcmBundle);
	            }
        }
	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * notification_type, message and body must all be present, or nothing is handled. message is
     * itself JSON whose message key holds the display text, so {"message":"Join"} gives Join, and
     * body must parse as a JSON object. A JSONException from either parse stops routing for the
     * whole notification.
     */
    private void routeGcmMessage(Bundle gcmBundle) {
        try {
            String messsageType = gcmBundle.getString("notification_type");
            String inviteMessage = gcmBundle.getString("message");
            if (messsageType == null || inviteMessage == null || gcmBundle.getString("body") == null) {
                OBLog.e(GcmIntentService.class, "Error reading properties from GCM message body");
                return;
            }
            inviteMessage = (new JSONObject(inviteMessage)).getString("message");
            JSONObject gcmBodyJsonObject = new JSONObject(gcmBundle.getString("body"));
            // orion_id may be absent; only page handling reads it, and a null value fails the
            // user-id match there.
            String gcmOrionId = gcmBundle.getString("orion_id");


            switch(messsageType){
                case "group_invite":
                    // The refresh broadcast goes out before the memo request, so listeners refresh
                    // even if that request fails.
                    Util.broadcastMessage(this, "evt-group-invite-refresh");
                    processGroupInviteNotification(inviteMessage, gcmBodyJsonObject);
                    break;
                case "page_to_group":
                    processUserGroupNotification(inviteMessage, gcmBodyJsonObject, gcmOrionId);
                    //create and show a notification at the device
                    break;
                // Handled exactly like page_to_group; only the log entry differs.
                case "page_to_group_by_system":
                    OBLog.d(GcmIntentService.class,"User awakened message");
                    processUserGroupNotification(inviteMessage, gcmBodyJsonObject, gcmOrionId);
                    break;
                case "contacts_created":
                    OBLog.d(GcmIntentService.class,"Contact created message");
                    Util.broadcastMessage(this, "evt-contact-refresh");
                    processContactCreated(inviteMessage, gcmBodyJsonObject);
                    break;
                default:
                    OBLog.i(GcmIntentService.class,"Non-matching GCM message type received");
                    break;
            }
        } catch (JSONException jex) {
            OBLog.e(GcmIntentService.class, "Error reading properties from GCM message body");
            jex.printStackTrace();
        }
    }


    /**
     * Fetches the user's memos asynchronously. Only a successful response carrying a memo array
     * leads to a stored count and a notification; a failure is only logged.
     */
    private void processGroupInviteNotification(final String message, final JSONObject gcmMessage) {
        TelneTecApi telneTecApiManager = TelneTec.getApiClient();
        Callback<UserMemos> callback = new Callback<UserMemos>() {
            @Override
            public void success(UserMemos userMemos, Response response) {
                OBLog.d(GcmIntentService.class,"Memos returned: "+ response.getStatus());

                Map<String, Integer> memosCountMap = new HashMap<>();
                memosCountMap.put("group_invite", 0);

                if(userMemos != null && userMemos.getMemos() != null){
                    Memo[] memos = userMemos.getMemos();
                    List<Memo> pendingInvitations = new ArrayList<>();

                    for(Memo memo : memos){
                        // Only group_invite memos count; memos with a null type are skipped.
                        if(memo.getType() != null && "group_invite".equals(memo.getType())){
                            pendingInvitations.add(memo);
                        }

                    }
                    // The stored count is the size of the list returned by the InvitationsFragment
                    // grouping and sorting helpers, not the size of the filtered list itself.
                    Map<String, List<Memo>> mapMemosPerGroup = InvitationsFragment.getMapMemosPerGroup(pendingInvitations);
                    List<Memo> updatedMemoList = InvitationsFragment.getSortedMemoMap(mapMemosPerGroup);
                    pendingInvitations = updatedMemoList;
                    memosCountMap.put("group_invite", pendingInvitations.size());
                    saveNotifications(memosCountMap, message, gcmMessage);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                String errorMsg = "Memos callback failed: ";
                if(error.getResponse() != null){
                    errorMsg += error.getResponse().getStatus();
                }
                OBLog.e(GcmIntentService.class,errorMsg);
            }
        };

        telneTecApiManager.getUserMemos(TelneTec.getToken(), TelneTec.getUserId_2(), callback);
    }

    private void processUserGroupNotification(final String message, final JSONObject gcmGroupJsonObject, final String gcmOrionId) {
        /**
         * Notifies the local user of a page addressed to them, provided they belong to the paged group.
         * Groups are downloaded first if they are not loaded yet.
         */
        if(TelneTec.getUserId_2() != null && TelneTec.getUserId_2().equals(gcmOrionId)){
            //Parse group id
            String groupId;
            try {
                // getString throws when group_id is missing, which ends handling here.
                groupId = gcmGroupJsonObject.getString("group_id");
            } catch (JSONException e) {
                OBLog.e(GcmIntentService.class,"Error parsing group id from JSON object");
                e.printStackTrace();
                return;
            }

            if(groupId == null){
                OBLog.e(GcmIntentService.class,"Group id received by GCM message is null");
            } else {

                StateManager stateManager = ((TelneTec)getApplicationContext()).getStateManager();
                // Without a state manager or a local user, the page is dropped without a log
                // entry.
                if(stateManager != null && stateManager.getLocalUser() != null){
                    if(stateManager.getLocalUser().getGroups() == null){
                        OBLog.d(GcmIntentService.class,"Groups not yet loaded.. load them first");
                        //Download groups if they are not yet loaded
                        getGroups(groupId, message);
                    }else{
                        Group[] groups = stateManager.getLocalUser().getGroups();
                        verifyUserInGroupAndNotify(groups, groupId, message);
                    }
                }

            }
        }else{
            OBLog.e(GcmIntentService.class,"Error!! Received page user id does not match local user id");
        }
    }

    /**
     * No notification is shown when the paged group is the active group and the current PTT device
     * is unmuted. Otherwise the first group with a matching id gets one notification, and when no
     * group matches, nothing is shown.
     */
    private void verifyUserInGroupAndNotify(Group[] groups, String groupId, String message) {
        String activeGroupId = PreferenceManager.getDefaultSharedPreferences(this).getString("activeGroupId", null);
        if (activeGroupId != null && activeGroupId.equals(groupId)
                && !pttDeviceSwitcher.getCurrentPttDevice().isMuted()) {
            OBLog.i(GcmIntentService.class,"User already in group and is unmuted. Do nothing.");
            return;
        }
        for(Group group : groups){
            if(groupId.equals(group.getId())){
                OBLog.d(GcmIntentService.class,"User belongs to group, continue with notification");

                // Built by GcmUtil from the matched group, targeting MainActivity.
                PendingIntent contentIntent = GcmUtil.getPageUserIntent(
                        MainActivity.class, getApplicationContext(), group
                );

                Util.showNotification(this, getString(R.string.telnetec),
                        message, contentIntent, GcmUtil.generateNotificationId());
                break;
            }
        }
    }

    /**
     * Downloads the user's groups and caches them on the local user, so later pages take the
     * loaded-groups path, then checks membership against the fresh list. A failure is only logged,
     * so that page gets no notification.
     */
    private void getGroups(final String groupId, final String message) {
        TelneTecApi telneTecApiManager = TelneTec.getApiClient();

        retrofit.Callback<GroupsListResponseBody> groupsListCallback = new retrofit.Callback<GroupsListResponseBody>() {
            @Override
            public void success(GroupsListResponseBody groupsListResponse, Response response) {

                Group[] groups = groupsListResponse.toGroups();
                ((TelneTec)getApplicationContext()).getStateManager().getLocalUser().setGroups(groups);
                verifyUserInGroupAndNotify(groups, groupId, message);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                OBLog.e(GcmIntentService.class,"Network error... getting groups");
            }

        };

        telneTecApiManager.getUserGroups(
                TelneTec.getToken(), TelneTec.getUserId_2(), groupsListCallback);
    }


    private void  saveNotifications(Map<String, Integer> memosCountMap, String message, JSONObject gcmMessage){

        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        if(memosCountMap != null){
            // The only caller always puts group_invite into the map, so the unboxed value is never
            // null here.
            editor.putInt("obUserMemoCount", memosCountMap.get("group_invite"));
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        int notificationId = GcmUtil.generateNotificationId();
        mainActivityIntent.putExtra("notification_type", "group_invite");
        mainActivityIntent.putExtra("notification_id", notificationId);
        // The notification id also serves as the request code. Extras do not make PendingIntents
        // distinct, so only a differing request code keeps them apart, and a repeated id would let
        // FLAG_UPDATE_CURRENT overwrite the extras of an earlier notification's intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Util.showNotification(this, getString(R.string.telnetec),
                message, contentIntent, notificationId);
    }

    /**
     * Follows the same notification pattern as saveNotifications, with contacts_created as the
     * type and nothing stored in preferences.
     */
    private void processContactCreated(String message, JSONObject gcmMessage){
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        int notificationId = GcmUtil.generateNotificationId();
        mainActivityIntent.putExtra("notification_type", "contacts_created");
        mainActivityIntent.putExtra("notification_id", notificationId);
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Util.showNotification(this, getString(R.string.telnetec),
                message, contentIntent, notificationId);
    }
}
