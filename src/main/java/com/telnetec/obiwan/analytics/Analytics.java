package com.telnetec.obiwan.analytics;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.core.Profile;

/**
 * Event tracking contract for the app. Each method names the event and its properties; callers
 * must not pass null where an implementation rejects it.
 */
public interface Analytics {

    /**
     * Turns off event tracking for the rest of the object's life. Calls made afterwards still
     * validate their arguments and may still throw.
     */
    void disable();

    /**
     * Identifies the user for later events and attaches profile data. The profile is required, and
     * calling this marks the user as logged in for later events.
     */
    void setProfile(Profile profile);

    /**
     * Sets the accessory type reported with transmit events. It should be set before any Tx event
     * is tracked.
     */
    void setPttDeviceType(PttDeviceSwitcher.PttDeviceType pttDeviceType);

    /**
     * Marks the user as logged out. Events keep being tracked afterwards; only per-user profile
     * updates stop.
     */
    void onUserLogout();

    /**
     * A transmission was successful.
     *
     * @param streamUrl         the stream URL
     * @param numberOfBytesSent the number of bytes sent
     */
    void trackTxSuccess(String streamUrl, long numberOfBytesSent);

    /**
     * A transmission failed.
     *
     * @param streamUrl  the stream URL
     * @param failReason the reason for the transmission failure
     */
    void trackTxFail(String streamUrl, String failReason);

    /**
     * A receiving stream failed.
     *
     * @param streamUrl  the stream URL
     * @param failReason the reason for the receiving failure
     */
    void trackRxFail(String streamUrl, String failReason);

    /**
     * A contact was modified.
     *
     * @param property  'Contact Add' or 'Contact Remove'
     * @param contactId the ID of the affected contact
     */
    void trackContactModify(String property, String contactId);

    /**
     * Track group events
     *
     * @param trackerName the name of the event to record
     * @param uiComponent the UI component the event came from
     * @param groupId     the ID of the affected group
     *
     */
    void trackGroupEvent(String trackerName, String uiComponent, String groupId);

    /**
     * Track accessory connected
     *
     * @param trackerName the name of the event to record
     * @param uiComponent the UI component the event came from
     */

    void trackAccessoryConnected(String trackerName, String uiComponent);

    /**
     * Track accessory pairing started
     * @param didUserManuallySetLeds whether the user set the LEDs manually
     */
    public void trackAccessoryPairingStarted(boolean didUserManuallySetLeds);

    /**
     * Track firmware upgrade success.
     *
     * @param durationInSec              duration of fw update in seconds
     * @param numberOfRetries            number of retries it took to upgrade
     * @param isForcedUpgrade            is the upgrade operation forced
     * @param availableFirmwareVersion   available fw version
     * @param currentFirmwareVersion     current fw version on the device
     * @param hardwareVersion            hw version of the device
     */
    public void trackFirmwareUpgradeSuccess(float durationInSec,
                                            int numberOfRetries,
                                            boolean isForcedUpgrade,
                                            String availableFirmwareVersion,
                                            String currentFirmwareVersion,
                                            String hardwareVersion);

    /**
     * Track firmware upgrade failure.
     *
     * @param durationInSec              duration of fw upgrade in seconds before failure
     * @param failureReason              reason for failure
     * @param percentageCompleted        percentage of fw upgrade completed
     * @param isForcedUpgrade            is the upgrade operation forced
     * @param availableFirmwareVersion   available fw version
     * @param currentFirmwareVersion     current fw version on the device
     * @param hardwareVersion            hw version of the device
     */
    public void trackFirmwareUpgradeFailure(float durationInSec,
                                            String failureReason,
                                            float percentageCompleted,
                                            boolean isForcedUpgrade,
                                            String availableFirmwareVersion,
                                            String currentFirmwareVersion,
                                            String hardwareVersion);

    /**
     * The 'Tx Success' and 'Tx Fail' events are recorded when making a transmission. Start timing both because we don't
     * know which event will be logged. When calling 'track' against MixpanelAPI for one of these events,
     * the duration will be calculated.
     */
    void startTimingForTxResult();

}
