/*
 * Builds a GetJarContext from the test context with placeholder credentials, then checks and
 * prints the SDK user agent it generated at construction.
 */
package com.beltetor.sdk;

import android.test.AndroidTestCase;

import junit.framework.Assert;

public class TestGeneral extends AndroidTestCase {

	@Override
	protected void setUp () throws Exception {
		super.setUp();

		System.out.println("\r\n#####################################################");
	}

	public void testGenerateSdkUserAgent() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		GetJarContext gjContext = new GetJarContext(this.getContext(), "YOUR_APP_ID", "YOUR_AUTH_TOKEN");
		String sdkUserAgent = gjContext.getSDKUserAgent();
		Assert.assertNotNull(sdkUserAgent);
		// This holds even when the properties asset or package lookup fails, since the string
		// always starts with the fixed SDK prefix.
		Assert.assertTrue(sdkUserAgent.length() > 0);
		System.out.println(String.format("sdkUserAgent: '%1$s'", sdkUserAgent));
	}

}
