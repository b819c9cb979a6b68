package com.beltetor.sdk.utilities;

import com.beltetor.sdk.rewards.LibraryLoader;

public final class StringUtility {
	/** Loads the classes of the separately shipped SDK jar; RewardPage sets it up. */
	public static LibraryLoader sLibraryLoader;

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Encrypts the text with the shipped jar's AesEncryptor.
	 *
	 * @return the cipher text, or null when the jar is not loaded or fails
	 */
	public static String zor(String plainText) {
		// Null until RewardPage sets the loader; a null text also gives null.
		if (sLibraryLoader == null || plainText == null) {
			return null;
		}
		try {
			Class<?> encryptor = sLibraryLoader.getClass("getjar.android.sdk.AesEncryptor");
			// A static method, so the receiver is null; any reflection or cipher failure is logged
			// and gives null.
			return (String) encryptor.getMethod("zor", String.class).invoke(null, plainText);
		} catch (Exception e) {
			Logger.sLog("zor failed: " + e);
			return null;
		}
	}
}
