/*
 * Receives package broadcasts. For an added or replaced package it either credits a pending
 * pre-install reward or records the package as a non-SDK install. onReceive filters the action and
 * passes control to updateWallet, which goes on only when an app id and a token are stored, and
 * registers a GetJarContext from them. A package flagged as a pre-install reward app gets an app
 * data upsert and a DOWNLOAD transaction for its prize, which is broadcast. Records are trimmed,
 * an event is logged, a notification that reopens the host app is posted, and the flag is cleared.
 * Any other package is only stored by name and logged through LogNonSDKEvent.
 */
package com.beltetor.sdk.rewards;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.GetJarManager;
import com.beltetor.sdk.rewards.storage.StorageManager;
import com.beltetor.sdk.rewards.storage.StorageSyncUtility;
import com.beltetor.sdk.rewards.storage.Transaction;
import com.beltetor.sdk.utilities.Logger;
import com.beltetor.sdk.utilities.RewardUtility;
import com.beltetor.sdk.utilities.StringUtility;
import com.beltetor.sdk.utilities.Utility;

import java.util.List;
import java.util.UUID;

/**
 * BroadcastReceiver used to catch changes in the package environment (package added/replaced)
 */
public class PackageMonitor extends BroadcastReceiver {

	/**
	 * Every throwable, including the null-intent check, is caught and logged, so nothing escapes
	 * this method. Actions other than the two tested here are ignored.
	 */
	public void onReceive(Context context, Intent intent) {
        try {
            if(intent == null) {
                throw new IllegalArgumentException("'intent' can not be null");
            } else {
                String action = intent.getAction();
                log.debug( String.format("** PackageMonitor: %1$s [%2$s]", action, Utility.getPackageNameFromBroadcastIntent(intent)) ); 
                // updateWallet tests these same two actions again, so widening this filter alone
                // would not handle any new action.
                if ( Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    updateWallet(context, intent);
               }
            }
        } catch(Throwable exc) {
            log.Log(exc);
        }
	}
	
	/**
	 * If the added/replaced package is a pending pre-install reward application, records a download
	 * transaction for it and notifies the user of the earned reward. Otherwise only the package name
	 * is recorded and a non-SDK install event is logged.
	 */
	private void updateWallet(Context context, Intent intent) {
		if (context ==  null)
            throw new IllegalArgumentException("'context' can not be null"); 
        else if (intent == null)
            throw new IllegalArgumentException("'intent' can not be null"); 
    	
		log.debug("AppId:"+ Utility.getAppId(context));
		// Without both a stored app id and a token nothing is recorded, not even the package name
		// or the non-SDK event.
		if(!StringUtility.isNullOrEmpty(Utility.getAppId(context)) && !StringUtility.isNullOrEmpty(Utility.getToken(context))){
		// The result is null-checked before each event is sent, so storage still happens when it
		// is null.
		GetJarContext theGJContext = GetJarManager.register(context, Utility.getAppId(context), Utility.getToken(context));
		// Opened before the try so that the outer finally closes it even when a later step throws.
		DBAdapterAppData dbConnection = new DBAdapterAppData(context);       
		try{                                                       		
    		String action = intent.getAction();
    		String packageName = Utility.getPackageNameFromBroadcastIntent(intent);
    		
    		log.debug(String.format("** Rewards SDK BroadcastReceiver Running [%1$s %2$s]...", action, packageName));		    	      	
			    
    		if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
    			Intent.ACTION_PACKAGE_REPLACED.equals(action)) {  
    			
    			StorageManager dbAdapter = new StorageManager(context);	
    			try { 
    				log.debug("Check for the package Name is in Shared Preference:"+RewardUtility.isPreInstallRewardApplication(context, packageName));
    				
    				
    				// Membership in the pre-install set decides the branch. The entry is removed
    				// only as the last step of this branch, after the notification is sent.
    				if(RewardUtility.isPreInstallRewardApplication(context, packageName)){
    					
    					log.debug("is the app in the shared Preference:"+RewardUtility.isPreInstallRewardApplication(context, packageName));
    					AppData item = Utility.getApplicationInfo(context, packageName, AppData.AppStatus.INSTALLED);		
                		dbConnection.appDataUpsert(item);
    					
                		
                		log.debug("add transaction to:"+context.getPackageName());
                		java.util.UUID randomUUID = UUID.randomUUID();
        	            long UTCTime = System.currentTimeMillis();
    					
        	            // The transaction is booked to the host app's package, with the installed
        	            // package name as its item and the stored prize as its amount. For
        	            // example, a stored prize of 50 gives a transaction of 50 and the ticker
        	            // text "You've earned 50 Gold!".
        	            Transaction newTransaction = new Transaction(randomUUID, UTCTime, context.getPackageName(), Transaction.TransactionTypes.DOWNLOAD, RewardUtility.getRewardPrizeRewardApplication(context, packageName), packageName, false);
        	            dbAdapter.addTransaction(newTransaction);
        	            
        	            // Tell anyone any wants to know that we added a transaction. 
        	            StorageSyncUtility.broadcastTransaction(context,newTransaction);
        	            
        	            // Limit the stored package names and transactions to the most recent records.
        	            dbAdapter.truncatePackageNameRecords(1000);
        	            
        	            dbAdapter.truncateTransactionRecords(500, context); 
        	   
        	            
                        // Log that this was a download
                        if(theGJContext != null)
                            new LogEvent(theGJContext).execute();	
                        
                        // Display Earned Gold Notification
                        
                        // Launcher activity of the host application
                        String currActivityName = "";      
                        
                        // Label of the host application's launcher activity
                        String currActivityLabelName = "";
                        
                    	// Looks up the host app's launcher activity so that the notification can
                    	// reopen it. If none is found, both the name and the label stay empty
                    	// strings.
                    	PackageManager packmgr = context.getPackageManager();
                	
                		Intent intentMain = new Intent(Intent.ACTION_MAIN);
                		intentMain.addCategory(Intent.CATEGORY_LAUNCHER);                	
                		
                		log.debug("package name:"+context.getPackageName());                		
                		List<ResolveInfo> appList = packmgr.queryIntentActivities(intentMain, 0);
                    	// The first launcher activity that belongs to the host package is used,
                    	// and the break skips any later matches.
                    	for(ResolveInfo app : appList){
                    		
                    		if(app.activityInfo.packageName.equals(context.getPackageName())){     

                    			log.debug("label name:"+app.activityInfo.loadLabel(packmgr).toString());
                    			log.debug("package name:"+app.activityInfo.packageName);                    			
                    			log.debug("activityinfo name:"+app.activityInfo.name);
                    			log.debug("target activity:"+app.activityInfo.targetActivity);
                    			log.debug("app:"+app.toString());                		                			
                    			currActivityName = app.activityInfo.name;            			
                    			currActivityLabelName = app.activityInfo.loadLabel(packmgr).toString();
                    			break;
                    			
                    		}
                    	}                                  
                    	
                    	int icon = android.R.drawable.btn_star_big_on;
                    	String tickerText = "You've earned " + RewardUtility.getRewardPrizeRewardApplication(context, packageName) + " Gold!";
                    	CharSequence contentTitle = tickerText;
                    	CharSequence contentText = "Return to " + currActivityLabelName;
                    	String NOTIFY_SERVICE = Context.NOTIFICATION_SERVICE; 
                    	// A fixed id of 0 means a new reward notification replaces an earlier one
                    	// that is still showing.
                    	int notificationId = 0;
                    	
                    	NotificationManager notificationMng = (NotificationManager)context.getSystemService(NOTIFY_SERVICE);	                    	

                    	// Create the notification                
                    	
                    	Notification notification = new Notification(icon, tickerText,  System.currentTimeMillis());
                    	
                    	// This object gives only its timestamp to the builder below, which
                    	// rebuilds the notification and sets auto-cancel itself.
                    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    	
                    	Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null);
                    	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);              
                    	// If the lookup found no launcher activity, the class name here is the
                    	// empty string.
                    	ComponentName cn = new ComponentName(context.getPackageName(),currActivityName);
                    	notificationIntent.setComponent(cn);

                    	// Create the PendingIntent
                    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                    	                                  
                    	// Set the info for the pull down views and set the ticker
                    	notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(notification.when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).setAutoCancel(true).build();
                    	// Send the notification.
                    	notificationMng.notify(notificationId, notification);

        	            //we need to remove the package name object from the preference
        	            RewardUtility.removePreInstallRewardApplication(context,packageName);    					
        	            
    				}else{         

    					// A non-reward install is only remembered by package name. No transaction,
    					// notification or reward flag change is made.
    					dbAdapter.addPackageName(packageName);
    					
    	                // Log that this was a download
                        if(theGJContext != null)
                            new LogNonSDKEvent(theGJContext, packageName).execute();	                        
    				}
    				
    			}finally {           			  	
                	// Closes the storage manager whether or not the recording steps above succeed.
                	if(dbAdapter != null)
                		dbAdapter.close();               		
                }	
    		}	    		
            } catch(Throwable e){
	    		log.Log(e);
			}finally{
				// Closes the app-data connection on every path once it has been opened, including
				// after an exception was logged.
				dbConnection.close();
			}
		}
	}
    
	/**
	 * Initialized along with the instance, so it is ready before onReceive runs.
	 */
	private Logger log = new Logger(this);
}
