package com.beltetor.sdk;

import android.test.AndroidTestCase;

import com.beltetor.sdk.rewards.storage.StorageManager;
import com.beltetor.sdk.rewards.storage.StorageSyncUtility;
import com.beltetor.sdk.rewards.storage.Transaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

public class TestReceiverAndProvider extends AndroidTestCase {

	@Override
	protected void setUp () throws Exception {
		super.setUp();

		System.out.println("\r\n#####################################################");

		// Each test starts from an empty store, because the assertions below count exact totals.
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// delete all persisted data first
			Method myDeleteAllPersistedDataMethod = StorageManager.class.getDeclaredMethod("deleteAllPersistedData");
			myDeleteAllPersistedDataMethod.setAccessible(true);
			myDeleteAllPersistedDataMethod.invoke(dbAdapter);

			// make sure persisted data is gone
			Assert.assertEquals(dbAdapter.loadAllTransactions().size(), 0);
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Tests getjar storage broadcast mechanism.
	 *
	 * @throws InterruptedException
	 */
	public void testBroadcastDownload() throws InterruptedException {

		// Index 2 of the stack trace is taken as the name of the running test method.
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// make a transaction
		Transaction testTransaction = new Transaction(
				UUID.randomUUID(),
				System.currentTimeMillis(),
				this.getContext().getPackageName(),
				Transaction.TransactionTypes.DOWNLOAD, // download was transaction
				3,
				"test.package.name",
				false);

		// broadcast the transaction
		StorageSyncUtility.broadcastTransaction(this.getContext(), testTransaction);

		// sleep to allow time for the receiver to pick up this broadcast and
		// persist it
		Thread.sleep(2000);

		// now check for the persisted transaction
		StorageManager dbAdapter = new StorageManager(this.getContext());
		// The fixed two second sleep above is the only wait; a slower receiver leaves nothing
		// persisted and this check fails.
		try {
			List<Transaction> allTransactions = dbAdapter.loadAllTransactions();
			Assert.assertEquals(1, allTransactions.size());
			// Expects exactly one stored transaction, which holds only because setUp emptied the
			// store.
			Assert.assertEquals(testTransaction.getTransactionID(), allTransactions.get(0).getTransactionID());
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Tests getjar storage broadcast mechanism.
	 *
	 * @throws InterruptedException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	public void testPackageNamesViaBroadcast() throws InterruptedException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// make a transaction
		String testPackageName = "package.name.testing.package.name";
		Transaction testTransaction = new Transaction(
				UUID.randomUUID(),
				System.currentTimeMillis(),
				this.getContext().getPackageName(),
				Transaction.TransactionTypes.DOWNLOAD, // download was transaction
				3,
				testPackageName,
				false);

		// broadcast the transaction
		StorageSyncUtility.broadcastTransaction(this.getContext(), testTransaction);

		// sleep to allow time for the receiver to pick up this broadcast and
		// persist it
		Thread.sleep(2000);

		// now check for the persisted transaction
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// get the package name list
			List<String> packageNames = dbAdapter.getPackageNameFilterList();
			// The filter list is expected to contain only the package name from the broadcast
			// transaction.
			Assert.assertEquals(1, packageNames.size());
			Assert.assertEquals(testPackageName, packageNames.get(0));
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Tests the synch functionality.
	 */
	public void testSyncOfTransactions() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		// These sync tests read the device's real state, so they pass only when sync finds at
		// least one item.
		try {
			// make sure db is empty
			Assert.assertEquals(0, dbAdapter.loadAllTransactions().size());

			// perform sync
			StorageSyncUtility.syncTransactions(this.getContext());

			// make sure people installed some apps
			Assert.assertTrue(dbAdapter.loadAllTransactions().size() != 0);

			// print our current state
			for (Transaction trans : dbAdapter.loadAllTransactions()) {
				System.out.println("SYNCED_TRANS:" + trans.toString());
			}
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Tests the packagename synch functionality.
	 *
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	public void testSyncOfPackageNames() throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// make sure db is empty
			Assert.assertEquals(0, dbAdapter.getPackageNameFilterList().size());

			// perform sync
			StorageSyncUtility.syncPackageNames(this.getContext());

			// make sure people installed some apps
			List<String> packageNames = dbAdapter.getPackageNameFilterList();
			// Fails when sync stored no package names.
			Assert.assertTrue(packageNames.size() == 0 ? false : true);

			System.out.println(String.format("Synced package name count: %1$d", packageNames.size()));

			// print our current state
			for (String packageName : packageNames) {
				System.out.println("SYNCED_PN:" + packageName);
			}
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

}
