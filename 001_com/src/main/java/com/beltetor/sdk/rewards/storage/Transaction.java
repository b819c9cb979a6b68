package com.beltetor.sdk.rewards.storage;

import java.util.UUID;

/**
 * Class to hold relevant transaction information
 */
public class Transaction {
	/**
	 * Types of transactions that are tracked
	 */
	public enum TransactionTypes {
		/**
		 * These names are parsed with valueOf from the TransactionType broadcast extra, so
		 * renaming a constant makes broadcasts that carry the old name get refused.
		 */
		DOWNLOAD,
		PURCHASE,
		TRUNCATE
	}
	
	private UUID _transactionID = null; 						// unique ID of a transaction
	private long _sourceTimeStamp = 0; 							// timestamp notating when the transaction was generated
	private String _sourcePackageName = null; 					// package name for the application where the transaction originated from
	private TransactionTypes _transactionType = null; 			// type of transaction
	private int _coinDelta = 0; 								// delta in coins associated with the user
	private String _packageNameOrProductID = null; 				// package or product ID associated with the transaction
	private boolean _logged = false; 							// boolean representing whether or not we logged the transaction
	
	/**
	 * Creates a new transaction object
	 * @param sourcePackageName The application/package name where the transaction originated from
	 */
	public Transaction(String sourcePackageName) {
		// Only the source package is required here. Type, coin delta and product ID start as null,
		// 0 and null until the setters fill them.
		if ((sourcePackageName == null) || (sourcePackageName.length() <= 0))
			throw new IllegalArgumentException("'sourcePackageName' can not be null or empty");
		
		// Each object gets its own random ID and the current wall-clock time in milliseconds at
		// creation.
		_transactionID = UUID.randomUUID();
		_sourcePackageName = sourcePackageName;
		_sourceTimeStamp = System.currentTimeMillis();
		_logged = false;			
	}
	
	/**
	 * Creates a new transaction object
	 * @param transactionID Globally unique ID of the transaction
	 * @param sourceTimeStamp Timestamp notating when the transaction was generated
	 * @param sourcePackageName The application/package name where the transaction originated from
	 * @param transactionType Type of transaction to track
	 * @param coinDelta Coin difference for the user
	 * @param packageNameOrProductID ID associated with the transaction
	 * @param logged Whether or not the transaction has been logged
	 */
	public Transaction(UUID transactionID, 
					   long sourceTimeStamp, 
					   String sourcePackageName, 
					   TransactionTypes transactionType, 
					   int coinDelta, 
					   String packageNameOrProductID,
					   boolean logged) {
		// This constructor rebuilds a complete record, so it also requires a type and a non-empty
		// product ID. Timestamp and coin delta are taken as given, including zero or negative
		// values.
		if (transactionID == null)
			throw new IllegalArgumentException("'transactionID' can not be null");
		if (transactionType == null)
			throw new IllegalArgumentException("'transactionType' can not be null");
		if ((sourcePackageName == null) || (sourcePackageName.length() <= 0))
			throw new IllegalArgumentException("'sourcePackageName' can not be null or empty");		
		if ((packageNameOrProductID == null) || (packageNameOrProductID.length() <= 0))
			throw new IllegalArgumentException("'packageNameOrProductID' can not be null or empty");
		
		_transactionID = transactionID;
		_sourceTimeStamp = sourceTimeStamp;
		_sourcePackageName = sourcePackageName;
		_transactionType = transactionType;
		_coinDelta = coinDelta;
		_packageNameOrProductID = packageNameOrProductID;
		_logged = logged;
	}
	

	public UUID getTransactionID() {
		return _transactionID;
	}
	/**
	 * The setters do not repeat the constructor checks, so null or empty values can be set after
	 * construction.
	 */
	public void setTransactionID(UUID transactionID) {
		_transactionID = transactionID;
	}
	public long getSourceTimeStamp() {
		return _sourceTimeStamp;
	}
	public void setSourceTimeStamp(long sourceTimeStamp) {
		_sourceTimeStamp = sourceTimeStamp;
	}
	public String getSourcePackageName() {
		return _sourcePackageName;
	}
	public void setSourcePackageName(String sourcePackageName) {
		_sourcePackageName = sourcePackageName;
	}
	public TransactionTypes getTransactionType() {
		return _transactionType;
	}
	public void setTransactionType(TransactionTypes transactionType) {
		_transactionType = transactionType;
	}
	public int getCoinDelta() {
		return _coinDelta;
	}
	public void setCoinDelta(int coinDelta) {
		_coinDelta = coinDelta;
	}
	public String getPackageNameOrProductID() {
		return _packageNameOrProductID;
	}
	public void setPackageNameOrProductID(String packageNameOrProductID) {
		_packageNameOrProductID = packageNameOrProductID;
	}
	/**
	 * Broadcasts handled by the receiver are always stored with this set to false.
	 */
	public boolean getLogged() {
		return _logged;
	}
	public void setLogged(boolean logged) {
		_logged = logged;
	}
	
	@Override
    public String toString() {
		// Each positional index must match the argument order. %2$d and %5$d need the long
		// timestamp and the int delta.
		return String.format("transactionID:%1$s sourceTimeStamp:%2$d sourcePackageName:%3$s transactionType:%4$s coinDelta:%5$d packageNameOrProductID:%6$s logged:%7$s", 
							 _transactionID, 
							 _sourceTimeStamp, 
							 _sourcePackageName, 
							 _transactionType, 
							 _coinDelta, 
							 _packageNameOrProductID, 
							 _logged);
	}
}
