/*
 * Runs the plug-ins once under Robolectric, the way the game would: it sets two alarms, sends a
 * push broadcast and feeds a login redirect, then waits for registration and the alarms before
 * printing. DuelApplication must be built first, because every later call reaches the app through
 * UnityPlayer.currentActivity.
 */
package com.jalrorel.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalrorel.notification.AlarmReceiver;
import com.jalrorel.vk.WebViewPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: plays the game's part once, as its scripts call the plug-ins, and prints what the game
 * receives and the notifications shown. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(DuelApplication.class).setup();
		Context game = UnityPlayer.currentActivity;

		AlarmReceiver.registerId();
		// The last argument counts seconds, so these alarms ring about 2 and 4 seconds from now.
		AlarmReceiver.startAlarm(1, "Energy", "Energy is full", "Come back and duel", 2);
		AlarmReceiver.startAlarm(2, "Chest", "A chest is open", "Take your reward", 4);

		// The push receiver handles this action with the package as category. Idling runs the
		// receiver before checkRemoteData hands the stored "gift:100" to the game.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(game.getPackageName());
		push.putExtra("type", "gift").putExtra("value", "100").putExtra("soundEnable", "true");
		push.putExtra("name", "Gift").putExtra("title", "A gift for you").putExtra("label", "100 coins");
		game.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		AlarmReceiver.checkRemoteData();

		WebViewPlugin login = new WebViewPlugin();
		login.Init("VkLogin");
		login.LoadURL("https://oauth.example.com/authorize?client_id=1&response_type=token");
		ViewGroup layout = (ViewGroup) ((ViewGroup) UnityPlayer.currentActivity.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = (WebView) layout.getChildAt(0);
		// The redirect's fragment carries the token, expiry and user id, which the plug-in reports
		// to VkLogin as a login.
		shadowOf(page).getWebViewClient().onPageStarted(page, "https://oauth.example.com/blank.html#access_token=t0k3n&expires_in=86400&user_id=42", null);

		// Waits for the registration task, then lets the clock run until each alarm rings.
		FutureTask<Void> registered = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(registered);
		registered.get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms are set on the wall clock, so this sleeps in real time until each trigger, or
			// not at all once the trigger has passed.
			Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
			alarms.fireAlarm(alarm);
		}
		// Idling lets the broadcasts from fired alarms reach their receiver before anything is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("The game received:");
		// Only whole messages shaped like Object.OnMethod(args) are printed.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.matches("\\w+\\.On\\w+\\(.*\\)"))
				System.out.println("  " + item.msg);
		System.out.println("Notifications shown:");
		for (Notification n : shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("  " + n.tickerText + ": " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText() + (n.defaults != 0 ? " (sound)" : ""));
	}
}
