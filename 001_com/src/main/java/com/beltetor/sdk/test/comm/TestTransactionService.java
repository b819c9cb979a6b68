package com.beltetor.sdk.test.comm;

import com.beltetor.sdk.comm.CallbackInterface;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.RequestResult;
import com.beltetor.sdk.comm.ServicesException;
import com.beltetor.sdk.comm.TransactionServiceProxy;
import com.beltetor.sdk.response.PurchaseFailedResponse;
import com.beltetor.sdk.response.PurchaseSucceededResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test the transaction service
 */
public class TestTransactionService extends AsyncTestBase {

	/**
	 * Test paid item to use for the unit tests
	 */
	private static String _TestItemId = "271000010000000000000008";

	/**
	 * Earns the shared test item under a fresh transaction ID and blocks until a callback notifies
	 * the base class.
	 */
	public void testEarn() throws Exception {
		// Stack frame 2 is the test method that called this line, so its name heads the output.
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");
		CallbackInterface callback = new DefaultCallbacks();
		// A new random ID per run, so no two runs submit the same client transaction.
		String clientTransactionId = UUID.randomUUID().toString();

		Map<String, String> itemMetadata = new HashMap<String, String>();
		itemMetadata.put("device_platform", "android");
		itemMetadata.put("android.package.name", "com.beltetor.test271000010000000000000008");
		itemMetadata.put("android.package.version_code", "1");
		itemMetadata.put("legacy.app.soft_id", "1");
		itemMetadata.put("legacy.app.ver_id", "1");

		// The transaction ID is passed again here as the client token, so both maps carry the same
		// value.
		Map<String, String> trackingMetadata = getTestTrackingData(clientTransactionId, getCommContextForTesting());

		String requestId = TransactionServiceProxy.getInstance().earn(
				getCommContextForTesting(),
				_TestItemId,
				clientTransactionId,
				itemMetadata,
				trackingMetadata,
				callback);

		System.out.println(String.format("The unique request ID is %1$s", requestId));
		// Returns only after a callback calls asyncTestNotify; the request ID above only
		// identifies the request.
		asyncTestWait();
	}

	/**
	 * Buys an ad hoc product defined only by name, description and an amount of 10, with no item
	 * ID or item metadata.
	 */
	public void testPurchaseUnmanagedOffer() throws Exception {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		String clientTransactionId = UUID.randomUUID().toString();
		String tempProductId = "tempProductId";
		Integer amount = 10;
		String tempProductName = "tempProductName";
		String tempProductDescription = "tempProductDescription";

		Map<String, String> trackingMetadata = getTestTrackingData(clientTransactionId, getCommContextForTesting());

		String requestId = TransactionServiceProxy.getInstance().purchaseOffer(
				getCommContextForTesting(),
				tempProductId,
				tempProductName,
				tempProductDescription,
				amount,
				clientTransactionId,
				trackingMetadata,
				new PurchaseCallbacks());

		System.out.println(String.format("The unique request ID is %1$s", requestId));
		asyncTestWait();
	}

	/**
	 * Buys the shared test item through the overload that takes an item ID and item metadata
	 * instead of product fields.
	 */
	public void testPurchaseManagedOffer() throws Exception {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		Map<String, String> itemMetadata = new HashMap<String, String>();
		itemMetadata.put("device_platform", "android");
		// This package name ends in a different ID from _TestItemId, unlike the one in testEarn.
		itemMetadata.put("android.package.name", "com.beltetor.test271000010000000000000001");
		itemMetadata.put("android.package.version_code", "1");
		itemMetadata.put("legacy.app.soft_id", "1");
		itemMetadata.put("legacy.app.ver_id", "1");

		String clientTransactionId = UUID.randomUUID().toString();
		Map<String, String> trackingMetadata = getTestTrackingData(clientTransactionId, getCommContextForTesting());

		String requestId = TransactionServiceProxy.getInstance().purchaseOffer(
				getCommContextForTesting(),
				_TestItemId,
				clientTransactionId,
				itemMetadata,
				trackingMetadata,
				new PurchaseCallbacks());

		System.out.println(String.format("The unique request ID is %1$s", requestId));
		asyncTestWait();
	}

	/**
	 * Blocks until the context has a user access ID, because that ID is read into the map below;
	 * may throw on interruption or timeout.
	 */
	private Map<String, String> getTestTrackingData(final String clientTransactionId, final CommContext commContext) throws InterruptedException, TimeoutException {
		commContext.waitForUserAccess();

		Map<String, String> trackingMetadata = new HashMap<String, String>();
		trackingMetadata.put("client_app.token", clientTransactionId);

		trackingMetadata.put("legacy.tracking.inventory_id", "MYINVENTORYID");
		trackingMetadata.put("legacy.tracking.session_id", "MYSESSIONID");
		trackingMetadata.put("user.user_access_id", commContext.getUserAccessId());
		trackingMetadata.put("legacy.location.ip", "192.168.3.190");
		trackingMetadata.put("legacy.device.user_agent", commContext.getWebKitUserAgent());
		trackingMetadata.put("legacy.tracking.source", commContext.getSdkUserAgent());
		trackingMetadata.put("legacy.ad.app_type", "anything-but-free");
		trackingMetadata.put("ers.syncmatch.test", "match");

		return trackingMetadata;
	}

	/**
	 * Treats a refusal for insufficient funds as a pass, and posts a purchase response on both
	 * success and failure.
	 */
	private class PurchaseCallbacks extends DefaultCallbacks {
		@Override
		public void serviceRequestFailed(Exception cause, String requestId, CommContext commContext) {

			// Stays true unless the server error is recognised as insufficient funds, and is
			// handed to asyncTestNotify at the end.
			boolean shouldFailTest = true;

			try {
				System.out.println(String.format(
						"Request %1$s on CommContext %2$s resulted in a call to serviceRequestFailed()",
						requestId,
						commContext == null ? "" : commContext.getCommContextId()));

				if (cause != null) {
					if (cause instanceof ServicesException) {
						JSONObject responseJson = ((ServicesException) cause).getRequestResult().getResponseJson();

						// Every level of error.exception.message is checked before the next is
						// read, so a reply without that shape leaves the test failing instead of
						// throwing.
						if (responseJson.has("error")
								&& ((JSONObject) responseJson.get("error")).has("exception")
								&& ((JSONObject) ((JSONObject) responseJson.get("error")).get("exception")).has("message")
								&& ((JSONObject) ((JSONObject) responseJson.get("error")).get("exception")).getString("message").startsWith("User hasn't sufficient funds")) {
							System.out.println("There are insufficient funds for the purchase");
							shouldFailTest = false;
						}
					}

					if (shouldFailTest) {
						// The trace is printed only for failures that will fail the test.
						cause.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// The failure response is posted and the test notified on every path
				try {
					// The response is built from fixed values with an amount of 0, not from the
					// request.
					commContext.postResponse(new PurchaseFailedResponse("ProductId", 0L, "ProductName", "TransactionId"));
				} catch (Exception e) {
					e.printStackTrace();
					commContext.addException(e);
				} finally {
					// Runs even if posting throws, so the waiting test is always released.
					TestTransactionService.this.asyncTestNotify(shouldFailTest);
				}
			}
		}

		@Override
		public void serviceRequestSucceeded(RequestResult result, String requestId, CommContext commContext) {
			try {
				commContext.postResponse(new PurchaseSucceededResponse("ProductId", 0L, "ProductName", "TransactionId"));
			} catch (Exception e) {
				e.printStackTrace();
				commContext.addException(e);
			} finally {
				// The base callback runs after posting, whether or not posting threw.
				super.serviceRequestSucceeded(result, requestId, commContext);
			}
		}
	}
}
