/*
 * Static helpers used across the app: in-process broadcasts, system notifications for PTT
 * failures, activity launching, text sharing, hiding the keyboard, crash logging and small value
 * conversions. A failure notification passes from notifyUser to notifyUserIfNecessary, then to a
 * show*FailLocalNotification method, and then through both showNotification overloads. Each step
 * can stop early on a null reason or a missing active group. The notification methods read
 * "activeGroupName" from the default shared preferences, and resetPTTSequenceNumber writes the
 * static stream sequence counter on TelneTec.
 */
package com.telnetec.obiwan.frameworks.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.AnalyticsConstants;
import com.telnetec.obiwan.core.TelneTecEvent;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;

import java.util.AbstractList;
import java.util.List;

public class Util {	
	public static String getAppVersionName() {
		return "5.3.6";
	} // getAppVersionName
	
	@Deprecated
	public static void broadcastMessage(Context context, String eventType) {
		// Sends through LocalBroadcastManager, so only receivers registered in this app's process
		// see it; this intent carries no extra.
		Intent msgIntent = new Intent(eventType);
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
	} // broadcastMessage(Context, string)
	
	public static void broadcastMessage(Context context, String eventType, String broadcastMsg) {
		Intent msgIntent = new Intent(eventType);
		// Receivers read the text from the "broadcast-msg" extra.
		msgIntent.putExtra("broadcast-msg", broadcastMsg);
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
	} // broadcastMessage(Context, string, string)
	
	public static void showNotification(Context ctx, String tickerMessage, String fullMessage) {
		// A tap opens an empty Intent. Request code 0 with FLAG_UPDATE_CURRENT reuses one
		// PendingIntent across calls, and notification id 0 makes each new call replace the
		// notification shown before.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		showNotification(ctx, tickerMessage, fullMessage, contentIntent, 0);
	} // showNotification
	
	@SuppressWarnings("deprecation")
	public static void showNotification(Context ctx, String tickerMessage, String fullMessage, PendingIntent contentIntent, int notificationId) {
		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx);			
		Notification notification = notificationBuilder
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.telnetec_notification_icon)
				.setAutoCancel(true)
				.setContentTitle(tickerMessage)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(fullMessage))
				.setContentText(fullMessage).build();
					
		notificationManager.notify(notificationId, notification);
	} // showNotification
	
	/**
	 * Any exception while matching or showing is logged and swallowed, so callers on failure paths
	 * never receive it.
	 */
	public static void notifyUser(final Context context, String failReason) {
		try {			
			/***** Show notification if appropriate *****/
			Util.notifyUserIfNecessary(context, failReason);
		} catch (Exception e) {
			OBLog.e(Util.class, "Error notifying user");
			e.printStackTrace();
		} // try/catch			
	} // notifyUser(Context, String)
	
	public static void notifyUser(Context context, String failReason, TelneTecEvent txEvent) {		
		try {			
			/***** Show notification if appropriate *****/
			Util.notifyUserIfNecessary(context, failReason, txEvent);
		} catch (Exception e) {
			OBLog.e(Util.class, "Error notifying user");
			e.printStackTrace();
		} // try/catch			
	} // notifyUser(Context, String, TelneTecEvent)
	
	/**
	 * Looks for any listed TX substring, then any listed RX substring, in failReason, and break
	 * limits each list to one notification. A reason matching both lists shows both, and since
	 * both use id 0 the RX notification replaces the TX one.
	 */
	private static void notifyUserIfNecessary(Context context, String failReason) {
		if(failReason != null) {
			for(String pttFailReason : AnalyticsConstants.NON_USER_ERROR_TX_FAILURES) {
				if(failReason.contains(pttFailReason)) {
					OBLog.d(Util.class, "Notifying user of Ptt TX failure");
					Util.showTxFailLocalNotification(context);
					break;
				} // if
			} // for
			
			for(String pttFailReason : AnalyticsConstants.NON_USER_ERROR_RX_FAILURES) {
				if(failReason.contains(pttFailReason)) {
					OBLog.d(Util.class, "Notifying user of Ptt RX failure");
					Util.showRxFailLocalNotification(context);
					break;
				} // if
			} // for	
		} // if(failReason)
	} // notifyUserIfNecessary
	
	/**
	 * Same matching as the two-argument version, but an RX match names the sender of txEvent when
	 * it is known.
	 */
	private static void notifyUserIfNecessary(Context context, String failReason, TelneTecEvent txEvent) {
		if(failReason != null) {
			for(String pttFailReason : AnalyticsConstants.NON_USER_ERROR_TX_FAILURES) {
				if(failReason.contains(pttFailReason)) {
					OBLog.d(Util.class, "Notifying user of Ptt TX failure");
					Util.showTxFailLocalNotification(context);
					break;
				} // if
			} // for
			
			for(String pttFailReason : AnalyticsConstants.NON_USER_ERROR_RX_FAILURES) {
				if(failReason.contains(pttFailReason)) {
					OBLog.d(Util.class, "Notifying user of Ptt RX failure " + txEvent);
					
					if(txEvent != null)
						Util.showRxFailLocalNotification(context, txEvent);
					else
						Util.showRxFailLocalNotification(context);
					
					break;
				} // if
			} // for	
		} // if(failReason)
	} // notifyUserIfNecessary
	
	/**
	 * Nothing is shown when no active group name is stored; the group name is passed as the single
	 * format argument.
	 */
	private static void showTxFailLocalNotification(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		String groupName = preferences.getString("activeGroupName", null);
		
		if(groupName != null) {
			String tickerText = context.getString(R.string.can_talk_button_local_notification_title);
			String measage = context.getString(R.string.can_talk_button_local_notification_body);
			String fullMessage = String.format(measage, groupName);
			
			showNotification(context, tickerText, fullMessage);
		} // if
	} // showTxFailLocalNotification
	
	private static void showRxFailLocalNotification(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		String groupName = preferences.getString("activeGroupName", null);
		
		if(groupName != null) {
			String tickerText = context.getString(R.string.can_talk_button_local_notification_title);
			String message = context.getString(R.string.cannot_hear_button_local_notification_body);
			// "A" fills the first format argument and the group name the second, so the body names
			// no particular sender.
			String fullMessage = String.format(message, "A", groupName);
			
			showNotification(context, tickerText, fullMessage);
		} // if
	} // showRxFailLocalNotification
	
	private static void showRxFailLocalNotification(Context context, TelneTecEvent rxEvent) {
		if(rxEvent == null)
			showRxFailLocalNotification(context);
		else {		
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			String groupName = preferences.getString("activeGroupName", null);
			
			if(groupName != null) {
				String tickerText = context.getString(R.string.can_talk_button_local_notification_title);
				String message = context.getString(R.string.cannot_hear_button_local_notification_body);
				Profile pttUser = null;
				String fullMessage;
				
				OBLog.d(Util.class, "Sender:" + rxEvent.getSender());
				
				// A null sender skips the profile lookup and falls back to "A", as does a profile
				// found without a name.
				if(rxEvent.getSender() != null)
					pttUser = OBEventService.ACTIVE_GROUP_PROFILES.get(rxEvent.getSender());
				
				OBLog.d(Util.class, "Got user:" + pttUser);
			
				if(pttUser == null || pttUser.getName() == null) 
					fullMessage = String.format(message, "A", groupName);
				else					
					fullMessage = String.format(message, pttUser.getName(), groupName);					
				
				showNotification(context, tickerText, fullMessage);
			} // if
		} // else
	} // showRxFailLocalNotification	
	
	/**
	 * Safely unregister the given receiver from local broadcasts
	 */
	public static void unregisterBroadcastReceiver(Activity activity, BroadcastReceiver receiver) {
		// A null activity or receiver is ignored instead of throwing.
		if(activity != null && receiver != null)
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
	}
	
	/**
	 * Handle a startActivity() call appropriately to ensure state is properly maintained
	 */
	public static void startActivity(Activity currentActivty, Class activityToLaunch, boolean finishCurrentActivity) {
		// A null activity only logs an error, and nothing is launched.
		if(currentActivty == null)
			OBLog.e(Util.class, "Failed to start activity");
		else
		{
			Intent activityIntent = new Intent(currentActivty, activityToLaunch);
			
			startActivity(currentActivty, activityIntent, finishCurrentActivity);
		}
	}

	/**
	 * Does nothing if either argument is null; finish runs after startActivity, so the new
	 * activity is already requested when the current one closes.
	 */
	public static void startActivity(Activity currentActivty, Intent intentWithExtras, boolean finishCurrentActivity) {		
		if( (intentWithExtras != null) && (currentActivty != null) ) {
			currentActivty.startActivity(intentWithExtras);
			
			if(finishCurrentActivity)
				currentActivty.finish();
		}
	} // startActivity
	
	public static void resetPTTSequenceNumber( ) {
		// Called from UserUtil.saveGroup when the active group name changes, restarting the stream
		// sequence at 0.0.
		TelneTec.currentStreamSequenceNum = 0.0;
	}
	
	/**
	 * Opens up (Android) choices that apply to the shareable text content.
	 * @param context
	 * @param stringToShare The text to be shared
	 * @param stringSubject The subject of the email in case the choice is e-mail
	 */
	public static void showShareMenu(Context context, String stringToShare, String stringSubject){
		if(context != null && stringToShare != null){
			OBLog.d(Util.class, "Opening share menu with stringToShare: " + stringToShare);
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
			
			if(stringSubject != null)
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, stringSubject);
			
			sendIntent.setType("text/plain");
			sendIntent = Intent.createChooser(sendIntent, context.getString(R.string.share_group_menu_title));
			//Allows starting the chooser from a non-Activity context
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(sendIntent);
		}
	}
	
	/**
	 * Hide the keyboard from view
	 */
	public static void hideSoftKeyboard(Activity activty) {
		// The window token is null until the decor view is attached, so these checks skip hiding
		// rather than pass a null token or dereference a null window.
		if(activty != null && activty.getWindow() != null && activty.getWindow().getDecorView() != null && activty.getWindow().getDecorView().getWindowToken() != null){
			InputMethodManager inputMgr = (InputMethodManager) activty.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(activty.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	/**
	 * Check that an action key is considered a valid acceptable action key AND should the keyboard be hidden upon press
	 */
	public static boolean isAcceptedKeyboardActionKey(int actionId) {
		// Accepts every actionId; the argument is never examined.
		return true;
	} // isAcceptedKeyboardActionKey
	
	public static float convertMillisToSecs(long milliSeconds) {
		// Float division keeps fractions: 1500 ms gives 1.5f and 999 ms gives 0.999f.
		return ( milliSeconds / 1000f );
	} // convertMillisToSecs
	
	@Deprecated
	public static void logException(Throwable e, Class clasz, String msg) {
		if(clasz == null)
			clasz = Util.class;
		
		if(msg == null)
			Crashlytics.setString("exception_msg", "");
		else
		{
			Crashlytics.setString("exception_msg", msg);			
			
			OBLog.e(clasz, msg);			
		}			
		
		Crashlytics.logException(e);
		OBLog.e(clasz, "Exception: " + e);
		e.printStackTrace();
	} // logException
	
	public static List<Character> asList(final String string) {
	    // Returns a read-only view backed by the string rather than a copy. get and size read the
	    // string on each call, add or set throw UnsupportedOperationException, and a null string
	    // fails only when the list is first used.
	    return new AbstractList<Character>() {
	        @Override
	        public Character get(int index)  {
	            return string.charAt(index);
	        }

	        @Override
	        public int size() {
	            return string.length();
	        }
	    };
	}
	
	// Interpolates each ARGB channel between the two colors
	public static int evaluateColor(float fraction, Object startValue, Object endValue) {
	    // Both values must be Integer color ints, or these casts throw.
	    final int startInt = (Integer)startValue;
	    final int startA = (startInt >> 24) & 0xFF;
	    final int startR = (startInt >> 16) & 0xFF;
	    final int startG = (startInt >> 8) & 0xFF;
	    final int startB = (startInt) & 0xFF;

	    final int endInt = (Integer)endValue;
	    final int endA = (endInt >> 24) & 0xFF;
	    final int endR = (endInt >> 16) & 0xFF;
	    final int endG = (endInt >> 8) & 0xFF;
	    final int endB = (endInt) & 0xFF;

	    // Each channel is start + (int)(fraction * (end - start)), truncated toward zero. For
	    // fraction 0.5 from 0xFF000000 to 0xFFFFFFFF, R, G and B become (int)127.5 = 127, giving
	    // 0xFF7F7F7F. An alpha of 255 shifted to bit 24 sets the int's sign bit.
	    return (int)((startA + (int)(fraction * (endA - startA))) << 24) |
	           (int)((startR + (int)(fraction * (endR - startR))) << 16) |
	           (int)((startG + (int)(fraction * (endG - startG))) << 8) |
	           (int)((startB + (int)(fraction * (endB - startB))));
	}
}
