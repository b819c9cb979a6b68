package com.beltetor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.beltetor.sdk.response.PurchaseSucceededResponse;
import com.beltetor.sdk.response.Response;
import com.beltetor.sdk.rewards.GetJarWebViewActivity;

/**
 * The reward page for one product. showPage() starts it for a result from the activity the
 * context was made with; after it returns, getResponse() tells how it ended.
 */
public class GetJarPage {
	public static final int REQUEST_CODE = 1030;

	/**
	 * The page last shown; postResponse() writes only to this one, so a page shown later takes
	 * over all responses.
	 */
	private static GetJarPage sShownPage;

	private final GetJarContext mGjContext;
	private final Intent mIntent;
	private Response mResponse;

	public GetJarPage(GetJarContext gjContext) {
		mGjContext = gjContext;
		mIntent = new Intent(gjContext.getApplicationContext(), GetJarWebViewActivity.class);
	}

	public void setProduct(String productId, String productName, String productDescription, int productCost) {
		mIntent.putExtra(GetJarWebViewActivity.PRODUCT_ID, productId);
		mIntent.putExtra(GetJarWebViewActivity.PRODUCT_NAME, productName);
		mIntent.putExtra(GetJarWebViewActivity.PRODUCT_DESCRIPTION, productDescription);
		mIntent.putExtra(GetJarWebViewActivity.PRODUCT_COST, productCost);
	}

	public void showPage() {
		// Cleared so getResponse() is null until this showing posts a response.
		mResponse = null;
		sShownPage = this;
		((Activity) mGjContext.getApplicationContext()).startActivityForResult(mIntent, REQUEST_CODE);
	}

	public Response getResponse() {
		return mResponse;
	}

	/** Gives the shown page its response; a confirmed purchase is not replaced by a later close. */
	public static void postResponse(Response response) {
		// Without this check the close that follows a purchase would replace it, and the caller
		// would see a CloseResponse.
		if (sShownPage != null && !(sShownPage.mResponse instanceof PurchaseSucceededResponse)) {
			sShownPage.mResponse = response;
		}
	}
}
