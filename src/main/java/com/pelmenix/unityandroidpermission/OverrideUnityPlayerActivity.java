/*
 * After the parent onCreate, stores the launching intent's int "id" extra as a string under
 * "Clicked_LocalNotification_Id" in the default shared preferences.
 */
package com.pelmenix.unityandroidpermission;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. Opened from a notification, it keeps that notification's id for
 * NativeNotification.checkAnyNewLocalNotificationClicked.
 */
public class OverrideUnityPlayerActivity extends UnityPlayerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launch without the extra writes nothing, so any id already stored is kept.
		if (getIntent().hasExtra("id")) {
			// commit writes synchronously, so the id is stored before onCreate returns.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("Clicked_LocalNotification_Id",
							String.valueOf(getIntent().getIntExtra("id", 0)))
					.commit();
		}
	}
}
