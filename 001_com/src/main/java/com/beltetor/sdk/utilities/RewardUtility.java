package com.beltetor.sdk.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.beltetor.sdk.GetJarContext;

/**
 * The reward page's address, permissions, and the pre-install reward applications: packages whose
 * install earns a prize, kept by package name with the prize.
 */
public final class RewardUtility {
	private static final String PRE_INSTALL_REWARDS = "GetJarPreInstallRewards";

	public static boolean checkPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The given url, or the service's reward page for this app. */
	public static String getRewardUrl(GetJarContext gjContext, String userAgent, String url) {
		if (!StringUtility.isNullOrEmpty(url)) {
			return url;
		}
		// The version argument is always "342", e.g. <service
		// url>/rewards?appId=...&version=342&gjsrc=....
		return TransactionUtility.getServiceUrl() + "/rewards?" + TransactionUtility.getBaseURLParams(gjContext, "342");
	}

	private static SharedPreferences rewards(Context context) {
		return context.getSharedPreferences(PRE_INSTALL_REWARDS, Context.MODE_PRIVATE);
	}

	public static boolean isPreInstallRewardApplication(Context context, String packageName) {
		// A null package never counts; any other name counts once a prize is stored under it.
		return packageName != null && rewards(context).contains(packageName);
	}

	public static int getRewardPrizeRewardApplication(Context context, String packageName) {
		// 0 when no prize is stored for the package.
		return rewards(context).getInt(packageName, 0);
	}

	public static void removePreInstallRewardApplication(Context context, String packageName) {
		rewards(context).edit().remove(packageName).commit();
	}
}
