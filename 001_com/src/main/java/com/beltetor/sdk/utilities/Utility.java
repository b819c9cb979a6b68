package com.beltetor.sdk.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.beltetor.sdk.rewards.AppData;

import java.util.UUID;

/**
 * The SDK's settings, kept in its own shared preferences, and small helpers.
 */
public final class Utility {
	private static final String PREFERENCES = "GetJarSDKPrefs";
	private static final String APP_ID = "appId";
	private static final String TOKEN = "authToken";
	private static final String SANDBOX_MODE = "sandboxMode";
	private static final String INSTALLATION_ID = "installationId";
	private static final String FIRST_RUN = "firstRun";
	private static final String FIRST_TIME_UX = "firstTimeUX";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * commit() writes synchronously, so both values are stored before this returns.
	 */
	public static void saveAppIdToken(Context context, String appId, String token) {
		prefs(context).edit().putString(APP_ID, appId).putString(TOKEN, token).commit();
	}

	public static String getAppId(Context context) {
		return prefs(context).getString(APP_ID, null);
	}

	public static String getToken(Context context) {
		return prefs(context).getString(TOKEN, null);
	}

	public static void saveSandboxMode(Context context, boolean sandboxMode) {
		prefs(context).edit().putBoolean(SANDBOX_MODE, sandboxMode).commit();
	}

	public static boolean getSandboxMode(Context context) {
		return prefs(context).getBoolean(SANDBOX_MODE, false);
	}

	/** True only on the first call on this installation. */
	public static synchronized boolean isFirstRun(Context context) {
		// Synchronized so two callers in this process cannot both get true; the flag is cleared at
		// the first read.
		boolean firstRun = prefs(context).getBoolean(FIRST_RUN, true);
		if (firstRun) {
			prefs(context).edit().putBoolean(FIRST_RUN, false).commit();
		}
		return firstRun;
	}

	public static boolean getFirstTimeUX(Context context) {
		// True until setFirstUXRun stores false.
		return prefs(context).getBoolean(FIRST_TIME_UX, true);
	}

	public static void setFirstUXRun(Context context, boolean firstTimeUX) {
		prefs(context).edit().putBoolean(FIRST_TIME_UX, firstTimeUX).commit();
	}

	/** An id made once for this installation and kept. */
	public static synchronized String getInstallationID(Context context) {
		// Synchronized so concurrent first calls cannot make two ids; the id then stays until the
		// app's data is cleared.
		String id = prefs(context).getString(INSTALLATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs(context).edit().putString(INSTALLATION_ID, id).commit();
		}
		return id;
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPackageNameFromBroadcastIntent(Intent intent) {
		Uri data = intent.getData();
		// Package broadcasts carry "package:<name>", so the scheme-specific part is the package
		// name; no data gives null.
		return data == null ? null : data.getSchemeSpecificPart();
	}

	public static AppData getApplicationInfo(Context context, String packageName, AppData.AppStatus status) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo info = packageManager.getPackageInfo(packageName, 0);
		// Without application info, the package name serves as the label.
		String label = info.applicationInfo == null ? packageName : packageManager.getApplicationLabel(info.applicationInfo).toString();
		return new AppData(packageName, status, info.versionCode, info.versionName, label);
	}

	public static void printToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
