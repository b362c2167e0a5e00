/*
 * Contract for managing the current user: login and logout hooks, setters that each return the
 * refreshed Profile asynchronously, and checks of named feature flags. setUser and
 * setUserFeatureFlags are marked deprecated.
 */
package com.telnetec.obiwan.coordinator.user;

import com.telnetec.obiwan.core.Flag;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.User;

import io.reactivex.Single;

public interface UserCoordinator {

    void onUserLoggedIn();

    void onUserLoggedOut();

    Single<User> getCurrentUser();

    Single<Profile> setUsersPttSetting(Profile.PttSetting pttSetting);

    Single<Profile> setUsersLedSettingEnabled(boolean enabled);

    Single<Profile> setUsersHapticSetting(boolean enabled);

    @Deprecated
    void setUser(User user);

    @Deprecated
    void setUserFeatureFlags(Flag[] userFeatureFlags);

    boolean isAdvancedGroupSettingsEnabled();

    boolean isAdvancedAccessorySettingsEnabled();

    boolean isSlowBluetoothStackFlagEnabled();

    Single<Profile> setUserLocationPreference(boolean locationPreference);

}
