/*
 * Sends the app's analytics events to Mixpanel through one MixpanelAPI client created in the
 * constructor. Each track method checks its arguments first. Unless disable() has been called, it
 * then builds a property map, turns it into JSON with buildJsonObjectFromValues and passes it to
 * sendToMixpanel, which records the event and, while a user is logged in, updates the People
 * profile. setProfile identifies the user and registers super properties that later events carry.
 * setPttDeviceType must run before the Tx methods, because their accessory label is read from that
 * state.
 */
package com.telnetec.obiwan.analytics;

import android.content.Context;
import android.os.Build;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.core.Phone;
import com.telnetec.obiwan.core.Profile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class MixpanelAnalytics implements Analytics {

    /**
     * Single client for this object, obtained once in the constructor; every event, timer and
     * profile update goes through it.
     */
    private MixpanelAPI mixpanelAPI;
    /**
     * Set by disable() and never cleared in this class; it gates only the track methods, so
     * setProfile and startTimingForTxResult still call the API.
     */
    private boolean disabled;
    /**
     * Null until setPttDeviceType is called; read by getPttDeviceTypeValue when building Tx
     * events.
     */
    private PttDeviceSwitcher.PttDeviceType currentPttDeviceType;
    /**
     * True after setProfile and false after onUserLogout; decides whether sendToMixpanel also
     * writes to the People profile.
     */
    private boolean userLoggedIn;

    public MixpanelAnalytics(Context context) {
        String token = getToken();
        mixpanelAPI = MixpanelAPI.getInstance(context, token);
    }

    //
    // MARK:- Public methods
    //

    @Override
    public void disable() {
        Timber.d("Disabling analytics");
        disabled = true;
    }

    @Override
    public void setProfile(Profile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("Profile cannot be null");
        }

        // Set before the try block, so the user counts as logged in even if building the JSON
        // below fails partway.
        userLoggedIn = true;

        try {
            String id = profile.getId();
            // Both the event stream and the People profile are identified with the same ID, so
            // events and profile updates refer to one user.
            mixpanelAPI.identify(id);
            mixpanelAPI.getPeople().identify(id);
            // starts to watch for notifications
            mixpanelAPI.getPeople().initPushHandling("YOUR_PUSH_SENDER_ID");


            // add 'Properties' to the profile
            JSONObject mixpanelProfile = new JSONObject();
            String uid = profile.getUid();
            // Only a uid containing '@' is sent as the email; any other uid, such as a plain user
            // name, leaves $email unset.
            if (uid != null && uid.contains("@")) {
                mixpanelProfile.put("$email", uid);
            }

            Phone[] phones = profile.getPhones();
            if (phones != null && phones.length > 0) {
                // Only the first phone is used; a null array, an empty array or a null first entry
                // leaves $phone unset.
                Phone myPhone = phones[0];
                if (myPhone != null) {
                    mixpanelProfile.put("$phone", myPhone.getBody());
                }
            }

            String name = profile.getName();
            if (name != null) {
                mixpanelProfile.put("$name", name);
            }

            String organizationId = profile.getOrganizationId();
            if (organizationId != null) {
                mixpanelProfile.put("orgId", profile.getOrganizationId());
            }

            String organizationName = profile.getOrganizationName();
            if (organizationName != null) {
                mixpanelProfile.put("Organization Name", profile.getOrganizationName());
            }

            mixpanelAPI.getPeople().set(mixpanelProfile);

            // set super properties (mixpanel calls them 'super' because they apply to every event)
            JSONObject regularProperties = new JSONObject();
            // These super properties are attached to every later track call, including the ones
            // made by the methods below.
            regularProperties.put("distinct_id", id);
            regularProperties.put("User ID", id);
            String[] systemFlags = profile.getSystemFlags();
            if (systemFlags != null && systemFlags.length > 0) {
                // Flags are sent as a JSON array; a null or empty flag list leaves out the key.
                JSONArray jsonArray = new JSONArray(Arrays.asList(systemFlags));
                regularProperties.put("Flags", jsonArray);
            }
            if (organizationId != null) {
                regularProperties.put("Organization ID", profile.getOrganizationId());
            }
            if (organizationName != null) {
                regularProperties.put("Organization Name", profile.getOrganizationName());
            }

            mixpanelAPI.registerSuperProperties(regularProperties);
        } catch (JSONException e) {
            // A JSON failure ends the update early, so properties after the failing step are
            // neither set nor registered, and nothing is thrown to the caller.
            Timber.e(e, "Error setting MixPanel profile properties");
        }
    }

    @Override
    public void setPttDeviceType(PttDeviceSwitcher.PttDeviceType pttDeviceType) {
        currentPttDeviceType = pttDeviceType;
    }

    @Override
    public void onUserLogout() {
        userLoggedIn = false;
    }

    @Override
    public void trackTxSuccess(String streamUrl, long numberOfBytesSent) {
        // Checked before the disabled flag, so a null URL throws even when analytics is off.
        if (streamUrl == null) {
            throw new IllegalArgumentException("Stream URL cannot be null");
        }

        if (!disabled) {
            // create a map that contains the properties to send to mixpanel
            Map<String, Object> property = new HashMap<>();
            property.put("URL", streamUrl);
            property.put("File size", numberOfBytesSent);
            // Requires setPttDeviceType to have been called first; see getPttDeviceTypeValue for
            // how a missing type fails.
            property.put("Accessory Type", getPttDeviceTypeValue());

            JSONObject jsonObject = buildJsonObjectFromValues(property);

            sendToMixpanel("Tx Success", jsonObject);
        }
    }

    @Override
    public void trackTxFail(String streamUrl, String failReason) {
        if (streamUrl == null || failReason == null) {
            throw new IllegalArgumentException("Stream URL and fail reason cannot be null");
        }

        if (!disabled) {
            // create a map that contains the properties to send to mixpanel
            Map<String, Object> property = new HashMap<>();
            property.put("URL", streamUrl);
            property.put("Reason", failReason);
            // Has the same device-type requirement as trackTxSuccess.
            property.put("Accessory Type", getPttDeviceTypeValue());

            JSONObject jsonObject = buildJsonObjectFromValues(property);

            sendToMixpanel("Tx Fail", jsonObject);
        }
    }

    @Override
    public void trackRxFail(String streamUrl, String failReason) {
        // Unlike the Tx methods, only the reason is required and no accessory type is read, so
        // this works before setPttDeviceType is called.
        if (failReason == null) {
            throw new IllegalArgumentException("Fail reason cannot be null");
        }

        if (!disabled) {
            try {
                if (streamUrl == null) {
                    // A missing URL is sent as the text "null", so the URL key is always present.
                    streamUrl = "null";
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("URL", streamUrl);
                jsonObject.put("Reason", failReason);

                sendToMixpanel("Rx Fail", jsonObject);
            } catch (JSONException e) {
                Timber.e(e, "Trying to create JSON object");
            }
        }
    }

    @Override
    public void trackContactModify(String property, String contactId) {
        if (property == null || contactId == null) {
            throw new IllegalArgumentException("Property and contact ID cannot be null");
        }

        // Only these two exact, case-sensitive names pass; for example "contact add" throws, and
        // it does so even when analytics is disabled.
        if (!property.equals("Contact Add") && !property.equals("Contact Remove")) {
            throw new RuntimeException("Invalid property: " + property);
        }

        if (!disabled) {
            Map<String, Object> localProperty = new HashMap<>();
            localProperty.put("Contact ID", contactId);

            JSONObject jsonObject = buildJsonObjectFromValues(localProperty);

            // The event name is the property itself, while the map carries only the contact ID.
            switch (property) {
                case "Contact Add": {
                    sendToMixpanel("Contact Add", jsonObject);
                    break;
                }
                case "Contact Remove": {
                    sendToMixpanel("Contact Remove", jsonObject);
                    break;
                }
                default: {
                    throw new RuntimeException("Unhandled case: " + property);
                }
            }
        }
    }

    @Override
    public void trackGroupEvent(String trackerName, String uiComponent, String groupId) {
        if (trackerName == null || uiComponent == null) {
            throw new IllegalArgumentException("Tracker name and UI component cannot be null");
        }

        if (!disabled) {
            Map<String, Object> property = new HashMap<>();
            // A null group ID is allowed and simply leaves out the Group ID key.
            if (groupId != null) {
                property.put("Group ID", groupId);
            }
            property.put("UI Component", uiComponent);

            JSONObject jsonObject = buildJsonObjectFromValues(property);
            // The caller-supplied name becomes the event name, so any text is recorded as an event
            // of its own.
            sendToMixpanel(trackerName, jsonObject);
        }

    }

    @Override
    public void trackAccessoryConnected(String trackerName, String uiComponent) {
        if (trackerName == null || uiComponent == null) {
            throw new IllegalArgumentException("Tracker name and UI component cannot be null");
        }

        if (!disabled) {
            Map<String, Object> property = new HashMap<>();
            property.put("UI Component", uiComponent);

            JSONObject jsonObject = buildJsonObjectFromValues(property);
            sendToMixpanel(trackerName, jsonObject);
        }
    }

    @Override
    public void trackAccessoryPairingStarted(boolean didUserManuallySetLeds) {
        // Takes no object arguments, so nothing is validated and only the disabled flag applies;
        // the LED choice is sent as the label "Manual" or "Pre-populated".
        if (!disabled) {
            Map<String, Object> property = new HashMap<>();
            if (didUserManuallySetLeds) {
                property.put("UI Component", "Manual");
            } else {
                property.put("UI Component", "Pre-populated");
            }

            JSONObject jsonObject = buildJsonObjectFromValues(property);
            sendToMixpanel("Pairing Signature", jsonObject);
        }
    }

    @Override
    public void trackFirmwareUpgradeSuccess(float durationInSec, int numberOfRetries, boolean isForcedUpgrade, String availableFirmwareVersion, String currentFirmwareVersion, String hardwareVersion) {
        // The available version must be non-null here, although the shared helper would map a null
        // to "N/A" as it does for the failure event.
        if (availableFirmwareVersion == null) {
            throw new IllegalArgumentException("Available firmware version cannot be null");
        }

        if (!disabled) {
            // The helper adds the local date and time plus phone details; only the duration and
            // the retry count are added here.
            Map<String, Object> property = generateCommonPropertiesForFirmwareUpgrade(isForcedUpgrade, availableFirmwareVersion, currentFirmwareVersion, hardwareVersion);
            property.put("duration in seconds", durationInSec);
            property.put("number of retries", numberOfRetries);

            JSONObject jsonObject = buildJsonObjectFromValues(property);
            sendToMixpanel("FW Upgrade Success", jsonObject);
        }
    }

    @Override
    public void trackFirmwareUpgradeFailure(float durationInSec, String failureReason, float percentageCompleted, boolean isForcedUpgrade, String availableFirmwareVersion, String currentFirmwareVersion, String hardwareVersion) {
        // Only the reason is required; null version strings are sent as "N/A" by the helper.
        if (failureReason == null) {
            throw new IllegalArgumentException("Failure reason cannot be null");
        }

        if (!disabled) {
            Map<String, Object> property = generateCommonPropertiesForFirmwareUpgrade(isForcedUpgrade, availableFirmwareVersion, currentFirmwareVersion, hardwareVersion);
            property.put("duration in seconds", durationInSec);
            // Progress is sent as given, with no range check, so a value such as 150 passes
            // through unchanged.
            property.put("percentage completed", percentageCompleted);
            property.put("failure reason", failureReason);

            JSONObject jsonObject = buildJsonObjectFromValues(property);
            sendToMixpanel("FW Upgrade Failed", jsonObject);
        }
    }

    @Override
    public void startTimingForTxResult() {
        // Timing ignores the disabled flag, so these timers start even when no Tx event will be
        // sent.
        mixpanelAPI.timeEvent("Tx Success");
        mixpanelAPI.timeEvent("Tx Fail");
    }

    //
    // MARK:- Private methods
    //

    private String getToken() {
        return "YOUR_MIXPANEL_TOKEN";
    }

    /**
     * Copies each map entry into a JSONObject and catches failures per entry, so one bad value
     * drops only its own key; for example, a NaN duration makes put throw, and the event is sent
     * without "duration in seconds".
     */
    private JSONObject buildJsonObjectFromValues(Map<String, Object> values) {
        JSONObject jsonObject = new JSONObject();
        // HashMap iteration order is unspecified, so the key order in the JSON can vary from call
        // to call.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) { // skip entries that can't be serialized and log the exception
                Timber.e(e, "Trying to serialize %s into json", entry.getKey());
            }
        }
        return jsonObject;
    }

    private Map<String, Object> generateCommonPropertiesForFirmwareUpgrade(boolean isForcedUpgrade, String availableFirmwareVersion,
                                                                           String currentFirmwareVersion, String hardwareVersion) {
        Map<String, Object> property = new HashMap<>();
        // A new formatter is created on each call; it uses the device's default locale and time
        // zone, puts the year first and uses a 24-hour clock.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        property.put("date and time", df.format(Calendar.getInstance().getTime()));
        property.put("forced", isForcedUpgrade);
        // Null strings become "N/A" so that every firmware event carries the same set of keys.
        property.put("current FW version", currentFirmwareVersion == null ? "N/A" : currentFirmwareVersion);
        property.put("accessory Hardware version", hardwareVersion == null ? "N/A" : hardwareVersion);
        property.put("available FW version", availableFirmwareVersion == null ? "N/A" : availableFirmwareVersion);
        // Build values describe the phone running the app, not the accessory.
        property.put("mobile device manufacturer", Build.MANUFACTURER);
        property.put("mobile device model", Build.MODEL);
        property.put("mobile device operating system", "android");
        property.put("mobile operating system version", Build.VERSION.RELEASE);

        return property;
    }

    /**
     * Sends the event into Mixpanel.
     *
     * @param eventName the name of the event that was recorded
     * @param jsonObject the JSON object being stored
     */
    private void sendToMixpanel(String eventName, JSONObject jsonObject) {
        // Records the event with its properties plus any super properties registered by
        // setProfile.
        mixpanelAPI.track(eventName, jsonObject);

        // People updates are skipped when no user is logged in, so a logged-out session only
        // records events.
        if (userLoggedIn) {
            mixpanelAPI.getPeople().set("Last Event", eventName);
        }
    }

    private String getPttDeviceTypeValue() {
        String accessoryValue;
        // Maps the device type to the Accessory Type label; for example, HWPTT becomes
        // "AppTalk-Plus". A null type makes the switch throw NullPointerException, and any
        // constant without a case throws RuntimeException.
        switch (currentPttDeviceType) {
            case VOYAGER:
                accessoryValue = "Onyx";
                break;

            case HWPTT:
                accessoryValue = "AppTalk-Plus";
                break;

            case APPTALK:
                accessoryValue = "In-App";
                break;

           default:
               throw new RuntimeException("Unhandled PTT device type: " + currentPttDeviceType);
        }
        return accessoryValue;
    }
}
