/*
 * Subclass of OrionAccessoryActivity2 that wires its views through the AndroidAnnotations
 * view-change notifier. onCreate registers this activity with its own notifier, runs the parent's
 * onCreate, then sets the accessory layout. Each of the three setContentView overrides then
 * notifies, which calls onViewChanged. That looks up the accessory, battery, firmware and
 * preference views by id, assigns them to the parent's fields, and attaches click handlers that
 * forward to the parent's button methods.
 */
package com.telnetec.obiwan.presenters.preferences;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.component.PreferenceSwitch;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrionAccessoryActivity2_
    extends OrionAccessoryActivity2
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The instance notifier is current only around init_ and the parent's onCreate, so the
    // registration in init_ lands on onViewChangedNotifier_; the previous notifier is restored
    // before setContentView.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout here triggers onViewChanged, binding the fields to this layout's views
    // after the parent's onCreate has returned.
    setContentView(R.layout.activity_orion_accessory);
  }

  private void init_(Bundle savedInstanceState) {
    // Adds this activity as a listener to whichever notifier is current, which onCreate has just
    // made onViewChangedNotifier_.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: a missing id yields null, and a view of the wrong class throws
    // ClassCastException where onViewChanged casts it.
    return ((T) this.findViewById(id));
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after each content change rebinds all fields to the new view hierarchy.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Ids missing from the current layout leave the matching field null.
    mAccessoryImage = ((ImageView) hasViews.internalFindViewById(R.id.image_accessory2));
    mAccessoryName = ((TextView) hasViews.internalFindViewById(R.id.text_name_accessory));
    mBatteryPercentContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.text_battery_percent_container2));
    mBatteryPercent = ((TextView) hasViews.internalFindViewById(R.id.text_battery_percent2));
    mButtonsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.buttons_container));
    mDisconnectButton = ((Button) hasViews.internalFindViewById(R.id.button_disconnect));
    mTechnicalDetailsButton = ((Button) hasViews.internalFindViewById(R.id.button_more));
    mConnectButton = ((Button) hasViews.internalFindViewById(R.id.button_connect));
    mFirmwareViewsContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.firmware_text_container));
    mFirmwareProgressContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.firmware_progress_container2));
    mFirmwareProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.firmware_progress2));
    mFirmwareProgressText = ((TextView) hasViews.internalFindViewById(R.id.text_firmware_progress2));
    mFirmwareCancelButton = ((Button) hasViews.internalFindViewById(R.id.button_cancel_firmware));
    mFirmwareUpdateButton = ((Button) hasViews.internalFindViewById(R.id.button_update));
    mFirmwareCompleteText = ((TextView) hasViews.internalFindViewById(R.id.text_firmware_complete2));
    mUserNotification = ((TextView) hasViews.internalFindViewById(R.id.userNotification));
    preferencesContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.preferences_container));
    talkPreferenceButton = ((LinearLayout) hasViews.internalFindViewById(R.id.talk_parent_container));
    vibrationSwitch = ((PreferenceSwitch) hasViews.internalFindViewById(R.id.vibration_switch));
    lightsSwitch = ((PreferenceSwitch) hasViews.internalFindViewById(R.id.lights_switch));
    talkOptionTextView = ((TextView) hasViews.internalFindViewById(R.id.talk_option));
    // A button gets its handler only when it was found, so a layout without that button skips the
    // listener instead of throwing.
    if (mFirmwareUpdateButton != null) {
      mFirmwareUpdateButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          OrionAccessoryActivity2_.this.upgradeButtonClick();
        }

      }
      );
    }
    if (mConnectButton != null) {
      mConnectButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          OrionAccessoryActivity2_.this.connectButtonClick();
        }

      }
      );
    }
    if (mDisconnectButton != null) {
      mDisconnectButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          OrionAccessoryActivity2_.this.disconnectButtonClick();
        }

      }
      );
    }
    if (mTechnicalDetailsButton != null) {
      mTechnicalDetailsButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          OrionAccessoryActivity2_.this.technicalDetailsButtonClick();
        }

      }
      );
    }
    if (mFirmwareCancelButton != null) {
      mFirmwareCancelButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          // Cancel on the firmware progress view forwards to cancelButtonClick, the last of the
          // five handlers bound here.
          OrionAccessoryActivity2_.this.cancelButtonClick();
        }

      }
      );
    }
  }

}
