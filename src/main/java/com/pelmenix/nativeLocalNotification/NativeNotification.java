/*
 * Schedules and clears local notifications for a Unity game on Android, and reports state back to
 * Unity. A single shared instance gets an activity and a context. intializeTheNotifications then
 * builds a notification whose tap reopens OverrideUnityPlayerActivity and whose dismissal sends a
 * broadcast, and hands it to NotificationPublisher inside an exact alarm broadcast. Default shared
 * preferences hold the package name, game name, notification text, a clicked-notification id and
 * the "GeneralLength" count. The cancel and length methods end by sending that count to Unity's
 * LocalNotification object through checkGeneralLength. setActivity must run before setContext,
 * because setContext clears notifications and reads preferences through the activity.
 */
package com.pelmenix.nativeLocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.pelmenix.unityandroidpermission.OverrideUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class NativeNotification {
	/**
	 * Static, so setActivity on any instance sets it for every instance; all preference access and
	 * intent building go through it.
	 */
	static Activity activity;
	static NativeNotification INSTANCE = null;
	/**
	 * Resource id of the drawable "small_icon", looked up in setContext; stays 0 until then, or if
	 * no such drawable exists.
	 */
	int icon;
	/**
	 * Decoded on the first notification that finds the mipmap, then reused for every later
	 * notification.
	 */
	Bitmap locallargeicon = null;
	/**
	 * Request code and "id" extra of the notification being built; intializeTheNotifications
	 * overwrites it on each call.
	 */
	public static int ID = 0;
	static Context context;
	/**
	 * How many ids from 1000 upward cancelNotification clears, and the fallback stored as
	 * "GeneralLength" when none is stored yet.
	 */
	public static int generalNotificationLength = 50;
	public static String packageName = "";
	public static String GameName = "";
	/**
	 * Content of the latest scheduled notification, copied into the alarm intent's extras by
	 * scheduleNotification.
	 */
	public String conTxt;
	public static String checkLocalNotifiationGameObjectName;
	public static String checkLocalNotificationMethodName;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	// Used to instantiate the singleton
	public static NativeNotification instance() {
		if (INSTANCE == null)
			INSTANCE = new NativeNotification();
		return INSTANCE;
	}

	public void setPackageName(String name) {
		// commit writes synchronously before returning, so the value is on disk before the caller
		// continues.
		packageName = name;
		SharedPreferences mapprefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = mapprefs.edit();
		editor.putString("packageName", packageName);
		editor.commit();
	}

	public void setContext(Context ctx) {
		this.context = ctx;

		// getIdentifier returns 0 when the name is not found, and that 0 is then used as the small
		// icon.
		Resources res = context.getResources();
		this.icon = res.getIdentifier("small_icon", "drawable",
				context.getPackageName());

		// Clearing here also stores a default GeneralLength and reports it to Unity, which needs
		// activity to be set already.
		cancelNotification(context);
	}

	public void setTheGameName(String gameName) {
		this.GameName = gameName;
		SharedPreferences mapprefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = mapprefs.edit();
		editor.putString("gameName", gameName);
		editor.commit();
	}

	/**
	 * Delivers a pending click to Unity at most once: a non-empty stored id is sent to the given
	 * object and method, then the key is removed whether or not anything was sent.
	 */
	public void checkAnyNewLocalNotificationClicked(
			String CheckGameObjectName, String CheckMethodName) {
		checkLocalNotifiationGameObjectName = CheckGameObjectName;
		checkLocalNotificationMethodName = CheckMethodName;

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String clickedData = pref.getString("Clicked_LocalNotification_Id", "");
		// The "" default means no click is stored, so nothing is sent in that case.
		if (clickedData != null && clickedData.length() > 0) {
			sendTheDataAsString(CheckGameObjectName, CheckMethodName,
					clickedData);
		}

		// remove the data
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("Clicked_LocalNotification_Id");
		editor.commit();
	}

	/**
	 * Needs setContext first, since context is dereferenced directly.
	 */
	public void cancelNotificationFromUnity1() {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1000);
		notificationManager.cancel(1001);
		notificationManager.cancel(1002);
		notificationManager.cancel(1003);

		notificationManager.cancelAll();

	}

	/**
	 * Alarms are matched by action, component, request code and flags, not by extras, so this
	 * bare intent with the flags they were set with finds the scheduled ones. Only request codes
	 * 0, 1 and 1000–1049 are covered, whatever the general length is.
	 */
	public void cancelNotificationFromUnity() {
		Intent notificationIntent = new Intent(activity,
				NotificationPublisher.class);
		notificationIntent
				.setAction("com.pelmenix.nativeLocalNotification.NATIVENOTIFICATION");
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		// getBroadcast without FLAG_NO_CREATE returns the matching scheduled PendingIntent, or
		// makes a new one, so cancelling a request code that has no alarm does no harm.
		PendingIntent pendingIntent0 = PendingIntent.getBroadcast(activity, 0,
				notificationIntent, flags);
		AlarmManager alarmManager0 = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager0.cancel(pendingIntent0);
		// cancel the second notification
		PendingIntent pendingIntent01 = PendingIntent.getBroadcast(activity, 1,
				notificationIntent, flags);
		AlarmManager alarmManager01 = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager01.cancel(pendingIntent01);
		for (int i = 1000; i < 1050; i++) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity,
					i, notificationIntent, flags);
			AlarmManager alarmManager = (AlarmManager) activity
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}

		SharedPreferences mapprefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = mapprefs.edit();
		editor.putString("NotificationText", "");
		editor.commit();

		SharedPreferences length = PreferenceManager
				.getDefaultSharedPreferences(activity);
		int lengthNoti = length.getInt("GeneralLength", 0);
		// getInt defaults to 0, so 0 means no stored length; the static value is stored instead,
		// e.g. 50 if nothing has changed it.
		if (lengthNoti == 0) {
			lengthNoti = generalNotificationLength;
			SharedPreferences.Editor editora = length.edit();
			editora.putInt("GeneralLength", lengthNoti);
			editora.commit();
		}

		// context is null until setContext runs, and cancelNotification would dereference it.
		if (context != null)
			cancelNotification(context);
		sendTheDataAsString("LocalNotification", "checkGeneralLength",
				String.valueOf(lengthNoti));
	}

	/**
	 * Parses first, so a non-numeric string throws NumberFormatException before anything is saved.
	 * An already stored GeneralLength is kept, so Unity may get a different count than passed:
	 * stored 50 and argument "80" set the field to 80 but report 50.
	 */
	public void setGeneralNotifiactionLength(String length) {
		generalNotificationLength = Integer.parseInt(length);
		SharedPreferences mapprefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = mapprefs.edit();
		editor.putString("NotificationText", "");
		editor.putString("Clicked_LocalNotification_Id", "");
		editor.commit();

		SharedPreferences length1 = PreferenceManager
				.getDefaultSharedPreferences(activity);
		int lengthNoti = length1.getInt("GeneralLength", 0);
		if (lengthNoti == 0) {
			lengthNoti = generalNotificationLength;
			SharedPreferences.Editor editora = length1.edit();
			editora.putInt("GeneralLength", lengthNoti);
			editora.commit();
		}
		sendTheDataAsString("LocalNotification", "checkGeneralLength",
				String.valueOf(lengthNoti));
	}
	
	/**
	 * Unlike setGeneralNotifiactionLength, this overwrites GeneralLength unconditionally and
	 * echoes the argument string to Unity unchanged.
	 */
	public void resetGeneralNotifiactionLength(String length){
		generalNotificationLength = Integer.parseInt(length);
		SharedPreferences mapprefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = mapprefs.edit();
		editor.putString("NotificationText", "");
		editor.putString("Clicked_LocalNotification_Id", "");
		//explicitly set the general length
		editor.putInt("GeneralLength", generalNotificationLength);
		editor.commit();
		
		sendTheDataAsString("LocalNotification", "checkGeneralLength",
				 length);
		
	}

	public void intializeTheNotifications(String id, double milliseconds,
			String content, String title) {
		// id must parse as an int. It becomes the request code for the alarm, the content intent and
		// the delete intent, so ID must be set before getNotification runs. Rescheduling the same id
		// replaces the earlier alarm.
		ID = Integer.parseInt(id);
		// Both static fields of NotificationPublisher receive the id as a string.
		NotificationPublisher.NOTIFICATION_ID = id;
		NotificationPublisher.CLEARNOTIFICATION_ID = id;
		conTxt = content;
		// The notification is built first so it can travel inside the alarm intent as a Parcelable
		// extra.
		scheduleNotification(getNotification(content, title),
				milliseconds, title);
	}

	// schedules an exact alarm that posts the notification after the delay
	private void scheduleNotification(Notification notification,
			double durationinmillis, String title) {
		Intent notificationIntent = new Intent(activity,
				NotificationPublisher.class);
		notificationIntent
				.setAction("com.pelmenix.nativeLocalNotification.NATIVENOTIFICATION");
		notificationIntent.putExtra("Action1", "Btn1");
		notificationIntent.putExtra("content", conTxt);
		notificationIntent.putExtra("title", title);
		// Extras are not part of PendingIntent matching; they only carry data to the receiver.
		notificationIntent.putExtra("id", ID);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION,
				notification);

		PendingIntent pendingIntent = null;
		// FLAG_CANCEL_CURRENT discards an earlier PendingIntent with the same request code, so the
		// new extras are the ones delivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(activity, ID,
					notificationIntent, PendingIntent.FLAG_MUTABLE
							| PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pendingIntent = PendingIntent.getBroadcast(activity, ID,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// Wall-clock deadline; the cast drops the fraction, e.g. now 1,000,000 plus 1500.7 gives
		// 1,001,500.
		long futureInMillis = (long) (System.currentTimeMillis() + durationinmillis);
		AlarmManager alarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		// setExact exists from API 19; below that, set() alarms are already delivered at the exact
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// set alarm only if canScheduleExactAlarms return true
					if (alarmManager.canScheduleExactAlarms()) {
						System.out.println("====canScheduleExactAlarms true======");
						alarmManager.setExact(AlarmManager.RTC_WAKEUP,
								futureInMillis, pendingIntent);
					} else {
						// Without exact-alarm permission no alarm is set at all, and only this log
						// line records it.
						System.out.println("====canScheduleExactAlarms false======");
					}
				} else {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP,
							futureInMillis, pendingIntent);
				}
			} catch (Exception e) {
				// A failure such as a SecurityException is logged and the alarm is not set.
				System.out.println("Exception:"+e.getMessage());
			}
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis,
					pendingIntent);
		}
	}


	/**
	 * Clears ids 1 and 2 and then everything through cancelAll, then ids 1000 up to 1000 plus the
	 * length minus one, e.g. 1000 to 1049 for a length of 50. Preferences are read through
	 * activity, not ctx.
	 */
	public void cancelNotification(Context ctx) {
		NotificationManager nMgr = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(1);

		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(2);
		notificationManager.cancelAll();

		// make sure a general length is stored
		SharedPreferences length = PreferenceManager
				.getDefaultSharedPreferences(activity);
		int lengthNoti = length.getInt("GeneralLength", 0);
		if (lengthNoti == 0) {
			lengthNoti = generalNotificationLength;

			SharedPreferences.Editor editora = length.edit();
			editora.putInt("GeneralLength", lengthNoti);
			editora.commit();

		}

		// clear the notifications with ids 1000 and up
		NotificationManager notificationManagerAtCleaingUI = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Bounded by the static field, not by the stored GeneralLength, so the two can differ.
		for (int i = 0; i < generalNotificationLength; i++) {
			notificationManagerAtCleaingUI.cancel(1000 + i);
		}
		// clear the stored notification text
		SharedPreferences mapprefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = mapprefs.edit();
		editor.putString("NotificationText", "");
		editor.commit();

		// update the count every time
		lengthNoti = length.getInt("GeneralLength", 0);
		if (lengthNoti == 0) {
			lengthNoti = generalNotificationLength;
			SharedPreferences.Editor editora = length.edit();
			editora.putInt("GeneralLength", lengthNoti);
			editora.commit();
		}

		sendTheDataAsString("LocalNotification", "checkGeneralLength",
				String.valueOf(lengthNoti));
	}

	/**
	 * Only builds the notification; posting happens when the alarm broadcast reaches
	 * NotificationPublisher.
	 */
	private Notification getNotification(String content, String titleTxt) {

		System.out.println("============Creating Local Notification==========");

		Intent resultIntent = new Intent(activity,
				OverrideUnityPlayerActivity.class);
		resultIntent.putExtra("Action1", "Btn1");
		resultIntent.putExtra("title", titleTxt);
		resultIntent.putExtra("id", ID);

		// The tap PendingIntent starts the Unity activity with its extras, using ID as the request
		// code so each notification keeps its own.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);

		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			resultPendingIntent = stackBuilder.getPendingIntent(ID,PendingIntent.FLAG_MUTABLE
					| PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			resultPendingIntent = stackBuilder.getPendingIntent(ID,PendingIntent.FLAG_CANCEL_CURRENT);
		}
		Intent notificationIntent = new Intent(activity,
				NotificationPublisher.class);
		notificationIntent
				.setAction("com.pelmenix.nativeLocalNotification.NATIVENOTIFICATIONCLEAR");
		notificationIntent.putExtra("Action1", "Btn1");
		notificationIntent.putExtra("content", content);
		notificationIntent.putExtra("title", titleTxt);
		// The key is the id string set in intializeTheNotifications, and the value is always 1.
		notificationIntent.putExtra(NotificationPublisher.CLEARNOTIFICATION_ID,
				1);

		PendingIntent pendingIntentClear = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Same request code as the alarm but a different action, so the delete broadcast and
			// the alarm broadcast stay separate PendingIntents.
			pendingIntentClear = PendingIntent.getBroadcast(activity, ID,
					notificationIntent, PendingIntent.FLAG_MUTABLE
							| PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pendingIntentClear = PendingIntent.getBroadcast(activity, ID,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		// From Android 8 on, a notification is shown only in a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that already exists does not reset the user's settings for it, so
			// this is repeated on every build.
			notificationManager.createNotificationChannel(new NotificationChannel(
					"LocalNotification", "Local notifications",
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder1 = new NotificationCompat.Builder(
				activity, "LocalNotification");
		builder1.setSmallIcon(icon);

		if (locallargeicon == null) {
			// Uses context, so setContext must have run before the first notification.
			Resources res = context.getResources();
			int locallargeiconResId = res.getIdentifier("locallargeicon", "mipmap",
					context.getPackageName());

			System.out.println("locallargeiconResId==="+locallargeiconResId);
			// 0 means no mipmap named locallargeicon; the notification is then built without a
			// large icon.
			if (locallargeiconResId != 0) {
				try {
					locallargeicon = BitmapFactory.decodeResource(
							context.getResources(), locallargeiconResId);
				} catch (Exception e) {
					System.out.println("Exception at loading locallargeicon:"+e.getMessage());
				}
			}
		}

		if (locallargeicon != null)
		{
			System.out.println("============locallargeicon is not null=============");
			builder1.setLargeIcon(locallargeicon);
		}
		else{
			System.out.println("============locallargeicon is null=================");
		}

		builder1.setAutoCancel(true);
		builder1.setContentIntent(resultPendingIntent);
		builder1.setDeleteIntent(pendingIntentClear);
		builder1.setContentTitle(titleTxt);
		builder1.setGroup(GameName);
		builder1.setTicker(titleTxt);
		// Each notification is marked as the summary of the group named after the game.
		builder1.setGroupSummary(true);
		builder1.setContentText(content);
		return builder1.build();

	}

	public void sendTheDataAsString(String gameObjectName, String MethodName,
			String data) {
		// Unity calls the named method on the named GameObject with the string, matched by name at
		// run time.
		UnityPlayer.UnitySendMessage(gameObjectName, MethodName,
				data);
	}

}
