/*
 * Turns calls on this MDM policy interface into Binder transactions and back again. Callers get an
 * implementation from Stub.asInterface: either the service object itself or a dynamic proxy. The
 * proxy packs each call's arguments into a Parcel and sends a code taken from the method's
 * position in Stub.METHODS. On the service side, Stub.onTransact unpacks the arguments and invokes
 * the same method on the concrete subclass by reflection. Both ends must compute the same METHODS
 * order, because the transaction code is the only thing that identifies the call.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Binder interface of the "mdm_policy" system service, as MdmPolicyManager calls it. Most calls
 * take the caller's user id last.
 */
public interface IMdmPolicyManager extends IInterface {

    /**
     * Each declaration here becomes one entry of Stub.METHODS. Adding, removing or changing the
     * signature of any of them can shift the transaction codes of the calls sorted after it, so
     * the service and its callers must be built from the same list.
     */
    boolean allowInstallation(ComponentName admin, int id, int response, int userId) throws RemoteException;

    boolean getApplicationEnabledSetting(ComponentName admin, String packageName, int userId) throws RemoteException;

    int getBluetoothRestricted(ComponentName admin, int userId) throws RemoteException;

    int getCaptureRestricted(ComponentName admin, int userId) throws RemoteException;

    int getCellularRestricted(ComponentName admin, int userId) throws RemoteException;

    int getFeatureRestricted(ComponentName admin, int userId) throws RemoteException;

    int getLocationRequired(ComponentName admin, int userId) throws RemoteException;

    int getLocationRestricted(ComponentName admin, int userId) throws RemoteException;

    int getMdmUsbRestricted(ComponentName admin, int userId) throws RemoteException;

    int getMdmWifiRestricted(ComponentName admin, int userId) throws RemoteException;

    int getNativeAppRestricted(ComponentName admin, int userId) throws RemoteException;

    int getNetworkFunctions(ComponentName admin, int userId) throws RemoteException;

    int getSdcardRestricted(ComponentName admin, int userId) throws RemoteException;

    boolean getUnknownSourceEnabledSetting(ComponentName admin, int userId) throws RemoteException;

    int getStorageEncryption(ComponentName admin, int userId) throws RemoteException;

    int getMdmKeyRestricted(ComponentName admin, int userId) throws RemoteException;

    int getFeatureForceEnable(ComponentName admin, int userId) throws RemoteException;

    int getPhoneCallRestricted(ComponentName admin, int userId) throws RemoteException;

    boolean installPackage(ComponentName admin, Uri packageUri, PackageInstallObserver observer, int installOption, String packageName, int userId) throws RemoteException;

    boolean hasUnremovablePackage(ComponentName admin, String packageName, int userId) throws RemoteException;

    boolean hasAllowedIncomingNumber(ComponentName admin, String phoneNumber, int userId) throws RemoteException;

    boolean hasAllowedOutgoingNumber(ComponentName admin, String phoneNumber, int userId) throws RemoteException;

    boolean setApplicationEnabledSetting(ComponentName admin, String packageName, boolean flag, int userId) throws RemoteException;

    boolean setBluetoothRestricted(ComponentName admin, int btStatus, int userId) throws RemoteException;

    boolean setCaptureRestricted(ComponentName admin, int captureStatus, int userId) throws RemoteException;

    boolean setCellularRestricted(ComponentName admin, int cellularStatus, int userId) throws RemoteException;

    boolean setFeatureRestricted(ComponentName admin, int featureStatus, int userId) throws RemoteException;

    boolean setLocationRequired(ComponentName admin, int locationStatus, int userId) throws RemoteException;

    boolean setLocationRestricted(ComponentName admin, int locationStatus, int userId) throws RemoteException;

    boolean setMdmUsbRestricted(ComponentName admin, int usbStatus, int userId) throws RemoteException;

    boolean setMdmWifiRestricted(ComponentName admin, int wifiStatus, int userId) throws RemoteException;

    boolean setNativeAppRestricted(ComponentName admin, int nativeApp, int userId) throws RemoteException;

    boolean setNetworkFunctions(ComponentName admin, int networkFunction, int userId) throws RemoteException;

    boolean setSdcardRestricted(ComponentName admin, int sdcardStatus, int userId) throws RemoteException;

    void clearUnremovablePackages(ComponentName admin, int userId) throws RemoteException;

    void setUnremovablePackages(ComponentName admin, String packageName, int userId) throws RemoteException;

    void clearAllowedIncomingNumber(ComponentName admin, int userId) throws RemoteException;

    void setAllowedIncomingNumber(ComponentName admin, String phoneNumber, int userId) throws RemoteException;

    void clearAllowedOutgoingNumber(ComponentName admin, int userId) throws RemoteException;

    void setAllowedOutgoingNumber(ComponentName admin, String phoneNumber, int userId) throws RemoteException;

    boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean flag, int userId) throws RemoteException;

    boolean setStorageEncryption(ComponentName admin, int encryptionStatus, int userId) throws RemoteException;

    boolean setMdmKeyRestricted(ComponentName admin, int moduleStatus, int userId) throws RemoteException;

    boolean setFeatureForceEnable(ComponentName admin, int moduleStatus, int userId) throws RemoteException;

    boolean setPhoneCallRestricted(ComponentName admin, int phoneCallStatus, int userId) throws RemoteException;

    boolean stopProcessByPackage(ComponentName admin, String packageName, int userId) throws RemoteException;

    boolean uninstallPackage(ComponentName admin, String packageName, PackageDeleteObserver observer, boolean deleteFlags, int userId) throws RemoteException;

    boolean createVpnProfile(ComponentName admin, VpnProfile vpn, int userId) throws RemoteException;

    boolean removeVpnProfile(ComponentName admin, String name, int userId) throws RemoteException;

    /**
     * The List goes through Parcel.writeValue on the service side and comes back from readValue as
     * a new list, not the service's own instance.
     */
    List<String> getVpnNames(ComponentName admin, int userId) throws RemoteException;

    boolean doFactoryDataReset(ComponentName admin, boolean isForced) throws RemoteException;

    int setMailAccountForPOP3(ComponentName admin, String emailaddr, String userName, String account, String password, String rcvServer, String rcvPort, int rcvSecurity, String sndServer, String sndPort, int sndSecurity) throws RemoteException;

    int setMailAccountForIMAP(ComponentName admin, String emailaddr, String userName, String account, String password, String rcvServer, String rcvPort, int rcvSecurity, String sndServer, String sndPort, int sndSecurity) throws RemoteException;

    int setMailAccountForExchange(ComponentName admin, String emailaddr, String account, String password, String server, String port, int securityType, String Domain) throws RemoteException;

    /**
     * The certificate travels as a raw byte array, which Parcel.writeValue carries directly inside
     * the argument array.
     */
    int setMailAccountForExchangeIdCert(ComponentName admin, String emailaddr, String account, String password, String server, String port, int securityType, String domain, String certName, byte[] certByte, String certPass) throws RemoteException;

    boolean removeMailAccount(ComponentName admin, String emailaddr, String account) throws RemoteException;

    boolean emergencyCall(ComponentName admin, String phoneNumber) throws RemoteException;

    /**
     * A String array result is one of the types Parcel.writeValue and readValue carry directly.
     */
    String[] getEmergencyCallNumbers(ComponentName admin) throws RemoteException;

    int getAlertNotifications(ComponentName admin, int userId) throws RemoteException;

    boolean setAlertNotifications(ComponentName admin, int state, int userId) throws RemoteException;

    /**
     * Unlike its setter and clear call, this getter takes no admin component, only the user id.
     */
    long getBluetoothCod(int userId) throws RemoteException;

    void setBluetoothCod(ComponentName admin, long hciClass, int userId) throws RemoteException;

    void clearBluetoothCod(ComponentName admin, int userId) throws RemoteException;

    int getMdmSetLauncherStatus(ComponentName admin, int userId) throws RemoteException;

    boolean setLauncherApp(ComponentName admin, String packageName, int userId) throws RemoteException;

    boolean releaseLauncherApp(ComponentName admin, int userId) throws RemoteException;

    boolean setAssignePttApp(ComponentName admin, String packageName, String intentName, int userId) throws RemoteException;

    String getAssignedPttPackageName(ComponentName admin, int userId) throws RemoteException;

    String getAssignedPttIntentName(ComponentName admin, int userId) throws RemoteException;

    boolean setHomeScreenRotationEnable(ComponentName admin, int rotationEnabled, int userId) throws RemoteException;

    int getHomeScreenRotationEnable(ComponentName admin, int userId) throws RemoteException;

    /**
     * A call with no parameters, so the proxy receives a null args array and sends an empty one
     * instead.
     */
    int getVersion() throws RemoteException;

    void clearDozeWhiteListPackages(ComponentName admin, int userId) throws RemoteException;

    void setDozeWhiteListPackages(ComponentName admin, String packageName, int userId) throws RemoteException;

    boolean hasDozeWhiteListPackage(ComponentName admin, String packageName, int userId) throws RemoteException;

    void clearDeactivateAdminBlockedPackages(ComponentName admin, int userId) throws RemoteException;

    void setDeactivateAdminBlockedPackages(ComponentName admin, String packageName, int userId) throws RemoteException;

    boolean hasDeactivateAdminBlockedPackage(ComponentName admin, String packageName, int userId) throws RemoteException;

    /**
     * Unlike most calls here, this one and the other device-log calls take no user id.
     */
    boolean setDeviceLogEnable(ComponentName admin, int logtype, byte[] certFile) throws RemoteException;

    int getDeviceLogEnable(ComponentName admin) throws RemoteException;

    boolean getDeviceLog(ComponentName admin, String filePath, String fileName) throws RemoteException;

    boolean removeDeviceLog(ComponentName admin) throws RemoteException;

    /**
     * Base class for the service side, and the bridge from a service binder to this interface.
     * Calls are numbered from FIRST_CALL_TRANSACTION in the order of the methods' signatures, and
     * their arguments and results travel as Parcel values, so every argument must be a type
     * Parcel.writeValue accepts (the package observers work only with a service in the same
     * process).
     */
    abstract class Stub extends Binder implements IMdmPolicyManager {

        /**
         * The same string serves as the token the proxy writes ahead of the arguments, the token
         * onTransact enforces, and the key for attachInterface and queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.galmerio.mdm.IMdmPolicyManager";

        /**
         * Built once when Stub loads. The proxy and onTransact both index into this array, so its
         * order defines the transaction codes.
         */
        private static final Method[] METHODS = sortedMethods();

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface on its own
            // binder returns it and asInterface skips the proxy within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself when it lives in this process, a proxy that transacts with it
         * otherwise, and null for a null binder.
         */
        public static IMdmPolicyManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMdmPolicyManager) {
                return (IMdmPolicyManager) local;
            }
            return (IMdmPolicyManager) Proxy.newProxyInstance(IMdmPolicyManager.class.getClassLoader(),
                    new Class<?>[]{IMdmPolicyManager.class}, (proxy, method, args) -> {
                        // asBinder comes from IInterface and is not declared in this interface, so
                        // it is not in METHODS. It is answered locally with the binder the proxy
                        // wraps.
                        if (method.getName().equals("asBinder")) {
                            return binder;
                        }
                        // Object methods are never sent to the service. Equality is identity of
                        // the proxy, and toString gives DESCRIPTOR@ followed by the identity hash
                        // in hex.
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals":
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                default:
                                    return DESCRIPTOR + "@" + Integer.toHexString(System.identityHashCode(proxy));
                            }
                        }
                        // Both parcels come from the pool and are recycled in the finally block,
                        // even when transact or readException throws.
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            data.writeInterfaceToken(DESCRIPTOR);
                            // Java passes a null args array for methods without parameters, such
                            // as getVersion. Sending an empty array keeps the service's cast to
                            // Object[] and its reflective invoke working.
                            data.writeValue(args == null ? new Object[0] : args);
                            // The code is FIRST_CALL_TRANSACTION plus the method's index. For
                            // example, allowInstallation sorts first among the boolean calls, so
                            // it is sent as code 1. Flag 0 makes this a two-way call that blocks
                            // until the reply arrives.
                            binder.transact(FIRST_CALL_TRANSACTION + Arrays.asList(METHODS).indexOf(method), data, reply, 0);
                            // Any exception the service wrote with writeException is thrown here,
                            // before any result is read.
                            reply.readException();
                            // The result comes back boxed, or null for void methods, and the proxy
                            // returns it as the method's value.
                            return reply.readValue(Stub.class.getClassLoader());
                        } finally {
                            reply.recycle();
                            data.recycle();
                        }
                    });
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int index = code - FIRST_CALL_TRANSACTION;
            // Codes outside the METHODS range, such as Binder's own interface or dump
            // transactions, get Binder's default handling.
            if (index < 0 || index >= METHODS.length) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a transaction whose interface token is not DESCRIPTOR by throwing a
            // SecurityException, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Stub's class loader is passed so that app types inside the argument array can be
            // rebuilt.
            Object[] args = (Object[]) data.readValue(Stub.class.getClassLoader());
            try {
                // The method comes from the interface, so invoking it on this reaches the concrete
                // subclass's implementation.
                Object result = METHODS[index].invoke(this, args);
                reply.writeNoException();
                reply.writeValue(result);
            } catch (InvocationTargetException e) {
                // A RemoteException from the implementation propagates out of onTransact itself.
                // Any other failure is wrapped and written to the reply, so the caller's
                // readException throws it on the calling side.
                if (e.getCause() instanceof RemoteException) {
                    throw (RemoteException) e.getCause();
                }
                reply.writeException(new IllegalStateException(e.getCause()));
            } catch (IllegalAccessException e) {
                reply.writeException(new IllegalStateException(e));
            }
            // True for every code in range, including calls whose implementation failed, because
            // their failure already travels in the reply.
            return true;
        }

        private static Method[] sortedMethods() {
            // getDeclaredMethods returns methods in no specified order, so sorting is what makes
            // the order match between processes.
            Method[] methods = IMdmPolicyManager.class.getDeclaredMethods();
            // toGenericString starts with modifiers and the return type, so calls are grouped by
            // return type before name. For example, "public abstract boolean
            // …allowInstallation(…)" sorts before any int call, such as getVersion, and the void
            // calls sort last.
            Arrays.sort(methods, Comparator.comparing(Method::toGenericString));
            return methods;
        }
    }
}
