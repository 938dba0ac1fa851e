/*
 * Robolectric tests that drive NativeNotification the way Unity's C# would. Each test builds a
 * fresh singleton wired to a real OverrideUnityPlayerActivity, then schedules notifications. It
 * fires the shadow AlarmManager's alarms so that NotificationPublisher posts them, then checks
 * alarms, posted notifications, shared preferences and the messages that the UnityPlayer stub logs
 * under the "Unity" tag.
 */
package com.pelmenix.nativeLocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelmenix.unityandroidpermission.OverrideUnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NativeNotificationTest {
	OverrideUnityPlayerActivity activity;
	NativeNotification plugin;
	NotificationManager notificationManager;
	ShadowAlarmManager alarms;
	SharedPreferences prefs;

	@Before
	public void start() {
		// Clearing the singleton makes instance() build a new object, so no state set by an
		// earlier test carries into this one.
		NativeNotification.INSTANCE = null;
		// The length is static and one test changes it to 80, so it is put back to 50 before
		// setContext reads and reports it.
		NativeNotification.generalNotificationLength = 50;
		activity = Robolectric.setupActivity(OverrideUnityPlayerActivity.class);
		notificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = shadowOf((AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE));
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Exact alarms are allowed by default here, and only noAlarmWhenExactAlarmsAreNotAllowed
		// turns them off.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		plugin = NativeNotification.instance();
		plugin.setActivity(activity);
		// setContext stores and reports the length and clears posted notifications, as
		// startFindsIconClearsPostedAndReportsLength checks.
		plugin.setContext(activity);
		plugin.setTheGameName("MyGame");
	}

	/**
	 * Returns only the messages UnityPlayer.UnitySendMessage would have sent, in the order they
	 * were logged.
	 */
	List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	ShadowNotificationManager posted() {
		return shadowOf(notificationManager);
	}

	/**
	 * The main looper is idled after the alarms fire, so the broadcasts reach
	 * NotificationPublisher before the caller's asserts run.
	 */
	void fireAll() {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startFindsIconClearsPostedAndReportsLength() {
		assertNotEquals(0, plugin.icon);
		assertEquals(50, prefs.getInt("GeneralLength", 0));
		assertEquals("LocalNotification.checkGeneralLength(50)", unity().get(0));

		// This notification was posted outside the plugin, and a second setContext call is still
		// expected to clear it.
		notificationManager.notify(1020, new Notification());
		plugin.setContext(activity);
		assertEquals(0, posted().size());
	}

	@Test
	public void storesGameAndPackageName() {
		plugin.setPackageName("com.example.game");
		assertEquals("MyGame", prefs.getString("gameName", null));
		assertEquals("com.example.game", prefs.getString("packageName", null));
	}

	@Test
	public void schedulesOneExactAlarmPerId() {
		long now = System.currentTimeMillis();
		plugin.intializeTheNotifications("1000", 5000, "content", "title");
		plugin.intializeTheNotifications("1001", 8000, "content", "title");
		// Scheduling id 1000 again is expected to replace its alarm rather than add a third one.
		plugin.intializeTheNotifications("1000", 5000, "again", "title");

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		for (ScheduledAlarm alarm : scheduled) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		}
		// A tolerance of 100 ms allows for the time between reading now and scheduling, so the
		// first alarm is expected within 100 ms of now plus 5000.
		assertEquals(now + 5000, scheduled.get(0).triggerAtTime, 100);
		assertEquals(now + 8000, scheduled.get(1).triggerAtTime, 100);
	}

	@Test
	public void noAlarmWhenExactAlarmsAreNotAllowed() {
		ShadowAlarmManager.setCanScheduleExactAlarms(false);
		plugin.intializeTheNotifications("1000", 5000, "content", "title");
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void firedAlarmsPostUnderTheirOwnIds() {
		plugin.intializeTheNotifications("1000", 5000, "first text", "first");
		plugin.intializeTheNotifications("1001", 6000, "second text", "second");
		fireAll();

		// Each fired alarm posts under the id it was scheduled with, so two ids give two
		// notifications.
		assertEquals(2, posted().size());
		Notification first = posted().getNotification(1000);
		assertEquals("first", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("first text", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(plugin.icon, first.getSmallIcon().getResId());
		assertNotNull(first.getLargeIcon());
		assertEquals("MyGame", first.getGroup());
		assertNotNull(notificationManager.getNotificationChannel(first.getChannelId()));
		assertEquals("second", posted().getNotification(1001).extras
				.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void clickedIdReachesUnityOnce() throws Exception {
		plugin.intializeTheNotifications("1000", 5000, "content", "first");
		plugin.intializeTheNotifications("1001", 6000, "content", "second");
		fireAll();

		// Robolectric only records the started activity, so the next line builds it from that
		// intent, and its onCreate stores id 1000.
		posted().getNotification(1000).contentIntent.send();
		Robolectric.buildActivity(OverrideUnityPlayerActivity.class,
				shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
		// The setup logs are dropped so that only the two check calls are compared.
		ShadowLog.clear();
		plugin.checkAnyNewLocalNotificationClicked("GameObject", "Method");
		plugin.checkAnyNewLocalNotificationClicked("GameObject", "Method");
		// The second call must send nothing, so a stored click is reported only once.
		assertEquals(List.of("GameObject.Method(1000)"), unity());
	}

	@Test
	public void swipedNotificationPostsNothing() throws Exception {
		plugin.intializeTheNotifications("1000", 5000, "content", "title");
		fireAll();
		Notification notification = posted().getNotification(1000);
		// The notification is removed first, so any repost by the delete intent's receiver would
		// show up in posted().
		notificationManager.cancel(1000);

		notification.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, posted().size());
	}

	@Test
	public void cancelScheduledRemovesAlarmsAndText() {
		// Ids 1, 1000 and 1049 are scheduled, and cancelNotificationFromUnity is expected to
		// remove all three alarms.
		plugin.intializeTheNotifications("1", 5000, "content", "title");
		plugin.intializeTheNotifications("1000", 5000, "content", "title");
		plugin.intializeTheNotifications("1049", 5000, "content", "title");
		prefs.edit().putString("NotificationText", "text").commit();
		ShadowLog.clear();

		plugin.cancelNotificationFromUnity();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// the scheduled intents were found, not new ones made under other flags
		assertNull(PendingIntent.getBroadcast(activity, 1000,
				new Intent(activity, NotificationPublisher.class).setAction(
						"com.pelmenix.nativeLocalNotification.NATIVENOTIFICATION"),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE));
		assertEquals("", prefs.getString("NotificationText", null));
		assertTrue(unity().contains("LocalNotification.checkGeneralLength(50)"));
	}

	@Test
	public void clearsPostedNotifications() {
		plugin.intializeTheNotifications("1000", 5000, "content", "title");
		fireAll();
		// cancelNotificationFromUnity1 is expected to clear the posted notification without any
		// length report being checked.
		plugin.cancelNotificationFromUnity1();
		assertEquals(0, posted().size());

		fireAll();
		// Id 7 was posted outside the plugin, yet cancelNotification must clear it too and then
		// report the length exactly once.
		notificationManager.notify(7, new Notification());
		ShadowLog.clear();
		plugin.cancelNotification(activity);
		assertEquals(0, posted().size());
		assertEquals(List.of("LocalNotification.checkGeneralLength(50)"), unity());
	}

	@Test
	public void setLengthKeepsStoredLength() {
		ShadowLog.clear();
		// Only the static length changes, to 80, while the stored and reported length stays 50.
		plugin.setGeneralNotifiactionLength("80");
		assertEquals(80, NativeNotification.generalNotificationLength);
		assertEquals(50, prefs.getInt("GeneralLength", 0));
		assertEquals(List.of("LocalNotification.checkGeneralLength(50)"), unity());
	}

	@Test(expected = NumberFormatException.class)
	public void setLengthRejectsNonNumbers() {
		plugin.setGeneralNotifiactionLength("abc");
	}

	@Test
	public void resetLengthStoresAndReports() {
		ShadowLog.clear();
		// The reset form stores 80 under "GeneralLength" and reports 80 to Unity.
		plugin.resetGeneralNotifiactionLength("80");
		assertEquals(80, prefs.getInt("GeneralLength", 0));
		assertEquals(List.of("LocalNotification.checkGeneralLength(80)"), unity());
	}
}
