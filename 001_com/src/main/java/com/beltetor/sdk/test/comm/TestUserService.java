package com.beltetor.sdk.test.comm;

import com.beltetor.sdk.comm.AppUsageData;
import com.beltetor.sdk.comm.CallbackInterface;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.UserServiceProxy;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Test the user service
 */
public class TestUserService extends AsyncTestBase {

	public TestUserService() {
		super();
	}

	/**
	 * Asks the user service to ensure a user device for the test context and waits for the result.
	 */
	public void testEnsureUserDevice() throws UnsupportedEncodingException, JSONException, InterruptedException, TimeoutException, Exception {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		CallbackInterface callback = new DefaultCallbacks();
		CommContext commContext = getCommContextForTesting();

		String requestId = UserServiceProxy.getInstance().ensureUserDevice(
				commContext,
				callback);

		System.out.println(String.format("The unique request ID is %1$s", requestId));
		asyncTestWait();
	}

	/**
	 * Reports one INSTALLED event for a sample package and waits for the callback.
	 */
	public void testReportApplicationUsage() throws Exception {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		CallbackInterface callback = new DefaultCallbacks();

		AppUsageData appUsage = new AppUsageData();
		appUsage.setType(AppUsageData.UsageType.INSTALLED);
		// The timestamp is in milliseconds since the epoch.
		appUsage.setEventTimestamp(System.currentTimeMillis());

		appUsage.getAppMetadata()
				.put("device.platform", "android");
		appUsage.getAppMetadata()
				.put("android.package.name", "sample.test.package");
		appUsage.getAppMetadata()
				.put("android.package.version_code", "10");

		List<AppUsageData> appUsageList = new ArrayList<AppUsageData>();
		appUsageList.add(appUsage);

		String requestId = UserServiceProxy.getInstance().reportApplicationUsage(
				getCommContextForTesting(),
				appUsageList,
				callback);

		System.out.println(String.format("The unique request ID is %1$s", requestId));
		asyncTestWait();
	}

	/**
	 * Sends 99 usage records in one request to exercise a large payload.
	 */
	public void testReportApplicationUsageWithBigData() throws Exception {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		CallbackInterface callback = new DefaultCallbacks();

		List<AppUsageData> appUsageList = new ArrayList<AppUsageData>();

		for (int i = 0; i < 99; i++) {
			AppUsageData appUsage = new AppUsageData();
			appUsage.setType(AppUsageData.UsageType.INSTALLED);
			appUsage.setEventTimestamp(System.currentTimeMillis());

			appUsage.getAppMetadata()
					.put("device.platform", "android");
			appUsage.getAppMetadata()
					.put("android.package.name", String.format("sample.test.package.%1$d", i));
			appUsage.getAppMetadata()
					.put("android.package.version_code", Integer.toString(i));

			appUsageList.add(appUsage);
		}

		String requestId = UserServiceProxy.getInstance().reportApplicationUsage(
				getCommContextForTesting(),
				appUsageList,
				callback);

		System.out.println(String.format("The unique request ID is %1$s", requestId));
		asyncTestWait();
	}
}
