package com.beltetor.sdk.utilities;

import android.util.Log;

/**
 * Writes the SDK's log lines under one tag, each prefixed with the name of the class that logs.
 */
public class Logger {
	private static final String TAG = "GetJar SDK";
	private final String mOwner;

	public Logger(Object owner) {
		// Only the simple name is kept, so an anonymous class logs with an empty prefix.
		mOwner = owner.getClass().getSimpleName();
	}

	public void debug(String message) {
		Log.d(TAG, mOwner + ": " + message);
	}

	public void info(String message) {
		Log.i(TAG, mOwner + ": " + message);
	}

	public void warning(String message) {
		Log.w(TAG, mOwner + ": " + message);
	}

	public void Log(Throwable t) {
		// The throwable is passed as well, so its stack trace is logged.
		Log.e(TAG, mOwner + ": " + t, t);
	}

	public static void sLog(String message) {
		Log.d(TAG, message);
	}
}
