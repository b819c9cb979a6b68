package com.beltetor.sdk.rewards.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A storage layer for persisting historical purchases and downloads, and the
 * list of package names to filter.
 * 
 */
public class StorageManager extends SQLiteOpenHelper {
	// The current version of the database.
	protected static final int DATABASE_VERSION = 1;

	// The name of the database.
	protected static final String DATABASE_NAME = "GetJarRewardsDB";

	// The names of the database tables.
	protected static final String DB_TABLE_NAME_TRANSACTIONS = "transactionData";
	protected static final String DB_TABLE_NAME_PACKAGENAMES = "packageNameData";

	// A table to store each individual download or purchase that a user performs.
	private static final String DB_TABLE_CREATE_SQL_TRANSACTIONS =
			"CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME_TRANSACTIONS + " (" +
			"transactionID CHARACTER(36) PRIMARY KEY, " +
			"sourceTimeStamp INTEGER NOT NULL, " +
			"sourcePackageName TEXT NOT NULL, " +
			"transactionType VARCHAR(10) NOT NULL, " +
			"coinDelta INTEGER NOT NULL, " +
			"packageNameOrProductID TEXT NOT NULL, " +
			"logged TINYINT NOT NULL DEFAULT 0); " +
			"CREATE INDEX index_sourceTimeStamp ON " + DB_TABLE_NAME_TRANSACTIONS + " (sourceTimeStamp); " +
			"CREATE INDEX index_sourcePackageName ON " + DB_TABLE_NAME_TRANSACTIONS + " (sourcePackageName);";

	// A table to store the list of package names for which coins need to be filtered on download.
	private static final String DB_TABLE_CREATE_SQL_PACKAGENAMES =
			"CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME_PACKAGENAMES + " (" +
			"packageName TEXT NOT NULL PRIMARY KEY, " +
			"timeStamp INTEGER NOT NULL ); ";
	// SQL queries used by this class.
	private static final String SQL_COIN_SUM = String.format("SELECT sum(coinDelta) FROM %1$s", DB_TABLE_NAME_TRANSACTIONS);
	private static final String SQL_TRANSACTION_COUNT = String.format("SELECT count(*) FROM %1$s", DB_TABLE_NAME_TRANSACTIONS);
	private static final String SQL_PACKAGENAME_COUNT = String.format("SELECT count(*) FROM %1$s", DB_TABLE_NAME_PACKAGENAMES);
	/**
	 * count(*) always yields exactly one row, so callers read column 0 after moveToFirst without
	 * testing its result.
	 */
	private static final String SQL_CHECK_FOR_TRANSACTION_ID = String.format("SELECT count(*) FROM %1$s WHERE transactionID = ?", DB_TABLE_NAME_TRANSACTIONS);
	private static final String SQL_CHECK_FOR_PACKAGE_NAME = String.format("SELECT count(*) FROM %1$s WHERE packageName = ?", DB_TABLE_NAME_PACKAGENAMES);

	// An array to hold the names of the tables in this database.
	private static final String[] DB_TABLE_NAMES = {
		DB_TABLE_NAME_TRANSACTIONS, 
		DB_TABLE_NAME_PACKAGENAMES
	};

	// An array of SQL commands necessary to create the tables in this database.
	private static final String[] DB_CREATE_TABLE_COMMANDS = {
		DB_TABLE_CREATE_SQL_TRANSACTIONS, 
		DB_TABLE_CREATE_SQL_PACKAGENAMES
	};

	private SQLiteDatabase _database;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context
	 */
	public StorageManager(Context context) {		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		// At most 11 attempts are made: the 11th failure rethrows after 10 waits of 4000 ms, so
		// the constructor can block its caller for about 40 seconds.
		int currentCount = 0;
		boolean opened = false;
		
		// Open the database, retrying a limited number of times
		while (false == opened) {
			try {
				_database = getWritableDatabase();
				opened = true;
			} catch (SQLiteException sle) {
				opened = false;
				
				if (++currentCount > 10) {
					throw sle;
				}
				
				Log.d("GetJar SDK", "Opening DB failed, trying again...", sle);
				
				try {
					Thread.sleep(4000);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored but the loop keeps retrying; with the flag
					// set the next sleep throws at once, so the remaining attempts run with no
					// wait.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * @return
	 *      This will return the absolute path to this database
	 */
	public String getDBPath() {
		return this._database.getPath();
	}
	
	/**
	 * Closes the storage layer, releases resources.
	 */
	@Override
	public void close() {
		super.close();
		_database.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Statements run in array order, so the transactions table and its indexes exist before
		// the package name table.
		for (String commands : DB_CREATE_TABLE_COMMANDS) {
			// execSQL runs one statement, so each statement of a command goes on its own
			for (String command : commands.split(";")) {
				if (command.trim().length() > 0) {
					db.execSQL(command);
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any rise of DATABASE_VERSION drops both tables, so coin history and the filter list are
		// lost, not migrated.
		Log.i("GetJar SDK", String.format("Upgrading database from version %1$s to %2$s, which will destroy all old data", oldVersion, newVersion));

		// Drop the tables
		for (String tableName : DB_TABLE_NAMES) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", tableName));
		}

		// Recreate the tables
		onCreate(db);
	}

	/**
	 * Load all previously persisted transactions
	 * 
	 * @return List<Transaction> All Transactions in the storage layer
	 */
	public List<Transaction> loadAllTransactions() {
		List<Transaction> arrayList = new ArrayList<Transaction>();

		// With no column list the columns come back in table order, which the indexes 0 to 6 below
		// rely on; rows are newest first.
		Cursor cursor = _database.query(DB_TABLE_NAME_TRANSACTIONS, null, null, null, null, null, "sourceTimeStamp DESC");

		try {
			// An unknown type name or a malformed ID throws out of the loop and fails the whole
			// load; only a stored 1 reads as logged.
			while (cursor.moveToNext()) {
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
				arrayList.add(new Transaction(UUID.fromString(cursor.getString(0)), cursor.getLong(1), cursor.getString(2), Transaction.TransactionTypes.valueOf(cursor.getString(3)), cursor.getInt(4), cursor.getString(5), (1 == cursor.getInt(6))));
			}
		} finally {
			// Errors from close are swallowed so they cannot replace an exception from the loop or
			// the result.
			try {
				cursor.close();
			} catch (Throwable t) {
			}
		}

		return arrayList;
	}

	/**
	 * Loads all non-logged transactions associated with a given package name
	 * 
	 * @param packageName
	 *            The package name
	 * @return List of non-logged transactions for the hosting application
	 */
	public List<Transaction> loadNonLoggedTransactions(String packageName) {
		if(null == packageName || 0 >= packageName.length()) { throw new IllegalArgumentException("'packageName' can not be null or empty"); }
		
		List<Transaction> arrayList = new ArrayList<Transaction>();

		// Only rows of this source package still marked logged=0, newest first.
		Cursor cursor = _database.query(DB_TABLE_NAME_TRANSACTIONS, null, "logged=0 AND sourcePackageName=?", new String[] { packageName }, null, null, "sourceTimeStamp DESC");

		try {
			while (cursor.moveToNext()) {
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
				arrayList.add(new Transaction(UUID.fromString(cursor.getString(0)), cursor.getLong(1), cursor.getString(2), Transaction.TransactionTypes.valueOf(cursor.getString(3)), cursor.getInt(4), cursor.getString(5), (1 == cursor.getInt(6))));
			}
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) {
			}
		}

		return arrayList;
	}

	/**
	 * Sets the logged flag in the DB for a given transaction to true
	 * 
	 * @param transaction
	 *            The transaction to mark as logged
	 */
	public void setTransactionAsLogged(Transaction transaction) {
		if(null == transaction) { throw new IllegalArgumentException("'transaction' can not be null"); }
		
		ContentValues initialValues = new ContentValues();		
		initialValues.put("logged", 1);		
		// Matched by ID; an unknown ID updates no row and nothing reports it.
		_database.update(DB_TABLE_NAME_TRANSACTIONS, initialValues, "transactionID=?", new String[] { transaction.getTransactionID().toString() });
	}

	/**
	 * Adds the transaction to the DB
	 * 
	 * @param transaction
	 *            The transaction to persist
	 * @return True if success, false otherwise
	 */
	public boolean addTransaction(Transaction transaction) {
		if(null == transaction) { throw new IllegalArgumentException("'transaction' can not be NULL"); }
		
		// A duplicate ID is not an error: nothing is written and true is returned, so sync can
		// pass in rows already held.
		boolean retVal = true;

		// Log the transaction if the id does not already exist
		if (!checkForTransaction(transaction.getTransactionID())) {
			if(null == transaction.getTransactionID()) { throw new IllegalArgumentException("TransactionID can not be NULL"); }
			if(null == transaction.getSourcePackageName()) { throw new IllegalArgumentException("SourcePackageName can not be NULL"); }
			if(null == transaction.getTransactionType()) { throw new IllegalArgumentException("TransactionType can not be NULL"); }
			
			// Sign rules: DOWNLOAD deltas are zero or more, PURCHASE deltas zero or less; zero
			// passes both.
			if(Transaction.TransactionTypes.DOWNLOAD == transaction.getTransactionType() && 0 > transaction.getCoinDelta()) {
				 throw new IllegalStateException("A transaction of type DOWNLOAD cannot have a negative coin delta");
			}
			
			if(Transaction.TransactionTypes.PURCHASE == transaction.getTransactionType() && 0 < transaction.getCoinDelta()) {
				 throw new IllegalStateException("A transaction of type PURCHASE cannot have a negative coin delta");
			}
			
			if(null == transaction.getPackageNameOrProductID()) { throw new IllegalArgumentException("PackageNameOrProductID can not be NULL"); }
			// The cap tests the total before this row: at 500 a delta of 100 still goes in, giving
			// 600, after which every positive delta is refused. TRUNCATE rows skip the cap because
			// they only carry coins of rows being deleted.
			if(0 < transaction.getCoinDelta() && Transaction.TransactionTypes.TRUNCATE != transaction.getTransactionType() && 500 < this.getCoinTotal()) {
				throw new IllegalStateException("Current coin total already exceeds 500, cannot add more coins");				
			}
			
			// If this is a download transaction, add it to the storage manager filter list.
			if (Transaction.TransactionTypes.DOWNLOAD == transaction.getTransactionType()) {
				// The filter entry is written before the transaction row and stays if the insert
				// below fails.
				addPackageName(transaction.getPackageNameOrProductID());
			}
	
			ContentValues initialValues = new ContentValues();				
			initialValues.put("transactionID", transaction.getTransactionID().toString());
			initialValues.put("sourceTimeStamp", transaction.getSourceTimeStamp());
			initialValues.put("sourcePackageName", transaction.getSourcePackageName());
			initialValues.put("transactionType", transaction.getTransactionType().name());
			initialValues.put("coinDelta", transaction.getCoinDelta());
			initialValues.put("packageNameOrProductID", transaction.getPackageNameOrProductID());
			initialValues.put("logged", transaction.getLogged() ? 1 : 0);
			
			// insert reports failure by returning -1 rather than by throwing.
			if (-1 == _database.insert(DB_TABLE_NAME_TRANSACTIONS, null, initialValues)) {
				retVal = false;
			}
		}
		
		return retVal;
	}

	/**
	 * Check if a transaction exists in the DB already
	 * 
	 * @param transactionID
	 *            using the UUID
	 * @return True if found, false otherwise
	 */
	public boolean checkForTransaction(UUID transactionID) {
		if(null == transactionID) { throw new IllegalArgumentException("'transactionID' can not be null"); }
		
		return checkForTransaction(transactionID.toString());
	}

	/**
	 * Check if a transaction exists in the DB already
	 * 
	 * @param transactionID
	 *            using the UUID string
	 * @return True if found, false otherwise
	 */
	public boolean checkForTransaction(String transactionID) {
		if(null == transactionID || 0 >= transactionID.length()) { throw new IllegalArgumentException("'transactionID' can not be null or empty"); }
		
		boolean retVal = true;
		Cursor cursor = _database.rawQuery(SQL_CHECK_FOR_TRANSACTION_ID, new String[] { transactionID });

		try {
			cursor.moveToFirst();
			int val = cursor.getInt(0);

			if (0 >= val) {
				retVal = false;
			}
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) {
			}
		}

		return retVal;
	}

	/**
	 * Truncate the number of transaction records
	 * 
	 * @param max maximum number of transactions to store
	 */
	public void truncateTransactionRecords(int max, Context context) {
		// max must be at least 2.
		if(1 >= max) { throw new IllegalArgumentException("'max' must be greater than 1"); }
		if(null == context) { throw new IllegalArgumentException("'context' can not be NULL"); }
				
		// The count is read before the lock is taken. The lock is on the class, so it serialises
		// truncations across all instances in this process, but addTransaction does not take it.
		if (max <= getTransactionRecordCount()) {
			
			synchronized (StorageManager.class) {
				List<Transaction> transactions = loadAllTransactions();
				Transaction transaction = null;				
				List<Transaction> transactionsToDelete = new ArrayList<Transaction>();
				int coinTruncationTotal = 0;
	
				// Collect the transactions that have been exceeding the maximum threshold.
				// There's a new transaction that's about to be added, so only grab max-1
				for (int i = max - 1; i < transactions.size(); i++) {
					transaction = transactions.get(i);
					transactionsToDelete.add(transaction);
	
					// Maintain a delta of the total coin value
					coinTruncationTotal += transactions.get(i).getCoinDelta();
				}
	
				// Remember the coin total to verify it after the truncation
				int coinTotalCache = getCoinTotal();
	
				// Delete the old transactions
				_database.beginTransaction();
				
				// The TRUNCATE row has timestamp 0, so it sorts last and a later truncation
				// deletes it first, folding its coins into a new TRUNCATE row. It is stored as
				// logged, so loadNonLoggedTransactions never returns it.
				try {
					// Add a TRUNCATE transaction carrying the coins of the deleted transactions
						addTransaction(new Transaction(
							UUID.randomUUID(), 
							0,
							context.getPackageName(), 
							Transaction.TransactionTypes.TRUNCATE, 
							coinTruncationTotal, 
							context.getPackageName(), 
							true));			
	
					for (Transaction trans : transactionsToDelete) {
						_database.delete(DB_TABLE_NAME_TRANSACTIONS, "transactionID = ?", new String[] { trans.getTransactionID().toString() });
					}
						
					// Throwing here skips setTransactionSuccessful, so endTransaction rolls back
					// the TRUNCATE insert and all the deletes together.
					if (coinTotalCache != getCoinTotal()) {
						throw new IllegalStateException("Pre and post truncation coin totals do not match!");
					}
					
					_database.setTransactionSuccessful();	
				} finally {
					_database.endTransaction();
				}
		
				if (coinTotalCache != getCoinTotal()) {
					throw new IllegalStateException("Pre and post truncation coin totals do not match!");
				}
			}
		}
	}

	/**
	 * Get the users current coin total. 
	 * This value is the sum of the coin deltas of all transactions
	 * 
	 * @return total coin value
	 */
	public int getCoinTotal() {
		int i = 0;

		Cursor cursor = _database.rawQuery(SQL_COIN_SUM, null);

		try {
			cursor.moveToFirst();
			i = cursor.getInt(0);
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) {
			}
		}

		return i;
	}

	/**
	 * Get the list of filtered package names
	 * 
	 * @return List of package names to filter
	 */
	public List<String> getPackageNameFilterList() {
		List<String> packageNames = new ArrayList<String>();
		// Column 0 is packageName, from the table's column order.
		Cursor cursor = _database.query(DB_TABLE_NAME_PACKAGENAMES, null, null, null, null, null, null);

		try {
			while (cursor.moveToNext()) {
				packageNames.add(cursor.getString(0));
			}
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) {
			}
		}

		return packageNames;
	}

	/**
	 * Truncate the package name filter list
	 * 
	 * @param max maximum package names to filter on download
	 */
	public void truncatePackageNameRecords(int max) {
		if(1 >= max) { throw new IllegalArgumentException("'max' must be greater than 1"); }
		
		// Only truncate the list when necessary
		int current = getPackageNameRecordCount();

		if (max <= current) {
			synchronized (StorageManager.class) {
				// With max 100 and 103 rows the 3 oldest go; at exactly max, LIMIT 0 deletes
				// nothing.
				int deleteCount = current - max;
	
				List<String> deleteThese = new ArrayList<String>(deleteCount);
				
				// Get all of the package names that need truncation, which will be the oldest ones
				Cursor cursor = _database.rawQuery(String.format("SELECT packageName FROM %1$s ORDER BY timeStamp ASC LIMIT %2$d", DB_TABLE_NAME_PACKAGENAMES, deleteCount), null);
	
				try {
					while (cursor.moveToNext()) {
						deleteThese.add(cursor.getString(0));
					}
				} finally {
					try {
						cursor.close();
					} catch (Throwable t) {
					}
				}
	
				// Delete the old packageNames in the filter list
				for (String packageName : deleteThese) {
					_database.delete(DB_TABLE_NAME_PACKAGENAMES, "packageName = ?", new String[] { packageName });
				}
			}
		}
	}

	/**
	 * Add a package name in the DB for on install filtering
	 * 
	 * @param packageName package names to filter
	 * @return True on success, false otherwise
	 */
	public boolean addPackageName(String packageName) {
		if(null == packageName || 0 >= packageName.length()) { throw new IllegalArgumentException("'packageName' can not be null or empty"); }
		
		boolean retVal = true;

		// Log the package name if it doesn't already exist
		if (!checkForPackageName(packageName)) {
			ContentValues initialValues = new ContentValues();				
			initialValues.put("packageName", packageName);
			// The timestamp is set only on the first add; repeat adds leave it unchanged, so
			// truncation removes names in first-seen order.
			initialValues.put("timeStamp", System.currentTimeMillis());
			
			if (-1 == _database.insert(DB_TABLE_NAME_PACKAGENAMES, null, initialValues)) {
				retVal = false;
			}
		}
		
		return retVal;
	}

	/**
	 * Return an open cursor to the filter list
	 * 
	 * @return Cursor to package name filter list
	 */
	public Cursor getOpenCursorToPackageNames() {
		// The caller owns the returned cursor and must close it.
		return _database.query(DB_TABLE_NAME_PACKAGENAMES, null, null, null, null, null, null);
	}

	/**
	 * Return an open cursor to the transactions
	 * 
	 * @return Cursor to transactions
	 */
	public Cursor getOpenCursorToTransactions() {
		// The caller owns the returned cursor and must close it; rows are newest first.
		return _database.query(DB_TABLE_NAME_TRANSACTIONS, null, null, null, null, null, "sourceTimeStamp DESC");
	}

	/**
	 * Check if a package name exists in the filter list
	 * 
	 * @param packageName package name to check for
	 * @return True if found, false otherwise
	 */
	public boolean checkForPackageName(String packageName) {
		if(null == packageName || 0 >= packageName.length()) { throw new IllegalArgumentException("'packageName' can not be null or empty"); }
		
		boolean retVal = true;
		Cursor cursor = _database.rawQuery(SQL_CHECK_FOR_PACKAGE_NAME, new String[] { packageName });

		try {
			cursor.moveToFirst();
			int val = cursor.getInt(0);

			if (0 >= val) {
				retVal = false;
			}
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) {
			}
		}

		return retVal;
	}

	/**
	 * How many transactions are stored
	 * 
	 * @return count
	 */
	private int getTransactionRecordCount() {
		int i = 0;

		Cursor cursor = _database.rawQuery(SQL_TRANSACTION_COUNT, null);

		try {
			cursor.moveToFirst();
			i = cursor.getInt(0);
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) {
			}
		}

		return i;
	}

	/**
	 * How many package names are stored for filtration.
	 *  
	 * @return count
	 */
	private int getPackageNameRecordCount() {
		int i = 0;

		Cursor cursor = _database.rawQuery(SQL_PACKAGENAME_COUNT, null);

		try {
			cursor.moveToFirst();
			i = cursor.getInt(0);
		} finally {
			try {
				cursor.close();
			} catch (Throwable t) {
			}
		}

		return i;
	}

	/**
	 * Delete all transaction and package name records
	 */
	private void deleteAllPersistedData() {
		_database.delete(DB_TABLE_NAME_TRANSACTIONS, null, null);
		_database.delete(DB_TABLE_NAME_PACKAGENAMES, null, null);
	} 
} // end class
