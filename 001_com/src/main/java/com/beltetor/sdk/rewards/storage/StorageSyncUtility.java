package com.beltetor.sdk.rewards.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.beltetor.sdk.rewards.RewardPage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Core SDK to content provider interop
 * 
 */
public final class StorageSyncUtility {

	/**
	 * Broadcast a download event for activity listeners
	 * 
	 * @param context The current context
	 * @param transaction Download transaction
	 */
	public static void broadcastTransaction(Context context, Transaction transaction) {
		if (null == context) {
			throw new IllegalArgumentException("'context' can not be null");
		}
		
		if (null == transaction) {
			throw new IllegalArgumentException("'transaction' can not be null");
		}

		// Broadcast the download
		Intent downloadEvent = new Intent();
		// The action matches the provider label searched for below; only receivers holding the
		// given permission get this broadcast.
		downloadEvent.setAction("getjar.gc.sync");

		// @formatter:off
		/******************************************************************************************************************
		 * transactionID CHARACTER(36) PRIMARY KEY, 
		 * sourceTimeStamp INTEGER NOT NULL, 
		 * sourcePackageName TEXT NOT NULL, 
		 * transactionType VARCHAR(10) NOT NULL, 
		 * coinDelta INTEGER NOT NULL, 
		 * packageNameOrProductID TEXT NOT NULL, 
		 * logged TINYINT NOT NULL, 
		 ******************************************************************************************************************/
		// @formatter:on
		
		downloadEvent.putExtra("TransactionCoinDelta", transaction.getCoinDelta());
		downloadEvent.putExtra("TransactionHostingAppPackageName", transaction.getSourcePackageName());
		downloadEvent.putExtra("TransactionID", transaction.getTransactionID().toString());
		downloadEvent.putExtra("TransactionPackageNameOrProductID", transaction.getPackageNameOrProductID());
		downloadEvent.putExtra("TransactionTimestamp", transaction.getSourceTimeStamp());
		// The type is sent as its enum name, the same text stored in the table, so receivers can
		// read it back with valueOf.
		downloadEvent.putExtra("TransactionType", transaction.getTransactionType().name());
		
		// Broadcast the download event
		context.sendBroadcast(downloadEvent, "getjar.gc.sync.PERMISSION");
	}

	/**
	 * Sync transactions locally
	 * 
	 * Returns true if another getjar client was discovered, otherwise false
	 */
	public static boolean syncTransactions(Context context) {
		if(null == context) {
			throw new IllegalArgumentException("'context' can not be null"); 
		}
		
		List<Transaction> transactions = new ArrayList<Transaction>();
		boolean found = querySomeoneElseForTransactionData(context, transactions);
		StorageManager dbAdapter = new StorageManager(context);
		
		try {			
			// An exception from addTransaction, such as a sign rule or the coin cap, ends the loop
			// and later rows are not added; the finally still closes and reloads.
			for (Transaction trans : transactions) {
				// Attempt to add the transaction to the local datastore
				dbAdapter.addTransaction(trans);
			}			
		} finally {
			if (null != dbAdapter) {
				dbAdapter.close();
			}
			
			// Reload runs on both success and failure.
			RewardPage.reload();
		}
		
		// found means a matching provider was seen, even if it returned no rows.
		return found;
	}

	/**
	 * Sync package names locally
	 * 
	 * Returns true if another getjar client was discovered, otherwise false
	 */
	public static boolean syncPackageNames(Context context) {
		if(null == context) {
			throw new IllegalArgumentException("'context' can not be null"); 
		}
		
		List<String> packageNames = new ArrayList<String>();		
		PackageManager pm = context.getPackageManager();		
		List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		
		// Every installed app's package name goes into the filter list, together with any names
		// read from another provider.
		for (int i = 0; i < installedApps.size(); i++) {
			try {
				packageNames.add(installedApps.get(i).packageName);
			} catch (Exception e) {
				// continue on errors
				Log.w("GetJar SDK", "Bad installed package found", e);
			}
		}
		
		boolean found = querySomeoneElseForPackageNamesToFilter(context, packageNames);
		StorageManager dbAdapter = new StorageManager(context);
		
		try {			
			// Names already stored are ignored; a null or empty name throws and ends the loop.
			for (String packageName : packageNames) {
				// Attempt to add the package name to the local datastore
				dbAdapter.addPackageName(packageName);
			}
			
		} finally {
			if (null != dbAdapter) {
				dbAdapter.close();
			}
		}
		
		return found;
	}

	/**
	 * Query someone else for transaction data
	 * 
	 * @param context current context
	 * @return True if another provider of this content was found
	 */
	private static boolean querySomeoneElseForTransactionData(Context context, List<Transaction> transactions) {
		if(null == context) { throw new IllegalArgumentException("'context' can not be NULL"); }
		if(null == transactions) { throw new IllegalArgumentException("'transactions' can not be NULL"); }
						
		// Return value
		boolean found = false;
		
		Uri sdkDataProviderUri = null;	
		PackageManager pm = context.getPackageManager();
		Cursor sdkDataCursor = null;
		List<PackageInfo> installedPackages = null;
		boolean foundData = false;		
		
		// Find all apps that are available to link to
		installedPackages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		
		// For all found apps, check for this sdk data
		for (PackageInfo pack : installedPackages) {
			// If this package has providers, thats what we want
			if (null != pack.providers) {
				// Skip our own app
				if (!context.getApplicationInfo().packageName.equals(pack.packageName)) {
					// Get each provider for this package, and loop
					for (ProviderInfo provider : pack.providers) {
						// Is this the label we are looking for, in an app signed like this one?
						if ("getjar.gc.sync".equals(provider.nonLocalizedLabel) && PackageManager.SIGNATURE_MATCH == pm.checkSignatures(context.getPackageName(), pack.packageName)) {
							// A provider matches only with this label and a signature matching
							// this app; no other provider is queried.
							found = true;
							Log.i("GetJar SDK", String.format("provider: %1$s [label:%2$s package:%3$s]", provider.authority, provider.nonLocalizedLabel, pack.packageName));
							sdkDataProviderUri = Uri.parse(String.format("content://%1$s", provider.authority, null));

							Log.i("GetJar SDK", String.format("Package '%1$s' is calling to package '%2$s' with '%3$s'", context.getPackageName(), pack.packageName, sdkDataProviderUri.toString()));

							try {
								sdkDataCursor = context.getContentResolver().query(sdkDataProviderUri, null, "TRANSACTIONS", null, null);
							} catch (SecurityException e) {
								Log.w("GetJar SDK", "Provider can not be read", e);
								// A provider that refuses access is skipped, but found stays true.
								continue;
							}

							try {
								if (null != sdkDataCursor) {
									while (sdkDataCursor.moveToNext()) {
										// @formatter:off
										/*********************************************************************************************
										 * transactionID CHARACTER(36) PRIMARY KEY, 
										 * sourceTimeStamp INTEGER NOT NULL, 
										 * sourcePackageName TEXT NOT NULL, 
										 * transactionType VARCHAR(10) NOT NULL, 
										 * coinDelta INTEGER NOT NULL, 
										 * packageNameOrProductID TEXT NOT NULL, 
										 * logged TINYINT NOT NULL, 
										 *********************************************************************************************/
										// @formatter:on
										try {
											// Columns are read by position in the local table
											// order. A row with a bad ID, an unknown type or a
											// null text column is logged and skipped, and
											// foundData is set only after a row parses.
											transactions.add(new Transaction(UUID.fromString(sdkDataCursor.getString(0)), sdkDataCursor.getLong(1), sdkDataCursor.getString(2), Transaction.TransactionTypes.valueOf(sdkDataCursor.getString(3)), sdkDataCursor.getInt(4), sdkDataCursor.getString(5), (1 == sdkDataCursor.getInt(6))));
										} catch (IllegalArgumentException | NullPointerException e) {
											Log.w("GetJar SDK", "Bad transaction row skipped", e);
											continue;
										}
										foundData = true;
									}
								}
							} finally {
								if (null != sdkDataCursor) {
									sdkDataCursor.close();
								}
							}

							// Stop once a provider returned data
							if (foundData) {
								// Only the first provider giving a parsed row is used; a provider
								// with none lets the search go on.
								break;
							}
						}
					}
				}
			}

			if (foundData) {
				// Leaves the package loop too once data is found.
				break;
			}
		}
		
		return found;
	}

	/**
	 * Query someone else for package names to filter
	 * 
	 * @param context current context
	 * @return True if another provider of this content was found
	 */
	private static boolean querySomeoneElseForPackageNamesToFilter(Context context, List<String> packageNames) {
		if(null == context) { throw new IllegalArgumentException("'context' can not be NULL"); }
		if(null == packageNames) { throw new IllegalArgumentException("'packageNames' can not be NULL"); }
						
		// Return value
		boolean found = false;
		
		Uri sdkDataProviderUri = null;	
		PackageManager pm = context.getPackageManager();
		Cursor sdkDataCursor = null;
		List<PackageInfo> installedPackages = null;
		boolean foundData = false;		
		
		// Find all apps that are available to link to
		installedPackages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		
		// For all found apps, check for this sdk data
		for (PackageInfo pack : installedPackages) {
			// If this package has providers, thats what we want
			if (null != pack.providers) {
				// Skip our own app
				if (!context.getApplicationInfo().packageName.equals(pack.packageName)) {
					// Get each provider for this package, and loop
					for (ProviderInfo provider : pack.providers) {
						// Is this the label we are looking for, in an app signed like this one?
						if ("getjar.gc.sync".equals(provider.nonLocalizedLabel) && PackageManager.SIGNATURE_MATCH == pm.checkSignatures(context.getPackageName(), pack.packageName)) {
							found = true;
							Log.i("GetJar SDK", String.format("provider: %1$s [label:%2$s package:%3$s]", provider.authority, provider.nonLocalizedLabel, pack.packageName));
							sdkDataProviderUri = Uri.parse(String.format("content://%1$s", provider.authority, null));

							Log.i("GetJar SDK", String.format("Package '%1$s' is calling to package '%2$s' with '%3$s'", context.getPackageName(), pack.packageName, sdkDataProviderUri.toString()));

							try {
								sdkDataCursor = context.getContentResolver().query(sdkDataProviderUri, null, "PACKAGENAMES", null, null);
							} catch (SecurityException e) {
								Log.w("GetJar SDK", "Provider can not be read", e);
								continue;
							}

							try {
								if (null != sdkDataCursor) {
									// Names are taken as they come; a null or empty one makes
									// addPackageName throw in syncPackageNames.
									while (sdkDataCursor.moveToNext()) {
										// @formatter:off
										/***********************************************************************
										 * [0] packageName TEXT NOT NULL PRIMARY KEY, 
										 * [1] timeStamp INTEGER NOT NULL 
										 ***********************************************************************/
										// @formatter:on
										packageNames.add(sdkDataCursor.getString(0));
										foundData = true;
									}
								}
							} finally {
								if (null != sdkDataCursor) {
									sdkDataCursor.close();
								}
							}

							// Stop once a provider returned data
							if (foundData) {
								// Only the first provider returning at least one row is used; one
								// with none lets the search go on.
								break;
							}
						}
					}
				}
			}

			if (foundData) {
				break;
			}
		}
		
		return found;
	}

} // end class
