package com.beltetor.sdk.utilities;

import android.content.Context;

import com.beltetor.sdk.rewards.AppData;
import com.beltetor.sdk.rewards.DBAdapterAppData;

import java.net.URLEncoder;
import java.util.List;

/**
 * Sends each unsynced app record to the server and marks it synced when the server replies with
 * 200.
 */
public class LogToServer extends AsyncTransaction {
	
	private Logger log = new Logger(this);
	private Context mContext;
	
	public LogToServer(final Context context) {
		mContext = context;
	}
	
	@Override
	public StringBuffer run() {
		// Built up for each record in turn.
		String url = "";
		DBAdapterAppData dbConnection = new DBAdapterAppData(mContext);
		try {
			List<AppData> appDataList = dbConnection.appDataLoadUnsynced();
			log.debug("size of AppData:" + appDataList.size());
			for (AppData mAppData : appDataList) {
				url = TransactionUtility.getEventUrl() + "?packageName=" + URLEncoder.encode(mAppData.getPackageName());
				// Each field is added only when present; names and labels are URL-encoded.
				if (mAppData.getVersionCode() != null) {
					url = url + String.format("&versionCode=%1$d", mAppData.getVersionCode());
				}
				if (mAppData.getVersionName() != null) {
					url = url + String.format("&versionName=%1$s", URLEncoder.encode(mAppData.getVersionName()));
				}
				if (mAppData.getAppName() != null) {
					url = url + String.format("&appLabel=%1$s", URLEncoder.encode(mAppData.getAppName()));
				}
				
				// Any status other than UNINSTALLED gets the target SDK and an install time; an
				// uninstalled app gets only an uninstall time. Both times are the current time,
				// not when the event happened.
				if (mAppData.getStatus() != AppData.AppStatus.UNINSTALLED) {
					if (mAppData.getTargetSDKVer() != null) {
						url = url + String.format("&targetSDK=%1$s", URLEncoder.encode(mAppData.getTargetSDKVer()));
					}
					url = url + String.format("&installTime=%1$d", System.currentTimeMillis());
				} else {
					url = url + String.format("&uninstallTime=%1$d", System.currentTimeMillis());
				}
				
				log.debug("url:" + url);
				StringBuffer response = HttpRequest.sendRequest(url, null, null, null);
				if (response != null && response.toString().equals("200")) {
					log.debug("response:" + response);
					// The record is read again so that a status change made while the request ran
					// is not marked as synced.
					AppData newData = dbConnection.appDataLoad(mAppData.getPackageName());
					if (mAppData.getStatus() == newData.getStatus()) {
						log.debug("Mark Synced:" + mAppData.getPackageName());
						dbConnection.appDataMarkAsSynced(mAppData.getPackageName());
					}
				} else {
					String msg = String.format("POST to server for %1$s failed [%2$s]", mAppData.getPackageName(), url);
					log.debug(msg);
				}
			}
		} catch (Throwable e) {
			log.Log(e);
		} finally {
			// The database connection is closed on every path.
			dbConnection.close();
		}
		// Always returns null; results are kept only in the database.
		return null;
	}
	
	@Override
	public void processResponse(final StringBuffer response) {
		super.processResponse(response);
	}
	
	@Override
	public void onResponseComplete() {
		super.onResponseComplete();
	}
}
