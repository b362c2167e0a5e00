package com.telnetec.obiwan.presenters.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.routers.TelneTecActivity;

/**
 *	Class: 			TechnicalDetailsActivity
 * 	Description:	Shows the technical details (serial, firmware and hardware numbers) of the connected accessory.
 */

public class TechnicalDetailsActivity extends TelneTecActivity {

	// -- Class Attributes --
	/**
	 * The activity title.
	 */
	private String mActivityTitle;
	/**
	 * The Event Receiver class
	 */
	private BroadcastReceiver mEventReceiver;

	protected TextView serialNumber;
	protected TextView firmwareNumber;
	protected TextView hardwareNumber;
	// -----------------------

	// -- Lifecycle Methods --
	/**
	 * Instantiates a new TechnicalDetailsActivity activity.
	 * @param savedInstanceState is an object which we get the saved data from.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; setUI applies it only when an accessory is connected.
		mActivityTitle = getString(R.string.technical_details_title);
	}

	/**
	 * We register the receivers and then call setUI
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Registered before setUI so a connect event arriving after the check still refills the
		// fields.
		registerReceivers();
		setUI();
	}

	/**
	 * When the activity pauses, we unregister the receivers.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with onResume, which builds a new receiver each time; skipping this would leave
		// older receivers live.
		unregisterReceivers();
	}
	/**
	 * Fill in the accessory details, if an accessory is connected to the phone.
	 */
	private void setUI() {
		OBLog.d(TechnicalDetailsActivity.class, "setUI called...");
		// With no connected accessory, the title, home button and fields are left untouched; a
		// later connect event calls this again.
		if ((TelneTec.getCurrentBluetoothAccessory() == null) ||
				!TelneTec.getCurrentBluetoothAccessory().isConnectedToPhone())
			return;
		enableHomeButton(true);
		setTitle(mActivityTitle);
		OBLog.d(TechnicalDetailsActivity.class, "Checking mode...");
		BluetoothAccessory currentAccessory = TelneTec.getCurrentBluetoothAccessory();
		serialNumber.setText(currentAccessory.getSerialNumber());
		firmwareNumber.setText(currentAccessory.getFirmwareVersion());
		hardwareNumber.setText(currentAccessory.getHardwareVersion());
	}
	// -----------------------

	// -- Orion Communication --

	/**
	 * Register the receivers for the device and bluetooth service events
	 */
	private void registerReceivers() {
		mEventReceiver = new EventReceiver();
		registerOrionReceiver(mEventReceiver, "evt-dev-disconnected");
		registerOrionReceiver(mEventReceiver, "evt-dev-connected");
		registerOrionReceiver(mEventReceiver, "evt-btservice-ready");
	}

	/**
	 * Unregister the receivers
	 */
	private void unregisterReceivers() {
		unregisterOrionReceiver(mEventReceiver);
	}

	/**
	 * Register the BroadcastReceiver receiver (param) for a specific orion event (param) on the local broadcast manager.
	 * @param receiver the receiver that will handle the event.
	 * @param event the event that will be filtered in the receiver.
	 */
	private void registerOrionReceiver(BroadcastReceiver receiver, String event) {
		if (receiver != null && event != null) {
			// Each call adds another filter for the same receiver; unregisterReceiver removes all
			// of them at once.
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(event));
		}
	}

	/**
	 * Unregister the given receiver.
	 * @param myReceiver the receiver to unregister
	 */
	private void unregisterOrionReceiver(BroadcastReceiver myReceiver) {
		if (myReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		}
	}

	/**
	 * Simply the event receiver interface that it used to communicate with the "Activity" using the broadcast
	 * received. This receiver will be notified when the connectivity to the accessory changes.
	 */
	private class EventReceiver extends BroadcastReceiver {
		/**
		 * If the accessory got connected, set the UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Switching on a null String throws NullPointerException, so actions without a name
			// are skipped.
			if (action != null) {
				switch (action) {
					// Only a connect refills the fields; the other registered events reach default
					// and leave the views as shown.
					case "evt-dev-connected":
						setUI();
						break;
					default:
						break;
				}
			}
		}

	}

	// ------------------------
}
