/*
 * Answers questions about the device and its radio, battery, network and SIM. Most of its methods
 * are static and read either Build fields or a system service obtained from the given Context.
 * Telephony enums are turned into lowercase or uppercase strings, and any value that is not mapped
 * becomes the literal text "null". The one instance method builds a user agent string from the
 * current PTT device type and the connected accessory, so it needs the two collaborators passed to
 * the constructor.
 */
package com.telnetec.obiwan.frameworks.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PhoneUtil
{
	/**
	 * Decides which accessory branch getCustomUserAgent takes.
	 */
	private final PttDeviceSwitcher pttDeviceSwitcher;
	/**
	 * Supplies the Bluetooth accessory whose model and versions go into the user agent when the
	 * VOYAGER branch is taken.
	 */
	private final AccessoryCoordinator accessoryCoordinator;

	public PhoneUtil(AccessoryCoordinator accessoryCoordinator, PttDeviceSwitcher pttDeviceSwitcher) {
		this.accessoryCoordinator = accessoryCoordinator;
		this.pttDeviceSwitcher = pttDeviceSwitcher;
	}

	/**
	 * Model strings checked against Build.MODEL with an exact, case-sensitive match;
	 * isGalmerioHwPtt checks only this list.
	 */
	static private final String[] supportedHwPttGalmerioDevices = new String[] {
		"GALMERIO-E6820",
		"E6820",
		"E6833",
   		"E6830",
		"E6820TM",
		"E6810",
		"GALMERIO-E6790",
		"E6790",
        "E6790TM"
	};

	/**
	 * Second vendor list; it counts only for supportsHwPtt.
	 */
	static private final String[] supportedHwPttSonimDevices = new String[] {
		"XP7700",
		"XP8800",
		"XP5500"
	};

	/**
	 * Builds a fresh list on each call by joining both model arrays, then tests Build.MODEL for an
	 * exact match against it.
	 */
	static public boolean supportsHwPtt()
	{
		List<String> pttDevices = new ArrayList<>(Arrays.asList(supportedHwPttGalmerioDevices));
		pttDevices.addAll(Arrays.asList(supportedHwPttSonimDevices));

		// TODO handle additional vendors as deemed necessary. (each may/may not have specific labels to the front face)
        return pttDevices.contains(Build.MODEL);
	}

	static public boolean isGalmerioHwPtt()
	{
		return Arrays.asList(supportedHwPttGalmerioDevices).contains(Build.MODEL);
	}

	/**
	 * If the model already starts with the manufacturer name, the model is used so the name isn't
	 * doubled; otherwise only the manufacturer is used. Example: manufacturer "GALMERIO" with model
	 * "GALMERIO-E6820" returns the capitalized model. The prefix test is case-sensitive.
	 */
	static public String getMake()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		// Make and model come from Build, so the result stays fixed for the life of the process.
		return model.startsWith(manufacturer)
			? DataUtil.capitalize(model)
			: DataUtil.capitalize(manufacturer);
	}
	
	static public String getModel()
	{
		String model = Build.MODEL;
		
		return DataUtil.capitalize(model);
	}

	static public String getBuildSerial()
	{
		return Build.SERIAL;
	}

	/**
	 * Returns false when there is no active network, and logs that case. Otherwise it returns the
	 * active network's own connected flag, so a network that is still connecting counts as not
	 * connected.
	 */
	static public boolean isConnected(Context act)
	{
		ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		
		boolean isConnected = true;
		
		if (active == null)
		{
			isConnected = false;
			OBLog.i(PhoneUtil.class, "No data connection available");
		}
		else
			isConnected = active.isConnected();
		
		return isConnected;
	}
	
	/**
	 * Passing a null receiver registers nothing; it only returns the last sticky battery
	 * broadcast. CHARGING and FULL both count as charging, so a full battery still on the charger
	 * returns true.
	 */
	public static boolean isCharging(Context ctx)
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);
		
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
								status == BatteryManager.BATTERY_STATUS_FULL;
		
		OBLog.i(Util.class, "Phone Charging: "+ isCharging);
		
		return isCharging;		
	}
	
	/**
	 * Wi-Fi wins when both networks are connected. The result is "wifi", "wwan", or null when
	 * neither is connected.
	 */
	public static String getCurrentConnection(Context ctx)
	{
		String connection = null;
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mWan = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(mWifi != null && mWifi.isConnected()){
			connection = "wifi";
		}else if(mWan != null && mWan.isConnected()){
			connection = "wwan";
		}
		
		return connection;
	}
	
	/**
	 * Reads the carrier name from the current network operator, not from the SIM, so it can differ
	 * from getSimOperatorName while roaming.
	 */
	public static String getCarrierName(Context ctx)
	{
		TelephonyManager manager =
		        (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		return carrierName;
	}
	
	/**
	 * Turns level/scale into a percentage using float division, and the int cast truncates. For
	 * example, level 45 of scale 100 gives 45, and level 1 of scale 3 gives 33.
	 */
	public static int getBatteryPercentage(Context ctx)
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		int batteryPct = (int)((float)level / (float)scale * 100);
		
		OBLog.i(Util.class, "Phone Battery value is: "+ batteryPct);
	
		return batteryPct;
	}
	
	/**
	 * Returns null when the battery is not charging or full. When it is, the result is "USB" or
	 * "AC" from EXTRA_PLUGGED, and any other plug type also leaves it null.
	 */
	public static String getChargingSource(Context ctx)
	{
		String chargingSource = null;
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);

		// Are we charging / charged?
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
		                     status == BatteryManager.BATTERY_STATUS_FULL;

		// How are we charging?
		if (isCharging)
		{
			// Both checks compare against the same plug value, which matches at most one constant,
			// so they never overwrite each other.
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			
			boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			
			if (usbCharge) chargingSource = "USB";
			
			boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			
			if (acCharge) chargingSource = "AC";
			
		}
		return chargingSource;	
	}
	
	/**
	 * @param supportedLevel See android constants Build.VERSION_CODES.X
	 * @return true if the phone's SDK version is at least the given level
	 */
	@Deprecated
	static public boolean isSDKVersionAtLeast(int supportedLevel)
	{
		// For example, on API 23 a call with Build.VERSION_CODES.M returns true and one with N
		// returns false.
		return getPhoneSDKVersion() >= supportedLevel;
	}
	
	/**
	 * @return the phone's SDK version
	 */
	@Deprecated
	static public int getPhoneSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public static boolean supportsBle(Context context) {
		// A null context gives false instead of an exception, and otherwise the answer comes from
		// the package manager's system feature list.
		return (context == null) ? false
				: context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public static String getCallState(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String callState = null;
		
        // Maps the three telephony call states to "ringing", "offhook" and "idle"; anything else
        // becomes the string "null", not a null reference.
        switch (manager.getCallState()) {
        case TelephonyManager.CALL_STATE_RINGING:
            callState = "ringing";
            break; 

        case TelephonyManager.CALL_STATE_OFFHOOK: 
            callState = "offhook"; 
            break; 

        case TelephonyManager.CALL_STATE_IDLE: 
            callState = "idle"; 
            break; 
        default: 
            callState = "null"; 
        }
        
		return callState;
	}
	
	public static String getDataActivity(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String dataActivity = null;
		
        // Covers the five data activity constants, and any unlisted value becomes the string
        // "null".
        switch (manager.getDataActivity()) {
        case TelephonyManager.DATA_ACTIVITY_IN:
        	dataActivity = "in";
            break; 

        case TelephonyManager.DATA_ACTIVITY_OUT: 
        	dataActivity = "out"; 
            break; 

        case TelephonyManager.DATA_ACTIVITY_INOUT: 
        	dataActivity = "inout"; 
            break;   
        case TelephonyManager.DATA_ACTIVITY_NONE: 
        	dataActivity = "none"; 
            break;              
        case TelephonyManager.DATA_ACTIVITY_DORMANT: 
        	dataActivity = "dormant"; 
            break;              
        default: 
        	dataActivity = "null"; 
        }
        
		return dataActivity;
	}
	
	public static String getDataState(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String dataState = null;
		
        // Maps the four data connection states, and any unlisted value becomes the string "null".
        switch (manager.getDataState()) {
        case TelephonyManager.DATA_CONNECTED:
        	dataState = "connected";
            break; 
        case TelephonyManager.DATA_CONNECTING:
        	dataState = "connecting";
            break; 

        case TelephonyManager.DATA_DISCONNECTED: 
        	dataState = "disconnected"; 
            break; 

        case TelephonyManager.DATA_SUSPENDED: 
        	dataState = "suspended"; 
            break;   
        default: 
        	dataState = "null"; 
        }
		return dataState;
	}
	
	public static String getNetworkType(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String networkType = null;
		
        // Each known radio technology maps to its short name, and NETWORK_TYPE_UNKNOWN maps to
        // "UNKNOWN". A constant not in this list, for example one added in a later platform level,
        // falls to the "null" string. StatsUtil stores this value both as the connection and as
        // the network type.
        switch (manager.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        	networkType = "GPRS";
            break; 
        case TelephonyManager.NETWORK_TYPE_EDGE:
        	networkType = "EDGE";
            break; 

        case TelephonyManager.NETWORK_TYPE_UMTS: 
        	networkType = "UMTS"; 
            break; 

        case TelephonyManager.NETWORK_TYPE_CDMA: 
        	networkType = "CDMA"; 
            break;   
        case TelephonyManager.NETWORK_TYPE_EVDO_0: 
        	networkType = "EVDO_0"; 
            break;              
        case TelephonyManager.NETWORK_TYPE_EVDO_A: 
        	networkType = "EVDO_A"; 
            break;  
        case TelephonyManager.NETWORK_TYPE_1xRTT: 
        	networkType = "1xRTT"; 
            break; 
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        	networkType = "HSDPA";
            break; 
        case TelephonyManager.NETWORK_TYPE_HSUPA: 
        	networkType = "HSUPA"; 
            break; 
        case TelephonyManager.NETWORK_TYPE_HSPA: 
        	networkType = "HSPA"; 
            break;   
        case TelephonyManager.NETWORK_TYPE_IDEN:
        	networkType = "IDEN"; 
            break;              
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        	networkType = "EVDO_B"; 
            break;  
        case TelephonyManager.NETWORK_TYPE_LTE:
        	networkType = "LTE"; 
            break;    
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            	networkType = "EHRPD"; 
                break;    
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        	networkType = "HSPAP"; 
            break;      
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        	networkType = "UNKNOWN"; 
            break;              
        default: 
        	networkType = "null"; 
        }
        
		return networkType;
	}
	
	public static String getPhoneType(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneType = null;
		
        // SIP and NONE are separate cases, so only values outside these four become "null".
        switch (manager.getPhoneType()) {
        case TelephonyManager.PHONE_TYPE_CDMA:
        	phoneType = "CDMA";
            break; 
        case TelephonyManager.PHONE_TYPE_GSM:
        	phoneType = "GSM";
            break; 
        case TelephonyManager.PHONE_TYPE_NONE: 
        	phoneType = "NONE"; 
            break; 
        case TelephonyManager.PHONE_TYPE_SIP:
        	phoneType = "SIP";
            break; 
        default: 
        	phoneType = "null"; 
        }
		return phoneType;
	}
	
	public static String getNetworkCountryISO(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String networkCountryISO = null;
        // Returned as the telephony service provides it, with no mapping.
        networkCountryISO = manager.getNetworkCountryIso();
		return networkCountryISO;
	}
	
	public static String getNetworkOperator(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = null;
		networkOperator = manager.getNetworkOperator();
		return networkOperator;
	}
	
	public static String getNetworkOperatorName(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperatorName = null;
		networkOperatorName = manager.getNetworkOperatorName();
		return networkOperatorName;
	}	
	
	public static String getSimCountryISO(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountryISO = null;
		simCountryISO = manager.getSimCountryIso();
		return simCountryISO;
	}

	public static String getSimOperator(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = null;
		simOperator = manager.getSimOperator();
		return simOperator;
	}
	
	public static String getSimOperatorName(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperatorName = null;
		simOperatorName = manager.getSimOperatorName();
		return simOperatorName;
	}
	
	public static String getSimState(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String simState = null;
		
        // NETWORK_LOCKED is reported as "locked", and states not listed here, such as newer SIM
        // states, become "null".
        switch (manager.getSimState()) {
        case TelephonyManager.SIM_STATE_READY:
        	simState = "ready";
            break; 
        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
        	simState = "pin-required";
            break; 
        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
        	simState = "puk-required";
            break; 
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
        	simState = "locked";
            break; 
        case TelephonyManager.SIM_STATE_ABSENT:
        	simState = "absent";
            break; 
        case TelephonyManager.SIM_STATE_UNKNOWN:
        	simState = "unknown";
            break; 

        default: 
        	simState = "null"; 
        }
        
		return simState;
	}

	public static Boolean getNetworkRoaming(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		Boolean networkRoaming = null;
		// The primitive result is boxed, so this method never actually returns null.
		networkRoaming = manager.isNetworkRoaming();
		return networkRoaming;
	}

    public static Integer getWifiSignalStrength(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // calculateSignalLevel maps the RSSI onto levels 0 to 31, so 31 is the strongest bucket.
        int numberOfLevels = 32;
        int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        return level;
    }

	/**
	 * Generates the custom user agent, including app, phone and PTT accessory details.
	 *
	 * @return the user agent string
	 */
	public String getCustomUserAgent() {
		String hardwareVersion = "";
		String firmwareVersion = "";
		String btDeviceString = "";
		String append = "()";

		// Each device type sets the bracketed tail of the agent. Only VOYAGER reads live accessory
		// data, and when no accessory is connected it keeps the "()" default.
		switch (pttDeviceSwitcher.getCurrentPttDeviceType()) {
			case VOYAGER:
				BluetoothAccessory myBtAccessory = accessoryCoordinator.getCurrentBluetoothAccessory();
				if (myBtAccessory != null) {

					// A null field becomes an empty string, so a missing value leaves an empty
					// slot instead of the word "null".
					hardwareVersion = (myBtAccessory.getHardwareVersion() == null ? "" : myBtAccessory.getHardwareVersion());
					firmwareVersion = (myBtAccessory.getFirmwareVersion() == null ? "" : myBtAccessory.getFirmwareVersion());
					btDeviceString = (myBtAccessory.getHardwareModelName() == null ? "" : myBtAccessory.getHardwareModelName());

					// For example, a model "M1" with hardware "1.0" and firmware "2.3" gives "(M1;
					// 1.0; 2.3)". Locale.US keeps the formatting independent of the device locale.
					append = String.format(Locale.US, "(%s; %s; %s)", btDeviceString, hardwareVersion, firmwareVersion);
				}
				break;

			case HWPTT:
				append = "(ProgramButton; 0.0.0; 0.0.0)";
				break;

			case APPTALK:
				append = "(Soft; 0.0.0; 0.0.0)";
				break;

			default:
				// Any PTT device type added later must get its own case here, or building the user
				// agent throws.
				throw new RuntimeException("Unhandled PTT device type: " + pttDeviceSwitcher.getCurrentPttDeviceType());
		}

		// App version, make, model and Android release fill the fixed prefix, and the accessory
		// tail from the switch is appended right after the closing parenthesis.
		return String.format(Locale.US, "Orion/%s(%s %s; Android %s)%s",
				Util.getAppVersionName(),
				getMake(),
				getModel(),
				Build.VERSION.RELEASE,
				append);
	}

	/**
	 * Convert dp values to pixel size
	 *
	 * @param res Resource object for using for calculations
	 * @param dp The dp value to convert
	 * @return dp converted value to pixels.
	 */
	public static int dp2px(Resources res, int dp)
	{
		// Scales by the display density, then truncates. For example, 16 dp at density 2.0 gives
		// 32 px, and 10 dp at density 1.5 gives 15 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp,
				res.getDisplayMetrics());
	}

    public static String getPhoneFingerprint(Context context) {
        String result = null;
        if (context != null) {
            String FieldRegEx = "/";
            // Brand, manufacturer, release, build ID and model are joined with "/" and then
            // lowercased. The context only gates the result: null in gives null out.
            result = Build.BRAND + FieldRegEx +
                    Build.MANUFACTURER + FieldRegEx +
                    Build.VERSION.RELEASE + FieldRegEx +
                    Build.ID + FieldRegEx +
                    Build.MODEL;
            result = result.toLowerCase();
        }

        return result;
    }

    public static String getPhoneFingerprintHash(Context context) {
        String result = null;
        String fingerprintText = getPhoneFingerprint(context);

        if (fingerprintText != null) {
            // Hashes the lowercased fingerprint with SHA-256, so the same device and build always
            // give the same hash, and a null context gives null.
            result = HashUtil.computeSHA256Sum(fingerprintText);
        }
        return result;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // A device with no Bluetooth adapter reports false instead of throwing.
        return (adapter != null) && adapter.isEnabled();
    }
}
