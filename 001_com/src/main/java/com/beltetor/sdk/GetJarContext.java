package com.beltetor.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.beltetor.sdk.utilities.StringUtility;
import com.beltetor.sdk.utilities.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Parameters required for successful use of this sdk:
 * <p/>
 * <li>android context (application)
 * <li>application id
 * <li>auth token
 * <p/>
 * Use this class to obtain the parameter values provided at construction.
 */
public final class GetJarContext {
	/**
	 * Construct a getjar context that contains the required parameters.
	 * <p/>
	 * This also persists the appid and authtoken values.
	 *
	 * @param theContext android context
	 * @param theAppId GetJar assigned app id
	 * @param theAuthToken GetJar assigned auth token
	 */
	public GetJarContext(Context theContext, String theAppId, String theAuthToken) {
		// The context is checked first so that the user agent built below can rely on it for
		// assets and package info.
		if (theContext == null) {
			throw new IllegalArgumentException("the android context must not be null or empty");
		}

		// An empty app id is rejected as well as null, since it is written into the user agent and
		// persisted below.
		if (StringUtility.isNullOrEmpty(theAppId)) {
			throw new IllegalArgumentException("the app id must not be null or empty");
		}

		if (StringUtility.isNullOrEmpty(theAuthToken)) {
			throw new IllegalArgumentException("the auth token must not be null or empty");
		}

		// Store the individual parameters
		this.mApplicationContext = theContext;
		this.mAppId = theAppId;
		this.mAuthToken = theAuthToken;
		// This must follow the field assignments: generateSdkUserAgent reads mApplicationContext
		// and mAppId.
		this.mSdkUserAgent = this.generateSdkUserAgent();

		// Persisting happens only after every argument passed validation, so a rejected
		// construction leaves the stored values untouched.
		Utility.saveAppIdToken(theContext, theAppId, theAuthToken);
	}

	/**
	 * Get the android application context provided to this getjar sdk.
	 *
	 * @return android context provided to the getjar sdk
	 */
	public Context getApplicationContext() {
		return this.mApplicationContext;
	}

	/**
	 * Get the GetJar assigned app id.
	 *
	 * @return GetJar assigned app id
	 */
	public String getAppId() {
		return this.mAppId;
	}

	/**
	 * Get the GetJar assigned auth token.
	 *
	 * @return GetJar assigned auth token
	 */
	public String getAuthToken() {
		return this.mAuthToken;
	}

	/**
	 * Get the GetJar sdk user agent string.
	 *
	 * @return GetJar sdk user agent
	 */
	public String getSDKUserAgent() {
		return this.mSdkUserAgent;
	}

	/**
	 * Check the flag for testing with the GetJar sandbox.
	 *
	 * @param ctxt android context
	 * @return true if sandbox mode is enabled
	 */
	public boolean getSandboxMode(Context ctxt) {
		// The flag is read from whatever context is passed in, not from the one held by this
		// object.
		return Utility.getSandboxMode(ctxt);
	}

	/**
	 * Set if the GetJar SDK should consume the GetJar sandbox, instead of the production endpoints.
	 *
	 * @param ctxt android context
	 * @param sandboxMode true to enable sandbox mode
	 */
	public void setSandboxMode(Context ctxt, boolean sandboxMode) {
		Utility.saveSandboxMode(ctxt, sandboxMode);
	}

	/**
	 * Shows a quick toast notifying the user of a message.
	 *
	 * @param message The message to show.
	 */
	public void printToast(String message) {
		// Toast must be shown from a thread with a Looper, normally the main thread.
		Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Internal method used to generate the SDK user agent string
	 *
	 * @return the SDK user agent string
	 */
	private String generateSdkUserAgent() {
		// The result has the form "GetJarSDK/<build> <package>/<versionCode> (<appId>)
		// Android/<release> (<brand>; <product>; <model>)".
		StringBuilder userAgentBuilder = new StringBuilder();
		userAgentBuilder.append("GetJarSDK/");

		// get sdk version info
		BufferedReader buildBufferedReader = null;
		String buildInfo = null;
		try {
			// Only the first line of the "getjar_properties" asset is used as the build info; a
			// missing asset or any read failure falls back to the default below.
			InputStream ifstream = this.mApplicationContext.getAssets().open("getjar_properties");
			buildBufferedReader = new BufferedReader(new InputStreamReader(ifstream));
			// An empty asset makes readLine return null, which is appended as the text "null".
			buildInfo = buildBufferedReader.readLine();
		} catch (Exception e) {
			// default build info
			buildInfo = "20111101.00";
		} finally {
			// Closing the reader also closes the asset stream it wraps; a close failure is ignored
			// because the build info is already read.
			if (buildBufferedReader != null) {
				try {
					buildBufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
		userAgentBuilder.append(buildInfo);
		userAgentBuilder.append(" ");

		// get app package info
		try {
			// Flag 0 asks only for the basic package fields, which is enough for name and
			// versionCode.
			PackageInfo packageInfo = this.mApplicationContext.getPackageManager().getPackageInfo(this.mApplicationContext.getApplicationContext().getPackageName(), 0);
			// The trailing space here combines with the leading space of the OS section, giving
			// two spaces between them.
			userAgentBuilder.append(packageInfo.packageName).append("/").append(packageInfo.versionCode).append(" (").append(this.mAppId).append(") ");
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the app id is also left out of the agent string.
			userAgentBuilder.append("unknown/0000");
		}

		// get OS info
		userAgentBuilder.append(" Android/").append(Build.VERSION.RELEASE);
		userAgentBuilder.append(" (").append(Build.BRAND).append("; ").append(Build.PRODUCT).append("; ").append(Build.MODEL).append(")");

		return userAgentBuilder.toString();
	}

	/**
	 * Application context.
	 */
	private final Context mApplicationContext;

	/**
	 * GetJar assigned application id.
	 */
	private final String mAppId;

	/**
	 * GetJar assigned authorization token.
	 */
	private final String mAuthToken;

	/**
	 * GetJar SDK user agent string
	 */
	private final String mSdkUserAgent;
}
