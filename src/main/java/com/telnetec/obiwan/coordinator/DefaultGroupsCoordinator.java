/*
 * Changes settings of the current group on the server and keeps a local copy of that group. Each
 * setter reads the current group id from local storage when it is called, returns a failed Single
 * if the id is null or empty, and otherwise calls the matching API setter. A true reply leads to a
 * fresh fetch of the group, which updateCurrentGroup stores and announces on the event bus before
 * the subscriber gets it; a false reply becomes an error and leaves the stored group untouched.
 * getCurrentGroup and setCurrentGroup go through the same update step.
 */
package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.coordinator.eventbus.CurrentGroupUpdatedEvent;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.InvitationPermission;
import com.telnetec.obiwan.core.TalkPermission;

import io.reactivex.Single;

/**
 * Implementation of the {@link GroupsCoordinator}
 */
public final class DefaultGroupsCoordinator implements GroupsCoordinator {
    /**
     * Assigned only in updateCurrentGroup, with the group last fetched from the server or passed
     * to setCurrentGroup.
     */
    private Group currentGroup;
    private final ApiCoordinator apiCoordinator;
    private final LocalStorage localStorage;
    private final RxBus rxBus;

    /**
     * Package-private, so instances are created from within the coordinator package.
     */
    DefaultGroupsCoordinator(ApiCoordinator apiCoordinator, LocalStorage localStorage, RxBus rxBus) {
        this.apiCoordinator = apiCoordinator;
        this.localStorage = localStorage;
        this.rxBus = rxBus;
    }

    @Override
    public Single<Group> setCurrentGroupTalkPermission(TalkPermission talkPermission) {
        // The id is captured when this method runs, not when the Single is subscribed, so a later
        // subscription still uses this id.
        final String currentGroupId = localStorage.getCurrentGroupId();

        // Both null and "" count as having no current group, and the error is raised without
        // calling the API.
        if (currentGroupId == null || currentGroupId.isEmpty()) {
            return Single.error(new Throwable("Tried to set talk permission when current group ID is null"));
        }

        // The API answers with a boolean; flatMap turns true into a second request and false into
        // an error.
        return apiCoordinator
                .setGroupTalkPermission(currentGroupId, talkPermission)
                .flatMap(isSet -> {
                    if (isSet) {
                        // The group is fetched again rather than patched locally, so the stored
                        // copy and the published event carry what the server returns; doOnSuccess
                        // runs the update before the group reaches the subscriber.
                        return apiCoordinator
                                .getGroup(currentGroupId)
                                .doOnSuccess(this::updateCurrentGroup);
                    } else {
                        // A false reply publishes no event and does not change currentGroup.
                        return Single.error(new Throwable("Failed to set talk permission"));
                    }
                });
    }

    @Override
    public Single<Group> setCurrentGroupSingleSpeakerEnabled(boolean isSingleSpeakerEnabled) {
        final String currentGroupId = localStorage.getCurrentGroupId();

        if (currentGroupId == null || currentGroupId.isEmpty()) {
            return Single.error(new Throwable("Tried to set single speaker when current group is null"));
        }

        // Same flow as the talk permission setter, with the single speaker flag sent instead.
        return apiCoordinator
                .setSingleSpeakerSetting(currentGroupId, isSingleSpeakerEnabled)
                .flatMap(isSet -> {
                    if (isSet) {
                        return apiCoordinator
                                .getGroup(currentGroupId)
                                .doOnSuccess(this::updateCurrentGroup);
                    } else {
                        return Single.error(new Throwable("Failed to set single speaker"));
                    }
                });
    }

    @Override
    public Single<Group> setCurrentGroupShareLinkEnabled(boolean isShareLinkEnabled) {
        final String currentGroupId = localStorage.getCurrentGroupId();

        if (currentGroupId == null || currentGroupId.isEmpty()) {
            return Single.error(new Throwable("Tried to set share link when current group is null"));
        }

        // Same flow, sending the share link flag.
        return apiCoordinator
                .setGroupShareLinkSetting(currentGroupId, isShareLinkEnabled)
                .flatMap(isSet -> {
                    if (isSet) {
                        return apiCoordinator
                                .getGroup(currentGroupId)
                                .doOnSuccess(this::updateCurrentGroup);
                    } else  {
                        return Single.error(new Throwable("Failed to set group share link"));
                    }
                });
    }

    @Override
    public Single<Group> setCurrentGroupInvitationPermission(InvitationPermission invitationPermission) {
        final String currentGroupId = localStorage.getCurrentGroupId();

        if (currentGroupId == null || currentGroupId.isEmpty()) {
            return Single.error(new Throwable("Tried to set invitation permission when current group is null"));
        }

        // Same flow, sending the invitation permission.
        return apiCoordinator
                .setGroupInvitationPermission(currentGroupId, invitationPermission)
                .flatMap(isSet -> {
                    if (isSet) {
                        return apiCoordinator
                                .getGroup(currentGroupId)
                                .doOnSuccess(this::updateCurrentGroup);
                    } else  {
                        return Single.error(new Throwable("Failed to set group invite permission"));
                    }
                });
    }

    @Override
    public Single<Group> setRestrictedCurrentGroupAccessPermission(boolean restrictPermission) {
        final String currentGroupId = localStorage.getCurrentGroupId();

        if (currentGroupId == null || currentGroupId.isEmpty()) {
            return Single.error(new Throwable("Tried to set group access permission when current group is null"));
        }

        // Same flow, sending the restricted access flag.
        return apiCoordinator
                .setRestrictedGroupAccessPermission(currentGroupId, restrictPermission)
                .flatMap(isSet -> {
                   if (isSet) {
                        return apiCoordinator
                                .getGroup(currentGroupId)
                                .doOnSuccess(this::updateCurrentGroup);
                    } else  {
                        return Single.error(new Throwable("Failed to set group access permission"));
                    }
                });
    }

    @Override
    public Single<Group> getCurrentGroup() {
        final String currentGroupId = localStorage.getCurrentGroupId();

        if (currentGroupId == null || currentGroupId.isEmpty()) {
            return Single.error(new Throwable("Tried to get current group when current group is null"));
        }

        // Always asks the server instead of returning the stored group, and each successful fetch
        // publishes the event again even if nothing changed.
        return apiCoordinator
                .getGroup(currentGroupId)
                .doOnSuccess(this::updateCurrentGroup);
    }

    /**
     * Stores and publishes the given group directly, with no server call.
     */
    @Override
    public void setCurrentGroup(Group group) {
        updateCurrentGroup(group);
    }

    /**
     * Every path that changes currentGroup comes through here, so every change publishes exactly
     * one CurrentGroupUpdatedEvent carrying the same group object.
     */
    private void updateCurrentGroup(Group group) {
        currentGroup = group;
        rxBus.publish(new CurrentGroupUpdatedEvent(group));
    }
}
