package com.beltetor.sdk;

import android.test.AndroidTestCase;

import com.beltetor.sdk.rewards.storage.StorageManager;
import com.beltetor.sdk.rewards.storage.Transaction;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

public class TestStorage extends AndroidTestCase {

	@Override
	protected void setUp () throws Exception {
		super.setUp();

		System.out.println("\r\n#####################################################");

		// Clearing every persisted record here keeps the exact counts in the tests independent of
		// earlier runs.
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
	 * Tests general serialization and de-serialization capabilities.
	 */
	public void testPersistence() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// get the size of the database
			int sizeCache = dbAdapter.loadAllTransactions().size();

			// add a transaction to the cache
			UUID transactionID = UUID.randomUUID();
			dbAdapter.addTransaction(new Transaction(
					transactionID,
					System.currentTimeMillis(),
					this.getContext().getPackageName(),
					Transaction.TransactionTypes.DOWNLOAD, // download was
					// transaction
					3,
					"test.package.name",
					false));

			// get the transactions, size should be one greater
			List<Transaction> transactions = dbAdapter.loadAllTransactions();
			// Compared against the count taken before the insert, so this holds even if other rows
			// exist.
			Assert.assertTrue(transactions.size() == (sizeCache + 1));

			// check that the right transaction is there
			Assert.assertTrue(dbAdapter.checkForTransaction(transactionID));
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	public void testPersistenceLoadingUnLogged() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// get the number of unregistered transactions and make sure its zero
			Assert.assertEquals(0, dbAdapter.loadNonLoggedTransactions(this.getContext().getPackageName()).size());

			// now add some transactions that already are logged with this
			// package name
			for (int i = 1; i <= 5; i += 2) {
				dbAdapter.addTransaction(new Transaction(
						UUID.randomUUID(),
						System.currentTimeMillis(),
						this.getContext().getPackageName(),
						Transaction.TransactionTypes.DOWNLOAD, // download was
						// transaction
						3,
						String.format("test.package.name.%1$d", i),
						true));
			}

			// make sure there are three records in the table
			Assert.assertEquals(3, dbAdapter.loadAllTransactions().size());
			// also, make sure still 0 unlogged
			Assert.assertEquals(0, dbAdapter.loadNonLoggedTransactions(this.getContext().getPackageName()).size());

			// now add transactions that are unlogged for this package name
			for (int i = 2; i <= 6; i += 2) {
				dbAdapter.addTransaction(new Transaction(
						UUID.randomUUID(),
						System.currentTimeMillis(),
						this.getContext().getPackageName(),
						Transaction.TransactionTypes.DOWNLOAD, // download was
						// transaction
						3,
						String.format("test.package.name.%1$d", i),
						false));
			}

			// make sure there are six records in the table
			Assert.assertEquals(6, dbAdapter.loadAllTransactions().size());
			// also, make sure there are now 3 unlogged
			Assert.assertEquals(3, dbAdapter.loadNonLoggedTransactions(this.getContext().getPackageName()).size());

			// now add three unlogged transactions for some other package name
			for (int i = 7; i <= 9; i++) {
				dbAdapter.addTransaction(new Transaction(
						UUID.randomUUID(),
						System.currentTimeMillis(),
						"some.other.package.name",
						Transaction.TransactionTypes.DOWNLOAD, // download was
						// transaction
						3,
						String.format("test.package.name.%1$d", i),
						false));
			}

			// make sure there are nine records in the table
			Assert.assertEquals(9, dbAdapter.loadAllTransactions().size());
			// also, make sure still 3 unlogged
			Assert.assertEquals(3, dbAdapter.loadNonLoggedTransactions(this.getContext().getPackageName()).size());

			// print our current state
			for (Transaction trans : dbAdapter.loadAllTransactions()) {
				System.out.println("ALL:" + trans.toString());
			}

			for (Transaction trans : dbAdapter.loadNonLoggedTransactions(this.getContext().getPackageName())) {
				System.out.println("UNLOGGED:" + trans.toString());
			}
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Test that marking transactions as logged works as expected.
	 */
	public void testPersistenceUpdateAsLogged() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// create a test transaction object
			Transaction testTransaction = new Transaction(
					UUID.randomUUID(),
					System.currentTimeMillis(),
					this.getContext().getPackageName(),
					Transaction.TransactionTypes.DOWNLOAD,
					3,
					"test.package.name",
					false);

			// add to the database
			dbAdapter.addTransaction(testTransaction);

			// load the transactions
			List<Transaction> transactions = dbAdapter.loadAllTransactions();

			// confirm this is not registered yet
			Assert.assertFalse(transactions.get(0).getLogged());

			// mark as registered
			dbAdapter.setTransactionAsLogged(testTransaction);

			// retrieve again
			transactions = dbAdapter.loadAllTransactions();

			// confirm this is registered now
			Assert.assertTrue(transactions.get(0).getLogged());
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	public void testPersistenceTruncation() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// first add ten transactions
			for (int i = 1; i <= 10; i++) {
				dbAdapter.addTransaction(new Transaction(
						UUID.randomUUID(),
						System.currentTimeMillis(),
						this.getContext().getPackageName(),
						Transaction.TransactionTypes.DOWNLOAD, // download was
						// transaction
						3,
						String.format("test.package.name.%1$d", i),
						false));
			}

			// get the list
			List<Transaction> transactions = dbAdapter.loadAllTransactions();

			// sum their coin values
			int coinTotal = 0;
			for (Transaction trans : transactions) {
				coinTotal += trans.getCoinDelta();
			}

			// check against best guess coin total in the db
			Assert.assertEquals(coinTotal, dbAdapter.getCoinTotal());

			// print our current state
			for (Transaction trans : transactions) {
				System.out.println(trans.toString());
			}
			System.out.println(String.format("coinTotal=%1$d", coinTotal));

			// truncate the table to only five entries
			dbAdapter.truncateTransactionRecords(5, this.getContext());

			// get the new list
			transactions = dbAdapter.loadAllTransactions();

			// make sure the size is only five
			Assert.assertEquals(5, transactions.size());

			// sum their coin values
			int newCoinTotal = 0;
			for (Transaction trans : transactions) {
				newCoinTotal += trans.getCoinDelta();
			}

			// check against best guess coin total in the db
			Assert.assertEquals(newCoinTotal, dbAdapter.getCoinTotal());

			// print our current state
			for (Transaction trans : transactions) {
				System.out.println(trans.toString());
			}
			System.out.println(String.format("newCoinTotal=%1$d", newCoinTotal));

			// make sure total coins are the same after the truncation
			Assert.assertEquals(coinTotal, newCoinTotal);
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Test the serialization of packagename stuff.
	 */
	public void testPersistencePackageNames() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// first add ten transactions
			List<String> packageNames = new ArrayList<String>(10);
			for (int i = 1; i <= 10; i++) {
				String packageName = UUID.randomUUID().toString();
				packageNames.add(packageName);
				dbAdapter.addTransaction(new Transaction(
						UUID.randomUUID(),
						System.currentTimeMillis(),
						this.getContext().getPackageName(),
						Transaction.TransactionTypes.DOWNLOAD, // download was
						// transaction
						3,
						packageName,
						false));
			}

			// get the package name list
			List<String> loadedList = dbAdapter.getPackageNameFilterList();
			for (String tmp : loadedList) {
				System.out.println("* " + tmp);
			}

			// make sure each package name is contained
			for (String pn : packageNames) {
				Assert.assertTrue(loadedList.contains(pn));
			}
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Test package name truncation.
	 */
	public void testPersistencePackageNamesTruncation() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// first add ten transactions
			List<String> packageNames = new ArrayList<String>(10);
			for (int i = 1; i <= 10; i++) {
				// The index suffix makes the insertion order visible in the printed list.
				String packageName = String.format("%1$s.%2$d", UUID.randomUUID().toString(), i);
				packageNames.add(packageName);
				dbAdapter.addTransaction(new Transaction(
						UUID.randomUUID(),
						System.currentTimeMillis(),
						this.getContext().getPackageName(),
						Transaction.TransactionTypes.DOWNLOAD, // download was
						// transaction
						3,
						packageName,
						false));
			}

			// get the package name list
			List<String> loadedList = dbAdapter.getPackageNameFilterList();

			for (String tmp : loadedList) {
				System.out.println("* " + tmp);
			}

			// make sure each package name is contained
			for (String pn : packageNames) {
				Assert.assertTrue(loadedList.contains(pn));
			}

			// now truncate the records keeping five
			dbAdapter.truncatePackageNameRecords(5);

			// get the package name list
			loadedList = dbAdapter.getPackageNameFilterList();
			for (String tmp : loadedList) {
				System.out.println("- " + tmp);
			}

			// make sure the first five are NOT contained
			for (int i = 0; i < 5; i++) {
				String pn = packageNames.get(i);
				Assert.assertFalse(loadedList.contains(pn));
			}

			// make sure the last five ARE contained
			for (int i = 5; i < 10; i++) {
				String pn = packageNames.get(i);
				Assert.assertTrue(loadedList.contains(pn));
			}
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Tests storage manager's coin totals.
	 */
	public void testPersistenceCoinTotals() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// ensure it is zero to begin
			Assert.assertEquals(0, dbAdapter.getCoinTotal());

			// add a valid transaction and make sure balance is updated to 437
			dbAdapter.addTransaction(new Transaction(
					UUID.randomUUID(),
					System.currentTimeMillis(),
					this.getContext().getPackageName(),
					Transaction.TransactionTypes.DOWNLOAD,
					437,
					"test.package.name",
					false));
			Assert.assertEquals(437, dbAdapter.getCoinTotal());

			// add another valid transaction and make sure balance is updated to 874
			dbAdapter.addTransaction(new Transaction(
					UUID.randomUUID(),
					System.currentTimeMillis(),
					this.getContext().getPackageName(),
					Transaction.TransactionTypes.DOWNLOAD,
					437,
					"test.package.name",
					false));
			// Two deltas of 437 give 874.
			Assert.assertEquals(874, dbAdapter.getCoinTotal());

			// now add an invalid transaction and make sure it throws an exception
			dbAdapter.addTransaction(new Transaction(
					UUID.randomUUID(),
					System.currentTimeMillis(),
					this.getContext().getPackageName(),
					Transaction.TransactionTypes.DOWNLOAD,
					437,
					"test.package.name",
					false));
			Assert.fail("StorageManager.addTransaction() should have thrown IllegalStateException");
		} catch (IllegalStateException e) {
			// good - this means our exception is thrown
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	/**
	 * Tests adding invalid coin deltas to pending transactions.
	 */
	public void testPersistenceBadCoinDeltas() {
		System.out.println("#### " + Thread.currentThread().getStackTrace()[2].getMethodName() + "()");

		// get a reference to the database adapter
		StorageManager dbAdapter = new StorageManager(this.getContext());
		try {
			// add a transaction that should fail because its a download with a negative delta
			try {
				// A DOWNLOAD must carry a non-negative delta; -10 must be refused.
				dbAdapter.addTransaction(new Transaction(
						UUID.randomUUID(),
						System.currentTimeMillis(),
						this.getContext().getPackageName(),
						Transaction.TransactionTypes.DOWNLOAD,
						-10,
						"test.package.name",
						false));
				Assert.fail("Should have thrown IllegalStateException for DOWNLOAD with negative coin delta");
			} catch (IllegalStateException e) {
				// expecting this
			}

			// add a transaction that should fail because its a purchase with a positive delta
			try {
				// A PURCHASE must not carry a positive delta; 10 must be refused.
				dbAdapter.addTransaction(new Transaction(
						UUID.randomUUID(),
						System.currentTimeMillis(),
						this.getContext().getPackageName(),
						Transaction.TransactionTypes.PURCHASE,
						10,
						"test.package.name",
						false));
				Assert.fail("Should have thrown IllegalStateException for PURCHASE with positive coin delta");
			} catch (IllegalStateException e) {
				// expecting this
			}
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}
}
