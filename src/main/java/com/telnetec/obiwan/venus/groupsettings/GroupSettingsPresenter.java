/*
 * Loads the current user and group together, fills the settings screen from them, and then turns
 * each control change into a request to the server, closing a progress dialog when the request
 * finishes. The constructor registers with the view and starts the load straight away. The load
 * result is kept in userGroupPair, which later methods read for the group's id and name, so they
 * expect the load to have succeeded first. Permission, single-speaker, access and share-link
 * changes go through GroupsCoordinator on an IO thread, with results handled on the main thread.
 * Icon upload, deletion and renaming call the API client with callbacks, and every result handler
 * checks the view for null because onDestroyView clears it while requests may still be running.
 */
package com.telnetec.obiwan.venus.groupsettings;

import android.preference.PreferenceManager;

import com.telnetec.obiwan.coordinator.GroupsCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.GroupName;
import com.telnetec.obiwan.core.InvitationPermission;
import com.telnetec.obiwan.core.TalkPermission;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.TelneTec;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import timber.log.Timber;

public class GroupSettingsPresenter
        implements GroupSettingsContract.Presenter {

    private final GroupsCoordinator groupsCoordinator;

    private final UserCoordinator userCoordinator;

    /**
     * Set to null by onDestroyView; every asynchronous handler tests it before touching the
     * screen.
     */
    private GroupSettingsContract.View view;

    /**
     * Latest name reported by the view through setGroupName; it stays null until the view reports
     * one, and onBackPressed compares it with the loaded group's name.
     */
    private String groupName;

    /**
     * Result of the initial load; null until that load succeeds, and read by onBackPressed,
     * onGroupIconChanged, deleteGroup and postGroupNameToServer for the group's name and id.
     */
    private UserGroupPair userGroupPair;

    /**
     * Talk permission index last confirmed by the server, restored in the view when a change fails.
     */
    private int savedTalkPermissionIndex;

    public GroupSettingsPresenter(
            GroupSettingsContract.View view,
            GroupsCoordinator groupsCoordinator,
            UserCoordinator userCoordinator
    ) {
        this.view = view;
        this.groupsCoordinator =groupsCoordinator;
        this.userCoordinator =userCoordinator;
        // Registering first lets the view hold this presenter before the load below asks it to
        // show a progress dialog.
        this.view.setPresenter(this);
        getCurrentGroupAndUserSettings();
    }

    private void getCurrentGroupAndUserSettings() {
        view.showProgressDialog();

        // Read once on the calling thread before subscribing, so the result handler applies the
        // value as it was when loading began.
        final boolean advancedGroupSettingsEnabled
                = userCoordinator.isAdvancedGroupSettingsEnabled();

        // zip emits only when both the user and the group arrive; if either source fails, the
        // error handler runs instead. The work runs on an IO thread and the result is delivered on
        // the main thread, where the view may be touched.
        Single.zip(
                userCoordinator.getCurrentUser(),
                groupsCoordinator.getCurrentGroup(),
                (user, group) -> new UserGroupPair(user, group)
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userGroupPair -> {
                    // The fragment may be destroyed while loading; the result is then dropped and
                    // userGroupPair stays unset.
                    if (view == null) {
                        return;
                    }
                    view.dismissProgressDialog();
                    GroupSettingsPresenter.this.userGroupPair = userGroupPair;
                    final Group group = userGroupPair.group;
                    final User user = userGroupPair.user;

                    // Only a leader of the group gets editable controls, checked with the current
                    // user's id.
                    view.setEditable(group.isUserALeader(user.getId()));
                    view.setGroupName(group.getName());
                    view.setGroupIcon(group.getAvatars().getX120());

                    final TalkPermission talkPermission = group.getTalkPermission();
                    Timber.d("Got talk permission: %s", talkPermission.toString());

                    // Converts the enum to the position of the view's choice. Any other enum value
                    // throws inside the success handler.
                    final int talkPermissionIndex;
                    switch (talkPermission) {
                        case DEFAULT:
                            talkPermissionIndex = 0;
                            break;
                        case LEADERS_ONLY:
                            talkPermissionIndex = 1;
                            break;
                        case NO_ONE:
                            talkPermissionIndex = 2;
                            break;
                        default:
                            throw new RuntimeException(
                                    "Unhandled talk permission: " + talkPermission
                            );
                    }

                    view.setTalkPermission(talkPermissionIndex);
                    // Remembered so that a failed change can put the control back; e.g. the server
                    // reports LEADERS_ONLY, so 1 is stored.
                    savedTalkPermissionIndex = talkPermissionIndex;

                    final boolean singleSpeakerEnabled = group.isSingleSpeakerEnabled();
                    view.setSingleSpeaker(singleSpeakerEnabled);

                    view.setGroupAccessPermission(group.isGroupAccessRestricted());

                    final InvitationPermission invitationPermission
                            = group.getInvitationPermission();

                    // Same index scheme as onInvitationPermissionChanged: DEFAULT 0, LEADER_ONLY
                    // 1.
                    final int invitationPermissionIndex;

                    switch (invitationPermission) {
                        case DEFAULT:
                            invitationPermissionIndex = 0;
                            break;
                        case LEADER_ONLY:
                            invitationPermissionIndex = 1;
                            break;
                        default:
                            throw new RuntimeException(
                                    "Unhandled invitation permission: " + invitationPermission
                            );
                    }

                    view.setInvitationPermission(invitationPermissionIndex);
                    view.setShareLink(group.isShareLinkEnabled());

                    // Advanced settings stay shown unless the flag is off, and they are hidden
                    // only after all values have been filled in.
                    if (!advancedGroupSettingsEnabled) {
                        view.hideAdvancedSettings();
                    }

                }, throwable -> {
                    // On failure only the dialog is closed and the error logged; the controls keep
                    // whatever the view showed before.
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.e(
                            throwable,
                            "Error getting current group or current user"
                    );
                });
    }

    @Override
    public void onDestroyView() {
        view = null;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when a rename request was sent; that request's callback then closes
        // the view. Example: loaded name "Team", typed "Team A" posts and returns true. Typed
        // "Team", typed "", or nothing typed at all returns false and sends nothing.
        boolean postedGroupName = false;

        if (groupName != null) {

            if ( !(groupName.equals(userGroupPair.group.getName())) ) {

                // An empty name is never sent.
                if (groupName.length() > 0) {
                    postGroupNameToServer();
                    postedGroupName = true;
                }

            }

        }

        return postedGroupName;
    }

    @Override
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public void onTalkPermissionChanged(int index) {
        // Indices outside 0 to 2 are logged and ignored before any progress dialog is shown.
        final TalkPermission desiredPermission;

        if (index == 0) {
            desiredPermission = TalkPermission.DEFAULT;

        } else if (index == 1) {
            desiredPermission = TalkPermission.LEADERS_ONLY;

        } else if (index == 2) {
            desiredPermission = TalkPermission.NO_ONE;

        } else {
            Timber.e("Unknown index: %d", index);
            return;
        }

        view.showProgressDialog();

        groupsCoordinator
                .setCurrentGroupTalkPermission(desiredPermission)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedGroup -> {
                    // Only a confirmed update moves the saved index; e.g. saved 1, the user picks
                    // 2 and the update succeeds, so saved becomes 2.
                    savedTalkPermissionIndex = index;
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.d(
                            "Updated talk permission: %s",
                            updatedGroup.getTalkPermission()
                    );

                }, throwable -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                        // Puts the control back to the last confirmed value; e.g. saved 1 after a
                        // failed attempt to pick 2, so the view shows index 1 again.
                        view.setTalkPermission(savedTalkPermissionIndex);
                    }
                    Timber.e(
                            throwable,
                            "Error updating talk permission"
                    );
                });
    }

    @Override
    public void onInvitationPermissionChanged(int index) {
        final InvitationPermission invitationPermission;

        // Indices other than 0 and 1 are logged and dropped. No index is remembered here, so a
        // failed change leaves the control at the user's choice.
        if (index == 0) {
            invitationPermission = InvitationPermission.DEFAULT;

        } else if (index == 1) {
            invitationPermission = InvitationPermission.LEADER_ONLY;

        } else {
            Timber.e("Unhandled index: %d", index);
            return;
        }

        view.showProgressDialog();

        groupsCoordinator
                .setCurrentGroupInvitationPermission(invitationPermission)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedGroup -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.d(
                            "Updated invitation permission: %s",
                            updatedGroup.getInvitationPermission()
                    );

                }, throwable -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.e(
                            throwable,
                            "Error updating invitation permission"
                    );
                });
    }

    @Override
    public void onSingleSpeakerChanged(boolean enabled) {
        // The switch is not reverted on failure; the dialog is closed and the error logged.
        view.showProgressDialog();

        groupsCoordinator
                .setCurrentGroupSingleSpeakerEnabled(enabled)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedGroup -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.d(
                            "Single speaker enabled?: %s",
                            updatedGroup.isSingleSpeakerEnabled()
                    );

                }, throwable -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.e(
                            throwable,
                            "Error updating single speaker"
                    );
                });
    }

    @Override
    public void onGroupAccessPermissionChanged(boolean enabled) {
        // The flag is passed as whether access is restricted; the control keeps the user's setting
        // whatever the outcome.
        view.showProgressDialog();

        groupsCoordinator
                .setRestrictedCurrentGroupAccessPermission(enabled)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedGroup -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.d("Group access permission restricted?: %b",
                            updatedGroup.isGroupAccessRestricted());

                }, throwable -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.e(
                            throwable,
                            "Error updating group access permission"
                    );
                });

    }

    @Override
    public void onShareLinkChanged(boolean enabled) {
        // As with the other toggles, success and failure both just close the dialog, and failure
        // also logs.
        view.showProgressDialog();

        groupsCoordinator
                .setCurrentGroupShareLinkEnabled(enabled)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedGroup -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.d("Share link enabled??: %s",
                            updatedGroup.isShareLinkEnabled());

                }, throwable -> {
                    if (view != null) {
                        view.dismissProgressDialog();
                    }
                    Timber.e(
                            throwable,
                            "Error updating share link enabled"
                    );
                });
    }

    @Override
    public void onGroupIconChanged(File file) {

        view.showProgressDialog();

        // The upload part is always labelled image/jpeg, whatever the file holds.
        TypedFile typedFile = new TypedFile("image/jpeg", file);

        // Success only closes the dialog; the icon shown by the view is not reloaded here.
        Callback<Response> callBack = new Callback<Response>() {

            @Override
            public void success(
                    Response responseData,
                    Response response
            ) {
                if (view != null) {
                    view.dismissProgressDialog();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (view != null) {
                    view.dismissProgressDialog();
                }
                Timber.e(
                        error,
                        "Error updating group icon"
                );
            }
        };

        // Sends the group id from the initial load with the stored token; the callback above
        // receives the outcome.
        TelneTec
                .getApiClient()
                .postAvatarForGroup(
                        TelneTec.getToken(),
                        userGroupPair.group.getId(),
                        typedFile,
                        callBack
                );
    }

    @Override
    public void deleteGroup() {

        // On success the view is closed with code 1001; on failure the view stays open and the
        // error is logged.
        Callback<Response> callBack = new Callback<Response>() {

            @Override
            public void success(
                    Response responseData,
                    Response response
            ) {
                if (view != null) {
                    view.dismissProgressDialog();
                    view.exit(1001);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (view != null) {
                    view.dismissProgressDialog();
                }
                Timber.e(
                        error,
                        "Error deleting group"
                );
            }
        };

        view.showProgressDialog();

        TelneTec
                .getApiClient()
                .deleteGroup(
                        TelneTec.getToken(),
                        userGroupPair.group.getId(),
                        callBack
                );
    }

    /**
     * Called only from onBackPressed, after it has checked that the name is non-empty and differs
     * from the loaded name.
     */
    private void postGroupNameToServer() {

        Callback<Response> callBack = new Callback<Response>() {

            @Override
            public void success(
                    Response responseData,
                    Response response
            ) {
                // Saves groupName under "activeGroupName" in the default shared preferences,
                // reading the field when the response arrives. It then closes the view with code
                // 1002, a different code from the one deletion uses.
                PreferenceManager
                        .getDefaultSharedPreferences(TelneTec.getAppContext())
                        .edit()
                        .putString("activeGroupName", groupName)
                        .apply();
                if (view != null) {
                    view.dismissProgressDialog();
                    view.exit(1002);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (view != null) {
                    view.dismissProgressDialog();
                }
                Timber.e(
                        error,
                        "Error updating group name"
                );
            }
        };

        // The name is wrapped in a GroupName object, which becomes the request body.
        GroupName groupNameObj = new GroupName();
        groupNameObj.setName(groupName);

        view.showProgressDialog();

        TelneTec
                .getApiClient()
                .postGroupName(
                        TelneTec.getToken(),
                        userGroupPair.group.getId(),
                        groupNameObj,
                        callBack
                );
    }

    /**
     * Carries both zipped results as one value, so the load handler receives the two together and
     * keeps them in a single field.
     */
    private static final class UserGroupPair {

        private final User user;
        private final Group group;

        private UserGroupPair(User user, Group group) {
            this.user = user;
            this.group = group;
        }
    }
}
