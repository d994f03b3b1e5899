/*
 * Checks AlarmReceiver's alarms, push handling and registration through Robolectric shadows, and
 * reads what the game received from messages logged under the tag Unity. Each test builds
 * DuelApplication first, which sets UnityPlayer.currentActivity before any AlarmReceiver call.
 */
package com.jalrorel.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalrorel.game.DuelApplication;
import com.jalrorel.game.free.odysseus1.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void startGame() {
		Robolectric.buildActivity(DuelApplication.class).setup();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns every notification posted so far, read through the shadow of the system notification
	 * manager.
	 */
	private List<Notification> shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** What the game received, as the host stand-in logs it. */
	private List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith("GameManager."))
				messages.add(item.msg);
		return messages;
	}

	/**
	 * Broadcasts a gift push with value 7 and idles the main looper, so the receiver has run by
	 * the time this returns; a null soundEnable leaves that extra out.
	 */
	private void push(String action, String soundEnable) {
		Intent intent = new Intent(action).addCategory(app.getPackageName());
		intent.putExtra("type", "gift").putExtra("value", "7").putExtra("name", "Ticker").putExtra("title", "Gift").putExtra("label", "Open it");
		if (soundEnable != null)
			intent.putExtra("soundEnable", soundEnable);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void registerAndWait() throws Exception {
		AlarmReceiver.registerId();
		// The register task runs on AsyncTask's serial executor; this one runs after it.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get();
		// Idling afterwards ensures any work the task posted to the main thread has run before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmRingsAndItsNotificationOpensTheGame() {
		// Reusing id 3 replaces the first alarm, so only one stays, and it carries the second
		// title and label.
		AlarmReceiver.startAlarm(3, "Ticker", "Old", "Old label", 60);
		AlarmReceiver.startAlarm(3, "Ticker", "Energy", "Full again", 60);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// A delay of 60 seconds gives a trigger 60000 ms from now, checked within a one-second
		// tolerance.
		assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 1000);

		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, shown().size());
		Notification n = shown().get(0);
		assertEquals("Ticker", n.tickerText.toString());
		assertEquals("Energy", shadowOf(n).getContentTitle().toString());
		assertEquals("Full again", shadowOf(n).getContentText().toString());
		assertEquals(R.drawable.app_icon, n.icon);
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification sends an intent aimed at DuelApplication.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DuelApplication.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void cancelClearsKnownAlarmsElseNumberZero() throws Exception {
		AlarmReceiver.startAlarm(1, "a", "b", "c", 60);
		AlarmReceiver.startAlarm(2, "a", "b", "c", 60);
		AlarmReceiver.cancel();
		assertEquals(0, alarms.getScheduledAlarms().size());

		AlarmReceiver.startAlarm(0, "a", "b", "c", 60);
		AlarmReceiver.startAlarm(5, "a", "b", "c", 60);
		// A restart forgets the alarms that were set.
		Field intents = AlarmReceiver.class.getDeclaredField("intents");
		intents.setAccessible(true);
		((HashSet<?>) intents.get(null)).clear();
		// With the set empty, cancel still removes the alarm with request code 0 but not the one
		// with 5, so a forgotten alarm survives unless its id is 0.
		AlarmReceiver.cancel();
		List<ScheduledAlarm> left = alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals(5, shadowOf(left.get(0).operation).getRequestCode());
	}

	@Test
	public void pushStoresDataAndShowsNotificationWithSoundOnlyWhenEnabled() {
		// Only "TRUE" asks for sound, matched regardless of case; "false" and a missing extra do
		// not.
		push("com.google.android.c2dm.intent.RECEIVE", "TRUE");
		push("com.google.android.c2dm.intent.RECEIVE", "false");
		push("com.google.android.c2dm.intent.RECEIVE", null);

		assertEquals(3, shown().size());
		int withSound = 0;
		for (Notification n : shown()) {
			assertEquals("Gift", shadowOf(n).getContentTitle().toString());
			withSound += n.defaults & Notification.DEFAULT_SOUND;
		}
		// The sum is DEFAULT_SOUND + 0 + 0, so exactly one of the three notifications played
		// sound.
		assertEquals(Notification.DEFAULT_SOUND, withSound);
		// The last push left its type and value joined as "gift:7" in the pushnotifications
		// preferences.
		assertEquals("gift:7", app.getSharedPreferences("com.jalrorel.pushnotifications", 0).getString("typeValue", ""));
	}

	@Test
	public void registrationBroadcastIsIgnored() {
		// Only RECEIVE is handled, so a REGISTRATION broadcast shows nothing and stores nothing.
		push("com.google.android.c2dm.intent.REGISTRATION", "true");
		assertEquals(0, shown().size());
		assertEquals("", app.getSharedPreferences("com.jalrorel.pushnotifications", 0).getString("typeValue", ""));
	}

	@Test
	public void remoteDataIsSentOnce() {
		AlarmReceiver.checkRemoteData();
		// With no push stored, a check sends nothing.
		assertEquals(0, sent().size());

		push("com.google.android.c2dm.intent.RECEIVE", "true");
		AlarmReceiver.checkRemoteData();
		// The second check sends nothing more, so stored data reaches the game only once.
		AlarmReceiver.checkRemoteData();
		assertEquals(List.of("GameManager.OnRemoteData(gift:7)"), sent());
	}

	@Test
	public void registerIdSendsIdAndKeepsEarlierOneAfterFailure() throws Exception {
		RegisterActivity.gcm = null;
		RegisterActivity.regId = null;
		registerAndWait();
		// The expected id comes from the same package and sender, so it matches whatever
		// registration produced.
		String id = GoogleCloudMessaging.getInstance(app).register(RegisterActivity.GOOGLE_PROJECT_NUMBER);
		assertEquals(List.of("GameManager.OnRegisteredId(" + id + ")"), sent());

		// Without an active network, registration fails, yet the earlier id is sent again.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		registerAndWait();
		assertEquals(2, sent().size());
		assertEquals(sent().get(0), sent().get(1));

		RegisterActivity.regId = null;
		// With no id kept and registration still failing, nothing reaches the game.
		registerAndWait();
		assertEquals(2, sent().size());
	}
}
