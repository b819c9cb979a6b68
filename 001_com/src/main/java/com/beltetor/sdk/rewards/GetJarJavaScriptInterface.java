package com.beltetor.sdk.rewards;

import android.webkit.JavascriptInterface;

import com.beltetor.sdk.GetJarContext;

import java.util.ArrayList;
import java.util.UUID;

/**
 * What the reward page's script calls, as "rewardPage": buy the offered product, and close.
 */
public class GetJarJavaScriptInterface {
	private final GetJarContext mGjContext;
	private final RewardPage mRewardPage;
	private final ArrayList<RewardPageListener> mListeners;
	private final String mProductId;
	private final String mProductName;
	private final String mProductDescription;
	private final int mProductCost;

	public GetJarJavaScriptInterface(GetJarContext gjContext, RewardPage rewardPage, ArrayList<RewardPageListener> listeners,
			String productId, String productName, String productDescription, int productCost) {
		mGjContext = gjContext;
		mRewardPage = rewardPage;
		mListeners = listeners;
		mProductId = productId;
		mProductName = productName;
		mProductDescription = productDescription;
		mProductCost = productCost;
	}

	/** Buys the product, unless a purchase is already under way. */
	@JavascriptInterface
	public void purchase() {
		// Repeated calls from the page start at most one purchase while the flag is set.
		if (mRewardPage.isInPurchaseTransaction()) {
			return;
		}
		mRewardPage.setInPurchaseTransaction(true);
		// Each purchase gets a fresh random transaction id.
		new PurchaseItemTransaction(mGjContext, mRewardPage, mProductName, mProductDescription, mProductId, mProductCost,
				mListeners, UUID.randomUUID().toString()).execute();
	}

	@JavascriptInterface
	public void close() {
		mRewardPage.dismiss();
	}
}
