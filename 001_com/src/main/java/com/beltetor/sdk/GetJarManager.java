package com.beltetor.sdk;

import android.content.Context;
import android.os.ResultReceiver;

/**
 * Makes the GetJarContext that the rest of the SDK works with.
 */
public final class GetJarManager {

	/**
	 * @param key the app's one key: both its app id and its auth token
	 * @param receiver not used
	 */
	public static GetJarContext createContext(String key, Context context, ResultReceiver receiver) throws InterruptedException {
		// The one key serves as both app id and auth token; the receiver is never passed on.
		return register(context, key, key);
	}

	public static GetJarContext register(Context context, String appId, String authToken) {
		return new GetJarContext(context, appId, authToken);
	}
}
