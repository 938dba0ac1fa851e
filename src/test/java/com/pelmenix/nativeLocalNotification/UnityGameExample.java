/*
 * Walks the plugin through one game session. It wires the activity, sets names and length, and
 * schedules two notifications. It fires their alarms, prints what was posted, then taps the first
 * notification and relaunches the activity from the recorded intent. Finally it asks for the
 * clicked id and prints every message Unity would have received.
 */
package com.pelmenix.nativeLocalNotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.pelmenix.unityandroidpermission.OverrideUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example, not a test: plays the part of a Unity game's C# code, with Android under Robolectric.
 * Run it with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	@Test
	public void playTheGame() throws Exception {
		// the player allows exact alarms
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		OverrideUnityPlayerActivity activity = Robolectric
				.setupActivity(OverrideUnityPlayerActivity.class);

		// Unlike NativeNotificationTest, nothing resets the singleton first, so this relies on
		// running alone.
		NativeNotification plugin = NativeNotification.instance();
		plugin.setActivity(activity);
		plugin.setContext(activity);
		plugin.setPackageName("com.example.game");
		plugin.setTheGameName("MyGame");
		// The length is set before scheduling, in the same order a game would call it.
		plugin.setGeneralNotifiactionLength("50");
		plugin.intializeTheNotifications("1000", 5000, "Your energy is full", "MyGame");
		plugin.intializeTheNotifications("1001", 8000, "A gift is waiting", "MyGame");

		// their time passes, and Android fires the alarms
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE));
		// Every scheduled alarm fires at once instead of after its 5 or 8 seconds.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarms.fireAlarm(alarm);
		// Idling delivers the fired broadcasts, so both notifications are posted before they are
		// listed.
		ShadowLooper.idleMainLooper();
		NotificationManager notificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
			Notification notification = posted.getNotification();
			System.out.println("posted " + posted.getId() + ": "
					+ notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		// the player taps the first notification, and the game comes back
		shadowOf(notificationManager).getNotification(1000).contentIntent.send();
		// Building the recorded activity runs its onCreate, which stores id 1000 for the check
		// that follows.
		Robolectric.buildActivity(OverrideUnityPlayerActivity.class,
				shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
		// Sends "GameObject.Method(1000)" to the Unity stub, which logs it for the loop below to
		// print.
		plugin.checkAnyNewLocalNotificationClicked("GameObject", "Method");

		for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity"))
			System.out.println("Unity received " + message.msg);
	}
}
