/*
 * Shows the app's settings screen as a PreferenceFragment inside an activity and ties the location
 * switch to the user's stored profile. The activity builds three static intents in onCreate, which
 * the fragment's click listeners launch. It also forwards activity and permission results to the
 * fragment so the fragment can recheck location state. The fragment loads the preference XML and
 * hides the device entry for the HWPTT device type, and it hides the developer section in
 * production builds unless the dev override is set. It answers the location switch by requesting
 * permission or location services, saving the choice through UserCoordinator and broadcasting it,
 * and while the switch is on it watches location services and shows red indefinite snackbars for
 * whatever is still missing.
 */
package com.telnetec.obiwan.presenters.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.location.LocationCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.routers.about.AboutActivity_;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class PreferencesActivity extends TelneTecActivity {

    /**
     * Set in onCreate and read by the fragment's click listeners; being static lets the static
     * nested fragment reach them without a reference to the activity.
     */
    private static Intent deviceSettings;
    private static Intent aboutIntent;
    private static Intent helpIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts a fresh PrefsFragment in the content root; the result callbacks below look the
        // fragment up by this same container id.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_primary)));
        }

        // The fragment's listeners read these only on click, after this onCreate has returned, so
        // assigning them after the transaction is fine.
        deviceSettings = new Intent(this, OrionAccessoryActivity2_.class);
        aboutIntent = new Intent(this, AboutActivity_.class);
        // The help address comes from the uri_help string resource and opens in whichever app
        // handles ACTION_VIEW for it.
        helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_help)));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating anything, so the options menu has no items; the up arrow
        // is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean isHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow takes the same path as the back key.
                onBackPressed();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, this also navigates to the parent activity declared for
        // this one, within the same task.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results are routed to the fragment so it can re-run its location checks for request code
        // 1000; the cast assumes the content container only ever holds a PrefsFragment.
        final PrefsFragment prefs = (PrefsFragment) getFragmentManager().findFragmentById(android.R.id.content);
        if (prefs != null) {
            prefs.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Permission results take the same route; the fragment handles code 1001 and passes any
        // other code to its superclass.
        final PrefsFragment prefs = (PrefsFragment) getFragmentManager().findFragmentById(android.R.id.content);
        if (prefs != null) {
            prefs.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Its injected fields are filled during onCreate, and both snackbars and both subscriptions
     * are kept in fields so they can later be dismissed or disposed.
     */
    public static class PrefsFragment extends PreferenceFragment {

        private SwitchPreference locationSwitchPreference;
        private Snackbar locationPermissionSnackbar;
        private Snackbar locationServicesSnackbar;
        private Disposable locationServicesObserver;
        private Disposable currentUserObserver;
        private Context applicationContext;

        @Inject protected AccessoryCoordinator accessoryCoordinator;
        @Inject protected LocationCoordinator locationCoordinator;
        @Inject protected UserCoordinator userCoordinator;
        @Inject protected PttDeviceSwitcher pttDeviceSwitcher;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The application context is kept for the broadcasts sent from the asynchronous
            // profile-update callback, so they do not depend on the fragment still being attached;
            // injection must also happen here, before pttDeviceSwitcher is read below.
            applicationContext = getActivity().getApplicationContext();
            ((TelneTec) getActivity().getApplication()).getApplicationComponent().inject(this);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The findPreference keys below must match keys in R.xml.prefs; a missing key returns
            // null, and the listener setup that follows would then fail.
            addPreferencesFromResource(R.xml.prefs);

            final PreferenceScreen root = (PreferenceScreen) findPreference("obPrefScreen");
            final Preference settings = findPreference("obDevicePref");
            // With the HWPTT device type, the device settings entry is taken off the screen,
            // although its click listener is still set below on the removed Preference object.
            if (pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT) {
                root.removePreference(settings);
            }

            locationSwitchPreference = (SwitchPreference) findPreference("obLocationPref");
            final Preference about = findPreference("obAboutPref");
            final Preference help = findPreference("obHelpPref");
            final Preference devPrefs = findPreference("obDevPrefs");
            final boolean devOverrideEnabled = prefs.getBoolean("obDevOverride", false);

            // Developer preferences stay only in non-production builds or when obDevOverride is
            // true in the default shared preferences. For example, a production build with the
            // override false removes them, and a production build with the override true keeps
            // them.
            if (Constants.BUILD_TYPE_PROD && !devOverrideEnabled) {
                root.removePreference(devPrefs);
            } else {
                devPrefs.setEnabled(true);

                final Preference server = findPreference("obServer");
                final Preference audioQuality = findPreference("obAudioQualityPref");

                // Returning true lets the new server value be saved; the toast only tells the user
                // that a restart and a new sign-in are needed for it to take effect.
                server.setOnPreferenceChangeListener((preference, newValue) -> {
                    Toast.makeText(getActivity(), "Terminate the app and sign in again, will point to: " + newValue, Toast.LENGTH_SHORT).show();
                    return true;
                });

                audioQuality.setOnPreferenceChangeListener((preference, newValue) -> {
                    // The value arrives as a String, and Integer.valueOf throws
                    // NumberFormatException for non-numeric text, so the list's values must be
                    // numeric strings; the parsed number is passed on as the audio communication
                    // speed and logged as a GATT delay.
                    final Integer delay = Integer.valueOf((String) newValue);
                    accessoryCoordinator.setAudioCommunicationSpeed(delay);
                    OBLog.d(PreferencesActivity.class, "GATT delay changed to: " + delay);
                    return true;
                });
            }

            // These click listeners return false, so the default preference click handling still
            // runs after the activity is started.
            settings.setOnPreferenceClickListener(preference -> {
                startActivity(deviceSettings);
                return false;
            });

            about.setOnPreferenceClickListener(preference -> {
                startActivity(aboutIntent);
                return false;
            });

            help.setOnPreferenceClickListener(preference -> {
                startActivity(helpIntent);
                return false;
            });

            // Turning the switch on requests only the first missing requirement: permission (code
            // 1001) before location services (code 1000). The checks then run at once, before the
            // user responds, so a snackbar may show until the result callback rechecks. Turning
            // the switch off clears the warnings and stops watching; either way the new state is
            // saved, and returning true lets the switch update.
            locationSwitchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                final boolean isChecked = (boolean) newValue;
                if (isChecked) {
                    if (!locationCoordinator.isLocationPermissionGranted(getActivity())) {
                        locationCoordinator.requestLocationPermission(getActivity(), 1001);
                    } else if (!locationCoordinator.isLocationServicesEnabled(getActivity())) {
                        locationCoordinator.requestLocationServicesEnabled(getActivity(), 1000);
                    }
                    checkLocationRequirements();
                    listenForLocationServicesChanges();
                } else {
                    dismissLocationWarnings();
                    stopListeningForLocationServicesChanges();
                }
                setLocationPreferenceEnabled(isChecked);
                return true;
            });
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Replace the default background with the preference background drawable
            //noinspection deprecation
            view.setBackground(getResources().getDrawable(R.drawable.preference_background));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each resume re-reads the current user on an IO thread and sets the switch from the
            // stored profile on the main thread. setChecked does not call the change listener, so
            // this does not re-request anything or save again. Repeated resumes do not stack
            // listeners, because listenForLocationServicesChanges first disposes any earlier
            // subscription.
            currentUserObserver = userCoordinator.getCurrentUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    locationSwitchPreference.setChecked(user.getProfile().isLocationPreferenceEnabled());
                    if (locationSwitchPreference.isChecked()) {
                        checkLocationRequirements();
                        listenForLocationServicesChanges();
                    }
                }, error -> Timber.e(error, "Error getting current user"));
        }

        @Override
        public void onPause() {
            super.onPause();
            // The user lookup is started again in onResume.
            if (currentUserObserver != null) {
                // Disposing keeps a pending lookup from touching the switch while the fragment is
                // paused.
                currentUserObserver.dispose();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The services listener outlives onPause; it is stopped only here or when the switch
            // is turned off.
            stopListeningForLocationServicesChanges();
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            // 1000 is the request code used for the location services prompt; on its result,
            // resultCode is not read and the requirements are simply evaluated again.
            if (requestCode == 1000) {
                checkLocationRequirements();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
            // 1001 is the permission request code; grantResults is not inspected, because
            // checkLocationRequirements asks the coordinator directly.
            if (requestCode == 1001) {
                checkLocationRequirements();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        private void setLocationPreferenceEnabled(final boolean isEnabled) {
            // Saves the flag on an IO thread, then broadcasts an enable or disable event based on
            // the profile the update returns rather than on the requested value.
            userCoordinator.setUserLocationPreference(isEnabled)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedProfile -> {
                    Timber.d("Updated user's location preference; Broadcasting preference change");
                    if (updatedProfile.isLocationPreferenceEnabled()) {
                        Util.broadcastMessage(applicationContext, "evt-location-preference-enable");
                    } else {
                        Util.broadcastMessage(applicationContext, "evt-location-preference-disable");
                    }
                }, throwable -> Timber.e(throwable, "Error updating user's location preference"));
        }

        private void listenForLocationServicesChanges() {
            // Any previous subscription is disposed first, so only one listener is active; each
            // emitted value is ignored and simply triggers a recheck.
            stopListeningForLocationServicesChanges();
            // Emissions are delivered on the main thread.
            locationServicesObserver = locationCoordinator.getLocationServicesEnabledObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ignore) -> onLocationServicesEnabledChanged(),
                    throwable -> Timber.e(throwable, "Error observing location services enabled"),
                    () -> Timber.d("Location services enabled observable completed"));
        }

        private void stopListeningForLocationServicesChanges() {
            // Disposing a subscription that is already disposed has no effect, so both onDestroy
            // and the switch-off path can call this.
            if (locationServicesObserver != null) {
                locationServicesObserver.dispose();
            }
        }

        private void onLocationServicesEnabledChanged() {
            // Changes to location services are ignored while the switch is off.
            if (locationSwitchPreference.isChecked()) {
                checkLocationRequirements();
            }
        }

        private void checkLocationRequirements() {
            // Warnings are dismissed first, so at most one is visible. Permission is checked
            // before services, so with no permission and services off, only the permission
            // snackbar shows.
            dismissLocationWarnings();
            if (!locationCoordinator.isLocationPermissionGranted(getActivity())) {
                showLocationPermissionWarning();
            } else if (!locationCoordinator.isLocationServicesEnabled(getActivity())) {
                showEnableLocationWarning();
            }
        }

        private void dismissLocationWarnings() {
            // Each snackbar field stays null until its warning has been shown once.
            if (locationPermissionSnackbar != null && locationPermissionSnackbar.isShown()) {
                locationPermissionSnackbar.dismiss();
            }
            if (locationServicesSnackbar != null && locationServicesSnackbar.isShown()) {
                locationServicesSnackbar.dismiss();
            }
        }

        private void showEnableLocationWarning() {
            // Indefinite snackbar anchored to the activity content; its action repeats the
            // services request with code 1000, the code onActivityResult rechecks on.
            locationServicesSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.snackbar_enable_location_text), Snackbar.LENGTH_INDEFINITE);
            locationServicesSnackbar.setAction(getString(R.string.snackbar_enable_location_action), (view) -> locationCoordinator.requestLocationServicesEnabled(getActivity(), 1000));
            locationServicesSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_red));
            locationServicesSnackbar.setActionTextColor(getResources().getColor(android.R.color.white));
            locationServicesSnackbar.show();
        }

        private void showLocationPermissionWarning() {
            locationPermissionSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.snackbar_location_permission_text), Snackbar.LENGTH_INDEFINITE);
            // When the coordinator says the permission can still be requested, the action asks
            // again with code 1001, whose result reaches onRequestPermissionsResult.
            locationPermissionSnackbar.setAction(getString(R.string.snackbar_enable_location_action), (view) -> {
                if (locationCoordinator.canRequestLocationPermission(getActivity())) {
                    locationCoordinator.requestLocationPermission(getActivity(), 1001);
                } else {
                    // Permission can no longer be requested; send the user to the app's system settings
                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI naming this app selects this app's details page in system
                    // settings.
                    final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            locationPermissionSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_red));
            locationPermissionSnackbar.setActionTextColor(getResources().getColor(android.R.color.white));
            locationPermissionSnackbar.show();
        }
    }
}
