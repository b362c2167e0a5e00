/*
 * Base activity that binds to the Bluetooth service while visible, listens for local broadcasts
 * about accessory disconnection and permission requests, and sends runtime permission requests one
 * at a time through a queue. onCreate registers the permission-request receiver, onStart and
 * onResume bind the service, onPause unregisters the device receiver, onStop unbinds and onDestroy
 * unregisters the permission receiver. Permission results and the battery-optimization outcome are
 * collected in one map that callers read through getPermissionResultMap, and some results are
 * rebroadcast or schedule jobs so other components can react. It also offers dialog, action bar
 * and Play Store helpers for subclasses.
 */
package com.telnetec.obiwan.routers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.JobScheduler.Jobs.ImportContactsOneShotJobReceiver;
import com.telnetec.obiwan.frameworks.util.JobScheduler.OBJobScheduler;
import com.telnetec.obiwan.frameworks.util.LocationUtil;
import com.telnetec.obiwan.frameworks.util.MsgUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.interactors.background.OBBluetoothService;
import com.trello.navi.component.support.NaviAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class TelneTecActivity extends NaviAppCompatActivity {

	/**
	 * used for permission request result
	 */
	private final static int PERMISSION_REQUEST_CODE = 37869;

	// accessories statuses
	protected static final int REQUEST_ENABLE_BT = 3;

	protected BluetoothAdapter mBluetoothAdapter;
	protected CharSequence mTitle;

	protected ProgressDialog progressDialog;
	protected StateManager mStateManager;

	/**
	 * set to true if we are currently requesting a permission
	 */
	private boolean mIsRequestingPermission = false;
	/**
	 * Set just before the battery-optimization settings screen is launched; onResume reads it when
	 * the user returns, records the outcome, then clears it.
	 */
	private boolean mIsRequestingIgnoreBatteryOptimizations = false;

	/**
	 * FIFO of permissions that arrived while a request dialog was pending;
	 * onRequestPermissionsResult sends one at a time. Created in onCreate, so
	 * requestOrionPermission must not run before that.
	 */
	private Queue<String> mRequestedPermissionsQueue;
	public SharedPreferences mSharedPrefs;
	protected TelneTecApi mTelneTecApiManager;
	protected OBBluetoothService obBluetoothService;

	/**
	 * Maps a permission name, or the battery-optimization settings action, to whether it was
	 * granted. Created lazily on the first result, so it is null until then; a later result for
	 * the same key overwrites the earlier one.
	 */
	private HashMap<String, Boolean> mPermissionResultMap;

	/**
	 * Receives accessory connected/disconnected events.
	 */
	public DeviceStateReceiver mDeviceStateReceiver;

	/**
	 * True after the enable-Bluetooth request came back with RESULT_OK, false after it was
	 * declined.
	 */
	protected boolean mUserEnabledBluetooth = false;

	// whether we are bound to the Bluetooth service
	private boolean isBluetoothServiceBound = false;

	/**
	 * Receiver for permission request
	 */
	BroadcastReceiver mRequestPermissionsBroadcastReceiver = new BroadcastReceiver() {
		// Only the evt-permission-request action is acted on; its broadcast-msg extra is the
		// permission name handed to requestOrionPermission.
		public void onReceive(Context context, Intent intent) {
			if (intent == null ||  intent.getAction() == null)
				return;

			String broadcastMessage = null;
			switch (intent.getAction()) {
				case "evt-permission-request":
					broadcastMessage = intent.getStringExtra("broadcast-msg");
					requestOrionPermission(broadcastMessage);
					break;
			}
		}
	};

	// Handles the connection between the service and activity
	protected final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			isBluetoothServiceBound = true;
			// The cast requires OBBluetoothService to return its LocalBinder from onBind.
			obBluetoothService = ((OBBluetoothService.LocalBinder) rawBinder).getService();
			OBLog.d(TelneTecActivity.class, "OBBluetoothService connected");

			// Send a broadcast to let *everyone* know the bluetooth service is ready!
			Util.broadcastMessage(getApplicationContext(), "evt-btservice-ready");
		}

		@Override
		public void onServiceDisconnected(ComponentName classname)
		{
			OBLog.d(TelneTecActivity.class, "OBBluetoothService disconnected");
			// The binding itself stays registered; it is released only when unbindOrionService
			// runs from onStop.
			obBluetoothService = null;
		}
	};

	/**
	 * Play Store Listener
	 */
	DialogInterface.OnClickListener mPopupPlayStoreClickListener =  new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button opens the store; the negative button just lets the dialog
			// close.
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					launchPlayStore();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get application state manager
		mStateManager = ((TelneTec) getApplicationContext()).getStateManager();

		// Get shared preferences
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A null adapter means the device has no Bluetooth; the activity keeps running after the
		// toast, so code using mBluetoothAdapter must allow for null.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			OBLog.e(TelneTecActivity.class, "This device does not have a Bluetooth Adapter, can't continue");
			Toast.makeText(getApplicationContext(), "This device does not have a Bluetooth Adapter, can't continue", Toast.LENGTH_LONG).show();
		}

		mRequestedPermissionsQueue = new LinkedList<>();

		// Registered here and unregistered in onDestroy, so permission requests are accepted for
		// the whole life of the activity, including while it is in the background.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRequestPermissionsBroadcastReceiver,
				new IntentFilter("evt-permission-request"));
	}


	@Override
	protected void onStart() {
		super.onStart();

		bindToGATTService();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getStateManager fills mStateManager if onCreate could not obtain it.
		getStateManager();
		mTelneTecApiManager = TelneTec.getApiClient();

		// A fresh receiver on each resume, unregistered in onPause, so disconnection events reach
		// only a foreground activity. Both actions go to the same receiver, which acts only on
		// evt-dev-disconnected.
		mDeviceStateReceiver = new DeviceStateReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeviceStateReceiver,
				new IntentFilter("evt-dev-disconnected"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeviceStateReceiver,
				new IntentFilter("evt-dev-connected"));

		// The settings screen opened by requestDisableBatteryOptimization is started without a
		// result callback, so the current exemption is read here when the activity resumes after
		// it.
		if (mIsRequestingIgnoreBatteryOptimizations) {
			if (mPermissionResultMap == null) {
				mPermissionResultMap = new HashMap<>();
			}
			// user granted/denied battery optimization permission
			if (PermissionsUtil.isIgnoringBatteryOptimizations(getApplicationContext())) {
				OBLog.d(TelneTecActivity.class, "Ignoring battery optimizations");
				mPermissionResultMap.put(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, true);
			} else {
				OBLog.d(TelneTecActivity.class, "Not ignoring battery optimizations");
				mPermissionResultMap.put(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, false);
			}
			// just reset request ignore battery optimization flag
			mIsRequestingIgnoreBatteryOptimizations = false;
		}

		bindToGATTService();
	}

	/**
	 *  bind to Bluetooth Service
	 */
	protected void bindToGATTService() {
		//register the GATT service
		Intent gattServiceIntent = new Intent(this, OBBluetoothService.class);
		// bindService returns true when the connection request was accepted; the flag is set here
		// so unbindOrionService will unbind even before onServiceConnected fires.
		if (bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE)) {
			isBluetoothServiceBound = true;
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume; LocalBroadcastManager removes the receiver
		// under both of its filters at once.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceStateReceiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Releasing the binding in onStop pairs with binding in onStart, so the activity holds the
		// service connection only while visible.
		unbindOrionService();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only drops the reference; the unbind already happened in onStop.
		obBluetoothService = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestPermissionsBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * returns bluetooth service
	 * @return
	 */
	public OBBluetoothService getBluetoothService() {
		// Null until onServiceConnected fires, and again after the service disconnects or the
		// activity is destroyed.
		return obBluetoothService;
	}

	public void unbindOrionService()
	{
		// Unbinds from the service
		if (mServiceConnection == null)
		{
			OBLog.e(TelneTecActivity.class, "ServiceConnection is null");
			return;
		}

		// Unbinds from the service
		if (isBluetoothServiceBound) {
			// unbindService throws IllegalArgumentException for a connection that is not
			// registered; catching it lets onStop continue.
			try {
				unbindService(mServiceConnection);
				// Cleared only after a successful unbind, so a failed attempt leaves the flag set.
				isBluetoothServiceBound = false;
			} catch (Exception e) {
				OBLog.e(TelneTecActivity.class, "Failure while trying to unbind service...");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Subclasses react by overriding onAccessoryTurnedOff; evt-dev-connected is also delivered
	 * here but has no case.
	 */
	protected class DeviceStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null)
				return;

			switch (intent.getAction()){
				case "evt-dev-disconnected":
					onAccessoryTurnedOff();
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only REQUEST_ENABLE_BT is handled; other request codes get nothing beyond the superclass
		// call above.
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				if (resultCode == RESULT_OK){
					// So... you want to let me turn on bluetooth...
					OBLog.i(TelneTecActivity.class, "User enabled Bluetooth");
					mUserEnabledBluetooth = true;
					// Starts the service rather than binding, so it keeps running when this
					// activity unbinds.
					enableBluetoothService();
				}
				else{
					// You don't want to let us turn on bluetooth? Well, too bad... We do not turn off BT when quitting.
					OBLog.e(TelneTecActivity.class, "User rejected request to enable Bluetooth");
					mUserEnabledBluetooth = false;
					Toast.makeText(this, getString(R.string.ob_error_enable_bluetooth), Toast.LENGTH_SHORT).show();
				}
				break;

		}
	}

	protected void enableBluetoothService()
	{
		ServiceUtil.startService(getApplicationContext(), OBBluetoothService.class);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		// mTitle is stored even when there is no action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * Hook for subclasses; here it only logs. It runs from DeviceStateReceiver, so only while the
	 * activity is resumed.
	 */
	protected void onAccessoryTurnedOff(){
		OBLog.i(TelneTecActivity.class, "Accessory is shutting down");
	}

	/**
	 * Shows an alert progress bar
	 * @param MessageText- this is the message that appears on the alert
	 */
	public void showProgressDialog(String MessageText) {
		// Each call creates a new dialog and keeps only the latest in the field;
		// dismissProgressDialog closes that one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(MessageText);
		progressDialog.show();
	}

	/**
	 * Dismiss the progress bar
	 */
	public void dismissProgressDialog() {
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Sets the title of the screen
	 * @param title
	 */
	protected void setActionBarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(title);
	}

	public StateManager getStateManager() {
		if (mStateManager == null) {
			// The cast requires the application class to be TelneTec; any failure is logged and
			// the method then returns null.
			try {
				mStateManager = ((TelneTec) getApplicationContext()).getStateManager();
			} catch (Exception ex) {
				OBLog.e(TelneTecActivity.class, "Error getting StateManager");
				ex.printStackTrace();
			}
		}
		if (mStateManager == null) {
			OBLog.e(TelneTecActivity.class, "StateManager is null");
		}
		// May return null, so callers must check; the fragment helpers in this package do.
		return mStateManager;
	}

	protected void showMessage(MsgUtil.MSG msgCode) {
		MsgUtil.showMsg(TelneTec.getAppContext(), msgCode);
	}

	protected void openUrl(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	/**
	 * Checks if this device supports Google Play
	 * @return
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Returns false for every non-success code; only user-recoverable errors also show
		// Google's resolution dialog.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				OBLog.e(TelneTecActivity.class, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * opens us on play store
	 */
	public void launchPlayStore() {
		Context context = getApplicationContext();
		if (context != null) {
			String appPackageName = context.getPackageName();
			try {
				// The market scheme opens the Play Store app; if no app handles it,
				// ActivityNotFoundException falls back to the web page. NEW_TASK is needed because
				// the intent is started from the application context, not an activity.
				Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(appStoreIntent);
			} catch (ActivityNotFoundException anfe) {
				Intent appWebViewStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
				appWebViewStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(appWebViewStoreIntent);
			}
		}
	}


	/**
	 * shows popup
	 *
	 * @param message
	 * @param dialogClickListener
	 */
	protected void showPopup(final String message, final DialogInterface.OnClickListener dialogClickListener, final boolean cancelable, final String positiveButton, final String negativeButton) {

		// The message, listener and both button labels are required; if any is null the popup is
		// skipped with a log.
		if (message == null || dialogClickListener == null || positiveButton == null || negativeButton == null){
			OBLog.e(TelneTecActivity.class, "Failed to show popup, something is null");
			return;
		}

		// If activity instance is not available.
		if (this == null || isFinishing() ) {
			OBLog.e(TelneTecActivity.class, "Failed to show popup, activity finishing or null: " + message);
			return;
		}

		// isDestroyed exists only from API 17, the first level above JELLY_BEAN, hence the version
		// test before calling it.
		if (PhoneUtil.getPhoneSDKVersion() > Build.VERSION_CODES.JELLY_BEAN && isDestroyed()){
			OBLog.e(TelneTecActivity.class, "Failed to show popup, activity destroyed: " + message);
			return;
		}

		// Posted to the UI thread so callers on background threads can show the dialog; one
		// listener serves both buttons and tells them apart by its which argument.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(TelneTecActivity.this);
				builder.setCancelable(cancelable);
				builder.setMessage(message)
						.setPositiveButton(positiveButton, dialogClickListener)
						.setNegativeButton(negativeButton, dialogClickListener).show();
			}
		});
	}

	/**
	 * Shows play store popup
	 */
	protected void showUpdateAppPopUp(com.telnetec.obiwan.core.Error error){
		// only show popup if the error is not NULL
		if (error != null) {
			// Not cancelable, so the user must pick update, which opens the Play Store through
			// mPopupPlayStoreClickListener, or cancel.
			showPopup(error.getDescription(), mPopupPlayStoreClickListener, false, getString(R.string.popup_update_app_title), getString(R.string.popup_cancel));
		}
	}

	/**
	 * Disable this Home Up button depending on whether we are in "main screen" or not.
	 */
	protected void enableHomeButton(boolean enable){
		// All three flags follow enable, so the up arrow and home icon appear or disappear
		// together.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setHomeButtonEnabled(enable);
			actionBar.setDisplayHomeAsUpEnabled(enable);
			actionBar.setDisplayShowHomeEnabled(enable);
		}
	}

	/**
	 * Below API M nothing is requested or queued and no result callback follows. From M on only
	 * one request is in flight: while one is pending the permission is queued, otherwise it is
	 * sent alone under PERMISSION_REQUEST_CODE.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void requestOrionPermission(String permission) {
		// only needed if SDK Level is greater or equal to M
		if (PhoneUtil.isSDKVersionAtLeast(Build.VERSION_CODES.M)) {
			if (mIsRequestingPermission) {
				mRequestedPermissionsQueue.add(permission);
			}
			else {
				mIsRequestingPermission = true;
				String[] permissions = new String[]{permission};
				OBLog.d(TelneTecActivity.class, "Requesting user permission for: " + permission);
				requestPermissions(permissions, PERMISSION_REQUEST_CODE);
			}
		}
	}

	/**
	 * When nothing is pending the whole list goes out as one request, but queued entries are later
	 * sent one by one. Example: with a request pending, a list of two permissions adds two queue
	 * entries and later causes two separate dialogs. A null or empty list does nothing.
	 */
	public void requestOrionPermission(ArrayList<String> permissionsList) {
		// make sure permissions list is not null and with content
		if (permissionsList != null && !permissionsList.isEmpty()) {
			// only needed if SDK Level is greater or equal to M
			if (PhoneUtil.isSDKVersionAtLeast(Build.VERSION_CODES.M)) {
				if (mIsRequestingPermission) {
					// if permission request, add all permissions to queue
					for (String permission : permissionsList) {
						mRequestedPermissionsQueue.add(permission);
					}
				}
				else {
					// convert permission list to an array
					String permissions[] = permissionsList.toArray(new String[permissionsList.size()]);
					mIsRequestingPermission = true;
					OBLog.d(TelneTecActivity.class, "Requesting " + permissionsList.size() + " permissionsList");
					requestPermissions(permissions, PERMISSION_REQUEST_CODE);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		OBLog.i(TelneTecActivity.class, "got on Permission Result");

		// An empty result, which Android sends when a request is interrupted, records nothing. It
		// clears the pending flag and moves on to the next queued permission.
		if (permissions == null || permissions.length <= 0 || grantResults == null || grantResults.length <= 0) {
			if (requestCode == PERMISSION_REQUEST_CODE) {
				mIsRequestingPermission = false;
				if (mRequestedPermissionsQueue != null && mRequestedPermissionsQueue.peek() != null) {
					requestOrionPermission(mRequestedPermissionsQueue.poll());
				}
			}
			return;
		}
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				// grantResults runs parallel to permissions, so the same index pairs each name
				// with its result.
				int index = 0;
				for (String permission: permissions) {
					int result = grantResults[index];
					handlePermissionResult(permission, result);
					index++;
				}

				// request next permission if any
				mIsRequestingPermission = false;
				if (mRequestedPermissionsQueue != null && mRequestedPermissionsQueue.peek() != null) {
					requestOrionPermission(mRequestedPermissionsQueue.poll());
				}
				break;

			default:
				// Results for request codes issued elsewhere go to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

	}

	/**
	 * returns permission request result map
	 * @return: permission map
	 */
	public HashMap<String, Boolean> getPermissionResultMap() {
		// Null until the first permission result or battery-optimization outcome is recorded.
		return mPermissionResultMap;
	}

	/**
	 * function to handle permission result
	 * @param permission
	 * @param result
	 */
	public void handlePermissionResult(String permission, int result) {
		// A null permission name is neither recorded nor acted on.
		if (permission != null) {
			boolean permissionGranted = false;
			if (result == PackageManager.PERMISSION_GRANTED) {
				permissionGranted = true;
			}
			// add permission result to map
			if (mPermissionResultMap == null) {
				mPermissionResultMap = new HashMap<>();
			}
			mPermissionResultMap.put(permission, permissionGranted);
			OBLog.i(TelneTecActivity.class, "Permission: " + permission + " granted: " + permissionGranted);

			// Only these three permissions have side effects; any other is just recorded in the
			// map.
			switch (permission) {
				case Manifest.permission.ACCESS_FINE_LOCATION:
					if (permissionGranted) {
						// Location also turns on the app's location preference before the grant is
						// broadcast.
						LocationUtil.enableLocationPreference(this, true);
						Util.broadcastMessage(getApplicationContext(), "evt-permission-granted", permission);
					} else {
						Util.broadcastMessage(getApplicationContext(), "evt-permission-denied", permission);
					}
					break;
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					if (permissionGranted) {
						Util.broadcastMessage(getApplicationContext(), "evt-permission-granted", permission);
					} else {
						Util.broadcastMessage(getApplicationContext(), "evt-permission-denied", permission);
					}
					break;
				case Manifest.permission.READ_CONTACTS:
					if (permissionGranted) {
						// Grant schedules a one-shot contact-import job; denial cancels the job
						// under the same id, so both calls must use matching ids.
						OBJobScheduler.scheduleJobOneShot(getApplicationContext(), ImportContactsOneShotJobReceiver.class, 1003, 1500L);
					} else {
						OBJobScheduler.cancelScheduledJob(getApplicationContext(), ImportContactsOneShotJobReceiver.class, 1003);
					}
					break;
			}
		}
	}

	// not a permission request, asks the user to exclude the app from battery optimization
	public void requestDisableBatteryOptimization() {
		// Does nothing when the app is already exempt; otherwise the flag tells onResume to record
		// the outcome once the user returns.
		if (!PermissionsUtil.isIgnoringBatteryOptimizations(getApplicationContext())) {
			mIsRequestingIgnoreBatteryOptimizations = true;
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:com.telnetec.obiwan"));
			startActivity(intent);
		}
	}
}
