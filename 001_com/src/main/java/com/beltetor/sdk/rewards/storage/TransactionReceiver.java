/*
 * Receives a sync broadcast whose extras carry one transaction's fields, checks them, and stores
 * them as a not-yet-logged Transaction through StorageManager before asking RewardPage to reload.
 * Input that fails a check is logged as a warning and dropped.
 */
package com.beltetor.sdk.rewards.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltetor.sdk.rewards.RewardPage;

import java.util.UUID;

/**
 * Class responsible for processing broadcasts sent across applications to track transaction rewards
 */
public class TransactionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
    	String intentAction = ""; 
		
		// Only the "getjar.gc.sync" action with non-null extras is handled; any other intent is
		// ignored without logging.
		if("getjar.gc.sync".equals(intent.getAction()) && intent.getExtras() != null) {
		try {
			intentAction = "getjar.gc.sync";
			Log.d("GetJar SDK", String.format("Broadcast of %1$s received", intentAction));
			String transactionIdStr = intent.getExtras().getString("TransactionID");
			// getLong and getInt return 0 for an absent key, so a missing timestamp or coin delta
			// becomes 0 instead of failing the checks below.
			long transactionTimestamp = intent.getExtras().getLong("TransactionTimestamp");
			String transactionHostingAppPackageName = intent.getExtras().getString("TransactionHostingAppPackageName");
			String transactionTypeStr = intent.getExtras().getString("TransactionType");
			int transactionCoinDelta = intent.getExtras().getInt("TransactionCoinDelta");
			String transactionPackageNameOrProductID = intent.getExtras().getString("TransactionPackageNameOrProductID");
			
			if ((transactionIdStr == null) || (transactionIdStr.length() <= 0))
				throw new IllegalArgumentException("'transactionId' can not be null or empty");
			if ((transactionHostingAppPackageName == null) || (transactionHostingAppPackageName.length() <= 0))
				throw new IllegalArgumentException("'transactionHostingAppPackageName' can not be null or empty");
			if ((transactionTypeStr == null) || (transactionTypeStr.length() <= 0))
				throw new IllegalArgumentException("'transactionType' can not be null or empty");
			if ((transactionPackageNameOrProductID == null) || (transactionPackageNameOrProductID.length() <= 0))
				throw new IllegalArgumentException("'transactionPackageNameOrProductID' can not be null or empty");
			
			UUID transactionId = UUID.fromString(transactionIdStr);
			// fromString and valueOf throw IllegalArgumentException on malformed text; for example
			// "download" fails because enum names are case-sensitive (DOWNLOAD).
			Transaction.TransactionTypes transactionType = Transaction.TransactionTypes.valueOf(transactionTypeStr);
			Log.d("GetJar SDK", String.format("Broadcast of %1$s event receiver", transactionType.name()));
			StorageManager dbAdapter = new StorageManager(context);
			try {
				dbAdapter.addTransaction(new Transaction(transactionId, transactionTimestamp, transactionHostingAppPackageName, transactionType, transactionCoinDelta, transactionPackageNameOrProductID, false));
			}
			finally {
				if (dbAdapter != null) 
					dbAdapter.close();
				RewardPage.reload();
			}
		} catch (IllegalArgumentException | IllegalStateException e) {
			// Any other exception type propagates out of onReceive.
			Log.w("GetJar SDK", "Transaction broadcast refused", e);
		}
		}
	}
}
