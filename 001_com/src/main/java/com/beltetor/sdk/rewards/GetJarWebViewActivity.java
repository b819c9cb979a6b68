package com.beltetor.sdk.rewards;

import android.app.Activity;
import android.os.Bundle;

import com.beltetor.sdk.GetJarManager;
import com.beltetor.sdk.GetJarPage;
import com.beltetor.sdk.response.CloseResponse;
import com.beltetor.sdk.response.PurchaseSucceededResponse;
import com.beltetor.sdk.utilities.Utility;

/**
 * Shows the reward page for the product in its intent, and finishes when the page closes. What the
 * page ended with goes to the GetJarPage that started it.
 */
public class GetJarWebViewActivity extends Activity {
	public static final String PRODUCT_ID = "productId";
	public static final String PRODUCT_NAME = "productName";
	public static final String PRODUCT_DESCRIPTION = "productDescription";
	public static final String PRODUCT_COST = "productCost";

	private RewardPage mRewardPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app id and token come from the saved settings; the intent carries only the product.
		mRewardPage = new RewardPage(GetJarManager.register(this, Utility.getAppId(this), Utility.getToken(this)));
		mRewardPage.addListener(new AbstractRewardPageListener() {
			@Override
			public void onPurchaseSucceeded(String theProductId, int theProductCost, String theTransactionId) {
				// Posted before the close, so postResponse keeps it when the CloseResponse
				// follows.
				GetJarPage.postResponse(new PurchaseSucceededResponse());
			}

			@Override
			public void onPageClose() {
				GetJarPage.postResponse(new CloseResponse());
				// Finishing leads to onDestroy, which dismisses the reward page.
				finish();
			}
		});
		// A missing cost extra reads as 0.
		mRewardPage.showPage(getIntent().getStringExtra(PRODUCT_ID), getIntent().getStringExtra(PRODUCT_NAME),
				getIntent().getStringExtra(PRODUCT_DESCRIPTION), getIntent().getIntExtra(PRODUCT_COST, 0));
	}

	@Override
	protected void onDestroy() {
		mRewardPage.dismiss();
		super.onDestroy();
	}
}
