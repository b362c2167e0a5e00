package com.telnetec.obiwan.interactors.editgroup;

import com.telnetec.obiwan.core.GroupOwners;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.presenters.editgroup.GroupMembersSection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Issues group leader and member API calls and forwards the Retrofit result to an optional
 * listener.
 */
public class GroupLeadersAPIManager {
    /**
     * Promote a group member to a leader
     */
    public void promoteGroupLeader(final String token, final String groupId, GroupOwners owners, final GroupLeadersAPICallbacks listener) {


        Callback<Response> promoteLeadercallback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // A null listener is allowed: the request is still sent and its result is dropped.
                if (listener != null) {
                    // The promote and demote paths have no member type, so listeners always
                    // receive null for it here.
                    listener.success(response, response2, null);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (listener != null) {
                    listener.failure(retrofitError);
                }
            }
        };

        // The call is asynchronous. This method returns before the listener hears success or
        // failure.
        TelneTec.getApiClient().addLeadersTotheGroup(token, groupId, owners, promoteLeadercallback);
    }

    /**
     * Demote a group leader to a member
     */
    public void demoteGroupLeader(final String token, final String groupId, GroupOwners owners, final GroupLeadersAPICallbacks listener) {

        Callback<Response> demoteLeadercallback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (listener != null) {
                    listener.success(response, response2, null);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (listener != null) {
                    listener.failure(retrofitError);
                }
            }
        };

        // Same callback shape as promote. Only the endpoint differs.
        TelneTec.getApiClient().removeLeadersFromTheGroup(token, groupId, owners, demoteLeadercallback);
    }

    /**
     * Remove a member or leader from the group
     */
    public void removeGroupMember(final String token, final String groupId, final Profile profile, final GroupMembersSection.GroupMembersType memberType, final GroupLeadersAPICallbacks listener) {

        Callback<Response> removeMemberCallback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (listener != null) {
                    // The profile and memberType given to this method are handed back so the
                    // listener can update the matching row.
                    listener.removeMemberSuccess(response, response2, memberType, profile);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (listener != null) {
                    listener.removeMemberFailed(retrofitError, profile, memberType);
                }
            }
        };

        // profile must not be null because getId() runs immediately. The member id comes before
        // groupId here, unlike the two leader calls above.
        TelneTec.getApiClient().removeMemberFromGroup(token, profile.getId(), groupId, removeMemberCallback);
    }

    /**
     * Listener for the results of the group leader API calls
     */
    public abstract static class GroupLeadersAPICallbacks {
        /**
         * Gets called when promoting or demoting a group leader succeeds
         *
         * @param response     Response from REST call
         * @param response2    Raw response
         * @param memberType   Group member type
         */
        public void success(Response response, Response response2, GroupMembersSection.GroupMembersType memberType) {
        }

        /**
         * Gets called when promoting or demoting a group leader fails
         *
         * @param retrofitError Error details
         */
        public void failure(RetrofitError retrofitError) {
        }

        /**
         * Gets called when remove member call succeeds
         *
         * @param response     Response from REST call
         * @param response2    Raw response
         * @param memberType   Group member type
         * @param memberRemoved Profile of deleted leader or member that we can use to update the UI
         */
        public void removeMemberSuccess(Response response, Response response2, GroupMembersSection.GroupMembersType memberType, Profile memberRemoved) {
        }

        /**
         * Gets called when remove member call fails
         *
         * @param retrofitError Error details
         * @param profile       Profile of deleted leader or member that we can use to update the UI
         * @param memberType    Group member type
         */
        public void removeMemberFailed(RetrofitError retrofitError, Profile profile, GroupMembersSection.GroupMembersType memberType) {
        }
    }
}
