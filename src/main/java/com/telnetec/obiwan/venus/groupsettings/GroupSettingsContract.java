package com.telnetec.obiwan.venus.groupsettings;

import com.telnetec.obiwan.venus.BasePresenter;
import com.telnetec.obiwan.venus.BaseView;

import java.io.File;

/**
 * The presenter pushes group state to the view through setters, and the view reports user edits
 * back through the Presenter callbacks.
 */
interface GroupSettingsContract {

    /**
     * setEditable(false) makes the screen read-only, and it gets true only for the group creator.
     * The group icon arrives as a file path string, and exit passes its result code on as the
     * activity result.
     */
    interface View extends BaseView<Presenter> {
        /**
         * Set and display group name
         * @param groupName group name
         */
        void setGroupName(String groupName);

        /**
         * Hides Advanced Settings
         */
        void hideAdvancedSettings();

        /**
         * Set group icon
         * @param groupIcon group icon filepath
         */
        void setGroupIcon(String groupIcon);

        /**
         * Shows ProgressDialog
         */
        void showProgressDialog();

        /**
         * Dismisses ProgressDialog
         */
        void dismissProgressDialog();

        /**
         * Set whether current device is group creator or not. Sets UI as enabled or readonly based on result
         * @param isCreator is current device creator of the group
         */
        void setEditable(boolean isCreator);

        /**
         * Enables/disables Single speaker option
         * @param singleSpeaker enable/disable
         */
        void setSingleSpeaker(boolean singleSpeaker);

        /**
         * Enables/disables Share via link option
         * @param shareLink enable/disable
         */
        void setShareLink(boolean shareLink);

        /**
         * Sets Group Access option
         * @param groupAccess group access permission
         */
        void setGroupAccessPermission(boolean groupAccess);

        /**
         * Sets Invitation Permission
         * @param invitationPermission invitation permission
         */
        void setInvitationPermission(int invitationPermission);

        /**
         * Sets Talk Permission
         * @param talkPermission talk permission
         */
        void setTalkPermission(int talkPermission);

        /**
         * Exit
         * @param result result code
         */
        void exit(int result);
    }

    /**
     * setGroupName here is a UI callback, not a setter. Invitation and talk permissions are int
     * codes, unlike the boolean options. An icon change arrives as a File, whereas the view
     * receives a path string.
     */
    interface Presenter extends BasePresenter<View> {
        /**
         * Handles UI callback after setting a new group name.
         * @param groupName group name
         */
        void setGroupName(String groupName);

        /**
         * Handles UI callback after changing an icon.
         * @param f file
         */
        void onGroupIconChanged(File f);

        /**
         * Handles UI callback after changing Single speaker option
         * @param singleSpeaker enable/disable
         */
        void onSingleSpeakerChanged(boolean singleSpeaker);

        /**
         * Handles UI callback after changing Share via link option
         * @param shareLink enable/disable
         */
        void onShareLinkChanged(boolean shareLink);

        /**
         * Handles UI callback after changing Group Access permissions
         * @param groupAccess group access permission
         */
        void onGroupAccessPermissionChanged(boolean groupAccess);

        /**
         * Handles UI callback after changing Invitation permission
         * @param invitationPermission invitation permission
         */
        void onInvitationPermissionChanged(int invitationPermission);

        /**
         * Handles UI callback after changing Talk permission
         * @param talkPermission talk permission
         */
        void onTalkPermissionChanged(int talkPermission);

        /**
         * Handles UI callback for delete group event
         */
        void deleteGroup();
    }
}
