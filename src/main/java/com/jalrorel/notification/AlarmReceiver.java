/*
 * Schedules local notifications through AlarmManager on request from Unity and posts a status-bar
 * notification when each alarm or matching broadcast arrives. Alarms carry their texts as the
 * "name", "title" and "label" extras, and their PendingIntents are kept in a static set so cancel
 * can withdraw them. Broadcasts whose action contains "RECEIVE" also store "type:value" in the
 * shared preferences file under "typeValue", which checkRemoteData later hands to the Unity object
 * "GameManager" and clears. Tapping a notification opens the class loaded by name in onReceive.
 */
package com.jalrorel.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.HashSet;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "Unity";
	/**
	 * Static and in memory only, so it holds only the PendingIntents that startAlarm added in this
	 * process, and it is empty again after the process restarts.
	 */
	private static HashSet<PendingIntent> intents = new HashSet<PendingIntent>();

	/**
	 * Cancels every tracked alarm, logging and skipping any that throw. With none tracked, it
	 * rebuilds the intent with request code 0 and cancels that; the rebuilt PendingIntent matches
	 * an alarm only if its request code was 0 too, since extras do not count when PendingIntents
	 * are compared.
	 */
	public static void cancel() {
		Activity current = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager) current.getSystemService(Context.ALARM_SERVICE);
		for (PendingIntent pi : intents) {
			try {
				am.cancel(pi);
			} catch (Exception e) {
				Log.e(TAG, "AlarmManager update was not canceled. " + e.toString());
			}
		}
		Log.i(TAG, "Cancel intents.size=" + intents.size());
		if (intents.size() > 0) {
			intents.clear();
		}
		else {
			Intent intent = new Intent(current, AlarmReceiver.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(current, 0, intent, 0);
	        am.cancel(pendingIntent);
		}
	}
	
	/**
	 * Delivers the value stored by a "RECEIVE" broadcast at most once: it is sent to
	 * GameManager.OnRemoteData and then reset to "", which the length check treats as nothing
	 * pending.
	 */
	public static void checkRemoteData() {
		SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences("com.jalrorel.pushnotifications", Context.MODE_PRIVATE);
		
		String data = settings.getString("typeValue", "");
		if (data != null && data.length() > 0) {
			UnityPlayer.UnitySendMessage("GameManager", "OnRemoteData", data);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("typeValue", "");
			editor.commit();
		}
	}
	
	public static void registerId() {
		RegisterActivity.registerId();
	}
	
	/**
	 * Fires after a delay from now, e.g. seconds=3600 gives the current time plus 3,600,000 ms.
	 * The number is the request code: calling again with the same number and FLAG_UPDATE_CURRENT
	 * reuses the PendingIntent with the new extras, and set with an equal PendingIntent replaces
	 * the earlier alarm.
	 */
	@SuppressWarnings("deprecation")
	public static void startAlarm(int number, String name, String title, String label, int seconds) {
		Activity current = UnityPlayer.currentActivity;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, seconds);
		long alarmTimeMilli = calendar.getTimeInMillis();
		AlarmManager am = (AlarmManager) current.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(current, AlarmReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("name", name);
        intent.putExtra("title", title);
        intent.putExtra("label", label);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(current, number, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        intents.add(pendingIntent);
        am.set(AlarmManager.RTC_WAKEUP, alarmTimeMilli, pendingIntent);
	}
	
	@SuppressWarnings("deprecation")
	@Override
    public void onReceive(Context context, Intent intent) {
		if (intent == null) return;
    	
    	Bundle extras = intent.getExtras();

		boolean soundEnable = true;
		String msgType = (String)extras.get("type");
		String msgValue = (String)extras.get("value");
		
		// Alarms from startAlarm carry no action, so they fall through to the notification with
		// sound on; actions containing "REGISTRATION" end here with no notification.
		if (intent.getAction() == null) {
		
		}
		else if (intent.getAction().contains("REGISTRATION")) {
			return;
		}
		else if (intent.getAction().contains("RECEIVE")) {
			SharedPreferences settings = context.getSharedPreferences("com.jalrorel.pushnotifications", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			// For example type "gift" and value "5" are stored as "gift:5"; a missing extra is
			// written as "null".
			editor.putString("typeValue", msgType + ":" + msgValue);
			editor.commit();
			
			// Compared by its string form, so a Boolean true or the text "true" in any letter case
			// turns sound on, and a missing or other value turns it off.
			Object enable = extras.get("soundEnable");
			if (enable != null && Boolean.parseBoolean(enable.toString())) {
				soundEnable = true;
			}
			else {
				soundEnable = false;
			}

			
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Class mainClass = null;
		try {
			// If this class cannot be loaded, no notification is posted.
			mainClass  = context.getClassLoader().loadClass("com.jalrorel.game.DuelApplication");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// The app's own icon is the fallback when no push icon drawable is found.
		int iconId = ai.icon;
		
		boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		
		try {
			Resources res = context.getResources();
			String pkgName = context.getPackageName();
			// API 21 and up uses "push_icon5", older versions "push_icon"; getIdentifier returns 0
			// when the name is not found, so the app icon stays.
			String iconName = lollipop ? "push_icon5" : "push_icon";
			int resId = res.getIdentifier(iconName, "drawable", pkgName);
			if (resId > 0)
				iconId = resId;
		}
		catch (Exception e)
		{}
		
		Notification n = new Notification(iconId, (String)extras.get("name"), System.currentTimeMillis());
		// Math.random() is in [0, 1), so the id falls in 1..10000; it also serves as the request
		// code for the tap intent, so two notifications only collide when they draw the same
		// number.
		int notificationId = (int) (Math.random() * 10000.0) + 1;
		Intent i = new Intent(context, mainClass);
		if (soundEnable)
			n.defaults = Notification.DEFAULT_SOUND;
		PendingIntent pi = PendingIntent.getActivity(context, notificationId, i, 0);
		n.setLatestEventInfo(context, (String)extras.get("title"), (String)extras.get("label"), pi);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		
		nm.notify(notificationId, n);

		// The result code takes effect only when the broadcast was sent as an ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
