/*
 * Shows a reward web page in a dialog and keeps it in step with the device's network state. The
 * constructor copies a jar from the app assets into internal storage, creates the shared library
 * loader from it once, starts a background storage sync, reads the user agent and, if the
 * network-state permission is held, listens for connectivity changes. showPage builds a WebView
 * with a JavaScript bridge and the current listener list, loads the computed reward URL and shows
 * the dialog. Later calls such as enablePurchase, purchaseSuccessful, reload and reTry drive that
 * static WebView, and cancel or dismiss close the dialog and stop the network listener.
 */
package com.beltetor.sdk.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.rewards.storage.StorageSyncUtility;
import com.beltetor.sdk.utilities.Logger;
import com.beltetor.sdk.utilities.RewardUtility;
import com.beltetor.sdk.utilities.StringUtility;
import com.beltetor.sdk.utilities.TransactionUtility;
import com.beltetor.sdk.utilities.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class RewardPage {
	public static final String NETWORK_PERMISSION = "android.permission.ACCESS_NETWORK_STATE";
	/**
	 * Only read and written through its accessors; nothing in this class acts on it.
	 */
	private boolean mInPurchaseTransaction = false;
	private GetJarRewardDialog mGJDialog;
	/**
	 * Treated as copy-on-write: add and remove build a new list and swap the reference, so the
	 * list handed to the dialog and the JavaScript bridge in showPage stays that snapshot and
	 * later listener changes do not reach them.
	 */
	private ArrayList<RewardPageListener> mListeners = new ArrayList<RewardPageListener>();
	private Object mListenerLock = new Object();
	private final GetJarContext mGjContext;
	/**
	 * Empty means no custom URL was set; showPage replaces it with the computed reward URL, which
	 * reTry then reloads.
	 */
	private String mUrl = "";
	/**
	 * Static, so it is shared by every instance; each showPage call replaces it, and reload can
	 * reach it without an instance.
	 */
	private static WebView sWebView;
	private String mUserAgent;
	Logger log = new Logger(this);

	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Reads the NetworkInfo extra that the connectivity broadcast carries under this key.
			NetworkInfo ni = (NetworkInfo) intent.getExtras().get("networkInfo");
			log.info("network:" + ni.toString());
			// On loss of connection the page is closed through dismiss, which also unregisters
			// this receiver.
			if (!ni.isConnected()) {

				Utility.printToast(mGjContext.getApplicationContext(),
						"You must connect to a Wi-Fi or cellular data network for GetJar Rewards");
				RewardPage.this.dismiss();
			}
		}
	};

	/**
	 * Construct a reward page for the specified context.
	 * 
	 * @param theContext
	 *            The context to use.
	 */
	public RewardPage(GetJarContext theContext) {
		if (theContext == null) {
			throw new IllegalArgumentException("Must have a valid context.");
		}
		mGjContext = theContext;

		// copy the jar from the assets into the files directory
		saveZJar();
		// Runs on its own thread, so construction does not wait for the sync to finish.
		initStorage();

		// Locate our .z.jar on the file system
		File jarFile = new File(mGjContext.getApplicationContext().getFilesDir().getPath(),
				"GetJarAndroidZ.jar");

		log.debug("file location:" + jarFile.getAbsolutePath());
		log.debug("file exist:" + jarFile.exists());
		// if our file exist then pass it to the class loader manager
		if (jarFile.exists()) {
			// The loader lives in a static field and is built once per process; later instances
			// reuse it.
			if (StringUtility.sLibraryLoader == null) {
				StringUtility.sLibraryLoader = new LibraryLoader(mGjContext.getApplicationContext(),
						jarFile);
			}
		}

		// Any failure here aborts construction, so a RewardPage never exists without a user agent.
		try {
			mUserAgent = TransactionUtility.getUserAgent(mGjContext.getApplicationContext());
		} catch (Exception e) {
			throw new IllegalStateException("Having problem at retrieving user agent from web kit.");
		}
		// cancel and dismiss repeat this permission check before unregistering, keeping
		// registration and unregistration paired.
		if (RewardUtility.checkPermission(mGjContext.getApplicationContext(), NETWORK_PERMISSION)) {
			log.debug("Network state permission is granted");
			registerNetworkChangeReceiver();
		}
	}

	public boolean isInPurchaseTransaction() {
		return mInPurchaseTransaction;
	}

	public void setInPurchaseTransaction(boolean inPurchaseTransaction) {
		mInPurchaseTransaction = inPurchaseTransaction;
	}

	protected boolean isFirstTimeRun() {
		boolean result = Utility.getFirstTimeUX(mGjContext.getApplicationContext());
		log.debug("First Time run:" + result);
		return result;
	}

	private void initStorage() {
		log.debug("initStorage1");
		Thread syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// On first run the package names and transactions are synced, and the first-time
				// UX flag is set only when no providers were found: foundProviders true gives
				// setFirstUXRun(false).
				if (Utility.isFirstRun(mGjContext.getApplicationContext())) {
					StorageSyncUtility.syncPackageNames(mGjContext.getApplicationContext());

					boolean foundProviders = StorageSyncUtility
							.syncTransactions(mGjContext.getApplicationContext());
					log.debug("found provider:" + foundProviders);

					Utility.setFirstUXRun(mGjContext.getApplicationContext(), !foundProviders);
				} else {
					Utility.setFirstUXRun(mGjContext.getApplicationContext(), false);
				}

			}
		});
		syncThread.start();
	}

	private void registerNetworkChangeReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mGjContext.getApplicationContext().registerReceiver(mNetworkReceiver, filter);
	}

	private void unregisterNetworkChangeReceiver() {
		// Android throws IllegalArgumentException for a receiver that is not registered;
		// swallowing it lets dismiss run twice, once from the receiver and once from the caller,
		// without failing.
		try {
			mGjContext.getApplicationContext().unregisterReceiver(mNetworkReceiver);
		} catch (IllegalArgumentException e) {
			log.debug(e.getLocalizedMessage());
		}
	}

	/**
	 * 
	 * @return This object's context.
	 */
	public GetJarContext getContext() {
		return mGjContext;
	}

	/**
	 * Add the listener to the list of listeners for this object.
	 * 
	 * @param theListener
	 *            The listener to add.
	 */
	public void addListener(RewardPageListener theListener) {
		if (theListener == null) {
			throw new IllegalArgumentException("Must have a listener.");
		}

		// Copies the list and swaps the reference under the lock, so readers holding the old list
		// never see it change. Duplicates are allowed.
		synchronized (mListenerLock) {
			java.util.ArrayList<RewardPageListener> newListeners = new ArrayList<RewardPageListener>(
					mListeners);
			newListeners.add(theListener);

			mListeners = newListeners;
		}
	}

	/**
	 * Remove the listener from the list of listeners for this object.
	 * 
	 * @param theListener
	 *            The listener to remove.
	 */
	public void removeListener(RewardPageListener theListener) {
		if (theListener == null) {
			throw new IllegalArgumentException("Must have a listener.");
		}

		synchronized (mListenerLock) {
			// Removing an absent listener does nothing; if a listener was added twice, only its
			// first occurrence is removed.
			if (mListeners.contains(theListener)) {
				java.util.ArrayList<RewardPageListener> newListeners = new ArrayList<RewardPageListener>(
						mListeners);
				newListeners.remove(theListener);

				mListeners = newListeners;
			}
		}
	}

	/**
	 * Optional. Set a custom url to load, for example for mocking, testing or on premise
	 * deployment.
	 * 
	 * @param url
	 *            The url to load.
	 */
	public void setUrl(String url) {
		if (StringUtility.isNullOrEmpty(url)) {
			throw new IllegalArgumentException("Must provide a non-null, non-empty url.");
		}

		mUrl = url;
	}

	/**
	 * Show the reward page.
	 * 
	 * @param theProductId
	 *            The product id of the item.
	 * @param theProductName
	 *            The product name to associate with the SKU.
	 * @param theProductDescription
	 *            The product description to associate with the SKU.
	 * @param theProductCost
	 *            The product cost, zero or greater.
	 */
	public void showPage(String theProductId, String theProductName,
			String theProductDescription, int theProductCost) {
		// The description may be null or empty, and a cost of 0 is accepted.
		if (StringUtility.isNullOrEmpty(theProductId)) {
			throw new IllegalArgumentException("Must provide a non-null, non-empty product id.");
		} else if (StringUtility.isNullOrEmpty(theProductName)) {
			throw new IllegalArgumentException("Must provide a non-null, non-empty product name.");
		} else if (theProductCost < 0) {
			throw new IllegalArgumentException("Must provide a product cost zero or greater.");
		}
		log.debug("android id:"
				+ Settings.Secure.getString(mGjContext.getApplicationContext().getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID));
		log.debug("android id:"
				+ StringUtility.zor(Settings.Secure.getString(mGjContext.getApplicationContext()
						.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)));
		// A new WebView is created on each call and replaces the static one used by reload and the
		// purchase calls.
		sWebView = new WebView(mGjContext.getApplicationContext());

		mGJDialog = new GetJarRewardDialog(mGjContext.getApplicationContext(), sWebView);
		mGJDialog.setListeners(mListeners);

		// Exposes the product data and the current listener snapshot to page scripts under the
		// name rewardPage.
		sWebView.addJavascriptInterface(new GetJarJavaScriptInterface(mGjContext, this,
				mListeners, theProductId, theProductName, theProductDescription, theProductCost),
				"rewardPage");

		WebSettings webSettings = sWebView.getSettings();
		sWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setUserAgentString(mGjContext.getSDKUserAgent());
		// Disables the cache, so each load fetches the page again.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		sWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				log.debug("error code:" + errorCode);
				log.debug("error message:" + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the page with a bundled local HTML asset.
				sWebView.loadUrl("file:///android_asset/BadHtml.html");

			}
		});

		sWebView.setWebChromeClient(new WebChromeClient() {
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				log.debug(message + " -- From line " + lineNumber + " of " + sourceID);
			}
		});

		log.debug("userAgent:" + mUserAgent);
		log.debug("outside url:" + mUrl);

		// The computed URL overwrites mUrl, so a later showPage passes the computed URL back in as
		// the custom one.
		mUrl = RewardUtility.getRewardUrl(mGjContext, mUserAgent, mUrl);
		log.debug("url:" + mUrl);
		sWebView.loadUrl(mUrl);
		// The blur flag is set before show so it applies when the window appears.
		mGJDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mGJDialog.show();

	}

	private void saveZJar() {
		try {
			log.debug("file path:" + mGjContext.getApplicationContext().getFilesDir().getPath());
			FileOutputStream outputfile = new FileOutputStream(
					new File(mGjContext.getApplicationContext().getFilesDir().getPath(),
							"GetJarAndroidZ.jar"));

			InputStream inputstream = mGjContext.getApplicationContext().getAssets()
					.open("GetJarAndroidZ.jar");

			byte[] buffer = new byte[1024];
			// read bytes from assets and write into Inner storage of
			// application
			int length = 0;
			// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
			while ((length = inputstream.read(buffer)) > 0) {
				outputfile.write(buffer, 0, length);
			}
			outputfile.close();
			inputstream.close();

		} catch (FileNotFoundException e) {
			log.warning(e.getLocalizedMessage());
			throw new IllegalStateException("Having problem retrieving user agent from web kit.");
		} catch (IOException e) {
			log.warning(e.getLocalizedMessage());
			throw new IllegalStateException("Having problem retrieving user agent from web kit.");
		}
	}

	public static void reload() {
		Logger.sLog("reload");
		if (sWebView != null) {
			// A javascript: URL runs GJ.reload() inside the currently loaded page.
			sWebView.loadUrl("javascript:GJ.reload()");

		} else {
			Logger.sLog("Web View is null");
		}
	}

	/**
	 * Enables purchasing on the reward page.
	 */
	public void enablePurchase() {

		if (sWebView != null) {
			// The page's GJ.enablePurchase() runs only if showPage has created the WebView;
			// otherwise the call is just logged.
			sWebView.loadUrl("javascript:GJ.enablePurchase()");

		} else {
			Logger.sLog("Web View is null");
		}
	}

	/**
	 * After successful purchase, call this method to insure the reward page has the correct state.
	 */
	public void purchaseSuccessful() {

		if (sWebView != null) {
			// Calls GJ.purchaseSuccessful() in the loaded page so it can update its state after
			// the purchase.
			sWebView.loadUrl("javascript:GJ.purchaseSuccessful()");

		} else {
			Logger.sLog("Web View is null");
		}
	}

	public void cancel() {
		if (RewardUtility.checkPermission(mGjContext.getApplicationContext(), NETWORK_PERMISSION)) {
			log.debug("Network state permission is granted");
			unregisterNetworkChangeReceiver();
		}

		// The first-time UX flag is cleared only when a dialog was shown, so cancelling before
		// showPage leaves it unchanged.
		if (mGJDialog != null) {
			mGJDialog.cancel();
			Utility.setFirstUXRun(mGjContext.getApplicationContext(), false);
		}
	}

	public void dismiss() {
		if (RewardUtility.checkPermission(mGjContext.getApplicationContext(), NETWORK_PERMISSION)) {
			log.debug("Network state permission is granted");
			unregisterNetworkChangeReceiver();
		}

		if (mGJDialog != null) {
			// Unlike cancel, this dismisses without firing the dialog's cancel path; the receiver
			// and the first-time UX flag are handled the same way.
			mGJDialog.dismiss();
			Utility.setFirstUXRun(mGjContext.getApplicationContext(), false);
		}
	}

	/**
	 * reTry loading url.
	 */
	public void reTry() {
		// Reloads mUrl, which after showPage is the computed reward URL rather than the custom
		// one.
		if (sWebView != null)
			sWebView.loadUrl(mUrl);
	}
}
