/*
 * Asynchronous tests of CommContext and CommManager. They cover context creation and readiness
 * flags, failure-callback delivery, concurrent reauthorization from many threads, and implicit
 * reauthorization after a bad token. They also check which posted response the context keeps and
 * how GetJarWebViewActivity adds authorization to a URL. Several tests read or overwrite private
 * CommContext fields through reflection. validateCommContextState is the shared end check: it
 * fails the test if the context has recorded any exception.
 */
package com.beltetor.sdk.test.comm;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltetor.sdk.comm.CallbackInterface;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.CommFailureCallbackInterface;
import com.beltetor.sdk.comm.CommManager;
import com.beltetor.sdk.comm.RequestResult;
import com.beltetor.sdk.comm.UserServiceProxy;
import com.beltetor.sdk.response.CloseResponse;
import com.beltetor.sdk.response.ErrorResponse;
import com.beltetor.sdk.response.PurchaseSucceededResponse;
import com.beltetor.sdk.rewards.GetJarWebViewActivity;
import com.beltetor.sdk.utilities.StringUtility;
import com.beltetor.sdk.utilities.Utility;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;

import org.json.JSONException;

public class TestCommContext extends AsyncTestBase {
	/**
	 * These three flags are set by the anonymous callback in testFailureCallbacks and read back by
	 * its asserts.
	 */
	private boolean _networkFailureCalled = false;
	private boolean _authorizationFailureCalled = false;
	private boolean _serviceFailureCalled = false;

	public TestCommContext() {
		super();
	}
	
	public void testWaitForAuthorization() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		CommContext commContext = getCommContextForTesting();
		
		commContext.waitForAuthorization();
	}
	
	public void testFailureCallbacks() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		// The flags are cleared before the callback is registered, so each assert reflects only
		// the calls made in this test.
		_networkFailureCalled = false;
		_authorizationFailureCalled = false;
		_serviceFailureCalled = false;
		
		CommContext commContext = getCommContextForTesting();
		
		commContext.registerFailureCallback(new CommFailureCallbackInterface()
		{
			@Override
			public void networkFailure()
			{
				System.out.println("networkFailure() called");
				
				_networkFailureCalled = true;
			}

			@Override
			public void authorizationFailure(String exceptionName)
			{
				System.out.println("authorizationFailure() called");
				
				_authorizationFailureCalled = true;
			}

			@Override
			public void serviceFailure(RequestResult result)
			{
				_serviceFailureCalled = true;

				// Exceptions from reading the result are caught and printed here, so they cannot
				// escape from the callback into the code that invoked it.
				try
				{
					// With the RequestResult built below using code 500, this 5xx branch is the
					// one taken. The substate is read from the result with an empty string as the
					// second argument.
					if(result.getResponseCode() >= 500 && result.getResponseCode() < 600)
					{
						String exceptionName = Utility.getResponseSubstateFromErrorResult(result, "");
						
						System.out.println(String.format("serviceFailure(%1$s) called", exceptionName));
					}
					else
					{
						System.out.println("serviceFailure() called");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		RequestResult serviceResult = new RequestResult(null, null, 500);
		
		commContext.makeNetworkFailureCallbacks();
		commContext.makeAuthorizationFailureCallbacks("subcode");
		commContext.makeServiceFailureCallbacks(serviceResult);
		
		// The 100 ms pause allows time for callbacks delivered on another thread before the flags
		// are checked.
		Thread.sleep(100);
		
		Assert.assertTrue(_networkFailureCalled);
		Assert.assertTrue(_authorizationFailureCalled);
		Assert.assertTrue(_serviceFailureCalled);
	}
	
	public void testCommContextInitialization() throws UnsupportedEncodingException, JSONException, InterruptedException, TimeoutException
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		SharedPreferences prefs = getContext().getSharedPreferences("GetJarClientPrefs", Context.MODE_PRIVATE);
		// Clearing the preferences file makes the first context start with nothing stored from
		// earlier runs.
		prefs.edit().clear().commit();
		
		CommContext commContext = this.getCommContextForTesting();

		commContext.waitForUserDevice();
		
		validateCommContextState(commContext);

		// A second context, made with a LoggingResultReceiver and true as the last argument, goes
		// through the same wait and check. Its failure callback is registered right after
		// creation.
		commContext = CommManager.createContext("YOUR_TEST_APP_KEY", getContext(), new LoggingResultReceiver(), true);
		
		commContext.registerFailureCallback(new AsyncTestBase.CommFailureCallback());
		
		commContext.waitForUserDevice();
		
		validateCommContextState(commContext);
	}

	public void testCreateContext() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		CommContext commContext = this.getCommContextForTesting();
		
		// These values are printed before any wait, so they show whatever the context holds at
		// that moment, which may not yet be set.
		System.out.println("AuthorizationHeader = " + commContext.getAuthToken());
		System.out.println("UserAccessId = " + commContext.getUserAccessId());
		
		commContext.waitForAuthorization();
		
		Class<?> cls = commContext.getClass();
		// The private readiness flag is read by reflection to confirm it is true after the wait,
		// alongside the non-empty token check on the getter.
		Field isAuthTokenReadyField = cls.getDeclaredField("_isAuthTokenReady");
		isAuthTokenReadyField.setAccessible(true);

		isAuthTokenReadyField.getBoolean(commContext);
		
		Assert.assertTrue(isAuthTokenReadyField.getBoolean(commContext));
		Assert.assertFalse(StringUtility.isNullOrEmpty(commContext.getAuthToken()));
		
		System.out.println("AuthorizationHeader = " + commContext.getAuthToken());

		commContext.waitForUserAccess();
		
		Field isUserAccessIdReadyField = cls.getDeclaredField("_isUserAccessIdReady");
		isUserAccessIdReadyField.setAccessible(true);

		Assert.assertTrue(isUserAccessIdReadyField.getBoolean(commContext));
		
		Assert.assertFalse(StringUtility.isNullOrEmpty(commContext.getUserAccessId()));
		
		System.out.println("UserAccessId = " + commContext.getUserAccessId());
	}

	public void testReauthorization() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// Twenty threads are collected here. Ten reauthorize the context from
		// getCommContextForTesting, and ten reauthorize a second context looked up by id through
		// retrieveContext.
		List<Thread> testThreads = new ArrayList<Thread>(20);
		
		for(int i = 0; i < 10; i++)
		{
			Thread testThread = new Thread(
											new Runnable() {
												public void run() {
													try {
														CommContext commContext = TestCommContext.this.getCommContextForTesting();

														commContext.waitForUserDevice();
														
														CommManager.reauthorizeContext(commContext);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											},
											String.format("Reauthorization test Thread #%1$d", i)
										  );
			
			testThreads.add(testThread);
		}

		// This context is created on the test thread before the second group of threads is built,
		// so each of those threads can find it by the captured id.
		final CommContext commContext = CommManager.createContext("YOUR_TEST_APP_KEY", getContext(), new LoggingResultReceiver(), false);
		final String commContextId = commContext.getCommContextId();
		
		commContext.registerFailureCallback(new AsyncTestBase.CommFailureCallback());

		for(int i = 10; i < 20; i++)
		{
			Thread testThread = new Thread(
											new Runnable() {
												public void run() {
													try {
														CommContext commContext = CommManager.retrieveContext(commContextId);

														commContext.waitForUserDevice();
														
														CommManager.reauthorizeContext(commContext);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											},
											String.format("Reauthorization test Thread #%1$d", i)
										  );
			
			testThreads.add(testThread);
		}
	
		// All threads start before any join, so the reauthorizations can overlap. Exceptions
		// inside a thread are only printed, so the outcome is judged afterward by the exceptions
		// recorded on both contexts.
		for(Thread thread : testThreads)
		{
			thread.start();
		}

		for(Thread thread : testThreads)
		{
			thread.join();
		}
		
		validateCommContextState(this.getCommContextForTesting());
		validateCommContextState(CommManager.retrieveContext(commContextId));
	}

	public void testImplicitReauthorization() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		CallbackInterface callback = new AsyncTestBase.DefaultCallbacks();
		
		CommContext commContext = this.getCommContextForTesting();
		
		commContext.waitForUserDevice();
		
		Field authTokenField = commContext.getClass().getDeclaredField("_authToken");
		authTokenField.setAccessible(true);
		// The auth token is replaced with an invalid value after the user device wait, and
		// ensureUserDevice is then sent with it.
		authTokenField.set(commContext, "Invalid_Token_For_Authentication_Failure");

		String uniqueRequestId = UserServiceProxy.getInstance().ensureUserDevice(commContext, callback);
		
		System.out.println(String.format("The unique request ID is %1$s", uniqueRequestId));

		// testCallerUnauthorized in TestAuthorizationService uses the same bad token but waits
		// with asyncTestWaitAssertFailure; this test uses the plain asyncTestWait.
		this.asyncTestWait();
	}

	public void testPostResponse() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		CommContext commContext = this.getCommContextForTesting();

		// The three posts trace which response the context keeps. After an ErrorResponse, a
		// following CloseResponse leaves the ErrorResponse in place, while a
		// PurchaseSucceededResponse then replaces it.
		ErrorResponse errorResponse = new ErrorResponse();
		commContext.postResponse(errorResponse);
		Assert.assertEquals(ErrorResponse.class, commContext.getResponse().getClass());
		
		CloseResponse closeResponse = new CloseResponse();
		commContext.postResponse(closeResponse);
		Assert.assertEquals(ErrorResponse.class, commContext.getResponse().getClass());
		
		PurchaseSucceededResponse purchaseSucceededResponse = new PurchaseSucceededResponse("1", 0, "2", "3");
		commContext.postResponse(purchaseSucceededResponse);
		Assert.assertEquals(PurchaseSucceededResponse.class, commContext.getResponse().getClass());
	}
	
	public void testUrlAuthorization() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		CommContext commContext = this.getCommContextForTesting();

		commContext.waitForUserDevice();
		// The activity is constructed directly with new, not launched through instrumentation.
		GetJarWebViewActivity wvActivity = new GetJarWebViewActivity();

		Method updatePurchaseUrl = GetJarWebViewActivity.class.getDeclaredMethod("updateUrlWithAuthorization", new Class[] { String.class, CommContext.class } );

		// Set the private comm context member directly before calling into the private method
		Field mCommContext = GetJarWebViewActivity.class.getDeclaredField("mCommContext");
		mCommContext.setAccessible(true);
		mCommContext.set(wvActivity, commContext);
		
		updatePurchaseUrl.setAccessible(true);
		String inputUrl = "http://rewards.sdk.example:80/samplePage.php?arg1=encode%26%3Dtest&arg2=sample";
		// invoke gets a null target, so updateUrlWithAuthorization is called as a static method,
		// with the URL and context passed as arguments. The first URL carries a percent-encoded
		// value, encode%26%3Dtest, in its query.
		String updatedUrl = (String)updatePurchaseUrl.invoke(null, inputUrl, commContext);
		
		System.out.println(String.format("URL '%1$s' updated to '%2$s'", inputUrl, updatedUrl));
		
		// URL that already carries an authorization override
		inputUrl = "http://rewards.sdk.example:80/samplePage.php?override.header.Authorization=auth_info_here&arg2=sample";
		// Both updated URLs are only printed; nothing asserts their content.
		updatedUrl = (String)updatePurchaseUrl.invoke(null, inputUrl, commContext);
		
		System.out.println(String.format("URL '%1$s' updated to '%2$s'", inputUrl, updatedUrl));
		
		Thread.sleep(200);
	}
	
	private void validateCommContextState(CommContext commContext)
	{
		// An empty exception map passes with no output. Otherwise every stored exception's stack
		// trace is printed, and the test fails with the message of the first one in the map's
		// iteration order.
		if(commContext.getExceptions().size() > 0)
		{
			Throwable firstException = null;
			
			for(Map.Entry<Long, Throwable> exception : commContext.getExceptions().entrySet())
			{
				if (firstException == null)
					firstException = exception.getValue();
				
				exception.getValue().printStackTrace();
			}

			if (firstException != null)
			{
				Assert.fail(firstException.getMessage());
			}
		}
	}
}
