package com.telnetec.obiwan.internalptt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galmerio.mdm.IMdmPolicyManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/**
 * Stands in for the Galmerio phone's MDM system service ("mdm_policy" in the ServiceManager, where
 * MdmPolicyManager looks it up): it keeps the PTT app a device admin assigns, and routes the
 * phone's PTT key to that app as the assigned broadcast with the KeyEvent.
 */
public class MdmPolicyService {
    private ComponentName admin;
    private String pttPackage;
    private String pttIntent;

    /** Registers a new stand-in as the system's "mdm_policy" service. */
    public static MdmPolicyService register() {
        MdmPolicyService service = new MdmPolicyService();
        // The service's calls go to the methods of the same name below (others are not offered).
        IMdmPolicyManager binder = (IMdmPolicyManager) Proxy.newProxyInstance(MdmPolicyService.class.getClassLoader(),
                new Class<?>[]{IMdmPolicyManager.class}, (proxy, method, args) ->
                        MdmPolicyService.class.getMethod(method.getName(), method.getParameterTypes()).invoke(service, args));
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, binder);
        return service;
    }

    public boolean setAssignePttApp(ComponentName admin, String packageName, String intentName, int userId) {
        this.admin = admin;
        pttPackage = packageName;
        pttIntent = intentName;
        return true;
    }

    public String getAssignedPttPackageName(ComponentName admin) {
        return admin.equals(this.admin) ? pttPackage : null;
    }

    /** The phone's PTT key goes down or up (KeyEvent.ACTION_DOWN/UP), if an app is assigned. */
    public void pttKey(Context context, int action) {
        if (pttIntent != null) {
            // The key's code is the phone's own; the app reads the action only.
            context.sendBroadcast(new Intent(pttIntent).setPackage(pttPackage)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_UNKNOWN)));
        }
    }
}
