/*
 * Asynchronous tests of AuthorizationServiceProxy calls against the endpoint named by the
 * "service.auth_service.endpoint" directive. Each test takes the context from
 * getCommContextForTesting and waits for whatever state the call needs. It then sends the request
 * with DefaultCallbacks, prints the returned request id and calls an AsyncTestBase wait helper.
 * testCallerUnauthorized swaps in a bad token through reflection to force a failed request.
 */
package com.beltetor.sdk.test.comm;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CallbackInterface;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.CommManager;
import com.beltetor.sdk.comm.GetJarConfig;

import java.lang.reflect.Field;

public class TestAuthorizationService extends AsyncTestBase {
	public TestAuthorizationService() {
		super();
	}
	
	/**
	 * JUnit 3 runs only public methods whose names start with "test", so this loop runs only when
	 * called by hand. It authorizes against a fixed URI, waits for authorization and sleeps 10
	 * seconds, with no end.
	 */
	public void ignoreTestAuthorizeOverTime() throws Exception {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		CallbackInterface callback = new AsyncTestBase.DefaultCallbacks();
		
		CommContext context = getCommContextForTesting();
		
		context.waitForUserDevice();
		
		while(true)
		{
			String baseURI = "https://auth.sdk.example:8443/";
			 
			AuthorizationServiceProxy.getInstance().authorize(context, callback, baseURI);
		 
			context.waitForAuthorization();
			
			Thread.sleep(10000);
		}
	}
	
	public void testCallerUnauthorized() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		CallbackInterface callback = new AsyncTestBase.DefaultCallbacks();
		
		CommContext commContext = this.getCommContextForTesting();
		
		commContext.waitForUserDevice();
		
		Field authTokenField = commContext.getClass().getDeclaredField("_authToken");
		authTokenField.setAccessible(true);
		// The private _authToken field is overwritten only after the user device wait, so the
		// request below goes out with a token the test expects to be refused.
		authTokenField.set(commContext, "Invalid_Token_For_Authentication_Failure");

		String baseURI = GetJarConfig.getInstance(commContext, true).getDirectiveValue("service.auth_service.endpoint");
		
		String uniqueRequestId = AuthorizationServiceProxy.getInstance().userAccessFind(commContext, callback, baseURI);

		System.out.println(String.format("The unique request ID is %1$s", uniqueRequestId));
		
		// The failure variant of the wait is used here, matching the invalid token.
		this.asyncTestWaitAssertFailure();

		// Reauthorization replaces the invalid token on this context once the check is done.
		CommManager.reauthorizeContext(commContext);
	}
	
	public void testUserAccessGet() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		CallbackInterface callback = new AsyncTestBase.DefaultCallbacks();

		CommContext commContext = this.getCommContextForTesting();

		// The user access wait comes first because getUserAccessId supplies the id sent in the
		// request.
		commContext.waitForUserAccess();

		String baseURI = GetJarConfig.getInstance(commContext, true).getDirectiveValue("service.auth_service.endpoint");

		String uniqueRequestId = AuthorizationServiceProxy.getInstance().userAccessGet(commContext, commContext.getUserAccessId(), callback, baseURI);

		System.out.println(String.format("The unique request ID is %1$s", uniqueRequestId));

		this.asyncTestWait();
	}
	
	public void testUserAccessFind() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		CallbackInterface callback = new AsyncTestBase.DefaultCallbacks();

		CommContext commContext = this.getCommContextForTesting();

		String baseURI = GetJarConfig.getInstance(commContext, true).getDirectiveValue("service.auth_service.endpoint");

		// userAccessFind takes no access id, so unlike the get and validate tests this one does
		// not wait for user access first.
		String uniqueRequestId = AuthorizationServiceProxy.getInstance().userAccessFind(commContext, callback, baseURI);

		System.out.println(String.format("The unique request ID is %1$s", uniqueRequestId));

		this.asyncTestWait();
	}

	public void testUserAccessValidate() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		
		CallbackInterface callback = new AsyncTestBase.DefaultCallbacks();

		CommContext commContext = this.getCommContextForTesting();

		commContext.waitForUserAccess();

		String baseURI = GetJarConfig.getInstance(commContext, true).getDirectiveValue("service.auth_service.endpoint");

		String uniqueRequestId = AuthorizationServiceProxy.getInstance().userAccessValidate(commContext, commContext.getUserAccessId(), callback, baseURI);

		System.out.println(String.format("The unique request ID is %1$s", uniqueRequestId));

		this.asyncTestWait();
	}
}
