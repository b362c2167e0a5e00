/*
 * Registers the device for push messages, reports the id to the backend, and builds the
 * PendingIntent for a page notification. registerWithGCMObs is one Rx chain. It reads the cached
 * id from SharedPreferences and drops it if it was saved under another app version. When no id is
 * left it gets a new one from GoogleCloudMessaging. It then saves the id with the current version,
 * wraps it in a PushInfo and sends it through wrapAddGcmRegistrationId. The "registration_id" and
 * "appVersion" keys are the only state shared between calls. The static helpers need no instance.
 */
package com.telnetec.obiwan.frameworks.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.PushInfo;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.OBLog;

import java.io.IOException;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GcmUtil {

	private GoogleCloudMessaging gcmClient;
	private SharedPreferences sharedPrefs;
	private int appVersion;
	private TelneTecApi telneTecApi;

    public GcmUtil(SharedPreferences sharedPrefs, GoogleCloudMessaging gcmClient, TelneTecApi telneTecApi, int appVersion) {
		super();
		this.gcmClient = gcmClient;
		this.sharedPrefs = sharedPrefs;
        this.telneTecApi = telneTecApi;
        this.appVersion = appVersion;
    }

	// Gets an observable for an authToken: Get the REST API to register this GCM id
	// Cached: retrieve the id from the cache and register with REST API
	// No registration id: get one (blocking) and register it
	public Observable<Boolean> registerWithGCMObs(final String authToken, final String userId) {
		// The stored id is read when this method is called, not on subscribe. subscribeOn(io)
		// moves only the later steps, including the blocking register call, off the subscribing
		// thread.
		return Observable.just(sharedPrefs.getString("registration_id", null)).subscribeOn(Schedulers.io())
				.filter(new Func1<String, Boolean>() {
					// A missing "appVersion" key reads as Integer.MIN_VALUE, which matches no
					// normal version code. When the versions differ the id is dropped, and
					// defaultIfEmpty turns the empty stream back into null.
					@Override
					public Boolean call(String gcmId) {
						// Check if app was updated; if so, it must clear the
						// registration ID
						// since the existing regID is not guaranteed to work
						// with the new
						// app version.
						return appVersion == sharedPrefs.getInt("appVersion", Integer.MIN_VALUE);
					}
				}).defaultIfEmpty(null).flatMap(new Func1<String, Observable<String>>() {
					@Override
					public Observable<String> call(String gcmId) {
						// Null here means there is no usable cached id. register blocks on the
						// network, and an IOException ends the chain with onError, so nothing is
						// saved and the backend is not called.
						if (gcmId == null)
							return Observable.create(new Observable.OnSubscribe<String>() {
								@Override
								public void call(Subscriber<? super String> subscriber) {
									String registrationId;
									try {
										OBLog.i(GcmUtil.class, "getting new gcm id");
										registrationId = gcmClient.register("YOUR_GCM_SENDER_ID");
										subscriber.onNext(registrationId);
										subscriber.onCompleted();
									} catch (IOException ex) {
										OBLog.e(GcmUtil.class, "Error registering with GCM: " + ex.getMessage());
										subscriber.onError(ex);
									}
								}
							});
						else {
							return Observable.just(gcmId);
						}
					}
				}).doOnNext(new Action1<String>() {
					@Override
					public void call(String registrationId) {
						// Persist the regID - no need to register again.
						OBLog.d(GcmUtil.class, "Device registered with id: " + registrationId);
						// Runs for cached ids too and rewrites the same values. After the first
						// success, later calls with the same version skip register.
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putString("registration_id", registrationId);
						editor.putInt("appVersion", appVersion);
						editor.apply();
					}
				}).map(new Func1<String, PushInfo>() {
					@Override
					public PushInfo call(String registrationId) {
						PushInfo pushInfo = new PushInfo();
						pushInfo.setRegId(registrationId);
						OBLog.d(GcmUtil.class, "Before registering with backend  " + pushInfo.getRegId());
						return pushInfo;
					}
				}).flatMap(new Func1<PushInfo, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(PushInfo pushInfo) {
						// Runs the backend call on the io scheduler. The outer take(1) completes
						// the chain after the first true, because the success callback emits a
						// value but never calls onCompleted.
						return Observable.create(wrapAddGcmRegistrationId(pushInfo, authToken, userId)).subscribeOn(
								Schedulers.io());
					}
				}).take(1);
	}

	// Sends the REST API request.
	private Observable.OnSubscribe<Boolean> wrapAddGcmRegistrationId(final PushInfo pushInfo, final String authToken,
			final String userId) {
		return new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(final Subscriber<? super Boolean> subscriber) {
				// Success emits true and failure passes the RetrofitError to onError, so the
				// observable yields true or an error and never false.
				telneTecApi.addGcmRegistrationId(authToken, userId, pushInfo, new Callback<Response>() {
					@Override
					public void success(Response response, Response response2) {
                        OBLog.d(GcmUtil.class, "Registration successful");
						subscriber.onNext(true);
					}

					@Override
					public void failure(RetrofitError error) {
						OBLog.e(GcmUtil.class, "Registration failed");
						subscriber.onError(error);
					}
				});
			}
		};
	}

    /**
     * Returns 1 to 1000 inclusive: nextInt(1000) gives 0..999, plus 1. A new Random is used each
     * call, so the same id can come up more than once.
     */
    public static int generateNotificationId() {
        Random rng = new Random();
        return rng.nextInt(1000) + 1;
    }

    public static PendingIntent getPageUserIntent(Class classIn, Context ctx, Group page) {
        Intent mainActivityIntent = new Intent(ctx, classIn);
        // This id is both the notification_id extra and the PendingIntent request code. If a live
        // PendingIntent already has this code and target, FLAG_UPDATE_CURRENT replaces its extras,
        // and FLAG_ONE_SHOT lets it fire only once.
        int gcmNotificationId = GcmUtil.generateNotificationId();
        mainActivityIntent.putExtra("notification_type", "page_to_group");
        mainActivityIntent.putExtra("notification_id", gcmNotificationId);
        mainActivityIntent.putExtra("group_page_id", page.getId());
        mainActivityIntent.putExtra("group_page_name", page.getName());
        // A page without avatars stores a null extra instead of throwing.
        mainActivityIntent.putExtra("gcm_notification_group_avatar_uri_x60", page.getAvatars() == null ? null : page.getAvatars().getX60());
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, gcmNotificationId, mainActivityIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }

}
