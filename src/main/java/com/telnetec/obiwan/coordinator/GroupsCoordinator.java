package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.InvitationPermission;
import com.telnetec.obiwan.core.TalkPermission;

import io.reactivex.Single;

/**
 * Responsible for managing the local and remote Group storage
 */
public interface GroupsCoordinator {

    /**
     * Sets current group to a new TalkPermission
     *
     * @param talkPermission the TalkPermission to set current group to
     * @return Single of the modified group
     */
    Single<Group> setCurrentGroupTalkPermission(TalkPermission talkPermission);

    /**
     * Sets current group to whether group can only have a single speaker
     *
     * @param isEnabled true for letting the group only have a single speaker, false otherwise
     * @return Single of the modified group
     */
    Single<Group> setCurrentGroupSingleSpeakerEnabled(boolean isEnabled);

    /**
     * Sets current group to whether group's share link should be enabled
     *
     * @param isEnabled true for letting user producing link, false otherwise
     * @return Single of the modified group
     */
    Single<Group> setCurrentGroupShareLinkEnabled(boolean isEnabled);

    /**
     * Sets current group to a new InvitationPermission
     *
     * @param invitationPermission the InvitationPermission to set current group to
     * @return Single of the modified group
     */
    Single<Group> setCurrentGroupInvitationPermission(InvitationPermission invitationPermission);

    /**
     * Sets current group to whether users are restricted to be invited into group
     *
     * @param restrictPermission whether users are restricted to being invited
     * @return Single of the modified group
     */
    Single<Group> setRestrictedCurrentGroupAccessPermission(boolean restrictPermission);

    /**
     * @return The current active group
     */
    Single<Group> getCurrentGroup();

    /**
     * Allow the group to be forcibly updated
     *
     * @deprecated
     */
    @Deprecated
    void setCurrentGroup(Group group);
}
