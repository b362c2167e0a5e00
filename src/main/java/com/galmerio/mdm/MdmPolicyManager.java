/*
 * Forwards device-management policy requests from an app process to a system Binder service
 * registered under the name "mdm_policy". Every instance method except getLibraryVersion gets the
 * cached proxy through getMdmPolicyManager and passes its arguments through, most of them adding
 * UserHandle.myUserId(). When the call throws RemoteException, the method logs a warning and
 * returns a fixed fallback of false, 0, -1, null or 400, depending on the method. The int
 * constants are flag values that can be ORed into the int masks these methods send and receive,
 * and three static helpers decode an alert mask. List setters first send a clear and then send one
 * entry per call. The only instance state is the lazily cached proxy.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

public class MdmPolicyManager {

    private static final String TAG = "MdmPolicyManager";

    /**
     * True on any build whose Build.TYPE is not "user", such as "userdebug" or "eng", so the
     * verbose entry traces appear only there. The value is fixed once, when the class loads.
     */
    static private final boolean DEBUG = !Build.TYPE.equals("user");

    /**
     * Always holds the same value as DEBUG, so gating a trace on either one has the same effect.
     */
    private static final boolean LOCAL_LOGV = DEBUG;

    /**
     * Null until the first getMdmPolicyManager call, then reused by every method. No lock guards
     * it.
     */
    private IMdmPolicyManager mIMdmPolicyManager;

    /**
     * Values for the rcvSecurity and sndSecurity arguments of the POP3 and IMAP setters. Apart
     * from 0, each is a distinct single bit: 1, 2, 4 and 8.
     */
    public static final int USE_NON_SECURITY = 0;
    public static final int USE_SSL_ONLY = 1;        // SSL
    public static final int USE_SSL_TRUST_ALL = 2;   // SSL Trust all
    public static final int USE_TLS_ONLY = 4;        // TLS
    public static final int USE_TLS_TRUST_ALL = 8;   // TLS Trust all

    public static final String ACCOUNT_EXCHANGE = "com.android.exchange";
    public static final String ACCOUNT_EMAIL = "jp.galmerio.email";

    /**
     * Each Wi-Fi flag is a distinct bit, so any subset fits in one int. For example,
     * WIFI_DISABLE_OPEN | WIFI_DISABLE_TETHER gives 2 | 8 = 10, and a single flag is tested with
     * (mask & flag) != 0.
     */
    public static final int WIFI_DISABLE_OPEN = 2;
    public static final int WIFI_DISABLE_ALL = 1;
    public static final int WIFI_DISABLE_SETUP = 4;
    public static final int WIFI_DISABLE_TETHER = 8;

    /**
     * The Bluetooth flags use bits 1 through 32 with no overlap, so all six together give 63.
     */
    public static final int BLUETOOTH_DISABLE_ALL =1;
    public static final int BLUETOOTH_DISABLE_TETHER = 2;
    public static final int BLUETOOTH_HFP_ONLY = 4;
    public static final int BLUETOOTH_AUDIO_ONLY = 8;
    public static final int BLUETOOTH_DISABLE_DISCOVERY = 16;
    public static final int BLUETOOTH_DATA_ONLY = 32;

    /**
     * Some values repeat within this block: 2 and 32 each appear twice. A flag here is therefore
     * meaningful only together with the mask it is sent in.
     */
    public static final int CAMERA_KEY_DISABLE = 128;
    public static final int VOLUME_UP_KEY_DISABLE = 16;
    public static final int VOLUME_DOWN_KEY_DISABLE = 32;
    public static final int HOME_KEY_DISABLE = 1;
    public static final int BACK_KEY_DISABLE = 2;
    public static final int RECENT_KEY_DISABLE = 4;
    public static final int LONG_HOME_PREESS_DISABLE = 64;
    public static final int DEFAULT_LAUNCHER_DISABLE = 8;
    public static final int DEFAULT_BROWSERS_DISABLE = 2;
    public static final int DEFAULT_CAMERA_APP_DISABLE = 32;

    /**
     * The SDCARD and INTERNAL names both use 1 and 2, so an SD card value and an internal-storage
     * value must travel as separate ints. SDCARD_DISABLE_PORTABLE adds bit 4 to the SD card set.
     */
    public static final int SDCARD_DISABLE = 1;
    public static final int SDCARD_ENFORCE_ENCRYPTION = 2;
    public static final int INTERNAL_ENFORCE_ENCRYPTION = 1;
    public static final int INTERNAL_ENFORCE_ENCRYPTION_FULL = 2;
    public static final int SDCARD_DISABLE_PORTABLE = 4;

    /**
     * The REQUIRE flags use bits 1 and 2 and the DISABLE flags use bits 4 through 32, so one int
     * could hold both kinds without collision.
     */
    public static final int LOCATION_REQUIRE_NETWORK = 1;
    public static final int LOCATION_REQUIRE_GPS = 2;
    public static final int LOCATION_DISABLE_NETWORK = 4;
    public static final int LOCATION_DISABLE_GPS = 8;
    public static final int LOCATION_DISABLE_PASSIVE = 16;
    public static final int LOCATION_DISABLE_SETUP = 32;

    public static final int EXCHANGED_KEY_EVENT_ENABLE = 2;
    public static final int DEVEDLOPER_OPTION_ENABLE = 1;
    public static final int GOOGLE_BACKUP_DISABLE = 1;

    public static final int VPN_DISABLE = 0x0001;

    /**
     * The cellular flags use bits 0x1, 0x2 and 0x8; bit 0x4 has no name in this group.
     */
    public static final int CELL_ROAM_VOICE = 0x0001;
    public static final int CELL_ROAM_DATA = 0x0002;

    public static final int CELL_DATA_DISABLE = 0x0008;

    /**
     * The USB flags fill the low four bits, so all four together give 0x000F.
     */
    public static final int USB_DISABLE_TETHER = 0x0001;
    public static final int USB_DISABLE_DEBUG = 0x0002;
    public static final int USB_DISABLE_MASS_STORAGE = 0x0004;
    public static final int USB_DISABLE_MEDIA_PLAYER = 0x0008;

    /**
     * Values in the hex blocks below are reused across names; for instance, 0x0004 appears three
     * times. Each flag has to be read against its own mask, not combined into one shared int.
     */
    public static final int MICROPHONE_DISABLE = 0x0001;
    public static final int CLIPBOARD_DISABLE = 0x0004;
    public static final int VOICE_DIALER_DISABLE = 0x0004;

    public static final int HOTSPOT_TETHER_DISABLE = 0x0002;
    public static final int OTA_UPDATES_DISABLE = 0x0010;

    public static final int ALL_VIBRATE_DISABLE = 0x2000;
    public static final int TIME_DATE_DISABLE = 0x0080;
    public static final int NOTIFICATION_PANEL_DISABLE = 0x0200;
    public static final int KEYGUARD_SECURITY_DISABLE = 0x1000;
    public static final int PROGRAMMABLE_KEY_DISABLE = 0x0100;
    public static final int EXTERNAL_SPEAKER_KEY_DISABLE = 0x0200;
    public static final int ALL_SYSTEM_DIALOG_DISABLE = 0x0800;
    public static final int BATTERY_EXCHANGE_DIALOG_DISABLE = 0x0400;
    public static final int SIMCARD_LOCK_DISABLE = 0x0040;

    /**
     * A mask with no alert bits. All three getAlertState helpers return MDM_GET_ALERT_STATE_NONE
     * for it.
     */
    public static final int ALERT_NO_RESTRICTION = 0x0000;

    /**
     * The alert disable bits are 0x1, 0x2 and 0x4. The matching enable bits are those values
     * shifted left by 16 (0x10000, 0x20000, 0x40000), so one mask can carry both kinds. Their
     * declarations below are interleaved with unrelated flags.
     */
    public static final int ALERT_DISABLE_AMBER = 0x0001;
    public static final int EMERGENCY_ALERT_APPLICATION_DISABLE = 0x0010;

    public static final int ALERT_DISABLE_SEVERE = 0x0002;
    public static final int FACTORY_RESET_DISABLE = 0x0020;

    public static final int ALERT_DISABLE_EXTREME = 0x0004;
    public static final int EMERGENCY_ALERT_DISABLE = 0x0100;

    public static final int ALERT_ENABLE_AMBER = 0x10000;
    public static final int NFC_DISABLE = 0x0008;
    public static final int ALERT_ENABLE_SEVERE = 0x20000;
    public static final int MESSAGING_DISABLE = 0x0004;
    public static final int ALERT_ENABLE_EXTREME = 0x40000;
    public static final int QUICK_SETTINGS_DISABLE = 0x8000;
    public static final int SAFEMODE_DISABLE = 0x4000;

    /**
     * getMdmSetLauncherStatus returns 0 when the service call fails, which is the same value as
     * NOT_ACTIVE.
     */
    public static final int NOT_ACTIVE = 0;

    public static final int MDM_LAUNCHER_SET = 1;

    /**
     * No alert restriction
     */
    public static final int MDM_GET_ALERT_STATE_NONE = 0;

    /**
     * Alert Disable
     */
    public static final int MDM_GET_ALERT_STATE_DISABLE = 1;

    /**
     * Alert Enable
     */
    public static final int MDM_GET_ALERT_STATE_ENABLE = 2;

    /**
     * getDeviceLogEnable falls back to MDM_SETLOG_NONE when the service cannot be reached.
     */
    public static final int MDM_SETLOG_NONE = 0;
    public static final int MDM_SETLOG_LOGCAT = 1;
    public static final int MDM_SETLOG_QXDM = 2;
    /**
     * Intent action strings published as constants. No method in this class sends them or
     * registers for them.
     */
    public static final String ACTION_GALMERIO_KEYCODE="com.galmerio.intent.action.EXCHANGED_KEY_CODE";

    public static final int MDM_HOMESCREEN_ROTATION_ENABLE =1;
    /**
     * Two response codes of opposite sign, 1 and -1, so neither one equals 0.
     */
    public static final int MDM_INSTALL_ALLOW = 1;
    public static final int MDM_INSTALL_REJECT = -1;
    public static final String ACTION_PACKAGE_NEEDS_VERIFICATION = "com.galmerio.action.PACKAGE_NEEDS_VERIFICATION";

    /**
     * The version compiled into this client. getLibraryVersion returns it without any IPC, while
     * getVersion asks the service for its own number.
     */
    private final int MDM_API_VERSION = 14;

    /**
     * Does nothing, so creating an instance never contacts the service and cannot fail when the
     * service is absent.
     */
    public MdmPolicyManager() {
    }

    private IMdmPolicyManager getMdmPolicyManager() {
        if (mIMdmPolicyManager == null) {
            // ServiceManager.getService looks up the named system binder, and asInterface wraps it
            // in the proxy type. If the binder is null, asInterface returns null, the field stays
            // null, and the lookup runs again on the next call.
            IBinder b = ServiceManager.getService("mdm_policy");
            mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(b);
        }
	return mIMdmPolicyManager;
    }

    /**
     * Passes admin, id and response through unchanged, together with the caller's user id. The
     * false returned on RemoteException cannot be told apart from a false result sent by the
     * service.
     */
    public boolean allowInstallation(ComponentName admin, int id, int response) {
        if (LOCAL_LOGV) Log.v(TAG, "allowInstallation");
        try {
            return getMdmPolicyManager().allowInstallation(admin, id, response,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Makes one query per call under the caller's user id. A failed call yields false, the same as
     * a false answer from the service.
     */
    public boolean getApplicationEnabledSetting(ComponentName admin, String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "getApplicationEnabledSetting");
        try {
            return getMdmPolicyManager().getApplicationEnabledSetting(admin, packageName,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns the service's int mask unchanged. For example, 17 = 1 | 16 would carry
     * BLUETOOTH_DISABLE_ALL and BLUETOOTH_DISABLE_DISCOVERY. The 0 fallback reads as no flags set.
     */
    public int getBluetoothRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getBluetoothRestricted");
        try {
            return getMdmPolicyManager().getBluetoothRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Follows the same pattern as the other int getters: one IPC tagged with the caller's user id,
     * and 0 if the call throws.
     */
    public int getCaptureRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getCaptureRestricted");
        try {
            return getMdmPolicyManager().getCaptureRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * A bit test such as (mask & CELL_ROAM_DATA) != 0 is false on the 0 fallback, so a lost
     * connection looks like an empty mask.
     */
    public int getCellularRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getCellularRestricted");
        try {
            return getMdmPolicyManager().getCellularRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Failure returns 0 here, unlike getAlertNotifications, which returns -1.
     */
    public int getFeatureRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getFeatureRestricted");
        try {
            return getMdmPolicyManager().getFeatureRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Reads a single int. The 0 fallback means no REQUIRE bit appears set.
     */
    public int getLocationRequired(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getLocationRequired");
        try {
            return getMdmPolicyManager().getLocationRequired(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Reads its own int, separate from getLocationRequired. The two values come from two separate
     * IPC calls.
     */
    public int getLocationRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getLocationRestricted");
        try {
            return getMdmPolicyManager().getLocationRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns 0 on failure, so all four USB bits read as clear.
     */
    public int getMdmUsbRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getMdmUsbRestricted");
        try {
            return getMdmPolicyManager().getMdmUsbRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Same shape as getBluetoothRestricted: the mask is passed back untouched, with 0 on
     * RemoteException.
     */
    public int getMdmWifiRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getMdmWifiRestricted");
        try {
            return getMdmPolicyManager().getMdmWifiRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Forwards the admin and the user id only; the method itself computes nothing.
     */
    public int getNativeAppRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getNativeAppRestricted");
        try {
            return getMdmPolicyManager().getNativeAppRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * One IPC call, with the 0 fallback on failure.
     */
    public int getNetworkFunctions(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getNetworkFunction");
        try {
            return getMdmPolicyManager().getNetworkFunctions(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Returns the SD card int, with 0 on failure, so SDCARD_DISABLE (bit 1) reads as clear.
     */
    public int getSdcardRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getSdcardRestricted");
        try {
            return getMdmPolicyManager().getSdcardRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * A failed call returns false, the same as a false setting sent by the service.
     */
    public boolean getUnknownSourceEnabledSetting(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getUnknownSourceEnabledSetting");
        try {
            return getMdmPolicyManager().getUnknownSourceEnabledSetting(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

     /**
      * Returns 0 on failure, a value with neither encryption bit set.
      */
     public int getStorageEncryption(ComponentName admin) {
         if (LOCAL_LOGV) Log.v(TAG, "getStorageEncryption");
         try {
             return getMdmPolicyManager().getStorageEncryption(admin,UserHandle.myUserId());
         } catch (RemoteException e) {
             Log.w(TAG, "Failed talking with mdm policy service", e);
             return 0;
        }
    }

    /**
     * Returns the key mask as given. Because some key constants share values, the caller must know
     * which names apply to this mask.
     */
    public int getMdmKeyRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getMdmKeyRestricted");
        try {
            return getMdmPolicyManager().getMdmKeyRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Reads the force-enable int under the caller's user id, with 0 on failure.
     */
    public int getFeatureForceEnable(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getFeatureForceEnable");
        try {
            return getMdmPolicyManager().getFeatureForceEnable(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * Same int-getter pattern, with 0 on RemoteException.
     */
    public int getPhoneCallRestricted(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getPhoneCallRestricted");
        try {
            return getMdmPolicyManager().getPhoneCallRestricted(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    /**
     * The observer travels with the request to the service. The boolean returned here is only the
     * synchronous answer of the IPC call, or false if it throws.
     */
    public boolean installPackage(ComponentName admin,
							   Uri packageUri,
							   PackageInstallObserver observer,
							   int installOption ,
							   String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "installPackage");
        try {
            return getMdmPolicyManager().installPackage(admin, packageUri, observer, installOption, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Maps onto the service's hasUnremovablePackage query. It returns false both on a false answer
     * and on a failed call.
     */
    public boolean isUnremovablePackage(ComponentName admin, String packageName) {
	if (LOCAL_LOGV) Log.v(TAG, "isUnremovablePackage");
        try {
            return getMdmPolicyManager().hasUnremovablePackage(admin, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Asks the service about one incoming number per call, using the list stored by
     * setAllowedIncomingPhoneNumbers under the same admin and user id.
     */
    public boolean isAllowedIncomingPhoneNumber(ComponentName admin, String phoneNumber) {
        if (LOCAL_LOGV) Log.v(TAG, "isAllowedIncomingPhoneNumber");
        try {
            return getMdmPolicyManager().hasAllowedIncomingNumber(admin, phoneNumber, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Works like the incoming check but against the outgoing list. A failed call returns false.
     */
    public boolean isAllowedOutgoingPhoneNumber(ComponentName admin, String phoneNumber) {
        if (LOCAL_LOGV) Log.v(TAG, "isAllowedOutgoingPhoneNumber");
        try {
            return getMdmPolicyManager().hasAllowedOutgoingNumber(admin, phoneNumber, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the package name and the boolean flag as given, with no check on the package name
     * here.
     */
    public boolean setApplicationEnabledSetting(ComponentName admin, String packageName, boolean flag) {
	if (LOCAL_LOGV) Log.v(TAG, "setApplicationEnabledSetting");
        try {
            return getMdmPolicyManager().setApplicationEnabledSetting(admin, packageName, flag, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * The int is forwarded unchanged with no range check, so any value, including undefined bits,
     * reaches the service.
     */
    public boolean setBluetoothRestricted(ComponentName admin, int btStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setBluetoothRestricted");
        try {
            return getMdmPolicyManager().setBluetoothRestricted(admin, btStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Passes the capture mask through and returns the service's boolean, or false on failure.
     */
    public boolean setCaptureRestricted(ComponentName admin, int captureStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setCaptureRestricted");
        try {
            return getMdmPolicyManager().setCaptureRestricted(admin, captureStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Forwards the cellular mask. A combination such as CELL_ROAM_VOICE | CELL_DATA_DISABLE =
     * 0x0009 goes as one int.
     */
    public boolean setCellularRestricted(ComponentName admin, int cellularStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setCellularRestricted");
        try {
            return getMdmPolicyManager().setCellularRestricted(admin, cellularStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Passes the feature int through unchanged.
     */
    public boolean setFeatureRestricted(ComponentName admin, int featureStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setFeatureRestricted");
        try {
            return getMdmPolicyManager().setFeatureRestricted(admin, featureStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the REQUIRE mask. For example, LOCATION_REQUIRE_NETWORK | LOCATION_REQUIRE_GPS = 3.
     */
    public boolean setLocationRequired(ComponentName admin, int locationStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setLocationRequired");
        try {
            return getMdmPolicyManager().setLocationRequired(admin, locationStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the DISABLE mask. For example, LOCATION_DISABLE_GPS | LOCATION_DISABLE_PASSIVE = 24.
     */
    public boolean setLocationRestricted(ComponentName admin, int locationStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setLocationRestricted");
        try {
            return getMdmPolicyManager().setLocationRestricted(admin, locationStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Forwards the USB mask. All four flags together give 0x000F = 15.
     */
    public boolean setMdmUsbRestricted(ComponentName admin, int usbStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setMdmUsbRestricted");
        try {
            return getMdmPolicyManager().setMdmUsbRestricted(admin, usbStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Forwards the Wi-Fi mask. WIFI_DISABLE_ALL | WIFI_DISABLE_SETUP = 5, for example.
     */
    public boolean setMdmWifiRestricted(ComponentName admin, int wifiStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setMdmWifiRestricted");
        try {
            return getMdmPolicyManager().setMdmWifiRestricted(admin, wifiStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * One IPC call carrying the int as given.
     */
    public boolean setNativeAppRestricted(ComponentName admin, int nativeApp) {
        if (LOCAL_LOGV) Log.v(TAG, "setNativeAppRestricted");
        try {
            return getMdmPolicyManager().setNativeAppRestricted(admin, nativeApp, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the network-function int through with the caller's user id.
     */
    public boolean setNetworkFunctions(ComponentName admin, int networkFunction) {
        if (LOCAL_LOGV) Log.v(TAG, "setNetworkFunction");
        try {
            return getMdmPolicyManager().setNetworkFunctions(admin, networkFunction, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the SD card int. SDCARD_DISABLE | SDCARD_DISABLE_PORTABLE = 5.
     */
    public boolean setSdcardRestricted(ComponentName admin, int sdcardStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setSdcardRestricted");
        try {
            return getMdmPolicyManager().setSdcardRestricted(admin, sdcardStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setUnremovablePackages(ComponentName admin, List<String> packages) {
	if (LOCAL_LOGV) Log.v(TAG, "setUnremovablePackage");
        try {
            // The clear is sent before any add, so the adds start from whatever state the clear
            // leaves. If an add throws, the entries already sent stay sent and the method returns
            // false.
            getMdmPolicyManager().clearUnremovablePackages(admin,UserHandle.myUserId());
            // packages must not be null, because size() runs after the clear has already gone out.
            // An empty list sends only the clear and returns true, and three names cost four IPC
            // calls.
            int N = packages.size();
            for (int i = 0; i < N; i++) {
                String packageName = packages.get(i);
                getMdmPolicyManager().setUnremovablePackages(admin, packageName, UserHandle.myUserId());
            }
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setAllowedIncomingPhoneNumbers(ComponentName admin, List<String> phoneNumbers) {
        if (LOCAL_LOGV) Log.v(TAG, "setAllowedIncomingPhoneNumbers");
        try {
            // The clear precedes the adds, and each number is one IPC call. A failure midway
            // leaves the earlier numbers applied and returns false.
            getMdmPolicyManager().clearAllowedIncomingNumber(admin,UserHandle.myUserId());
            // phoneNumbers must be non-null. An empty list results in just the clear and a true
            // return.
            int N = phoneNumbers.size();
            for (int i = 0; i < N; i++) {
                String phoneNumber = phoneNumbers.get(i);
                getMdmPolicyManager().setAllowedIncomingNumber(admin, phoneNumber, UserHandle.myUserId());
            }
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setAllowedOutgoingPhoneNumbers(ComponentName admin, List<String> phoneNumbers) {
        if (LOCAL_LOGV) Log.v(TAG, "setAllowedOutgoingPhoneNumbers");
        try {
            // Uses the same clear-then-add sequence as the incoming list, against the outgoing
            // list on the service.
            getMdmPolicyManager().clearAllowedOutgoingNumber(admin,UserHandle.myUserId());
            // Requires a non-null list. N entries cost N + 1 calls.
            int N = phoneNumbers.size();
            for (int i = 0; i < N; i++) {
                String phoneNumber = phoneNumbers.get(i);
                getMdmPolicyManager().setAllowedOutgoingNumber(admin, phoneNumber, UserHandle.myUserId());
            }
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Sends the boolean as given, and returns false on RemoteException.
     */
    public boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean flag) {
	if (LOCAL_LOGV) Log.v(TAG, "setUnknownSourceEnabledSetting");
        try {
            return getMdmPolicyManager().setUnknownSourceEnabledSetting(admin, flag, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Forwards one int. INTERNAL_ENFORCE_ENCRYPTION and SDCARD_ENFORCE_ENCRYPTION reuse small
     * values, so the meaning depends on which storage the service reads them for.
     */
    public boolean setStorageEncryption(ComponentName admin, int encryptionStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setStorageEncryption");
        try {
            return getMdmPolicyManager().setStorageEncryption(admin, encryptionStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Passes the int through. Duplicate values among the key constants mean ORing, say,
     * BACK_KEY_DISABLE and DEFAULT_BROWSERS_DISABLE gives just 2.
     */
    public boolean setMdmKeyRestricted(ComponentName admin, int moduleStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setMdmKeyRestricted");
        try {
            return getMdmPolicyManager().setMdmKeyRestricted(admin, moduleStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Forwards the force-enable int as given.
     */
    public boolean setFeatureForceEnable(ComponentName admin, int moduleStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setFeatureForceEnable");
        try {
            return getMdmPolicyManager().setFeatureForceEnable(admin, moduleStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Forwards the phone-call int with the caller's user id.
     */
    public boolean setPhoneCallRestricted(ComponentName admin, int phoneCallStatus) {
        if (LOCAL_LOGV) Log.v(TAG, "setPhoneCallRestricted");
        try {
            return getMdmPolicyManager().setPhoneCallRestricted(admin, phoneCallStatus, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Targets one package name per call. A false return covers both a false answer and a failed
     * call.
     */
    public boolean stopProcessByPackage(ComponentName admin, String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "stopProcessByPackage");
        try {
            return getMdmPolicyManager().stopProcessByPackage(admin, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * deleteFlags is a plain boolean here. It is sent with the observer and the package name as
     * one request.
     */
    public boolean uninstallPackage(ComponentName admin, String packageName, PackageDeleteObserver observer, boolean deleteFlags) {
	if (LOCAL_LOGV) Log.v(TAG, "uninstallPackage");
        try {
            return getMdmPolicyManager().uninstallPackage(admin, packageName, observer, deleteFlags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return  false;
        }
    }

    /**
     * The VpnProfile object is sent across Binder with the request, and the result is the
     * service's boolean.
     */
    public boolean createVpnProfile(ComponentName admin, VpnProfile vpn) {
        if (DEBUG) Log.v(TAG, "createVpnProfile");
        try {
            return getMdmPolicyManager().createVpnProfile(admin, vpn, UserHandle.myUserId());
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
              return false;
        }
    }

    /**
     * Identifies the profile by name, the same strings getVpnNames returns.
     */
    public boolean removeVpnProfile(ComponentName admin, String name) {
        if (DEBUG) Log.v(TAG, "removeVpnProfile");
        try {
            return getMdmPolicyManager().removeVpnProfile(admin, name, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Returns null on failure rather than an empty list, so callers must null-check before
     * iterating.
     */
    public List<String> getVpnNames(ComponentName admin) {
        if (DEBUG) Log.v(TAG, "getVpnNames");
        try {
             return getMdmPolicyManager().getVpnNames(admin, UserHandle.myUserId());
        } catch (RemoteException e) {
           Log.w(TAG, "Failed talking with mdm policy service", e);
           return null;
        }
    }

    /**
     * Unlike most calls here, this one carries no user id. isForced goes to the service unchanged.
     */
    public boolean doFactoryDataReset(ComponentName admin, boolean isForced) {
        if (DEBUG) Log.v(TAG, "doFactoryDataReset");
        try {
            return getMdmPolicyManager().doFactoryDataReset(admin, isForced);
        } catch (RemoteException e) {
           Log.w(TAG, "Failed talking with mdm policy service", e);
           return false;
        }
    }

    /**
     *  @param admin component name
     *  @param emailaddr email address
     *  @param userName user name
     *  @param account account
     *  @param password password
     *  @param rcvServer server name
     *  @param rcvPort receive port number
     *  @param rcvSecurity receive security {USE_NON_SECURITY | USE_SSL_ONLY |
     * USE_SSL_TRUST_ALL | USE_TLS_ONLY | USE_TLS_TRUST_ALL }
     * @param sndServer send server
     * @param sndPort send port number
     * @param sndSecurity send security {USE_NON_SECURITY | USE_SSL_ONLY |
     *  USE_SSL_TRUST_ALL | USE_TLS_ONLY | USE_TLS_TRUST_ALL }
     * @return the service result, or 400 (Bad Request) if the service call fails
     */
    public int setMailAccountForPOP3(ComponentName admin, String emailaddr, String userName,
            String account, String password, String rcvServer, String rcvPort,
            int rcvSecurity, String sndServer, String sndPort, int sndSecurity) {

        // The mail setters carry no user id argument, and the POP3 and IMAP calls share one
        // parameter order.
        if (DEBUG) Log.v(TAG, "setMailAccountForPOP3");
        try {
            // This line and the fail line below log unconditionally, not behind DEBUG.
            Log.v(TAG, "setMailAccountForPOP3: start");
            return getMdmPolicyManager().setMailAccountForPOP3(admin, emailaddr,
            userName, account, password, rcvServer, rcvPort,
            rcvSecurity, sndServer, sndPort, sndSecurity );
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            Log.v(TAG, "setMailAccountForPOP3: fail");
           return 400;
        }
    }

    /**
     *  @param admin component name
     *  @param emailaddr email address
     *  @param userName user name
     *  @param account account
     *  @param password password
     *  @param rcvServer server name
     * @param rcvPort receive port number
     *  @param rcvSecurity receive security {USE_NON_SECURITY | USE_SSL_ONLY |
     * USE_SSL_TRUST_ALL | USE_TLS_ONLY | USE_TLS_TRUST_ALL }
     * @param sndServer send server
     * @param sndPort send port number
     * @param sndSecurity send security {USE_NON_SECURITY | USE_SSL_ONLY |
     *  USE_SSL_TRUST_ALL | USE_TLS_ONLY | USE_TLS_TRUST_ALL }
     * @return the service result, or 400 (Bad Request) if the service call fails
     */
    public int setMailAccountForIMAP(ComponentName admin, String emailaddr,
            String userName, String account,
            String password, String rcvServer, String rcvPort,
            int rcvSecurity, String sndServer, String sndPort,
            int sndSecurity) {
        // Same argument list and order as setMailAccountForPOP3. The 400 fallback on failure is
        // also the same.
        if (DEBUG) Log.v(TAG, "setMailAccountForIMAP");
        try {
            return getMdmPolicyManager().setMailAccountForIMAP(admin, emailaddr,
                        userName, account, password, rcvServer, rcvPort,
                        rcvSecurity, sndServer, sndPort, sndSecurity );
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
                return 400;
        }
    }

    /**
     *  @param admin component name
     *  @param emailaddr email address
     *  @param account user name
     *  @param password password
     *  @param server server name
     *  @param port port number
     *  @param securityType security type
     *  @param Domain domain name
     * @return the service result, or 400 (Bad Request) if the service call fails
     */
    public int setMailAccountForExchange(ComponentName admin,
            String emailaddr, String account,
            String password, String server, String port,
            int securityType, String Domain) {
        if (DEBUG) Log.v(TAG, "setMailAccountForExchange");
        try {
            // Exchange takes a single server, port and security value plus a domain, instead of
            // separate receive and send settings.
            return getMdmPolicyManager().setMailAccountForExchange(admin, emailaddr,
                        account, password, server, port,
                        securityType, Domain);
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
                return 400;
        }
    }

    /**
     * Set an Exchange account with ID certificate using MDM.
     *
     *  @param admin component name
     *  @param emailaddr email address
     *  @param account user name
     *  @param password password
     *  @param server server name
     *  @param port port number
     *  @param securityType security type
     *  @param domain domain name
     *  @param certName ID certificate name
     *  @param certByte ID certificate bytes
     *  @param certPass ID certificate password
     * @return the service result, or 400 (Bad Request) if the service call fails
     */
    public int setMailAccountForExchangeIdCert(ComponentName admin,
            String emailaddr, String account,String password, String server,
            String port,int securityType,String domain, String certName,
            byte[] certByte, String certPass){
        if (DEBUG) Log.v(TAG, "setMailAccountForExchange");
        try {
            // The certificate bytes and certPass travel with the account fields in one IPC call.
            return getMdmPolicyManager().setMailAccountForExchangeIdCert(
                admin, emailaddr,account,password,server,port,securityType,
                domain,certName,certByte,certPass);
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
                return 400;
        }
    }

    public boolean removeMailAccount(ComponentName admin,
            String emailaddr, String account) {
        if (DEBUG) Log.v(TAG, "removeMailAccount");
        try {
            // Identifies the account by address and account string. No user id is sent.
            return getMdmPolicyManager().removeMailAccount(admin, emailaddr, account);
       } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
           return false;
       }
    }

    public boolean emergencyCall(ComponentName admin, String phoneNumber) {
        if (DEBUG) Log.v(TAG, "emergencyCall");
        try {
            // Sends the number to the service with the admin only, and returns false on failure.
            return getMdmPolicyManager().emergencyCall(admin, phoneNumber);
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public String[] getEmergencyCallNumbers(ComponentName admin) {
        if (DEBUG) Log.v(TAG, "getEmergencyCallNumbers");
        try {
            // Returns null on failure, so a missing array means the call failed or the service
            // returned null.
            return getMdmPolicyManager().getEmergencyCallNumbers(admin);
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
              return null;
        }
    }

    public int getAlertNotifications (ComponentName admin) {
        if (DEBUG) Log.v(TAG, "getAlertNotifications");
        try {
            // The -1 fallback has every bit set in two's complement. Passed to getAlertStateAmber,
            // it would give ENABLE (-1 & 0x10000 == 0x10000), so check for -1 before decoding.
            return getMdmPolicyManager().getAlertNotifications(admin, UserHandle.myUserId());
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return -1;
        }
    }

    /*
     * check Alert amber state
     */
    public static int getAlertStateAmber(int state) {
        int ret = MDM_GET_ALERT_STATE_NONE;
        // The enable bit is tested first, so it wins when both are set. 0x10001 gives ENABLE (2),
        // 0x0001 gives DISABLE (1), and 0 gives NONE (0).
        if ((state & ALERT_ENABLE_AMBER) == ALERT_ENABLE_AMBER) {
            ret = MDM_GET_ALERT_STATE_ENABLE;
        } else if ((state & ALERT_DISABLE_AMBER) == ALERT_DISABLE_AMBER) {
            ret = MDM_GET_ALERT_STATE_DISABLE;
        }

        return ret;
    }

    /*
     * check Alert severe state
     */
    public static int getAlertStateSevere(int state) {
        int ret = MDM_GET_ALERT_STATE_NONE;
        // Uses the same precedence as amber. For 0x0003, bit 0x20000 is clear and bit 0x0002 is
        // set, so the result is DISABLE (1).
        if ((state & ALERT_ENABLE_SEVERE) == ALERT_ENABLE_SEVERE) {
            ret = MDM_GET_ALERT_STATE_ENABLE;
        } else if ((state & ALERT_DISABLE_SEVERE) == ALERT_DISABLE_SEVERE) {
            ret = MDM_GET_ALERT_STATE_DISABLE;
        }
        return ret;
    }

    /*
     * check Alert extreme state
     */
    public static int getAlertStateExtreme(int state) {
        int ret = MDM_GET_ALERT_STATE_NONE;
        // 0x40004 gives ENABLE because the enable bit is checked first. 0x0003 gives NONE because
        // neither 0x40000 nor 0x0004 is set.
        if ((state & ALERT_ENABLE_EXTREME) == ALERT_ENABLE_EXTREME) {
            ret = MDM_GET_ALERT_STATE_ENABLE;
        } else if ((state & ALERT_DISABLE_EXTREME) == ALERT_DISABLE_EXTREME) {
            ret = MDM_GET_ALERT_STATE_DISABLE;
        }

        return ret;
    }

    public boolean setAlertNotifications(ComponentName admin, int state) {
        if (DEBUG) Log.v(TAG, "setAlertNotifications");
        try {
            // One mask can carry states for several alert kinds. For example, ALERT_DISABLE_AMBER
            // | ALERT_ENABLE_SEVERE = 0x20001 sends both in one call.
            return getMdmPolicyManager().setAlertNotifications(admin, state, UserHandle.myUserId());
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * @return hciClass
     */
    public long getBluetoothCod() {
        if (DEBUG) Log.v(TAG, "getBluetoothCod");
        try {
            // Takes no admin, only the user id. Returns 0L on failure.
            return getMdmPolicyManager().getBluetoothCod(UserHandle.myUserId());
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0x0L;
        }
    }

    /**
     * @param hciClass class of device; null clears it
     */
    public void setBluetoothCod(ComponentName admin, Long hciClass) {
        if (DEBUG) Log.v(TAG, "setBluetoothCod");
        // A null value does not reach the service's set call but is routed to clearBluetoothCod.
        // The method returns void, so a failed IPC is visible only in the log.
        if (hciClass != null) {
            try {
                if (DEBUG) Log.v(TAG, "hciClass : " + hciClass.toString());
                getMdmPolicyManager().setBluetoothCod(admin, hciClass, UserHandle.myUserId());
            } catch (RemoteException e) {
                  Log.w(TAG, "Failed talking with mdm policy service", e);
            }
        } else {
            if (DEBUG) Log.v(TAG, "hciClass : null");
            clearBluetoothCod(admin);
        }
    }

    public void clearBluetoothCod(ComponentName admin) {
        if (DEBUG) Log.v(TAG, "clearBluetoothCod");
        try {
            // Failures are logged and swallowed; there is no return value to report them.
            getMdmPolicyManager().clearBluetoothCod(admin, UserHandle.myUserId());
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
        }
    }

     public int getMdmSetLauncherStatus(ComponentName admin) {
         if (DEBUG) Log.v(TAG, "getMdmSetLauncherStatus");
         try {
             // Returns 0 on failure, which equals NOT_ACTIVE.
             return getMdmPolicyManager().getMdmSetLauncherStatus(admin,UserHandle.myUserId());
         } catch (RemoteException e) {
             Log.w(TAG, "Failed talking with mdm policy service", e);
             return 0;
        }
    }

    /*
     * A null package name releases the launcher.
     */
    public boolean setLauncherApp(ComponentName admin, String packageName) {
        if (DEBUG) Log.v(TAG, "setLauncherApp");
        try {
            // A null package name sends the release call instead, so setLauncherApp(admin, null)
            // makes the same IPC as releaseLauncherApp(admin).
            if (packageName != null) {
                return getMdmPolicyManager().setLauncherApp(admin, packageName,UserHandle.myUserId());
            } else {
                return getMdmPolicyManager().releaseLauncherApp(admin,UserHandle.myUserId());
            }
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean releaseLauncherApp(ComponentName admin) {
        if (DEBUG) Log.v(TAG, "releaseLauncherApp");
        try {
            return getMdmPolicyManager().releaseLauncherApp(admin, UserHandle.myUserId());
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setAssignePttApp(ComponentName admin, String packageName, String intentName) {
        if (DEBUG) Log.v(TAG, "setAssignePttApp");
      // Both strings must be non-null. Otherwise the method returns false without contacting the
      // service.
      if (packageName != null && intentName != null) {
        try {
              return getMdmPolicyManager().setAssignePttApp(admin, packageName, intentName, UserHandle.myUserId());
          } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
              return false;
          }
      }
        return false;
    }

     public String getAssignedPttPackageName(ComponentName admin) {
         if (DEBUG) Log.v(TAG, "getAssignePttPackageName");
         try {
             // Returns null on failure, and also whenever the service itself returns null.
             return getMdmPolicyManager().getAssignedPttPackageName(admin,UserHandle.myUserId());
         } catch (RemoteException e) {
             Log.w(TAG, "Failed talking with mdm policy service", e);
             return null;
        }
    }

     public String getAssignedPttIntentName(ComponentName admin) {
         if (DEBUG) Log.v(TAG, "getAssignePttIntentName");
         try {
             // Has the same null fallback as the package-name getter. Both read what
             // setAssignePttApp stored.
             return getMdmPolicyManager().getAssignedPttIntentName(admin,UserHandle.myUserId());
         } catch (RemoteException e) {
             Log.w(TAG, "Failed talking with mdm policy service", e);
             return null;
        }
    }

    public boolean setHomeScreenRotationEnable(ComponentName admin, int rotationEnabled) {
        if (DEBUG) Log.v(TAG, "setHomeScreenRotationEnable");
        try {
            // Forwards the int. MDM_HOMESCREEN_ROTATION_ENABLE is 1.
            return getMdmPolicyManager().setHomeScreenRotationEnable(admin, rotationEnabled, UserHandle.myUserId());
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getHomeScreenRotationEnable(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG, "getHomeScreenRotationEnable");
        try {
            // Returns 0 on failure, a value other than MDM_HOMESCREEN_ROTATION_ENABLE.
            return getMdmPolicyManager().getHomeScreenRotationEnable(admin,UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return 0;
        }
    }

    public int getLibraryVersion() {
        // Makes no IPC, so it always returns 14, even when the service is unreachable.
        return MDM_API_VERSION;
    }

    public int getVersion() {
        try {
            // Returns -1 on failure, a value the local library version never takes.
            return getMdmPolicyManager().getVersion();
        } catch (RemoteException e) {
           Log.w(TAG, "Failed talking with policy service", e);
           return -1;
        }
    }

    /*
     * set doze white list packages using MDM.
     */
    public boolean setDozeWhiteListPackages(ComponentName admin, List<String> packages) {
        if (LOCAL_LOGV) Log.v(TAG, "setDozeWhiteListPackages");

        try {
            // The clear always goes out first. A null list then skips the loop and the method
            // returns true after the clear alone, unlike setUnremovablePackages.
            getMdmPolicyManager().clearDozeWhiteListPackages(admin,UserHandle.myUserId());
            if(packages != null)
            {
                int N = packages.size();
                for (int i = 0; i < N; i++) {
                    String packageName = packages.get(i);
                    getMdmPolicyManager().setDozeWhiteListPackages(admin, packageName, UserHandle.myUserId());
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
        // Reached only when the clear and every add succeeded, or the clear alone when packages is
        // null.
        return true;
    }

    /*
     * check doze white list package.
     */
    public boolean isDozeWhiteListPackage(ComponentName admin, String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "isDozeWhiteListPackage");
        try {
            // Makes one query per package name, with false on a failed call.
            return getMdmPolicyManager().hasDozeWhiteListPackage(admin, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /*
     * set blocked packages using MDM.
     */
    public boolean setDeactivateAdminBlockedPackages(ComponentName admin, List<String> packages) {
        if (LOCAL_LOGV) Log.v(TAG, "setDeactivateAdminBlockedPackages");
        try {
            // Uses the same clear-then-add sequence with a null guard as the doze list. An
            // exception midway leaves the earlier adds in place and returns false.
            getMdmPolicyManager().clearDeactivateAdminBlockedPackages(admin,UserHandle.myUserId());
            if(packages != null)
            {
                int N = packages.size();
                for (int i = 0; i < N; i++) {
                    String packageName = packages.get(i);
                    getMdmPolicyManager().setDeactivateAdminBlockedPackages(admin, packageName, UserHandle.myUserId());
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
        // True here means every IPC call sent by this method completed without RemoteException.
        return true;
    }

    /*
     * check blocked packages
     */
    public boolean isDeactivateAdminBlockedPackage(ComponentName admin, String packageName) {
        if (LOCAL_LOGV) Log.v(TAG, "isDeactivateAdminBlockedPackage");
        try {
            // Returns false on failure, the same as a false answer from the service.
            return getMdmPolicyManager().hasDeactivateAdminBlockedPackage(admin, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setDeviceLogEnable(ComponentName admin,int logtype) {
        if (LOCAL_LOGV) Log.v(TAG,"setDeviceLogEnable");
        try {
            // Sends a null certificate, so it makes the same call as the three-argument overload
            // given null.
            return getMdmPolicyManager().setDeviceLogEnable(admin,logtype, null);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setDeviceLogEnable(ComponentName admin,int logtype, byte[] certFile) {
        if (LOCAL_LOGV) Log.v(TAG,"setDeviceLogEnable");
        try {
            // The certificate bytes are forwarded unchanged alongside the log type, for example
            // MDM_SETLOG_LOGCAT (1).
            return getMdmPolicyManager().setDeviceLogEnable(admin,logtype, certFile);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getDeviceLogEnable(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG,"getDeviceLogEnable");
        try {
            // The fallback MDM_SETLOG_NONE is 0. No user id is sent.
            return getMdmPolicyManager().getDeviceLogEnable(admin);
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return MDM_SETLOG_NONE;
        }
    }

    public boolean getDeviceLog(ComponentName admin, String filePath, String fileName) {
        if (LOCAL_LOGV) Log.v(TAG,"getDeviceLog");
        try {
            // filePath and fileName go to the service as given; this method does no path handling.
            return getMdmPolicyManager().getDeviceLog(admin, filePath, fileName);
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean removeDeviceLog(ComponentName admin) {
        if (LOCAL_LOGV) Log.v(TAG,"removeDeviceLog");
        try {
            // Sends only the admin, and returns false if the call throws.
            return getMdmPolicyManager().removeDeviceLog(admin);
        } catch (RemoteException e) {
              Log.w(TAG, "Failed talking with mdm policy service", e);
            return false;
        }
    }

}
