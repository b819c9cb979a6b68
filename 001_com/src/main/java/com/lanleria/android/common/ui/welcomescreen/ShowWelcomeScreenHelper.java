package com.lanleria.android.common.ui.welcomescreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class ShowWelcomeScreenHelper {
	
	/**
	 * Read from SharedPreferences to retrieve key, shows if the we needs to show "welcome screen"
	 * @param key - key for SharedPreferences, used to retrieve shows if welcome screen needs to be shown
	 * @param act - context for SharedPreferences and resources 
	 * @return shows if we needs to show "welcome screen"
	 */
	public static boolean needShowWelcomeScreen(String key, Context act) {
		// The stored flag records that the screen was already shown, so a missing entry (false)
		// means it should be shown.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		Boolean showedWelcomeScreen = settings.getBoolean(getShowWelcomeScreenKey(key, act), false);
		return !showedWelcomeScreen;
	}
	/**
	 * The version name is appended to the key, so each new app version gets its own flag and the
	 * screen shows again after an update; "1" is used if the package lookup fails.
	 */
	private static String getShowWelcomeScreenKey(String key, Context act) {
		String versionName = "1";
		try {
			PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return key + versionName;
	}
	public static void setShowWelcomeScreen(String key, Context act, Boolean val) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getShowWelcomeScreenKey(key, act), val);
		// commit() writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}
}
