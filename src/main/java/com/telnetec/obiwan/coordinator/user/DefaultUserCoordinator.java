/*
 * Holds the signed-in user and the user's feature flags in memory, and routes profile setting
 * changes through the api coordinator. Each setter sends one setting. On a true reply it reloads
 * the user, stores it, publishes a UserUpdatedEvent on the bus and returns the new profile; on a
 * false reply it returns the cached profile. Login subscribes to location on/off changes and
 * reports each one to the server, and logout ends that stream and clears both the cached and the
 * stored flags. setUser must run before the setters, which read the user's id when called.
 */
package com.telnetec.obiwan.coordinator.user;

import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.api.UserStatusRequestBody;
import com.telnetec.obiwan.coordinator.LocalStorage;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;
import com.telnetec.obiwan.coordinator.eventbus.UserUpdatedEvent;
import com.telnetec.obiwan.coordinator.location.LocationCoordinator;
import com.telnetec.obiwan.core.Flag;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class DefaultUserCoordinator implements UserCoordinator {

    private final LocationCoordinator locationCoordinator;
    private final TelneTecApi telneTecApi;
    private final ApiCoordinator apiCoordinator;
    private final RxBus rxBus;
    private final LocalStorage localStorage;

    /**
     * Null until setUser or a successful reload; getCurrentUser reports an error while it is null.
     */
    private User user;
    /**
     * In-memory flag list, where null means not loaded. Only the slow Bluetooth check falls back
     * to local storage.
     */
    private List<Flag> currentUsersFeatureFlags;

    public DefaultUserCoordinator(
            LocationCoordinator locationCoordinator,
            TelneTecApi telneTecApi, ApiCoordinator apiCoordinator,
            RxBus rxBus, LocalStorage localStorage) {
        this.locationCoordinator = locationCoordinator;
        this.telneTecApi = telneTecApi;
        this.apiCoordinator = apiCoordinator;
        this.rxBus = rxBus;
        this.localStorage = localStorage;
    }

    @Override
    public void onUserLoggedIn() {
        // The subscription is not kept, because it ends when the logout hook completes the
        // location stream. No initial value is sent, so the server hears only about changes made
        // after login.
        locationCoordinator.getLocationServicesEnabledObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::updateLocationServicesEnabled,
                        throwable -> Timber.e(throwable, "Error observing location services enabled"),
                        () -> Timber.d("Location services enabled observable completed"));
    }

    @Override
    public void onUserLoggedOut() {
        locationCoordinator.stopListeningForLocationServicesEnabled();
        // Clearing both copies keeps the next user from inheriting flags through the local storage
        // fallback.
        currentUsersFeatureFlags = null;
        localStorage.clearSavedUserFeatureFlags();
    }

    @Override
    public Single<Profile> setUsersPttSetting(Profile.PttSetting pttSetting) {
        // The id is read eagerly, so calling this with no user set throws before any request is
        // made.
        final String userId = user.getId();
        return apiCoordinator.setUserPttSetting(userId, pttSetting)
                .flatMap(aBoolean -> {
                    Single<Profile> userProfileSingle = null;
                    if (aBoolean) {
                        userProfileSingle =
                                apiCoordinator.getUser(userId)
                                        .doOnSuccess(this::updateUser)
                                        .map(User::getProfile);
                    } else {
                        Timber.w("Something went wrong updating PTT setting; returning cached profile");
                        // The cached profile is returned unchanged, so it still shows the old PTT
                        // value when the update was refused.
                        userProfileSingle = Single.just(user.getProfile());
                    }
                    return userProfileSingle;
                });
    }

    @Override
    public Single<User> getCurrentUser() {
        // Emits an error instead of null, since a Single cannot carry null.
        return user == null ?
                Single.error(new Throwable("Current user is not set"))
                : Single.just(user);
    }

    @Override
    public Single<Profile> setUsersLedSettingEnabled(boolean enabled) {
        final String userId = user.getId();
        // Same flow as the PTT setter: send the setting, then reload and publish on true,
        // otherwise fall back to the cached profile.
        return apiCoordinator.setUserLedSetting(userId, enabled)
                .flatMap(aBoolean -> {
                    Single<Profile> userProfileSingle = null;
                    if (aBoolean) {
                        userProfileSingle =
                                apiCoordinator.getUser(userId)
                                        .doOnSuccess(this::updateUser)
                                        .map(User::getProfile);
                    } else {
                        Timber.w("Something went wrong updating LED setting; returning cached profile");
                        userProfileSingle = Single.just(user.getProfile());
                    }
                    return userProfileSingle;
                });
    }

    @Override
    public Single<Profile> setUsersHapticSetting(boolean enabled) {
        final String userId = user.getId();
        // Same send-then-reload flow; an error from either request reaches the subscriber
        // unchanged.
        return apiCoordinator.setUserHapticSetting(userId, enabled)
                .flatMap(aBoolean -> {
                    Single<Profile> userProfileSingle = null;
                    if (aBoolean) {
                        userProfileSingle =
                                apiCoordinator.getUser(userId)
                                        .doOnSuccess(this::updateUser)
                                        .map(User::getProfile);
                    } else {
                        Timber.w("Something went wrong updating haptic setting; returning cached profile");
                        userProfileSingle = Single.just(user.getProfile());
                    }
                    return userProfileSingle;
                });
    }

    @Override
    public void setUser(User user) {
        // Stores the user and also publishes a UserUpdatedEvent.
        updateUser(user);
    }

    @Override
    public void setUserFeatureFlags(Flag[] featureFlags) {
        // Arrays.asList gives a fixed-size list backed by the given array, so later writes to that
        // array show up here.
        currentUsersFeatureFlags = Arrays.asList(featureFlags);
        // Persisted so isSlowBluetoothStackFlagEnabled can recover the flags when the in-memory
        // list is null.
        localStorage.saveUserFeatureFlags(currentUsersFeatureFlags);
    }

    @Override
    public boolean isAdvancedGroupSettingsEnabled() {
        if (currentUsersFeatureFlags == null) {
            return false;
        }

        boolean featureEnabled = false;
        // Linear scan where the first flag with this key decides, and a missing key means
        // disabled.
        for (Flag flag : currentUsersFeatureFlags) {
            if (flag.getKey().equals("user_advanced_group_settings_app")) {
                featureEnabled = flag.isEnabled();
                break;
            }
        }
        return featureEnabled;
    }

    @Override
    public boolean isAdvancedAccessorySettingsEnabled() {
        if (currentUsersFeatureFlags == null) {
            return false;
        }

        boolean featureEnabled = false;
        for (Flag flag : currentUsersFeatureFlags) {
            // Same lookup with a different key. There is no storage fallback, so this stays false
            // until flags are set in memory.
            if (flag.getKey().equals("user_advanced_onyx_settings_app")) {
                featureEnabled = flag.isEnabled();
                break;
            }
        }
        return featureEnabled;
    }

    @Override
    public boolean isSlowBluetoothStackFlagEnabled() {
        if (currentUsersFeatureFlags == null) {
            // Reloads from storage and caches the result in the field, so the other flag checks
            // see it afterwards too.
            currentUsersFeatureFlags = localStorage.getUserFeatureFlags();
            if (currentUsersFeatureFlags == null) {
                return false;
            }
        }

        boolean featureEnabled = false;
        for (Flag flag : currentUsersFeatureFlags) {
            if (flag.getKey().equals("user_bt_stack_slow")) {
                featureEnabled = flag.isEnabled();
                break;
            }
        }

        return featureEnabled;
    }

    @Override
    public Single<Profile> setUserLocationPreference(boolean enabled) {
        final String userId = user.getId();
        // Same send-then-reload flow as the other setters.
        return apiCoordinator.setUserLocationPreference(userId, enabled)
                .flatMap(aBoolean -> {
                    Single<Profile> userProfileSingle = null;
                    if (aBoolean) {
                        userProfileSingle =
                                apiCoordinator.getUser(userId)
                                        .doOnSuccess(this::updateUser)
                                        .map(User::getProfile);
                    } else {
                        Timber.w("Something went wrong updating location preference; returning cached profile");
                        userProfileSingle = Single.just(user.getProfile());
                    }
                    return userProfileSingle;
                });
    }

    private void updateLocationServicesEnabled(boolean locationServicesEnabled) {
        Callback<Response> updateLocationEnabledCallback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // Integer division groups status codes by class: 204 / 100 is 2 and passes, while
                // 404 / 100 is 4 and is logged.
                if (response.getStatus() / 100 != 2) {
                    Timber.e("Updating user location services enabled returned with status code: %d", response.getStatus());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.e(error, "Updating user location services enabled failed");
            }
        };

        UserStatusRequestBody userStatusRequestBody = new UserStatusRequestBody();
        // The request body uses the inverse sense, so enabled true sends disabled false.
        userStatusRequestBody.setLocationServicesDisabled(!locationServicesEnabled);
        // Identifies the user through the static token and user id getters rather than the stored
        // user's id.
        telneTecApi.updateUserStatus(
                TelneTec.getToken(),
                TelneTec.getUserId_2(),
                userStatusRequestBody,
                updateLocationEnabledCallback);
    }

    private void updateUser(User user) {
        // A null user is only logged; it is still stored and published, so getCurrentUser then
        // reports that no user is set.
        if (user == null) {
            Timber.e("User is null when it shouldn't be.");
        }

        this.user = user;
        rxBus.publish(new UserUpdatedEvent(user));
    }
}
