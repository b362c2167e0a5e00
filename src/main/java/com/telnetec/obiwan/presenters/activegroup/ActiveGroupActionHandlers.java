/*
 * Handles clicks on the active group screen. Inviting opens ModifyGroupActivity_ for a result, and
 * paging asks the server to page the selected user. Adding or removing a contact calls the contact
 * endpoints and, on success, swaps the selected user in the group list. Every handler except
 * invite finds its data through DataBindingUtil.findBinding on the clicked view. That view must be
 * the root of a UserPanelBinding whose parent view is the root of a FragmentActiveGroupBinding.
 * Network results arrive later through Retrofit callbacks, which update the panel or list captured
 * when the request was made.
 */
package com.telnetec.obiwan.presenters.activegroup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.SortedList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.core.AddRemoveContacts;
import com.telnetec.obiwan.core.Avatars;
import com.telnetec.obiwan.core.Location;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.databinding.FragmentActiveGroupBinding;
import com.telnetec.obiwan.databinding.UserPanelBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.presenters.groups.ModifyGroupActivity_;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.squareup.okhttp.RequestBody;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActiveGroupActionHandlers {

    private TelneTecApi telneTecApi;
    /**
     * Supplies the own user id, token and active group id used by pageUser.
     */
    private SharedPreferences sharedPreferences;
    private final Analytics analytics;

    public ActiveGroupActionHandlers(TelneTecApi telneTecApi, SharedPreferences sharedPreferences, Analytics analytics) {
        this.telneTecApi = telneTecApi;
        this.sharedPreferences = sharedPreferences;
        this.analytics = analytics;
    }

    public void inviteUser(View view) {
        // The cast needs the view's context to be MainActivity itself; any other context throws
        // ClassCastException.
        MainActivity activity = (MainActivity) view.getContext();
        analytics.trackGroupEvent("Group Invite Shown", "Plus Button", null);
        Intent menuActivity = new Intent(activity, ModifyGroupActivity_.class);
        // The result reaches MainActivity's onActivityResult with request code 3850, which is how
        // that result is told apart.
        activity.startActivityForResult(menuActivity, 3850);
    }

    public void pageUser(View view) {
        Context context = view.getContext();
        // findBinding returns null unless the view is a binding root, so this handler must be
        // wired to the user panel's root view.
        UserPanelBinding binding = (UserPanelBinding) DataBindingUtil.findBinding(view);
        String userId = binding.getMostRecentSelection().getId();
        final ImageView userActionRequest = binding.userActionRequest;
        final TextView userActionRequestText = binding.userActionRequestText;
        // Saved so the failure callback can put back the exact state shown before the click.
        final ColorFilter previousColorFilter = userActionRequest.getColorFilter();
        final CharSequence previousText = userActionRequestText.getText();
        final Drawable previousDrawable = userActionRequest.getDrawable();
        // The panel shows the processing state before the request. Only a failed request
        // changes it back.
        userActionRequest.setColorFilter(context.getResources().getColor(R.color.selection_red));
        userActionRequestText.setText(R.string.ping_processing);
        userActionRequest.setImageDrawable(context.getResources().getDrawable(R.drawable.button_ping));
        // When the selected id matches the stored own id, no request is sent and the processing
        // state set above stays on the panel.
        if (!sharedPreferences.getString("obUserId", "").equals(userId)) {
            // Sends an empty request body with no media type; a missing token or group id is
            // passed as null.
            telneTecApi.pageUser(sharedPreferences.getString("obToken", null),
                    sharedPreferences.getString("activeGroupId", null), userId,
                    RequestBody.create(null, new byte[0]),
                    new Callback<Response>() {
                        // Success leaves the processing state in place.
                        @Override
                        public void success(Response response, Response response2) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            userActionRequest.setColorFilter(previousColorFilter);
                            userActionRequestText.setText(previousText);
                            userActionRequest.setImageDrawable(previousDrawable);
                            OBLog.i(ActiveGroupActionHandlers.class, "Unsuccessful in paging user. Response: " +
                                    error.getMessage());
                        }
                    });
        }
    }

    public void addUserToContacts(View view) {
        UserPanelBinding binding = (UserPanelBinding) DataBindingUtil.findBinding(view);
        // The panel's root view sits directly inside the fragment layout root, whose binding holds
        // the view model with the group list.
        View parentLayout = (View) binding.getRoot().getParent();
        FragmentActiveGroupBinding parentBinding =
                (FragmentActiveGroupBinding) DataBindingUtil.findBinding(parentLayout);
        String userId = binding.getMostRecentSelection().getId();
        // Uses the token and user id from TelneTec rather than from sharedPreferences.
        telneTecApi.postUserContacts(TelneTec.getToken(), TelneTec.getUserId_2(),
                new AddRemoveContacts(
                        new String[]{userId}),
                new AddRemoveContactsCallback(
                        parentBinding.getActiveGroupViewModel().getActiveGroupUsers(),
                        binding, true));
    }

    /**
     * Asks for confirmation first; the delete request and its analytics event happen only on the
     * positive button.
     */
    public void removeUserFromContacts(final View view) {
        Context context = view.getContext();
        final UserPanelBinding binding = (UserPanelBinding) DataBindingUtil.findBinding(view);
        View parentLayout = (View) binding.getRoot().getParent();
        final FragmentActiveGroupBinding parentBinding =
                (FragmentActiveGroupBinding) DataBindingUtil.findBinding(parentLayout);
        // Captured at click time so the dialog acts on this user even if the panel's selection
        // changes while it is open.
        final UserStatusAndAvatar mostRecentSelection = binding.getMostRecentSelection();
        final String userId = mostRecentSelection.getId();

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        analytics.trackContactModify("Contact Remove", userId);

                        telneTecApi.deleteUserContacts(TelneTec.getToken(), TelneTec.getUserId_2(),
                                new AddRemoveContacts(
                                        new String[]{userId}),
                                new AddRemoveContactsCallback(
                                        parentBinding.getActiveGroupViewModel().getActiveGroupUsers(),
                                        binding, false));
                        break;
                    // Negative just closes the dialog without any request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so back or an outside tap cannot dismiss it without choosing a button.
        builder.setCancelable(false)
                .setMessage(context.getResources().getString(
                        R.string.user_panel_remove_contact_alert_text_format))
                .setPositiveButton(R.string.user_panel_remove_contact_yes, dialogClickListener)
                .setNegativeButton(R.string.user_panel_remove_contact_no, dialogClickListener)
                .show();
    }

    /**
     * Shared by add and remove; the add flag selects both the new contact flag and the log
     * wording.
     */
    private class AddRemoveContactsCallback implements Callback<Response> {

        private final SortedList<UserStatusAndAvatar> activeGroupUsers;
        private final UserPanelBinding binding;
        private final UserStatusAndAvatar mostRecentSelection;
        private final boolean add;

        public AddRemoveContactsCallback(
                SortedList<UserStatusAndAvatar> activeGroupUsers, UserPanelBinding binding, boolean add) {
            this.activeGroupUsers = activeGroupUsers;
            this.binding = binding;
            // Snapshot taken when the request is sent, so success replaces this object even if the
            // panel has shown another user since.
            mostRecentSelection = binding.getMostRecentSelection();
            this.add = add;
        }

        @Override
        public void success(Response response, Response response2) {


                // Replace the old entry with a copy carrying the new contact state
                activeGroupUsers.remove(mostRecentSelection);
                // The old entry is removed first because the replacement is a different object;
                // the SortedList then places the replacement by its own comparison.
                UserStatusAndAvatar replacementSelection =
                        overrideIsContact(mostRecentSelection, add);
                // Updated so a later add or remove from the same panel works on the replacement.
                binding.setMostRecentSelection(replacementSelection);
                activeGroupUsers.add(replacementSelection);
                OBLog.i(ActiveGroupActionHandlers.class, "Successfully " +
                        (add ? "added " : "removed ") + "user contact. Response: " +
                        response.getStatus());

        }

        @Override
        public void failure(RetrofitError error) {
            // On failure the list and the panel are left unchanged.
            OBLog.i(ActiveGroupActionHandlers.class, "Unsuccessful in " +
                    (add ? "adding " : "removing ") + "user contact. Response: " +
                    error.getMessage());

        }
    }

    /**
     * Wraps the given user rather than copying it. Every getter except isContact reads through to
     * the original, so later changes to it still show. For example, overriding a contact with
     * false yields an object with the same id and name whose isContact returns false.
     */
    private UserStatusAndAvatar overrideIsContact(
            final UserStatusAndAvatar mostRecentSelection, final boolean isContact) {
        return new UserStatusAndAvatar() {
            @Override
            public String getId() {
                return mostRecentSelection.getId();
            }

            @Override
            public String getPresence() {
                return mostRecentSelection.getPresence();
            }

            @Override
            public String getName() {
                return mostRecentSelection.getName();
            }

            @Override
            public String getFirstName() {
                return mostRecentSelection.getFirstName();
            }

            @Override
            public String getOrgName() {
                return mostRecentSelection.getOrgName();
            }

            @Override
            public boolean isContact() {
                return isContact;
            }

            @Override
            public boolean isLeader() {
                return mostRecentSelection.isLeader();
            }

            @Override
            public boolean isInInvitableGroup() {
                return mostRecentSelection.isInInvitableGroup();
            }

            @Override
            public boolean isInManagedGroup() {
                return mostRecentSelection.isInManagedGroup();
            }

            @Override
            public Location getLocation() {
                return mostRecentSelection.getLocation();
            }

            @Override
            public Avatars getAvatars() {
                return mostRecentSelection.getAvatars();
            }

            @Override
            public String getInitials() {
                return mostRecentSelection.getInitials();
            }
        };
    }

}
