/*
 * Fetches cross-promotion data for one application from a web service and hands it to a listener.
 * run builds an authenticated request URL from the app id, a fixed version string, the token and
 * the URL-encoded web user agent. It then parses the JSON reply's "return" object, reading name,
 * file location, icon and package name from its "build" and "client" children and downloading each
 * icon as a Bitmap. The result is kept in mDlurl rather than returned, and onResponseComplete
 * passes it to the listener set through AddListener, so that listener must be in place before
 * completion.
 */
package com.beltetor.sdk.crosspromotion;

import android.graphics.Bitmap;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.utilities.AsyncTransaction;
import com.beltetor.sdk.utilities.DownloadUrl;
import com.beltetor.sdk.utilities.HttpRequest;
import com.beltetor.sdk.utilities.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class GetDownloadUrls extends AsyncTransaction {

	private String mUserAgent;
	private String mAppid;
	private String mToken;
	/**
	 * Sent both as the version query parameter and inside the token prefix, so the two always
	 * match.
	 */
	private final String mVersionNumber = "20111101";
	/**
	 * Stays null unless a reply containing a "return" object was parsed; in that case the listener
	 * receives null.
	 */
	private DownloadUrl mDlurl = null;
	private GetDownloadUrlsListener mlistener = null;

	private Logger log = new Logger(this);
	private GetJarContext gjContext;

	public GetDownloadUrls(String user,String id,String token,GetJarContext theGJContext)
	{
		mUserAgent = user;
		mAppid = id;
		mToken = token;
		gjContext = theGJContext;
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void AddListener(GetDownloadUrlsListener theListener) {
		mlistener = theListener;
	}

	@Override
	public StringBuffer run() {
		log.verbose("run");

		// With mToken "abc" this yields "GJ20111101-abc". The same string goes into the URL as a
		// query parameter and is passed to sendRequestForResult, and the log mask below replaces
		// this exact text.
		String token = "GJ" + mVersionNumber + "-" + mToken;
		try {
			String url = "https://crosspromo.api.appstore.example/applications/" + mAppid + "/build?version=" + mVersionNumber + "&override.header.Authentication=" + token+"&device_filter=" + URLEncoder.encode(this.mUserAgent, "UTF-8");

			String AppName = null;
			String AppUrl = null;
			String AppPackageName = null;
			String ClientName = null;
			String ClientPackageName = null;
			String ClientUrl = null;
			Bitmap AppIcon = null;
			Bitmap ClientIcon = null;
			log.verbose("Web user agent:" + mUserAgent);
			log.verbose("Our user agent:" + gjContext.getSDKUserAgent());
			// Keep the auth token out of the log
			log.verbose("url:" + url.replace(token, "GJ" + mVersionNumber + "-***"));
			// Get the response
			StringBuffer responseText = HttpRequest.sendRequestForResult(url, gjContext.getSDKUserAgent(), token, null);
			if (responseText != null)
			{
				log.verbose("response:" + responseText.toString());
					JSONObject jsonObj = new JSONObject(responseText.toString());

					JSONObject status = jsonObj.optJSONObject("return");
					if (status != null)
					{
						log.verbose("response:" + status);
							JSONObject application = status.optJSONObject("build");
							if (application != null)
							{
								log.debug("application node:" + application.toString());
								// optString gives an empty string for a missing key, so absent
								// fields reach DownloadUrl as "", while a missing node leaves all
								// of its fields null.
								AppName = application.optString("name");
								AppUrl = application.optString("file_location");
								String AppIconUrl = application.optString("icon_link");
								AppIcon = HttpRequest.ImageDownloadRequest(AppIconUrl, gjContext.getApplicationContext());
								AppPackageName = application.optString("android_package_name");
							}

							JSONObject client = status.optJSONObject("client");
							if (client != null)
							{
								log.debug("client node:" + client.toString());
								ClientName = client.optString("name");
								ClientUrl = client.optString("file_location");
								String ClientIconUrl = client.optString("icon_link");
								ClientIcon = HttpRequest.ImageDownloadRequest(ClientIconUrl, gjContext.getApplicationContext());
								ClientPackageName = client.optString("android_package_name");

							}

							// Built whenever "return" exists, even when both "build" and "client"
							// are missing, in which case every field is null.
							mDlurl = new DownloadUrl(AppName,AppPackageName,AppUrl,ClientName,ClientPackageName,ClientUrl,AppIcon,ClientIcon);
					}
			}


		} catch (UnsupportedEncodingException e) {
			// Failures are only logged; mDlurl keeps its earlier value and run still returns null.
			log.Log(e);
		} catch (IOException e) {
			log.Log(e);
		} catch (JSONException e) {
			log.Log(e);
		}
		return null;

	}

	@Override
	public void processResponse(StringBuffer response) {
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete() {
		super.onResponseComplete();
		mlistener.onComplete(mDlurl);
	}
}
