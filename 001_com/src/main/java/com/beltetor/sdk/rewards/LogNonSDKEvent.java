/*
 * Reports an install of some other package to the event endpoint as a background transaction. The
 * constructor checks and stores the context and package name. run builds a query string of
 * URL-encoded install fields, adds it to the event URL and sends it with an auth key built from
 * the context token. It then logs the response. Any failure in run is logged and swallowed, and
 * run returns null whether or not the request succeeds.
 */
package com.beltetor.sdk.rewards;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.utilities.AsyncTransaction;
import com.beltetor.sdk.utilities.HttpRequest;
import com.beltetor.sdk.utilities.Logger;
import com.beltetor.sdk.utilities.StringUtility;
import com.beltetor.sdk.utilities.TransactionUtility;
import com.beltetor.sdk.utilities.Utility;

import java.net.URLEncoder;

public class LogNonSDKEvent extends AsyncTransaction {
	private GetJarContext _gjContext;
	private Logger _log;
	private String _packageName;

	public LogNonSDKEvent(GetJarContext gjContext, String packageName) {
        this._packageName = null;
        this._log = new Logger(this);
		if (gjContext == null) {
			throw new IllegalArgumentException("'gjContext' can not be null");
		} else if (StringUtility.isNullOrEmpty(packageName)) {
			throw new IllegalArgumentException("'packageName' can not be null or empty");
		} else {
			this._gjContext = gjContext;
			this._packageName = packageName;
			this._log.debug("LogNonSDKEvent constructor");
		}
	}

	public StringBuffer run() {
		try {
			String androidId = Utility.getAndroidID(this._gjContext.getApplicationContext());
			String installationId = Utility.getInstallationID(this._gjContext.getApplicationContext());
			// The installation id fills both uniqueUserId and gjClientInstallationID. A null
			// Android ID is sent as an empty value so that URLEncoder.encode is never handed null.
			String urlParams = String.format("eventType=INSTALL&eventTimestamp=%1$d&uniqueUserId=%2$s&packageName=%3$s&status=INSTALL&gjsrc=%4$s&androidID=%5$s&gjClientInstallationID=%6$s",
					System.currentTimeMillis(),
					URLEncoder.encode(installationId, "UTF-8"),
					URLEncoder.encode(this._packageName, "UTF-8"),
					URLEncoder.encode(this._gjContext.getSDKUserAgent(), "UTF-8"),
					URLEncoder.encode(androidId == null ? "" : androidId, "UTF-8"),
					URLEncoder.encode(installationId, "UTF-8"));
			String url = TransactionUtility.getEventUrl();
			// The auth key is a fixed prefix joined to the context's auth token. It goes to
			// sendRequest as its own argument and is not placed in the query.
			String authKey = "GJ20111101-" + this._gjContext.getAuthToken();
			url = url + "?" + urlParams;
			this._log.debug(String.format("Logging to ELS with: '%1$s'", url));
			StringBuffer response = HttpRequest.sendRequest(url, TransactionUtility.getUserAgent(this._gjContext.getApplicationContext()), authKey, null);
			this._log.debug("response:" + response);
		} catch (Throwable t) {
			this._log.Log(t);
		}
		return null;
	}
}
