/*
 * Instrumentation tests for GetJarWebViewActivity that launch it against a freshly created
 * CommContext and reach its private WebView, JavaScript interface and loadUrlInWebView method
 * through reflection. setUp stores a token in shared preferences, creates the context, and passes
 * the context id and product details to the activity as intent extras before launching it. Each
 * test then drives that activity, printing progress and relying on thrown exceptions rather than
 * assertions.
 */
package com.beltetor.sdk.test;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.test.ActivityInstrumentationTestCase2;
import android.webkit.WebView;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.CommManager;
import com.beltetor.sdk.rewards.GetJarJavaScriptInterface;
import com.beltetor.sdk.rewards.GetJarWebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TestWebView extends ActivityInstrumentationTestCase2<GetJarWebViewActivity> {
	
	/**
	 * Created in setUp; its id is handed to the activity, and the JavaScript-interface tests wait
	 * on it.
	 */
	private CommContext _commContext = null;
	private GetJarWebViewActivity _activity = null;
	
	public TestWebView() {
		super("com.beltetor.sdk.rewards", GetJarWebViewActivity.class);
	}

	protected void setUp() throws Exception {
		super.setUp();

		// commit writes synchronously, so the token is saved before createContext and the activity
		// launch that follow.
		SharedPreferences prefs = getInstrumentation().getContext().getSharedPreferences("GetJarClientPrefs", Context.MODE_PRIVATE);
		prefs.edit().putString("Token", "YOUR_WEBVIEW_APP_KEY").commit();

		_commContext = CommManager.createContext("YOUR_WEBVIEW_APP_KEY", getInstrumentation().getContext(), null, false);
		String commid = _commContext.getCommContextId();

		Intent intent = new Intent(getInstrumentation().getContext(), GetJarWebViewActivity.class);

		intent.putExtra("id", "test_app_id");
		intent.putExtra("name", "test_product_name");
		intent.putExtra("description", "test_product_description");
		intent.putExtra("price", 10L);
		// The activity receives the context only by its id under this extra key, so the context
		// has to be created before the intent is built.
		intent.putExtra("getjarContext", commid);
		intent.putExtra("sdkUrl", "http://sandbox.sdk.example/");
		// ActivityInstrumentationTestCase2 uses this intent only if it is set before the first
		// getActivity call, which launches the activity.
		setActivityIntent(intent);
		
		_activity = this.getActivity();
		
		System.out.println("\r\n#####################################################");
	}

	public void testFailurePageLoading() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		Field invalidWebPageUrlField = GetJarWebViewActivity.class.getDeclaredField("mWebView");
		invalidWebPageUrlField.setAccessible(true);
	}

	public void testLoadUrlInWebView() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		Field wvField = GetJarWebViewActivity.class.getDeclaredField("mWebView");
		wvField.setAccessible(true);
		
		final WebView finalWebView = (WebView)wvField.get(_activity);
		final GetJarWebViewActivity finalActivity = _activity;
		
		// The first call is posted to the main looper, so loadUrlInWebView runs on the UI thread
		// that owns the WebView.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(
			   new Runnable()
			    {
					public void run()
					{
						try
						{
							Method loadUrlInWebView = GetJarWebViewActivity.class.getDeclaredMethod("loadUrlInWebView", new Class[] { WebView.class, String.class });
							loadUrlInWebView.setAccessible(true);
							
					    	loadUrlInWebView.invoke(finalActivity, finalWebView, "http://www.google.com");
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
			    }
		);
		
		// Each sleep gives the queued call time to run. Exceptions inside either runnable are
		// printed rather than failing the test, and nothing is asserted.
		Thread.sleep(2000);
		
		(new Thread(new Runnable()
			    {
					public void run()
					{
						try
						{
							// The second call is the same reflective invocation, but made from a
							// new background thread instead of the UI thread.
							Method loadUrlInWebView = GetJarWebViewActivity.class.getDeclaredMethod("loadUrlInWebView", new Class[] { WebView.class, String.class });
							loadUrlInWebView.setAccessible(true);
							
					    	loadUrlInWebView.invoke(finalActivity, finalWebView, "http://www.google.com");
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
			    }
		)).start();
		
		Thread.sleep(2000);
	}

	public void testWebViewJavaScriptInterface() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		Field jsInterfaceField = GetJarWebViewActivity.class.getDeclaredField("mJavaScriptInterface");
		jsInterfaceField.setAccessible(true);

		GetJarJavaScriptInterface jsInterface = (GetJarJavaScriptInterface)jsInterfaceField.get(_activity);
		
		// Both reloadView variants are called directly on the test thread, not through the
		// WebView's JavaScript bridge.
		jsInterface.reloadView(true);
		System.out.println("reloadView(true) finished");

		jsInterface.reloadView(false);
		System.out.println("reloadView(false) finished");
		
		// After the reloads, the test blocks on the context's authorization, user access and user
		// device waits, in this order, before it returns.
		_commContext.waitForAuthorization();
		_commContext.waitForUserAccess();
		_commContext.waitForUserDevice();
	}

	public void testWebViewJavaScriptInterfaceMultiReauth() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		Field jsInterfaceField = GetJarWebViewActivity.class.getDeclaredField("mJavaScriptInterface");
		jsInterfaceField.setAccessible(true);

		GetJarJavaScriptInterface jsInterface = (GetJarJavaScriptInterface)jsInterfaceField.get(_activity);
		
		// Ten reloadView(true) calls run back to back on one thread before the same three waits.
		for (int i = 0; i < 10; i++)
		{
			jsInterface.reloadView(true);
			System.out.println("reloadView(true) finished");
		}

		_commContext.waitForAuthorization();
		_commContext.waitForUserAccess();
		_commContext.waitForUserDevice();
	}

	public void testWebViewJavaScriptInterfaceMultiReload() throws Exception
	{
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		Field jsInterfaceField = GetJarWebViewActivity.class.getDeclaredField("mJavaScriptInterface");
		jsInterfaceField.setAccessible(true);

		GetJarJavaScriptInterface jsInterface = (GetJarJavaScriptInterface)jsInterfaceField.get(_activity);
		
		// Ten reloadView(false) calls run back to back; unlike the other two interface tests, this
		// one does not wait on the context.
		for (int i = 0; i < 10; i++)
		{
			jsInterface.reloadView(false);
			System.out.println("reloadView(false) finished");
		}
	}
}
