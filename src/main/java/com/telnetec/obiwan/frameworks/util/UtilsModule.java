package com.telnetec.obiwan.frameworks.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.gcm.GcmUtil;

import dagger.Module;
import dagger.Provides;

/**
 * Module for the app-wide helpers: stored-credential crypto, push registration and the app's own
 * package info.
 */
@Module
public class UtilsModule {

    /**
     * The process-wide CredsUtil, so the component and CredsUtil.getInstance share one key.
     */
    @Provides
    CredsUtil getCredsUtil(Application context) {
        return CredsUtil.getInstance(context);
    }

    @Provides
    GoogleCloudMessaging getGoogleCloudMessaging(Application context) {
        return GoogleCloudMessaging.getInstance(context);
    }

    /**
     * The registration is tied to the installed version code.
     */
    @Provides
    GcmUtil getGcmUtil(SharedPreferences sharedPreferences, GoogleCloudMessaging gcm,
                       TelneTecApi telneTecApi, PackageInfo packageInfo) {
        return new GcmUtil(sharedPreferences, gcm, telneTecApi, packageInfo.versionCode);
    }

    /**
     * The app's own package is always installed, so a lookup failure is a broken install.
     */
    @Provides
    PackageInfo getPackageInfo(Application context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Own package not found", e);
        }
    }
}
