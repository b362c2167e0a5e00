package com.telnetec.obiwan.internalptt;

import android.annotation.SuppressLint;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galmerio.mdm.MdmPolicyManager;

import timber.log.Timber;

/**
 * A utility class for the Galmerio to configure the internal PTT implementation.
 */
public class GalmerioUtil {

  /**
   * A device admin receiver for Galmerio
   */
  public static class GalmerioDeviceAdminReceiver extends DeviceAdminReceiver {
    /**
     * Get the component name for the device admin receiver
     */
    public static ComponentName getComponentName(Context context) {
      // Uses the application context, so the component is the same whichever Context the caller
      // passes.
      return new ComponentName(context.getApplicationContext(), GalmerioDeviceAdminReceiver.class);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
      super.onDisabled(context, intent);
      Timber.d("GalmerioDeviceAdmin disabled");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
      super.onEnabled(context, intent);
      Timber.d("GalmerioDeviceAdmin enabled");
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
      // The base class turns device admin broadcasts into onEnabled and onDisabled calls, so this
      // call must stay.
      super.onReceive(context, intent);
      Timber.d("GalmerioDeviceAdmin onReceive");
    }
  }

  private final Context context;
  /**
   * Set only when setAssignePttApp reports success; after a failure the next configure() call
   * tries again.
   */
  private boolean setupCompleted;

  GalmerioUtil(Context context) {
    this.context = context;
  }

  /**
   * Assigns the PTT app on the Galmerio device, unless that already succeeded.
   * Always returns true.
   */
  public boolean configure() {
    if (!setupCompleted) {
      MdmPolicyManager policyManager = new MdmPolicyManager();
      ComponentName adminComponent = GalmerioDeviceAdminReceiver.getComponentName(context);
      // The app's own package name is passed as the domain name.
      String domainName = context.getPackageName();
      setupCompleted =
          policyManager.setAssignePttApp(adminComponent, domainName, "com.telnetec.obiwan.kyoceraptt");
      if (!setupCompleted) {
        Timber.e("Failed to set set assignee PTT app");
      }
    }
    return true;
  }

  /**
   * If the Galmerio device admin is not active, starts the system activity to add it.
   * Returns whether the device admin was already active.
   */
  public boolean setupDeviceAdmin(Context activityContext) {
    boolean adminActive = isActiveAdmin();
    if (!adminActive) {
      startAddAdminActivity(activityContext);
    }
    return adminActive;
  }

  private boolean isActiveAdmin() {
    DevicePolicyManager manager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName adminComponent = GalmerioDeviceAdminReceiver.getComponentName(context);
    // A missing DevicePolicyManager counts as inactive, so setupDeviceAdmin still launches the
    // add-admin activity.
    return manager != null && manager.isAdminActive(adminComponent);
  }

  private void startAddAdminActivity(Context activityContext) {
    Timber.d("Starting activity to set device administrator");
    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    intent.putExtra(
        DevicePolicyManager.EXTRA_DEVICE_ADMIN,
        GalmerioDeviceAdminReceiver.getComponentName(activityContext));
    // The intent has no FLAG_ACTIVITY_NEW_TASK, so this needs an Activity context.
    activityContext.startActivity(intent);
  }
}
