/*
 * Callback that receives the parsed cross-promotion download data, or null.
 */
package com.beltetor.sdk.crosspromotion;

import com.beltetor.sdk.utilities.DownloadUrl;

public interface GetDownloadUrlsListener {
	void onComplete(DownloadUrl dlurls);
}
