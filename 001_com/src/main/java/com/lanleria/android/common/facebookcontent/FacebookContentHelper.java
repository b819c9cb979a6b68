package com.lanleria.android.common.facebookcontent;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether the Facebook content is active: the user has been to the maker's page.
 */
public class FacebookContentHelper {
	private static final String ACTIVE_FACEBOOK_CONTENT_KEY = "activeFacebookContent";

	public static boolean isActiveFacebookContent(Context context) {
		// Kept in the default shared preferences; false until setActiveFacebookContent runs, and
		// nothing here sets it back.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACTIVE_FACEBOOK_CONTENT_KEY, false);
	}

	public static void setActiveFacebookContent(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ACTIVE_FACEBOOK_CONTENT_KEY, true).commit();
	}
}
