package com.beltetor.sdk.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpRequest {

	/**
	 * Sends a request to the service: a GET, or a POST of the body when one is given.
	 *
	 * @return the HTTP status code as text
	 */
	public static StringBuffer sendRequest(String url, String userAgent, String authKey, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connect and read each wait at most 15000 ms (15 s) before failing with an
			// IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestProperty("Authorization", authKey);
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Only the status code is returned, e.g. "200"; the response body is never read.
			return new StringBuffer(String.valueOf(connection.getResponseCode()));
		} finally {
			connection.disconnect();
		}
	}
}
