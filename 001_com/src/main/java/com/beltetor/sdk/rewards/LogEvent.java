/*
 * Reports installs of tracked packages to an event endpoint and marks each reported transaction as
 * logged. run reads this application's non-logged transactions from StorageManager and looks up
 * the download arguments stored for each package in DBAdapterAppData. It sends one INSTALL event
 * request for each transaction that has arguments. Only a response whose text is exactly "200"
 * marks the transaction as logged, so the rest stay pending and are retried on a later run.
 */
package com.beltetor.sdk.rewards;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.rewards.storage.StorageManager;
import com.beltetor.sdk.rewards.storage.Transaction;
import com.beltetor.sdk.utilities.AsyncTransaction;
import com.beltetor.sdk.utilities.HttpRequest;
import com.beltetor.sdk.utilities.Logger;
import com.beltetor.sdk.utilities.TransactionUtility;
import com.beltetor.sdk.utilities.Utility;

import java.net.URLEncoder;

public class LogEvent extends AsyncTransaction {

	private Logger log = new Logger(this);
	private GetJarContext mGjContext;

	public LogEvent(GetJarContext gjContext) {
		if (gjContext == null)
			throw new IllegalArgumentException("'gjContext' can not be null");

		this.mGjContext = gjContext;

		log.debug("logEvent constructor:");

	}

	@Override
	public StringBuffer run() {

		log.debug("run");

		final StorageManager dbAdapter = new StorageManager(
				mGjContext.getApplicationContext());

		final DBAdapterAppData dbAppData = new DBAdapterAppData(
				mGjContext.getApplicationContext());
		try {

			log.debug("load transaction from:"
					+ mGjContext.getApplicationContext().getPackageName());

			log.debug("all transaction size:"
					+ dbAdapter.loadAllTransactions().size());

			// This loop and the size query above only write debug output and change no state.
			for (Transaction ctran : dbAdapter.loadAllTransactions()) {
				log.debug("transaction name:" + ctran.getPackageNameOrProductID());
				log.debug("sync :" + ctran.getLogged());
			}

			for (Transaction curTransaction : dbAdapter
					.loadNonLoggedTransactions(mGjContext
							.getApplicationContext().getPackageName())) {
				log.debug("in loop");

				String downloadArgs = TransactionUtility.getDownloadArgsForURL(
						dbAppData, curTransaction.getPackageNameOrProductID());

				log.debug("download args:" + downloadArgs);

				// Transactions whose arguments are null or a single character are skipped and stay
				// unlogged.
				if (null != downloadArgs && downloadArgs.length() > 1) {

					String eventArgs = String
							.format("&eventType=INSTALL&eventTimestamp=%1$d&uniqueUserId=%2$s&",
									System.currentTimeMillis(),
									URLEncoder
											.encode(Utility
													.getInstallationID(mGjContext
															.getApplicationContext()),
													"UTF-8"));

					String appDataArgs = String.format(
							"packageName=%1$s&status=INSTALL",
							URLEncoder.encode(curTransaction
									.getPackageNameOrProductID(), "UTF-8"));

					String url = TransactionUtility.getEventUrl();
					String token = "GJ20111101-"
							+ mGjContext.getAuthToken();

					// The pieces are joined without added separators: eventArgs ends with "&", so
					// downloadArgs sits directly between it and "packageName=", and the event
					// parameters follow the base parameters directly.
					url += "?"
							+ TransactionUtility.getBaseURLParams(mGjContext,
									"342") + eventArgs
							+ downloadArgs + appDataArgs + "&sandboxMode="
							+ mGjContext.getSandboxMode(mGjContext.getApplicationContext());

					log.debug("url:" + url);

					StringBuffer response = HttpRequest
							.sendRequest(
									url,
									TransactionUtility.getUserAgent(mGjContext
											.getApplicationContext()), token,
									null);

					log.debug("response:" + response);

					// A null response or any other text leaves the transaction unlogged for a
					// later run.
					if (response == null || !response.toString().equals("200")) {
						String msg = String.format(
								"GET failed for event logging [%1$s]", url);
						log.debug(msg);
					} else {
						log.debug("response:" + response);
						dbAdapter.setTransactionAsLogged(curTransaction);
					}

				}
			}
		} catch (Throwable t) {
			// Any error, including a URL-encoding failure, ends the loop; transactions already
			// marked stay marked.
			log.Log(t);
		} finally {
			// Both stores are opened before the try and closed here on every path.
			dbAppData.close();
			dbAdapter.close();
		}

		// All work, including marking transactions, happens inside run, so nothing is returned for
		// processResponse.
		return null;
	}

	@Override
	public void processResponse(StringBuffer response) {
		super.processResponse(response);
}

	@Override
	public void onResponseComplete() {
	super.onResponseComplete();
}

}
