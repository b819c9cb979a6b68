/*
 * Sends a purchase event for a reward-page item and, when it succeeds, records the spend locally
 * and updates the page and its listeners. The constructor checks and stores the item details and
 * the transaction id. run builds the event URL and sends it. processResponse treats only a body of
 * exactly "200" as success, stores a negative PURCHASE transaction and reloads the reward page.
 * onResponseComplete reports the outcome and reads the flag that processResponse sets, so it must
 * run after it; with the flag unset it reports failure.
 */
package com.beltetor.sdk.rewards;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.rewards.storage.StorageManager;
import com.beltetor.sdk.rewards.storage.StorageSyncUtility;
import com.beltetor.sdk.rewards.storage.Transaction;
import com.beltetor.sdk.utilities.AsyncTransaction;
import com.beltetor.sdk.utilities.HttpRequest;
import com.beltetor.sdk.utilities.Logger;
import com.beltetor.sdk.utilities.StringUtility;
import com.beltetor.sdk.utilities.TransactionUtility;
import com.beltetor.sdk.utilities.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

class PurchaseItemTransaction extends AsyncTransaction {
	
	/**
	 * A cost of zero is accepted. rewardPage and listeners are stored without checks and are used
	 * without null tests in onResponseComplete.
	 */
	public PurchaseItemTransaction(GetJarContext gjContext, RewardPage rewardPage, String itemName, String itemDescription, String itemId, int itemCost, ArrayList<RewardPageListener> listeners, String uuid){
		
        if (gjContext == null) {
            throw new IllegalArgumentException("Must have a valid context.");
        } else if (StringUtility.isNullOrEmpty(itemId)) {
            throw new IllegalArgumentException("Must provide a non-null, non-empty product id.");
		} else if (StringUtility.isNullOrEmpty(itemName)) {
            throw new IllegalArgumentException("Must provide a non-null, non-empty product name.");
		} else if (StringUtility.isNullOrEmpty(itemDescription)) {
            throw new IllegalArgumentException("Must provide a non-null, non-empty product description.");
		} else if (itemCost < 0) {
            throw new IllegalArgumentException("Must provide a non negative cost. " + itemCost);
        } else if (StringUtility.isNullOrEmpty(uuid)) {
            throw new IllegalArgumentException("Must provide a non-null, non-empty transaction id.");
        } else {
        	mGjContext =  gjContext;
        	
        	mItemName = itemName;
        	mItemId = itemId;
        	mItemCost = itemCost;
    		mItemDescription = itemDescription;
    		
    		// Replaces the empty list set at the field declaration, so a null argument leaves the
    		// field null.
    		mListeners = listeners;
    		mTransactionId = uuid;
    		
    		mRewardPage = rewardPage;
        }		
	}
	
    // Sends the purchase event; no UI objects are created here.
    public StringBuffer run() {
    	
    	StringBuffer response = null;
    							
		try{
			
			// Starts with "&" because it follows the base params, and ends with "&" so that
			// productParams can be appended directly.
			String  eventParams = String.format("&eventType=PURCHASE&eventTimestamp=%1$d&uniqueUserId=%2$s&",
												System.currentTimeMillis(),
												URLEncoder.encode(Utility.getInstallationID(mGjContext.getApplicationContext()),"UTF-8"));
			
			String productParams = String.format("productName=%1$s&productId=%2$s&productDescription=%3$s",
												URLEncoder.encode(mItemName,"UTF-8"),
												URLEncoder.encode(mItemId, "UTF-8"),  													
												URLEncoder.encode(mItemDescription, "UTF-8"));
			
			
			String authToken = TransactionUtility.getEventUrl();
			
			String authKey = "GJ20111101-" + mGjContext.getAuthToken();
			// The query order is base params, event params, product params, then cost, transaction
			// id, auth key and sandbox flag. For example, cost 25 and id abc add
			// "&productCost=25&transactionId=abc". The transaction id and auth key are appended
			// without URL encoding.
			authToken = authToken + "?" + TransactionUtility.getBaseURLParams(mGjContext, "342") + eventParams + productParams + "&productCost=" + mItemCost + "&transactionId=" + mTransactionId + "&authToken=" + authKey + "&sandboxMode=" + mGjContext.getSandboxMode(mGjContext.getApplicationContext());
			log.debug("url:"+authToken.replace(authKey, "***"));
			
    		response = HttpRequest.sendRequest(authToken,		//URL
    										TransactionUtility.getUserAgent(mGjContext.getApplicationContext()),
    										authKey,
    										null);
    		
			log.debug("response:"+response);
		}
		catch(UnsupportedEncodingException e){
			log.Log(e);
		} 
		catch(IOException e) {
			log.Log(e);
		}
		
		return response;
    }   
	
    public void processResponse(StringBuffer response){
    	
    	super.processResponse(response);
    	log.debug("processResponse");
    	
    	// Success needs the body to be exactly "200". Any other text, including surrounding
    	// whitespace, or a null response leaves mSuccess false.
    	if (response != null && response.toString().equals("200")){   	                                     
    		mSuccess = true;
    		log.debug("response:"+response);

    		log.debug("ShareStorage");
    		StorageManager dbAdapter = new StorageManager(mGjContext.getApplicationContext());
    		try {
    		    java.util.UUID randomUUID = UUID.randomUUID();
    			long UTCTime = System.currentTimeMillis();
    			
    			// The cost is stored negated, so an item costing 25 becomes -25. It is booked to
    			// the host package with the item id as its item.
    			Transaction newTransaction = new Transaction(randomUUID, UTCTime, mGjContext.getApplicationContext().getPackageName(), Transaction.TransactionTypes.PURCHASE, -mItemCost, mItemId, true);     			
    			dbAdapter.addTransaction(newTransaction);
    			
    			// Tell anyone any wants to know that we added a transaction. 
	            StorageSyncUtility.broadcastTransaction(mGjContext.getApplicationContext(),newTransaction);
    			dbAdapter.truncatePackageNameRecords(1000);

                dbAdapter.truncateTransactionRecords(500, mGjContext.getApplicationContext());       	               
                
    		} finally {           			  	
            	if(dbAdapter != null)
                    dbAdapter.close();              		
            }	
    		
    		// Reload wallet info after a successful purchase
    		log.debug("before reload");
    		
    		// Runs only on success and after the storage manager has been closed.
    		RewardPage.reload();
    	}            	
    }
    
    // Called when the response is complete
    public void onResponseComplete(){
    	
    	super.onResponseComplete();
    	// Reset before the outcome is checked, so the page's in-purchase flag is cleared whether
    	// the purchase succeeded or failed.
    	mRewardPage.setInPurchaseTransaction(false);
    	
    	if (mSuccess){
        	
        	Utility.printToast(mGjContext.getApplicationContext(), "Thank you for purchasing");
        	
        	// Listeners are called in list order, before the page itself is updated.
        	for(RewardPageListener listener : mListeners) {
        		listener.onPurchaseSucceeded(mItemId, mItemCost, mTransactionId);
        	}
        	
    		mRewardPage.purchaseSuccessful();     			    		  		
    		
    	} else {
    		Utility.printToast(mGjContext.getApplicationContext(), "Your purchase failed. Please try again.");
    		for(RewardPageListener listener : mListeners) {
        		listener.onPurchaseFailed(mItemId, mItemCost);
        	}
    		
    		mRewardPage.enablePurchase(); 			
    	}
    }

    private RewardPage mRewardPage;
		
    private String mItemName;
    private String mItemId;
    /**
     * Boxed, but the constructor always sets it from an int.
     */
    private Integer mItemCost;
	private String mItemDescription;
	private String mTransactionId;
	private GetJarContext mGjContext;
	/**
	 * Written only by processResponse, and false unless the server answered "200".
	 */
	private boolean mSuccess = false;
    private Logger log = new Logger(this);
    private ArrayList<RewardPageListener> mListeners = new ArrayList<RewardPageListener>();  	
}
