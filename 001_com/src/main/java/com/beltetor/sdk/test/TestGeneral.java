/*
 * Android instrumentation tests that exercise assorted SDK helpers, mostly by printing results to
 * the console: device network state, the app-usage table of DBAdapterAppData, private static
 * helpers of ServiceRequestRunnable and ServiceProxyBase reached through reflection, the SDK user
 * agent of a new CommContext, and two Utility identifiers. Only testCheckForRetryOnException and
 * testGenerateSdkUserAgent assert anything; the other tests fail only if a call throws.
 */
package com.beltetor.sdk.test;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.test.AndroidTestCase;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.CommManager;
import com.beltetor.sdk.comm.ServiceProxyBase;
import com.beltetor.sdk.comm.ServiceRequestRunnable;
import com.beltetor.sdk.rewards.AppData;
import com.beltetor.sdk.rewards.DBAdapterAppData;
import com.beltetor.sdk.utilities.Utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import junit.framework.Assert;

import org.apache.http.MalformedChunkCodingException;

public class TestGeneral extends AndroidTestCase {

	protected void setUp() throws Exception {
		super.setUp();
		
		// JUnit calls setUp before each test method, so this separator marks off each test's
		// console output.
		System.out.println("\r\n#####################################################");
	}
	
	// The purpose of this is to simply to see what the state of the device's NICs are
	public void testNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		for(NetworkInfo networkInfo : connManager.getAllNetworkInfo()) {
			System.out.println(String.format("NIC %1$s has a state of %2$s", networkInfo.getTypeName(), networkInfo.getState().name()));
		}
	}
	
	// Quick check of getting the oldest usage row and removing it
	public void testDataCappingGetOldest()
	{
		// Index 2 of the stack trace is taken as the running test method, because on Android the
		// first two frames belong to the runtime's own stack-trace calls; every test here opens
		// with this banner line.
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		DBAdapterAppData db = new DBAdapterAppData(this.getContext());
		// The sample package is written into the app table before any usage is recorded for it.
		db.appDataUpsert(new AppData("sample.android.package", AppData.AppStatus.INSTALLED, 10, "10.0", "4", 0, "Sample App", null));

		db.usageIncrementLaunchCount("sample.android.package", System.currentTimeMillis());
		db.usageIncrementLaunchCount("sample.android.package", System.currentTimeMillis());
		db.usageIncrementLaunchCount("sample.android.package", System.currentTimeMillis());
		db.usageIncrementLaunchCount("sample.android.package", System.currentTimeMillis());
		
		// getoldest takes a table name and returns a row id, and removeTask takes that id back
		// with the same table name.
		int oldestId = db.getoldest("appUsage");
		
		System.out.println(String.format("Oldest ID = %1$d", oldestId));
		
		db.removeTask(oldestId, "appUsage");
		
		// One more increment runs after the removal; with no asserts in this test, only a thrown
		// exception counts as a failure.
		db.usageIncrementLaunchCount("sample.android.package", System.currentTimeMillis());
	}
	
	public void testCheckForRetryOnException() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		// The private method is looked up by its single Exception parameter and made accessible.
		// Passing null as the invoke target works only for a static method.
		Method checkOnException = ServiceRequestRunnable.class.getDeclaredMethod("checkForRetryOnException", new Class[] { Exception.class });

		checkOnException.setAccessible(true);
		
    	boolean shouldRetry = (Boolean)checkOnException.invoke(null, new MalformedChunkCodingException());

    	// A MalformedChunkCodingException must be judged retryable.
    	Assert.assertTrue(shouldRetry);
	}
	
	@SuppressWarnings("static-access")
	public void testTimeConversion() throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		Method epochToISO8601 = ServiceProxyBase.class.getDeclaredMethod("epochToISO8601", new Class[] { long.class });
		
		epochToISO8601.setAccessible(true);
		
		// The current epoch time in milliseconds is formatted and only printed, so the output
		// format is left for a reader to check.
		String time = (String)epochToISO8601.invoke(null, System.currentTimeMillis());
		
		System.out.println(time);
	}

	public void testGenerateSdkUserAgent() throws InterruptedException {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// Builds a real CommContext with null as the third argument and false as the fourth. The
		// assertions only require a non-empty user agent string.
		CommContext commContext = CommManager.createContext("YOUR_APP_KEY", this.getContext(), null, false);

		String sdkUserAgent = commContext.getSdkUserAgent();

		Assert.assertNotNull(sdkUserAgent);
		Assert.assertTrue(sdkUserAgent.length() > 0);

		System.out.println(String.format("sdkUserAgent: '%1$s'", sdkUserAgent));
	}
	
	public void testGetInstallationID() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
	
		String installationID = Utility.getInstallationID(this.getContext());
		
		System.out.println(String.format("Installation ID: '%1$s'", installationID));
	}
	
	public void testGetDeviceObjectId() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
	
		String deviceId = Utility.getDeviceObjectId(this.getContext());
		
		System.out.println(String.format("Device Object Id: '%1$s'", deviceId));
	}
}
