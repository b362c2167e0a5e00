package com.telnetec.obiwan.presenters.preferences;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.AccessoryBatteryUpdateEvent;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.bluetooth.FirmwareUpdateStatus;
import com.telnetec.obiwan.component.PreferenceSwitch;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.core.Firmware;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.DataUtil;
import com.telnetec.obiwan.frameworks.util.DownloadFileAsyncTask;
import com.telnetec.obiwan.frameworks.util.HashUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.frameworks.util.VoyagerPairingUiUtil;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Acts as its own OtaFileDownloadListener, so download results and progress from
 * DownloadFileAsyncTask arrive in fileDownloadStatus and downloadProgress below.
 */
public class OrionAccessoryActivity2 extends TelneTecActivity implements DownloadFileAsyncTask.OtaFileDownloadListener {
  /**
   * Steps of the firmware flow as shown on screen; showFirmwareUpdateStep maps each one to a set
   * of view visibilities, and NONE hides the firmware views.
   */
  private enum FW_UPDATE_STEP {NONE, UPDATE_AVAILABLE, UPDATE_DOWNLOADING, UPDATE_INSTALLING, UPDATE_COMPLETE}

  /**
   * Set when an install completes and cleared by a cancel; while true, shouldResetFirmwareUI
   * returns false, so the completed step stays on screen and no new server check runs.
   */
  private boolean mFirmwareUpdateComplete = false;
  /**
   * True from the start of a download until fileDownloadStatus reports any result, including
   * errors; while true it also blocks shouldResetFirmwareUI.
   */
  private boolean mFirmwareFileDownloading = false;
  /**
   * Stays null until the first setFirmwareUpdateStep call, and showFirmwareUpdateStep does nothing
   * while it is null.
   */
  private FW_UPDATE_STEP mCurrentFirmwareUpdateStep;

  protected TextView mBatteryPercent;
  protected Button mConnectButton;
  protected Button mDisconnectButton;
  protected Button mTechnicalDetailsButton;
  protected Button mFirmwareCancelButton;
  protected Button mFirmwareUpdateButton;
  protected ImageView mAccessoryImage;
  protected LinearLayout mBatteryPercentContainer;
  protected LinearLayout mButtonsContainer;
  protected LinearLayout mFirmwareProgressContainer;
  protected ProgressBar mFirmwareProgressBar;
  protected TextView mAccessoryName;
  protected TextView mFirmwareProgressText;
  protected TextView mFirmwareCompleteText;
  protected TextView mUserNotification;
  protected FrameLayout mFirmwareViewsContainer;
  private BroadcastReceiver mEventReceiver;
  private BroadcastReceiver mRedrawUIReceiver;

  protected PreferenceSwitch vibrationSwitch;
  protected PreferenceSwitch lightsSwitch;

  protected TextView talkOptionTextView;
  protected LinearLayout preferencesContainer;
  protected LinearLayout talkPreferenceButton;

  /**
   * Server answer that marked an update available. It supplies the download URL, the expected
   * SHA-256 sum and the recommended version reported to analytics, and stays null until such an
   * answer arrives.
   */
  private Firmware mFirmwareUpdate;

  /**
   * Backoff for OTA install retries, in seconds. It starts at 1 and is reset to 1 after completion,
   * a cancel or a final error.
   */
  private int retryDelaySeconds = 1;

  /**
   * Task for the current OTA download. An AsyncTask can be executed only once, so getDownloadFile
   * and the retry dialog replace it rather than run it again.
   */
  private DownloadFileAsyncTask downloadFileAsyncTask;

  /**
   * Follows the resume-to-pause cycle, like the broadcast receivers.
   */
  private Disposable batteryEventsSubscription;
  /**
   * Disposed before any new install subscription, on cancel and in onDestroy, but not in onPause,
   * so an install keeps being followed while the screen is paused.
   */
  private Disposable firmwareUpdateSubscription;

  @Inject protected UserCoordinator userCoordinator;
  @Inject protected BluetoothCoordinator bluetoothCoordinator;
  @Inject protected AccessoryCoordinator accessoryCoordinator;
  @Inject protected Analytics analytics;
  /**
   * Shared downloader handed out by downloadFile; while it has not finished it is reused and only
   * its listener changes.
   */
  private DownloadFileAsyncTask otaFileDownloader;
  /**
   * Start of the install in epoch milliseconds, used for the duration sent to analytics; 0 means
   * no install was started in this instance.
   */
  private long totalTimeToUpgrade = 0;

  /**
   * Writes the haptic switch state to the user's profile. onResume detaches it while setting the
   * switch from the profile, so loading the stored value causes no write.
   */
  private CompoundButton.OnCheckedChangeListener vibrationOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
      userCoordinator.setUsersHapticSetting(b).subscribe(
        (profile) -> Timber.d("Profile updated with haptic setting: %s", profile.isHapticSettingEnabled()),
        (error) -> Timber.e(error, "Failed to update user's haptic setting."));
    }
  };

  /**
   * Same pattern for the LED switch; it is attached only after the switch shows the stored value.
   */
  private CompoundButton.OnCheckedChangeListener lightsOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
      userCoordinator.setUsersLedSettingEnabled(b).subscribe(
        (profile -> Timber.d("Profile updated with LED Setting enabled: %b", profile.isLedSettingEnabled())),
        (error -> Timber.e(error, "Failed to update user's LED setting.")));
    }
  };

  private View.OnClickListener talkPreferenceClickListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      Intent intent = new Intent(OrionAccessoryActivity2.this, TalkPreferencesActivity.class);
      startActivity(intent);
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Injection comes right after super.onCreate, so the coordinators and analytics are set before
    // onResume uses them.
    super.onCreate(savedInstanceState);
    ((TelneTec)getApplication()).getApplicationComponent().inject(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Timber.d("onResume()");
    // New receiver instances are made on each resume and removed in onPause, so they are active
    // only while the screen is in the foreground.
    registerReceivers();
    setUI();
    // The firmware check runs only with a connected accessory. The Handler is made on the main
    // thread, so the runnable runs there 100 ms later, after the rest of onResume.
    if (TelneTec.getCurrentBluetoothAccessory() != null && TelneTec.getCurrentBluetoothAccessory().isConnectedToPhone()) {
      // Check for a firmware update, or resume following one already in progress, after a short delay
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // With no install in the coordinator the server is queried. Otherwise the install is
          // rejoined and only the image and battery are redrawn, because setUI skips everything
          // while an install runs.
          if (!accessoryCoordinator.isFirmwareUpdating()) {
            checkFirmwareUpdates();
          } else {
            // An update is already running, so no OTA file is read here. The empty array only
            // satisfies the signature while the status stream is followed again. A live
            // subscription of this screen is kept, as it still holds the OTA data for retries.
            if (firmwareUpdateSubscription == null || firmwareUpdateSubscription.isDisposed()) {
              subscribeToFirmwareUpdates(new byte[0]);
            }
            setAccessoryImage();
            setupBatteryPercentageView();
          }
        }
      }, 100);
    }

    // Advanced settings decide whether the three preference controls are filled from the current
    // user or hidden.
    boolean advancedAccessorySettingsEnabled = userCoordinator.isAdvancedAccessorySettingsEnabled();
    if (advancedAccessorySettingsEnabled) {
      userCoordinator.getCurrentUser().subscribe(
        (user) -> {
          // Listeners are cleared before setChecked so the stored values are not written back to
          // the profile; each one is reattached after its switch is set.
          vibrationSwitch.setOnCheckedChangeListener(null);
          lightsSwitch.setOnCheckedChangeListener(null);
          vibrationSwitch.setChecked(user.getProfile().isHapticSettingEnabled());
          vibrationSwitch.setOnCheckedChangeListener(vibrationOnCheckedChangeListener);
          talkOptionTextView.setText(getPTTSettingString(user.getProfile().getPttSetting()));
          lightsSwitch.setChecked(user.getProfile().isLedSettingEnabled());
          talkPreferenceButton.setOnClickListener(talkPreferenceClickListener);
          lightsSwitch.setOnCheckedChangeListener(lightsOnCheckedChangeListener);
        },
        (error) -> Timber.e(error, "Error getting current user"));
    } else {
      // GONE takes the controls out of the layout entirely, so they take no space.
      talkPreferenceButton.setVisibility(View.GONE);
      lightsSwitch.setVisibility(View.GONE);
      vibrationSwitch.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Timber.d("onPause()");
    // Only the receivers and the battery subscription stop here; the firmware subscription keeps
    // running until onDestroy or a cancel.
    unregisterReceivers();
  }

  @Override
  protected void onDestroy() {
    // Disposing stops following the install and also drops any pending retry delay.
    if (firmwareUpdateSubscription != null) {
      firmwareUpdateSubscription.dispose();
    }
    super.onDestroy();
  }

  /**
   * Maps the profile's push-to-talk setting to display text. The timed options join two strings,
   * so TIMED_3_SEC gives the timed label, a space, then the 3-second subtext in parentheses. Any
   * value without a case gets a fixed English fallback.
   */
  private String getPTTSettingString(Profile.PttSetting pttSetting) {
    String string;
    switch (pttSetting) {
      case HOLD:
        string = getString(R.string.settings_option_hold);
        break;
      case LATCHED:
        string = getString(R.string.accessory_preference_talk_option_latched);
        break;
      case TIMED_2_SEC:
        string = getString(R.string.accessory_preference_talk_option_timed) + " " + "(" + getString(R.string.accessory_preference_talk_option_timed_subtext_2) + ")";
        break;
      case TIMED_3_SEC:
        string = getString(R.string.accessory_preference_talk_option_timed) + " " + "(" + getString(R.string.accessory_preference_talk_option_timed_subtext_3) + ")";
        break;
      case TIMED_4_SEC:
        string = getString(R.string.accessory_preference_talk_option_timed) + " " + "(" + getString(R.string.accessory_preference_talk_option_timed_subtext_4) + ")";
        break;
      case TIMED_5_SEC:
        string = getString(R.string.accessory_preference_talk_option_timed) + " " + "(" + getString(R.string.accessory_preference_talk_option_timed_subtext_5) + ")";
        break;
      default:
        string = "PTT setting not found";
    }
    return string;
  }

  /**
   * Skipped entirely while the coordinator reports an install, so connection and service
   * broadcasts do not overwrite the install step views. The maximum of 100 matches the percent
   * values used for download and install progress.
   */
  private void setUI() {
    if (!accessoryCoordinator.isFirmwareUpdating()) {
      setAccessoryImage();
      setAccessoryName();
      setupBatteryPercentageView();
      setButtons();
      mFirmwareProgressBar.setMax(100);
    }
  }

  /**
   * Both connection events are registered on both receivers, but only RedrawUIReceiver acts on
   * them; EventReceiver reacts only to the service-ready event.
   */
  private void registerReceivers() {
    mEventReceiver = new EventReceiver();
    registerOrionReceiver(mEventReceiver, "evt-dev-disconnected");
    registerOrionReceiver(mEventReceiver, "evt-dev-connected");
    registerOrionReceiver(mEventReceiver, "evt-btservice-ready");

    mRedrawUIReceiver = new RedrawUIReceiver();
    registerOrionReceiver(mRedrawUIReceiver, "evt-dev-disconnected");
    registerOrionReceiver(mRedrawUIReceiver, "evt-dev-connected");
    registerOrionReceiver(mRedrawUIReceiver, "evt-accessory-chassis-color-updated");

    // Events are observed on the io scheduler and handled on the main thread, because the handler
    // updates a TextView. Only PERCENT updates change the view, and other update types are
    // ignored.
    batteryEventsSubscription = bluetoothCoordinator.observeAccessoryEvents(AccessoryBatteryUpdateEvent.class)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(accessoryBatteryUpdateEvent -> {
        if (accessoryBatteryUpdateEvent.getUpdateType() == AccessoryBatteryUpdateEvent.UpdateType.PERCENT) {
          OBLog.d(OrionAccessoryActivity2.class, "Accessory status updated, redraw battery percentage");
          setBatteryPercentText(accessoryBatteryUpdateEvent.getValue());
        }
      });
  }


  /**
   * Pairs with registerReceivers: both receivers and the battery subscription are released, and
   * the firmware subscription is left alive.
   */
  private void unregisterReceivers() {
    unregisterOrionReceiver(mEventReceiver);
    unregisterOrionReceiver(mRedrawUIReceiver);
    if (batteryEventsSubscription != null) {
      batteryEventsSubscription.dispose();
    }
  }

  /**
   * Each call adds one action filter through LocalBroadcastManager. A receiver registered for
   * several events therefore has several filters, and one unregisterReceiver call removes them
   * all.
   */
  private void registerOrionReceiver(final BroadcastReceiver receiver, final String event) {
    if (receiver != null && event != null) {
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(event));
    }
  }

  private void unregisterOrionReceiver(final BroadcastReceiver broadcastReceiver) {
    if (broadcastReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
  }

  private void setAccessoryImage() {
    setVoyagerImage();
  }

  /**
   * The not-paired and the paired-but-disconnected cases show the same default drawable; only a
   * connected accessory gets an image chosen by its chassis color.
   */
  private void setVoyagerImage() {
    // Accessory not paired
    if (TelneTec.getCurrentBluetoothAccessory() == null) {
      setImageResource(mAccessoryImage, R.drawable.picfolio_onyx_3);
    } else if (TelneTec.getCurrentBluetoothAccessory().isConnectedToPhone()) {
      int resourceId = getCorrectVoyagerColorImage();
      setImageResource(mAccessoryImage, resourceId);
    } else {
      setImageResource(mAccessoryImage, R.drawable.picfolio_onyx_3);
    }
  }

  /**
   * Asks for the LIGHTS_OUT image variant for the chassis color id.
   */
  private int getCorrectVoyagerColorImage() {
    int accessoryChassisColorID = getVoyagerAccessoryChassisColorId();
    return VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(accessoryChassisColorID, VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_OUT);
  }

  /**
   * The chassis color name is shown only while connected; otherwise the unavailable label is
   * shown.
   */
  private void setAccessoryName() {
    if (TelneTec.getCurrentBluetoothAccessory() != null && TelneTec.getCurrentBluetoothAccessory().isConnectedToPhone()) {
      setVoyagerName();
    } else {
      String name = getString(R.string.settings_list_unavailable);
      setTextViewText(mAccessoryName, name);
    }
  }

  private void setVoyagerName() {
    String name = getCorrectVoyagerColorName();
    setTextViewText(mAccessoryName, name);
  }

  private String getCorrectVoyagerColorName() {
    int accessoryChassisColorID = getVoyagerAccessoryChassisColorId();
    return getVoyagerNameFromColorId(accessoryChassisColorID);
  }

  /**
   * UNDEF, and any color without its own case, show the unavailable label.
   */
  private String getVoyagerNameFromColorId(int chassisColorId) {
    BluetoothAccessory.ChassisColor color = BluetoothAccessory.getChassisColorEnumFromChassisId(chassisColorId);
    String name;
    switch (color) {
      case IRIDESCENT_COBALT:
        name = getString(R.string.voyager_chassis_iridescent_cobalt);
        break;
      case IRIDESCENT_ROSE:
        name = getString(R.string.voyager_chassis_iridescent_rose);
        break;
      case BLACK_GRADIENT:
        name = getString(R.string.voyager_chassis_black_gradient);
        break;
      case SILVER_GRADIENT:
        name = getString(R.string.voyager_chassis_silver_gradient);
        break;
      case UNDEF:
      default:
        name = getString(R.string.settings_unavailable);
    }
    return name;
  }

  /**
   * INVISIBLE rather than GONE keeps the container's space in the layout when no accessory is
   * connected.
   */
  private void setupBatteryPercentageView() {
    if (TelneTec.getCurrentBluetoothAccessory() != null && TelneTec.getCurrentBluetoothAccessory().isConnectedToPhone()) {
      setViewVisibility(mBatteryPercentContainer, View.VISIBLE);
      updateBatteryPercentageFromAccessory();
    } else {
      setViewVisibility(mBatteryPercentContainer, View.INVISIBLE);
    }
  }

  /**
   * Shows 0% when obBluetoothService or the accessory is null, instead of leaving an older value
   * on screen.
   */
  private void updateBatteryPercentageFromAccessory() {
    BluetoothAccessory accessory = TelneTec.getCurrentBluetoothAccessory();
    if (obBluetoothService == null || accessory == null) {
      setBatteryPercentText(0);
    } else {
      setBatteryPercentText(accessory.getBatteryPercentage());
    }
  }

  /**
   * Appends a percent sign, so 85 is shown as 85%.
   */
  private void setBatteryPercentText(int percent) {
    setTextViewText(mBatteryPercent, percent + "%");
  }

  private void setButtons() {
    if (TelneTec.getCurrentBluetoothAccessory() != null && TelneTec.getCurrentBluetoothAccessory().isConnectedToPhone()) {
      setAccessoryConnectedButtons();
    } else {
      setAccessoryNotConnectedButtons();
    }
  }

  /**
   * Disconnected: only the connect button remains, the firmware views become INVISIBLE and the
   * preferences GONE.
   */
  private void setAccessoryNotConnectedButtons() {
    setViewVisibility(mButtonsContainer, View.GONE);
    setViewVisibility(mFirmwareViewsContainer, View.INVISIBLE);
    setViewVisibility(mConnectButton, View.VISIBLE);
    preferencesContainer.setVisibility(View.GONE);
  }

  /**
   * Connected: the firmware views stay visible while a download, an install or a completed update
   * belongs to this screen. Otherwise they are hidden until the server check decides.
   */
  private void setAccessoryConnectedButtons() {
    setViewVisibility(mConnectButton, View.GONE);
    setViewVisibility(mButtonsContainer, View.VISIBLE);
    if (shouldResetFirmwareUI()) {
      setViewVisibility(mFirmwareViewsContainer, View.INVISIBLE);
    } else {
      setViewVisibility(mFirmwareViewsContainer, View.VISIBLE);
    }
    preferencesContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Null is ignored, so the previous step is kept.
   */
  private void setFirmwareUpdateStep(FW_UPDATE_STEP firmwareUpdateStep) {
    if (firmwareUpdateStep != null) {
      mCurrentFirmwareUpdateStep = firmwareUpdateStep;
    }
  }

  /**
   * Each step shows and hides its own set of views. NONE and any value without a case fall back to
   * hiding the firmware container.
   */
  private void showFirmwareUpdateStep() {
    if (mCurrentFirmwareUpdateStep != null) {
      switch (mCurrentFirmwareUpdateStep) {
        case UPDATE_AVAILABLE: {
          showFirmwareUpdateAvailableStep();
          break;
        }

        case UPDATE_DOWNLOADING: {
          showFirmwareUpdateDownloadingStep();
          break;
        }

        case UPDATE_INSTALLING: {
          showFirmwareUpdateInstallingStep();
          break;
        }

        case UPDATE_COMPLETE: {
          showFirmwareUpdateCompleteStep();
          break;
        }

        case NONE:
        default: {
          showDefaultFirmwareStep();
        }
      }
    }
  }

  /**
   * Available: the update button shows, and the progress views, completion text, cancel button and
   * user notice are hidden.
   */
  private void showFirmwareUpdateAvailableStep() {
    setViewVisibility(mFirmwareViewsContainer, View.VISIBLE);
    setViewVisibility(mFirmwareUpdateButton, View.VISIBLE);
    setViewVisibility(mButtonsContainer, View.VISIBLE);
    setViewVisibility(mFirmwareProgressContainer, View.GONE);
    setViewVisibility(mFirmwareCompleteText, View.GONE);
    setViewVisibility(mFirmwareCancelButton, View.GONE);
    setViewVisibility(mUserNotification, View.GONE);
  }

  /**
   * Download: progress starts at 0 with the downloading message. This step has no cancel button,
   * and the action buttons become INVISIBLE so the layout keeps its size.
   */
  private void showFirmwareUpdateDownloadingStep() {
    resetProgressBar(mFirmwareProgressBar);
    setViewVisibility(mFirmwareViewsContainer, View.VISIBLE);
    setViewVisibility(mFirmwareProgressContainer, View.VISIBLE);
    setViewVisibility(mFirmwareProgressBar, View.VISIBLE);
    setViewVisibility(mFirmwareProgressText, View.VISIBLE);
    setTextViewText(mFirmwareProgressText, getString(R.string.firmware_downloading_message));
    setViewVisibility(mFirmwareUpdateButton, View.GONE);
    setViewVisibility(mFirmwareCompleteText, View.GONE);
    setViewVisibility(mFirmwareCancelButton, View.GONE);
    setViewVisibility(mButtonsContainer, View.INVISIBLE);
    setViewVisibility(mUserNotification, View.VISIBLE);
  }

  /**
   * Install: like the download step, but with the installing message and the cancel button shown.
   */
  private void showFirmwareUpdateInstallingStep() {
    resetProgressBar(mFirmwareProgressBar);
    setViewVisibility(mFirmwareViewsContainer, View.VISIBLE);
    setViewVisibility(mFirmwareCancelButton, View.VISIBLE);
    setViewVisibility(mFirmwareProgressContainer, View.VISIBLE);
    setViewVisibility(mFirmwareProgressBar, View.VISIBLE);
    setViewVisibility(mFirmwareProgressText, View.VISIBLE);
    setTextViewText(mFirmwareProgressText, getString(R.string.firmware_installing_message));
    setViewVisibility(mFirmwareUpdateButton, View.GONE);
    setViewVisibility(mFirmwareCompleteText, View.GONE);
    setViewVisibility(mButtonsContainer, View.INVISIBLE);
    setViewVisibility(mUserNotification, View.VISIBLE);
  }

  /**
   * Complete: the completion text and the action buttons show again, and the progress views and
   * both firmware buttons are hidden.
   */
  private void showFirmwareUpdateCompleteStep() {
    setViewVisibility(mFirmwareViewsContainer, View.VISIBLE);
    setViewVisibility(mFirmwareCompleteText, View.VISIBLE);
    setViewVisibility(mButtonsContainer, View.VISIBLE);
    setViewVisibility(mFirmwareProgressContainer, View.GONE);
    setViewVisibility(mFirmwareCancelButton, View.GONE);
    setViewVisibility(mFirmwareUpdateButton, View.GONE);
    setViewVisibility(mUserNotification, View.GONE);
    TelneTec.forcedfirmwareUpdateRequired = false;
  }

  /**
   * Only the container is hidden; the views inside it keep their own visibility for the next step.
   */
  private void showDefaultFirmwareStep() {
    setViewVisibility(mFirmwareViewsContainer, View.INVISIBLE);
    setViewVisibility(mFirmwareCancelButton, View.GONE);
  }

  /**
   * The step is reset to NONE first, so the firmware views stay hidden until mFirmwareCallback
   * answers. If no accessory is known, getFirmwareInfo returns null and no request is sent.
   */
  private void checkFirmwareUpdates() {
    // only check for firmware updates when not already updating
    if (shouldResetFirmwareUI()) {
      setFirmwareUpdateStep(FW_UPDATE_STEP.NONE);
      showFirmwareUpdateStep();
      Firmware firmware = getFirmwareInfo();
      if (firmware != null) {
        // The API client is fetched the first time it is needed and then kept.
        if (mTelneTecApiManager == null) {
          mTelneTecApiManager = TelneTec.getApiClient();
        }
        mTelneTecApiManager.postFirmwareVersion(TelneTec.getToken(), firmware, mFirmwareCallback);
      }
    }
  }

  /**
   * Builds the request body from the current accessory and fills in missing values. A null or
   * empty hardware version becomes 0.0.0, a null or empty serial number becomes unavailable, and a
   * null model name becomes onyx2. The firmware version is passed as read, even when null.
   */
  private Firmware getFirmwareInfo() {
    final Firmware firmware;

    if (TelneTec.getCurrentBluetoothAccessory() == null) {
      firmware = null;
    } else {
      String firmwareVersion = TelneTec.getCurrentBluetoothAccessory().getFirmwareVersion();
      String hardwareVersion = TelneTec.getCurrentBluetoothAccessory().getHardwareVersion();
      String serialNumber = TelneTec.getCurrentBluetoothAccessory().getSerialNumber();
      firmware = new Firmware();
      firmware.setFirmwareVersion(firmwareVersion);

      if (hardwareVersion == null || hardwareVersion.equalsIgnoreCase("")) {
        hardwareVersion = "0.0.0";
      }
      firmware.setHardwareVersion(hardwareVersion);

      if (serialNumber == null || serialNumber.equalsIgnoreCase("")) {
        serialNumber = "unavailable";
      }
      firmware.setSerialNumber(serialNumber);

      if (TelneTec.getCurrentBluetoothAccessory() != null && TelneTec.getCurrentBluetoothAccessory().getHardwareModelName() != null) {
        firmware.setHardwareName(TelneTec.getCurrentBluetoothAccessory().getHardwareModelName());
      } else {
        firmware.setHardwareName("onyx2");
      }
    }
    return firmware;
  }

  /**
   * Reads the verified OTA file from the download directory and starts the install. The start time
   * is taken here, so the analytics duration covers the whole install, retries included.
   */
  private void installFirmware() {
    // Without the bluetooth service the flow goes back to the available step, where the update
    // button shows again.
    if (obBluetoothService == null) {
      Timber.e("Failed to install firmware because BluetoothService null");
      setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_AVAILABLE);
      showFirmwareUpdateStep();
    } else {
      String basePath = DownloadFileAsyncTask.getDownloadDirPath(getFilesDir());
      String filePath = basePath + "/obfw.ota";
      if (new File(filePath).exists()) {
        byte[] firmwareData = DataUtil.getBytesFromFile(filePath);
        // An unreadable file also returns to the available step, and in addition cancels the
        // update in the coordinator.
        if (firmwareData == null) {
          Timber.e("Failed to install firmware because FW file byte[] is null");
          setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_AVAILABLE);
          showFirmwareUpdateStep();
          accessoryCoordinator.cancelFirmwareUpdate();
        } else {
          Timber.d("Setting firmware update variables");
          totalTimeToUpgrade = System.currentTimeMillis();
          Timber.d("Starting to install firmware");
          subscribeToFirmwareUpdates(firmwareData);
        }
      }
    }
  }

  /**
   * Replaces any earlier install subscription, so only one is followed. Observable.just wraps the
   * bytes, so each retry resubscribes and calls startFirmwareUpdate again with the same data.
   * doOnError sits before retryWhen, so every failed attempt is tracked with its message and the
   * progress it reached.
   */
  private void subscribeToFirmwareUpdates(byte[] firmwareData) {
    if (firmwareUpdateSubscription != null) {
      firmwareUpdateSubscription.dispose();
    }
    firmwareUpdateSubscription = Observable.just(firmwareData)
      .flatMap(data -> accessoryCoordinator.startFirmwareUpdate(data))
      .doOnError(error -> trackFirmwareUpdateFailure(error.getMessage()))
      .retryWhen(errors -> errors.flatMap(error -> {
        // Each failure doubles the shared delay, capped at 600 seconds: from 1 the waits are 2, 4,
        // 8 up to 512, then 600 from the tenth failure on. This handler never emits an error or a
        // completion, so retries go on until the subscription is disposed.
        retryDelaySeconds *= 2;
        if (retryDelaySeconds > 600) {
          retryDelaySeconds = 600;
        }
        Timber.d("Retrying OTA install with delay of %d seconds", retryDelaySeconds);
        return Observable.just(0).delay(retryDelaySeconds, TimeUnit.SECONDS);
      }))
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        firmwareUpdateStatus -> {
          // The clock starts here only if installFirmware has not set it, as when onResume rejoins
          // a running install in a fresh instance.
          if (firmwareUpdateStatus.getStatus() == FirmwareUpdateStatus.Status.BEGIN_UPDATE) {
            if (totalTimeToUpgrade == 0) {
              totalTimeToUpgrade = System.currentTimeMillis();
            }
            updateUiForFirmwareInstallBeginning();
          } else if (firmwareUpdateStatus.getStatus() == FirmwareUpdateStatus.Status.PROGRESS) {
            Timber.d("Firmware update progress: %d percent", firmwareUpdateStatus.getProgressPercent());
            // The status carries a percent, which fills the bar whose maximum is 100.
            mFirmwareProgressBar.setProgress(firmwareUpdateStatus.getProgressPercent());
          }
        },
        error -> {
          Timber.e(error, "Error updating firmware");
          // Only the delay is reset here; the step on screen is left as it is.
          retryDelaySeconds = 1;
        },
        () -> {
          Timber.d("Firmware update observable completed");
          final PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
          Util.showNotification(this,
            getResources().getString(R.string.notification_firmware_update_complete_summary),
            getResources().getString(R.string.notification_firmware_update_complete_detailed),
            pIntent, R.string.notification_firmware_update_complete_detailed);
          // The success is tracked before the UI is finished and the OTA file deleted, because the
          // complete step clears the forced flag that the tracking reads.
          trackFirmwareUpdateSuccess();
          handleEndUpdate();
          retryDelaySeconds = 1;
        });
  }

  /**
   * Reports the duration since totalTimeToUpgrade, the forced flag, the recommended version and
   * the accessory's current versions. Each version is null when no update answer or no accessory
   * is known.
   */
  private void trackFirmwareUpdateSuccess() {
    float durationInSeconds = Util.convertMillisToSecs(System.currentTimeMillis() - totalTimeToUpgrade);
    boolean forced = TelneTec.forcedfirmwareUpdateRequired;
    String availableFirmwareVersion = mFirmwareUpdate != null ? mFirmwareUpdate.getRecommendedVersion() : null;
    String currentFirmwareVersion = null;
    String hardwareVersion = null;
    BluetoothAccessory accessory = TelneTec.getCurrentBluetoothAccessory();
    if (accessory != null) {
      currentFirmwareVersion = accessory.getFirmwareVersion();
      hardwareVersion = accessory.getHardwareVersion();
    }
    analytics.trackFirmwareUpgradeSuccess(
      durationInSeconds,
      0,
      forced,
      availableFirmwareVersion,
      currentFirmwareVersion,
      hardwareVersion);
  }

  /**
   * Clears both local flags, stops following the install so that its cancellation is not retried,
   * and cancels in the coordinator before re-checking.
   * checkFirmwareUpdates queries the server only if the coordinator no longer reports an install.
   */
  private void cancelFirmwareInstall() {
    mFirmwareFileDownloading = false;
    mFirmwareUpdateComplete = false;
    if (firmwareUpdateSubscription != null) {
      firmwareUpdateSubscription.dispose();
    }
    retryDelaySeconds = 1;
    accessoryCoordinator.cancelFirmwareUpdate();
    setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_AVAILABLE);
    showFirmwareUpdateStep();
    mFirmwareProgressBar.setKeepScreenOn(false);
    checkFirmwareUpdates();
  }

  /**
   * True only when the coordinator reports no install, no update completed in this screen and no
   * download is running. checkFirmwareUpdates and setAccessoryConnectedButtons use it to decide
   * whether the firmware views may be reset.
   */
  private boolean shouldResetFirmwareUI() {
    return !accessoryCoordinator.isFirmwareUpdating() && !mFirmwareUpdateComplete && !mFirmwareFileDownloading;
  }

  private void updateUiForFirmwareInstallBeginning() {
    // Keep the screen on for the duration of the install
    mFirmwareProgressBar.setKeepScreenOn(true);
    setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_INSTALLING);
    showFirmwareUpdateStep();
  }

  /**
   * Marking completion keeps shouldResetFirmwareUI false, so a later redraw leaves the complete
   * step visible. The keep-screen-on set when the install began is turned off, and the OTA file is
   * removed once installed.
   */
  private void handleEndUpdate() {
    mFirmwareUpdateComplete = true;
    mFirmwareProgressBar.setKeepScreenOn(false);
    setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_COMPLETE);
    showFirmwareUpdateStep();
    deleteOtaFile();
  }

  /**
   * Unlike the success report, this one also sends the reason and the bar's progress at the time
   * of failure, for example 40 when the bar showed 40 of 100.
   */
  private void trackFirmwareUpdateFailure(String failureReason) {
    float durationInSeconds = Util.convertMillisToSecs(System.currentTimeMillis() - totalTimeToUpgrade);
    boolean forced = TelneTec.forcedfirmwareUpdateRequired;
    String availableFirmwareVersion = mFirmwareUpdate != null ? mFirmwareUpdate.getRecommendedVersion() : null;
    String currentFirmwareVersion = null;
    String hardwareVersion = null;
    BluetoothAccessory accessory = TelneTec.getCurrentBluetoothAccessory();
    if (accessory != null) {
      currentFirmwareVersion = accessory.getFirmwareVersion();
      hardwareVersion = accessory.getHardwareVersion();
    }
    analytics.trackFirmwareUpgradeFailure(
      durationInSeconds,
      failureReason,
      mFirmwareProgressBar.getProgress(),
      forced,
      availableFirmwareVersion,
      currentFirmwareVersion,
      hardwareVersion);
  }

  /* ================================================================================================= */
  /* DOWNLOAD OTA                                                                                      */
  /* ================================================================================================= */
  @Override
  public void fileDownloadStatus(DownloadFileAsyncTask.OtaFileDownloadListener.FileDownloadStatus reason) {
    // Every error result offers a retry through createAlert(0). A finished download is installed
    // only if its SHA-256 sum matches; otherwise createAlert(1) offers a retry with the checksum
    // message.
    switch (reason) {
      case ERROR_BAD_URL:
      case ERROR_IO:
      case ERROR_NETWORK_PROBLEM:
      case ERROR_UNKNOWN:
      case FILE_DOES_NOT_EXISTS:
      case FILE_SIZE_DOES_NOT_MATCH: {
        OBLog.e(OrionAccessoryActivity2.class, "There was an error and download did not finish");
        createAlert(0);
        break;
      }

      case OK: {
        OBLog.i(OrionAccessoryActivity2.class, "Download finished, verify sha256 sum match");
        if (sha256SumMatch()) {
          OBLog.d(OrionAccessoryActivity2.class, "SHA256sum matches");
          installFirmware();
        } else {
          OBLog.e(OrionAccessoryActivity2.class, "SHA256sum does not match");
          createAlert(1);
        }
        break;
      }
    }

    // The flag clears for every result, OK included; from then on, whether the firmware views may
    // reset depends on the coordinator's install state.
    mFirmwareFileDownloading = false;
  }

  @Override
  public void downloadProgress(int value) {
    OBLog.d(OrionAccessoryActivity2.class, "Download progress: " + value);
    // Download and install share this bar; each of those steps resets it to 0 first.
    mFirmwareProgressBar.setProgress(value);
  }

  /**
   * Needs an update answer with a URL and a network connection. Otherwise a toast is shown and the
   * flow returns to the available step.
   */
  private boolean isReadyToDownload() {
    boolean ready = false;
    boolean isConnected = PhoneUtil.isConnected(getApplication());
    if (mFirmwareUpdate == null || mFirmwareUpdate.getUrl() == null || !isConnected) {
      OBLog.d(OrionAccessoryActivity2.class, "Firmware upgrade API response did not set url OR NO internet connection");
      Toast.makeText(getApplicationContext(), this.getString(R.string.firmware_download_error), Toast.LENGTH_SHORT).show();
      setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_AVAILABLE);
      showFirmwareUpdateStep();
    } else {
      ready = true;
    }
    return ready;
  }

  /**
   * A null task means one is still running, so the flow returns to the available step. Otherwise
   * any leftover OTA file is deleted and the downloading flag is set before the task starts.
   */
  private void downloadFirmwareUpdateFile() {
    this.downloadFileAsyncTask = getDownloadFile();
    if (downloadFileAsyncTask == null) {
      setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_AVAILABLE);
      showFirmwareUpdateStep();
    } else {
      deleteOtaFile();
      OBLog.d(OrionAccessoryActivity2.class, "Firmware upgrade url " + mFirmwareUpdate.getUrl());
      mFirmwareFileDownloading = true;
      downloadFileAsyncTask.execute(mFirmwareUpdate.getUrl());
    }
  }

  /**
   * A new task is made only when none exists or the last one finished. It is returned only while
   * PENDING, because an AsyncTask can be executed once; a RUNNING task gives null.
   */
  private DownloadFileAsyncTask getDownloadFile() {
    if (downloadFileAsyncTask == null || downloadFileAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
      downloadFileAsyncTask = downloadFile(this);
    }

    return (downloadFileAsyncTask.getStatus() != AsyncTask.Status.FINISHED && downloadFileAsyncTask.getStatus() != AsyncTask.Status.RUNNING) ? downloadFileAsyncTask : null;
  }

  /**
   * Deletes obfw.ota in the firmware folder under the app's files directory. A failed delete, as
   * when the file is absent, is only logged.
   */
  private void deleteOtaFile() {
    Timber.d("Deleting OTA file");
    try {
      File file = new File(getFilesDir().getAbsolutePath() + "/firmware/obfw.ota");
      if (file.delete()) {
        Timber.d("OTA file deleted");
      } else {
        Timber.w("OTA file not deleted");
      }
    } catch (NullPointerException e) {
      Timber.e(e, "Trying to delete OTA file");
    }
  }

  /**
   * Opens the file at DownloadFileAsyncTask.getFilePath and compares its SHA-256 sum with the one
   * in the update answer. A missing file, a missing answer or a missing expected sum gives false.
   */
  private boolean sha256SumMatch() {
    String dirPath = DownloadFileAsyncTask.getDownloadDirPath(getFilesDir());
    String mFilePath = DownloadFileAsyncTask.getFilePath(dirPath);
    File file = new File(mFilePath);

    boolean result = false;
    FileInputStream fis;
    try {
      fis = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      OBLog.e(OrionAccessoryActivity2.class, "Downloaded file not found during sha256sum");
      e.printStackTrace();
      return result;
    }
    if (fis != null && mFirmwareUpdate != null && mFirmwareUpdate.getSha256sum() != null) {
      result = (HashUtil.isSHA256match(fis, mFirmwareUpdate.getSha256sum()));
    }
    return result;
  }

  /*
   * Shows a dialog offering to retry the firmware download
   */
  private void createAlert(int msgType) {
    // The downloading step, with the bar back at 0, is shown behind the retry dialog.
    resetProgressBar(mFirmwareProgressBar);
    setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_DOWNLOADING);
    showFirmwareUpdateStep();

    // A fresh or reused downloader is fetched first. Without an update URL the dialog is skipped
    // and the flow returns to the available step.
    this.downloadFileAsyncTask = downloadFile(this);

    if (this.downloadFileAsyncTask == null || mFirmwareUpdate == null || mFirmwareUpdate.getUrl() == null) {
      setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_AVAILABLE);
      showFirmwareUpdateStep();
    } else {
      // msgType 0 picks the download error text and 1 the checksum error text.
      final String msg = getAlertMessage(msgType);
      showPopup(msg, getAlertDialogClickListener(), false, getString(R.string.dialog_ok_button_label), getString(R.string.dialog_cancel_button_label));
    }
  }

  /**
   * OK starts a new task with the same URL; it is built directly because an executed AsyncTask
   * cannot run again. Cancel returns to the available step, and any other button does nothing.
   */
  private DialogInterface.OnClickListener getAlertDialogClickListener() {
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            mFirmwareFileDownloading = true;
            downloadFileAsyncTask = new DownloadFileAsyncTask(OrionAccessoryActivity2.this, OrionAccessoryActivity2.this);
            downloadFileAsyncTask.execute(mFirmwareUpdate.getUrl());
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
            setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_AVAILABLE);
            showFirmwareUpdateStep();
            break;
        }
      }
    };
    return dialogClickListener;
  }

  /**
   * Any other type falls back to the download error text.
   */
  private String getAlertMessage(int msgType) {
    String msg;
    switch (msgType) {
      case 0:
        msg = getString(R.string.firmware_download_error_msg);
        break;
      case 1:
        msg = getString(R.string.firmware_sha_error_msg);
        break;
      default:
        msg = getString(R.string.firmware_download_error_msg);
    }
    return msg;
  }

  /* ================================================================================================= */
  /* BUTTONS CLICK HANDLERS                                                                            */
  /* ================================================================================================= */
  public void upgradeButtonClick() {
    // Does nothing while the coordinator reports an install. When isReadyToDownload fails it has
    // already shown its toast and the available step.
    Timber.d("Update Firmware button clicked");
    if (accessoryCoordinator.isFirmwareUpdating()) {
      Timber.d("Firmware already updating");
    } else if (!isReadyToDownload()) {
      Timber.d("Not ready to download");
    } else {
      // The downloading step is shown before the task starts, so the progress views are visible by
      // the first progress callback.
      setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_DOWNLOADING);
      showFirmwareUpdateStep();
      downloadFirmwareUpdateFile();
    }
  }

  public void connectButtonClick() {
    OBLog.d(OrionAccessoryActivity2.class, "Connect onClick()");
    // Opens setup through the intent returned by SetupActivity.setUserSwitchingAccessory.
    startActivity(SetupActivity.setUserSwitchingAccessory(this));
  }

  public void disconnectButtonClick() {
    OBLog.d(OrionAccessoryActivity2.class, "Disconnect onClick()");
    disconnectFromAccessory();
  }

  public void technicalDetailsButtonClick() {
    OBLog.d(OrionAccessoryActivity2.class, "TechnicalDetails onClick()");
    Intent techDetailsIntent = new Intent(OrionAccessoryActivity2.this, TechnicalDetailsActivity_.class);
    startActivity(techDetailsIntent);
  }

  public void cancelButtonClick() {
    OBLog.d(OrionAccessoryActivity2.class, "Cancel onClick()");
    cancelFirmwareInstall();
  }

  private void setImageResource(ImageView imageView, int res) {
    if (imageView != null) {
      imageView.setImageResource(res);
    }
  }

  /**
   * Null-safe helpers: text is set only when both the view and the text are non-null, and
   * visibility is set only when it actually changes.
   */
  private void setTextViewText(TextView textView, String text) {
    if (textView != null && text != null) {
      textView.setText(text);
    }
  }

  private void setViewVisibility(View view, int visibibility) {
    if (view != null && view.getVisibility() != visibibility) {
      view.setVisibility(visibibility);
    }
  }

  private void resetProgressBar(ProgressBar progressBar) {
    if (progressBar != null) {
      progressBar.setProgress(0);
      progressBar.setMax(100);
    }
  }

  /**
   * Falls back to the ordinal of ChassisColor.UNDEF, and logs an error, when the coordinator has
   * no accessory.
   */
  private int getVoyagerAccessoryChassisColorId() {
    int colorId = BluetoothAccessory.ChassisColor.UNDEF.ordinal();
    BluetoothAccessory accessory = accessoryCoordinator.getCurrentBluetoothAccessory();
    if (accessory == null) {
      OBLog.e(OrionAccessoryActivity2.class, "BluetoothAccessory == null, can't get chassis color resource");
    } else {
      colorId = accessory.getChassisColorId();
    }
    return colorId;
  }

  /**
   * Clears the stored device color, then asks the coordinator to disconnect and forget the
   * accessory. The shared preferences are looked up first if they are not set yet.
   */
  private void disconnectFromAccessory() {
    OBLog.d(OrionAccessoryActivity2.class, "Disconnect from accessory");
    if (mSharedPrefs == null) {
      Context context = getApplicationContext();
      mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    final SharedPreferences.Editor prefEditor = mSharedPrefs.edit();
    if (prefEditor != null) {
      // Putting null for a key removes it in SharedPreferences, and apply writes to disk in the
      // background.
      prefEditor.putString("obBleDeviceColor", null);
      prefEditor.apply();
      accessoryCoordinator.disconnectAndForgetCurrentAccessory();
    }
  }

  /**
   * While the downloader has not finished, it is reused and only its callbacks move to the given
   * listener; an absent or finished one is replaced, so this always returns a task.
   */
  public DownloadFileAsyncTask downloadFile(DownloadFileAsyncTask.OtaFileDownloadListener listener) {
    if (otaFileDownloader == null || otaFileDownloader.getStatus() == AsyncTask.Status.FINISHED) {
      otaFileDownloader = new DownloadFileAsyncTask(this, listener);
    } else {
      otaFileDownloader.setDownloadFinishedListener(listener);
    }
    return otaFileDownloader;
  }

  /**
   * Connection changes redraw the whole screen through setUI, while a chassis color change only
   * needs a new image.
   */
  private class RedrawUIReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.getAction() != null) {
        switch (intent.getAction()) {
          case "evt-dev-disconnected":
          case "evt-dev-connected": {
            setUI();
            break;
          }
          case "evt-accessory-chassis-color-updated": {
            OBLog.d(OrionAccessoryActivity2.class, "Accessory color updated, redraw accessory image");
            setAccessoryImage();
            break;
          }
        }
      }
    }
  }

  /* ================================================================================================= */
  /* EVENTS RECEIVERS                                                                                  */
  /* ================================================================================================= */
  private class EventReceiver extends BroadcastReceiver {
    /**
     * Redraws once the bluetooth service is ready, because the battery view reads
     * obBluetoothService.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction() != null) {
        switch (intent.getAction()) {
          case "evt-btservice-ready": {
            setUI();
            break;
          }
        }
      }
    }
  }

  /* ================================================================================================= */
  /* API MANAGER CALLBACKS                                                                             */
  /* ================================================================================================= */
  Callback<Firmware> mFirmwareCallback = new Callback<Firmware>() {
    @Override
    public void success(Firmware firmware, Response response) {
      // A status of updateAvailable shows the available step and keeps the answer for the download
      // and analytics; any other status counts as up to date. Both cases store the flag and
      // broadcast evt-fw-update-available, while a null answer or status only stores false.
      if (firmware != null && firmware.getStatus() != null) {
        if ("updateAvailable".equals(firmware.getStatus())) {
          OBLog.d(OrionAccessoryActivity2.class, "Firmware upgrade to version: " + firmware.getRecommendedVersion() + " available");

          // If the accessory disconnected while the request ran, the answer is dropped: no step
          // change, no stored flag and no broadcast.
          if (TelneTec.getCurrentBluetoothAccessory() == null || !TelneTec.getCurrentBluetoothAccessory().isConnectedToPhone()) {
            return;
          }

          // The forced flag is global; both analytics trackers read it, and the complete step
          // clears it.
          TelneTec.forcedfirmwareUpdateRequired = firmware.isForced();
          mFirmwareUpdate = firmware;

          setFirmwareUpdateStep(FW_UPDATE_STEP.UPDATE_AVAILABLE);
          showFirmwareUpdateStep();
          persistFWUpdateNotification(true);

        } else {
          OBLog.d(OrionAccessoryActivity2.class, "Firmware is up to date");
          setFirmwareUpdateStep(FW_UPDATE_STEP.NONE);
          showFirmwareUpdateStep();
          persistFWUpdateNotification(false);
        }
        Util.broadcastMessage(OrionAccessoryActivity2.this, "evt-fw-update-available");
      } else {
        OBLog.e(OrionAccessoryActivity2.class, "Unable to get Firmware response from server");
        persistFWUpdateNotification(false);
      }
    }

    // Stores under obFwUpdate in the default shared preferences whether an update is available.
    private void persistFWUpdateNotification(boolean isfwUpdateAvailable) {
      final SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
      preferenceEditor.putBoolean("obFwUpdate", isfwUpdateAvailable);
      preferenceEditor.apply();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
      // A failed request hides the firmware views and stores false, then still broadcasts, so
      // listeners learn that the check finished either way.
      OBLog.e(OrionAccessoryActivity2.class, "Failed to query fw update");
      retrofitError.printStackTrace();
      setFirmwareUpdateStep(FW_UPDATE_STEP.NONE);
      showFirmwareUpdateStep();
      persistFWUpdateNotification(false);
      Util.broadcastMessage(OrionAccessoryActivity2.this, "evt-fw-update-available");
    }
  };
}
