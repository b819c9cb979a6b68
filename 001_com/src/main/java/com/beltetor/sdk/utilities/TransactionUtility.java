package com.beltetor.sdk.utilities;

import android.content.Context;
import android.webkit.WebSettings;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.rewards.AppData;
import com.beltetor.sdk.rewards.DBAdapterAppData;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class TransactionUtility {

	/** The service's address: the setting getjar.service.url, by default on this machine. */
	public static String getServiceUrl() {
		// A system property, read on every call, so a change applies to the next request.
		return System.getProperty("getjar.service.url", "http://localhost:8090");
	}

	public static String getEventUrl() {
		return getServiceUrl() + "/event";
	}

	public static String getBaseURLParams(GetJarContext gjContext, String version) {
		// The app id and user agent are URL-encoded; the version is inserted as given.
		return String.format("appId=%1$s&version=%2$s&gjsrc=%3$s",
				URLEncoder.encode(gjContext.getAppId(), StandardCharsets.UTF_8), version,
				URLEncoder.encode(gjContext.getSDKUserAgent(), StandardCharsets.UTF_8));
	}

	/** The stored details of an installed application as URL arguments, or "" when none are stored. */
	public static String getDownloadArgsForURL(DBAdapterAppData dbAppData, String packageName) {
		AppData appData = dbAppData.appDataLoad(packageName);
		if (appData == null) {
			return "";
		}
		// String.valueOf turns a null name into "null" before encoding; the text ends with "&" so
		// further arguments can follow directly.
		return String.format("versionCode=%1$d&versionName=%2$s&appLabel=%3$s&",
				appData.getVersionCode(),
				URLEncoder.encode(String.valueOf(appData.getVersionName()), StandardCharsets.UTF_8),
				URLEncoder.encode(String.valueOf(appData.getAppName()), StandardCharsets.UTF_8));
	}

	public static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}
}
