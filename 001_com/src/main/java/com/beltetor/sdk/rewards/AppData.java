package com.beltetor.sdk.rewards;

/**
 * What is kept of an application that earned a reward.
 */
public class AppData {
	/**
	 * DBAdapterAppData stores name() and reads it back with valueOf(), so renaming a constant
	 * breaks rows already stored.
	 */
	public enum AppStatus {
		INSTALLED
	}

	private final String mPackageName;
	private final AppStatus mStatus;
	private final int mVersionCode;
	private final String mVersionName;
	private final String mAppName;

	public AppData(String packageName, AppStatus status, int versionCode, String versionName, String appName) {
		mPackageName = packageName;
		mStatus = status;
		mVersionCode = versionCode;
		mVersionName = versionName;
		mAppName = appName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public AppStatus getStatus() {
		return mStatus;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public String getAppName() {
		return mAppName;
	}
}
