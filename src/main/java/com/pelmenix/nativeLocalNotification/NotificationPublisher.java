/*
 * Posts the Notification carried in the broadcast's "notification" extra under the broadcast's int
 * "id" extra. Only broadcasts with the plugin's NATIVENOTIFICATION action do this, and every other
 * action returns at once.
 */
package com.pelmenix.nativeLocalNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that NativeNotification schedules and posts their notifications. The delete
 * intent of a swiped notification also comes here, and needs nothing done.
 */
public class NotificationPublisher extends BroadcastReceiver {
	public static String NOTIFICATION_ID = "notification-id";
	public static String CLEARNOTIFICATION_ID = "clearnotification-id";
	/**
	 * Key of the parcelable extra that onReceive reads the Notification from.
	 */
	public static String NOTIFICATION = "notification";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action check is how a delete intent, or any other broadcast sent here, is turned
		// away before anything is posted.
		if (!"com.pelmenix.nativeLocalNotification.NATIVENOTIFICATION".equals(intent
				.getAction()))
			return;
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// the id travels on the intent, since the static NOTIFICATION_ID is gone with the game's process
		notificationManager.notify(intent.getIntExtra("id", 0), notification);
	}
}
