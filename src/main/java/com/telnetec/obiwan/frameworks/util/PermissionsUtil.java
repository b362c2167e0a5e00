package com.telnetec.obiwan.frameworks.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import java.lang.ref.WeakReference;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.JobScheduler.Jobs.ImportContactsOneShotJobReceiver;
import com.telnetec.obiwan.frameworks.util.JobScheduler.OBJobScheduler;

/**
 * Util helper class for permissions
 */
public class PermissionsUtil {
    /**
     * Holds the last dialog shown so that the next call can dismiss it first. It is held weakly,
     * so neither the dialog nor the Context it was built with is kept alive between calls.
     */
    private static WeakReference<AlertDialog> dialogRef;

    /**
     * Check for access not previously provided
     */
    public static boolean isPermissionAvailable(Context activity,
                                                String permission) {
        boolean result = true;

        // Before Android M there are no runtime permissions, so the permission is reported as
        // granted without any check.
        if (!PhoneUtil.isSDKVersionAtLeast(Build.VERSION_CODES.M)) {
            handlePermission(activity, permission, PackageManager.PERMISSION_GRANTED);
        } else if ((null == activity) || (null == permission) || permission.isEmpty()) {
            handlePermission(activity, permission, PackageManager.PERMISSION_DENIED);

            result = false;
        } else {
            // checkSelfPermission only exists from API 23, which is why the SDK check has to come
            // first.
            int accessCode = activity.checkSelfPermission(permission);

            if (PackageManager.PERMISSION_GRANTED == accessCode) {
                handlePermission(activity, permission, PackageManager.PERMISSION_GRANTED);
            } else {
                // If already denied, automatically disable Contact Importing
                handlePermission(activity, permission, PackageManager.PERMISSION_DENIED);

                result = false;
            }
        }

        return result;
    }

    /**
     * Checks the value of PowerManager.isIgnoringBatteryOptimizations for this app's package.
     * Returns true when there is no context, no PowerManager or the SDK is below 23.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        boolean isIgnoring = true;

        if (null == context) {
            return isIgnoring;
        } else {
            PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));

            if (null == powerManager) {
                return isIgnoring;
            } else {
                if (23 > Build.VERSION.SDK_INT) {
                    return isIgnoring;
                } else {
                    // isIgnoringBatteryOptimizations was added in API 23, so the SDK check above
                    // must stay before this call.
                    isIgnoring = powerManager.isIgnoringBatteryOptimizations("com.telnetec.obiwan");
                    return isIgnoring;
                }
            }
        }
    }

    /**
     * Shows a dialog with a title, a message and an OK button.
     */
    public static void showPostPermissionDialog(final Context ctx, final String desiredTitle, final boolean canceleable, final String msg, DialogInterface.OnClickListener onClickOverride) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(desiredTitle);

        builder.setCancelable(canceleable);
        builder.setMessage(msg).setPositiveButton(R.string.btn_Ok, onClickOverride);

        // Only allow 1 dialog to be shown at a time
        AlertDialog previous = (null != dialogRef) ? dialogRef.get() : null;
        if (null != previous) {
            previous.dismiss();
        }

        AlertDialog shown = builder.create();
        dialogRef = new WeakReference<>(shown);
        shown.show();
    }

    /**
     * Custom handling for extra events to be triggered from a permission change
     */
    private static void handlePermission(Context activity, String permission, int status) {
        // A switch on a null String throws, so this guard has to stay ahead of it.
        if ((null == activity) || (null == permission)) {
            return;
        }

        // Only READ_CONTACTS has a side effect: a denial cancels the scheduled contact-import job
        // with id 1003. ACCESS_FINE_LOCATION and all other permissions do nothing.
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                // Remove pending Job Schedulers
                if (PackageManager.PERMISSION_DENIED == status) {
                    // Cancel scheduled instances of the ImportContactsOneShotJobReceiver
                    OBJobScheduler.cancelScheduledJob(activity, ImportContactsOneShotJobReceiver.class, 1003);
                }
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:

                break;
        }
    }
}
