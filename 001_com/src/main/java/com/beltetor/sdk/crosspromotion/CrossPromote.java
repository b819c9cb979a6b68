/*
 * Offers a promoted app for download and shows the progress in a dialog. download() fetches link
 * data in the background through GetDownloadUrls and stores it in the static sDlurl.
 * promptDownload() then picks the app link when the package named by getGetPackageName() is
 * installed, and that package's own link when it isn't. downloadView() builds the dialog, splits
 * the link with parseUrl() and starts an APKInstallTask, which either opens a market URL or
 * streams the APK into the app's files directory and launches the installer. A package-added
 * receiver registered in the constructor resumes with the app link once that package appears. The
 * static flags sInDownload, sInDownloadFull and sFullversion are shared by every instance, and
 * close() unregisters the receiver and makes later download() calls throw.
 */
package com.beltetor.sdk.crosspromotion;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.utilities.DownloadHelper;
import com.beltetor.sdk.utilities.DownloadUrl;
import com.beltetor.sdk.utilities.GetJarDialog;
import com.beltetor.sdk.utilities.Logger;
import com.beltetor.sdk.utilities.StringUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Offers an app download: fetches the download links, then downloads and
 * installs the app, or the GetJar client first when it isn't installed yet,
 * and shows the progress in a dialog.
 */
public final class CrossPromote {
	/**
	 * Instantiate CrossPromote using the constructor which accepts a GetJarContext as the argument
	 * @param theGJContext - This is the only accepted mechanism for using CrossPromote
	 */
    public CrossPromote(GetJarContext theGJContext) {
    	
    	// we require a valid context:
    	if(theGJContext == null)
            throw new IllegalArgumentException("The GetJar SDK requires your applications context");
    	
    	// Must be assigned before getDimensionScale(), which reads the application context through
    	// it.
    	this.mGjContext = theGJContext;
    	// Sets both mUserAgent, which download() sends to GetDownloadUrls, and mScale, which every
    	// view builder multiplies its pixel sizes by.
    	this.getDimensionScale();
    	
    	//create the place holder image
    	this.mAssetManager = this.mGjContext.getApplicationContext().getAssets();
    	
        // Any failure opening or decoding the asset leaves mPlaceHolderIcon null, so views that
        // fall back to the placeholder show no image rather than failing here.
        try {
            // open asset
            InputStream is = mAssetManager.open("getjaricon.png");
            
            //wrap in a buffer and hand off to BitmapFactory
            BufferedInputStream buf = new BufferedInputStream(is);
            
            //turn into bitmap
            this.mPlaceHolderIcon = BitmapFactory.decodeStream(buf);
            // Closing the buffered wrapper also closes the asset stream it wraps.
            buf.close();

        } catch (Exception e) {
           // fail for now
        	this.mPlaceHolderIcon = null;
        	// The failure is only logged and construction carries on, because the icon is
        	// optional.
        	this.log.warning(e.getLocalizedMessage());
        }
        
        // listen for installed packages:
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        
        // actions:
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        
        // parameters:
        filter.addDataScheme("package");

        // make our registration:
        this.mGjContext.getApplicationContext().registerReceiver(this.mPackageUpdateReceiver, filter);
    }
	
	/**
	 * Runs only from the onComplete callback after sDlurl has been set to a non-null value. If the
	 * package is missing and either the unknown-sources setting isn't 1 or no link for that
	 * package exists, it returns without any feedback to the user.
	 */
	private void promptDownload()
	{
		// The three debug lines dump the fetched links and package name before the choice is made.
		this.log.debug("App Download Link:" + sDlurl.getAppLink());
		this.log.debug("GetJar Download Link:" + sDlurl.getGetJarLink());
		this.log.debug("GetJar packagename=" + sDlurl.getGetPackageName());
		//if getjar is installed download the app, otherwise download getjar first
		if(isExist(sDlurl.getGetPackageName())){
			this.log.debug("getjar is installed");
			if(sDlurl.getAppLink() != null)
			downloadView(sDlurl.getAppLink(), false);
		}
		else{
			this.log.debug("getjar is not installed");
			// Reads the setting with a default of 0 and requires exactly 1, while
			// unknownSourcesAllowed() accepts any non-zero value.
			int success = Settings.Secure.getInt(mGjContext.getApplicationContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
			if(success == 1 && sDlurl.getGetJarLink() != null){
				// The true flag makes the dialog track progress in the lower row and makes the
				// task download that package instead of the app.
				downloadView(sDlurl.getGetJarLink(), true);
			}
					
		}
	}
    
	
	
   /**
    * @param aIntent
    */
   private synchronized void catchAddPackage(Intent aIntent) {
       // Everything is wrapped so that no exception escapes back into the receiver's onReceive.
       try {
           String action = aIntent.getAction();
           // For package broadcasts the data URI looks like "package:com.example", so the
           // scheme-specific part is the bare package name.
           Uri data = aIntent.getData();
           // check:
           String DataAsString = null;
           if (null != data) {
               DataAsString = data.getSchemeSpecificPart();
           }
           // Logs every broadcast received, including the REPLACED events that the check below
           // ignores.
           this.log.debug(String.format("** GetJar SDK [%1$s %2$s]...", action, DataAsString));
           // Only an ADDED event for the package from sDlurl continues. Because sDlurl is static,
           // a download prepared by any instance is resumed here with the app link.
           if((Intent.ACTION_PACKAGE_ADDED)
        		   .equals(action)
        		   && sDlurl != null
        		   && DataAsString.equalsIgnoreCase(sDlurl.getGetPackageName())){
        	   // getjar is now installed
        	   downloadView(sDlurl.getAppLink(), false);
        	   
           }
           
           
      } catch (java.lang.Throwable T) {
           // The catch covers anything thrown while handling the intent, so a broadcast with no
           // data URI is logged and not rethrown.
           this.log.error("Could not load '" + T.getMessage() + "'!");
       }
   }
   
   /**
    * Preconditions are checked in order: close() must not have been called yet, then the id must
    * be non-empty. Only after both pass is the setting checked and the id recorded.
    */
   public void download(String theAppId) {
	   
	   if (!this.mIsRunning)
           throw new IllegalStateException("Cannot download something if you have closed the object");

       if (StringUtility.isNullOrEmpty(theAppId))
           throw new IllegalArgumentException("Must specify an app id");
       
       this.mSelectedAppId = theAppId;
       
       // Checked before any dialog or network work, so with the setting off the user only sees a
       // toast.
       if(!unknownSourcesAllowed()){
			printToast("The Unknown sources setting is not checked. Please check Unknown sources in settings and try again.");
			return;
		}
       
       // sStartProcess blocks a second link fetch while one is still pending; a repeat call in
       // that window does nothing.
       if(!this.sStartProcess){
       
	       //show progress dialog
	       this.mPgDialog = ProgressDialog.show(this.mGjContext.getApplicationContext(), "", "Please wait...", true);
	       //toggle start process
	       sStartProcess = (sStartProcess) ? false : true;
	       
	       //make asynch call and listen for result
	       GetDownloadUrls gdll = new GetDownloadUrls(mUserAgent, mGjContext.getAppId(), mGjContext.getAuthToken(),  mGjContext);
	       // The listener dismisses the wait dialog and clears the flag before it looks at the
	       // result, so a failed fetch can be retried.
	       gdll.AddListener(new GetDownloadUrlsListener(){
	           
			@Override
			public void onComplete(DownloadUrl thedownloadparameters) {
				// dismiss the progress dialog
				mPgDialog.dismiss();
				// Flips the flag back to false, which reopens download() for the next call.
				sStartProcess = !sStartProcess;
				
				//check if null
				if(thedownloadparameters != null){
					//set the local data structure 
					log.debug("Receive the data from server");
					// The static link data is shared with promptDownload, catchAddPackage,
					// generateDownloadView and APKInstallTask, so all of them read this result.
					sDlurl = thedownloadparameters;
					//prompt the download
					promptDownload();
				}
				else{
					// A null result from the fetch ends the flow with this toast, and sDlurl keeps
					// any earlier value.
					printToast("Error connecting, please try again later.");
				}
				
			} 
	    	   
       });
       // The fetch runs asynchronously, so download() returns before any link data exists.
       gdll.execute();
       }
}

   
   /**
    * Afterwards download() throws IllegalStateException. A second call reaches unregisterReceiver
    * again, which throws IllegalArgumentException for a receiver that is no longer registered;
    * that is caught and logged.
    */
   public void close(){
	   try{
		   // Cleared first, so the object counts as closed even when a later step throws.
		   mIsRunning = false;
		   if(mGJDialog != null)
			   mGJDialog.cancel();
		   
		   //unregister the package listener
		   this.mGjContext.getApplicationContext().unregisterReceiver(mPackageUpdateReceiver);
	   } catch (java.lang.Throwable T) {
		   // Failures are only logged, so close() never throws to its caller.
		   this.log.error("stop:" + T.getLocalizedMessage());
	   }
   }

   //Private Construct Variables
   private final GetJarContext mGjContext;
   /**
    * Belongs to the instance despite the s prefix, and guards only the link fetch in download().
    */
   private boolean sStartProcess = false;
   /**
    * Once false, download() rejects every further call.
    */
   private boolean mIsRunning = true;
   
   //private data structure variable
   private static final String GETJAR_CLIENT_PARAM = "gjclnt=1";
   /**
    * This key and the next must match the same-named constants in APKInstallTask, which reads the
    * Bundle built by downloadView.
    */
   private static final String DOWNLOAD_ARGS = "downloadArgs";
   private static final String APK_URI_KEY = "apkUri";
   /**
    * Used both to split query strings and to join pairs back together.
    */
   private static final String QUERY_APPENDIX = "&";
   /**
    * Shared by all instances: true from the start of an APKInstallTask until its onPostExecute,
    * which blocks a second concurrent download.
    */
   private static boolean sInDownload = false;
   /**
    * Set only when the task downloads the promoted app and not the other package; onPostExecute
    * needs it to decide on sFullversion.
    */
   private static boolean sInDownloadFull = false;
   /**
    * Once true, views for an app without a package name show "Download complete!", and
    * downloadView won't download that app again.
    */
   private static boolean sFullversion = false;
   
   private Bitmap mPlaceHolderIcon;
   private AssetManager mAssetManager;
   /**
    * This field and the next hold the last result of parseUrl; they are written each time
    * downloadView runs.
    */
   private String mCached_apkUri;
   private String mCached_downloadArgs;
   
   /**
    * Display density. The view builders cast it to int before multiplying, so a density of 1.5
    * gives (int) 1.5 * 30 = 1 * 30 = 30 pixels, not 45.
    */
   private float mScale;
   private GetJarDialog mGJDialog;
   /**
    * Static, so link data fetched by one instance is visible to every other instance and to the
    * package receiver.
    */
   private static DownloadUrl sDlurl = null;
   private String mUserAgent,mSelectedAppId;
   private ProgressDialog mPgDialog;
   
   // Views
   private ProgressBar mProgressBar;
   private TextView mDownloadTextView;
   
   //logging
   private Logger log = new Logger(Log.INFO, this);

/**
 * Field initializers run before the constructor body, so the receiver already exists when the
 * constructor registers it.
 */
private BroadcastReceiver mPackageUpdateReceiver = new BroadcastReceiver() {
     @Override
     public void onReceive(Context aContext, Intent aIntent) {
     	
     	
         //delegate:
    	 catchAddPackage(aIntent);
        
     }
 };
 
 private void getDimensionScale()
 {
	 this.log.verbose("getDimension");
	 // Builds a throwaway WebView only to read the default user-agent string that is sent with the
	 // link request.
	 this.mUserAgent =
			 new WebView(this.mGjContext.getApplicationContext())
 		.getSettings().getUserAgentString();
	 
	 DisplayMetrics metrics = this.mGjContext.getApplicationContext().getResources().getDisplayMetrics();	
	 // For example, a density of 2.0 doubles every scaled padding and size in the dialog.
	 this.mScale = metrics.density;

 }
 
 /**
  * Tests whether a package is installed: getApplicationInfo throws NameNotFoundException for an
  * unknown name, which maps to false.
  */
 private boolean isExist(String Package){
	 try{
		 this.mGjContext.getApplicationContext().getPackageManager().getApplicationInfo(Package, 0);
	 }
	 catch (PackageManager.NameNotFoundException e) {
	    return false;
	    }
	 return true;
 }

 private void printToast(String msg){
 	Toast.makeText(this.mGjContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
 }

 
 private ProgressBar createProgressBar(){
	 // Passing the horizontal style as the third argument yields a determinate bar, not the
	 // default spinner.
	 ProgressBar progress = new ProgressBar(this.mGjContext.getApplicationContext(), null, android.R.style.Widget_ProgressBar_Horizontal);	
	 progress.setProgressDrawable(Resources.getSystem().getDrawable(android.R.drawable.progress_horizontal)); 
	 progress.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) this.mScale * 30));
	 // Leaves scaled right padding so the bar doesn't touch the dialog edge.
	 progress.setPadding(0, (int) this.mScale * 0, (int) this.mScale * 20, 0);
	 progress.setIndeterminate(false);
	 // A maximum of 100 matches the whole percentages that APKInstallTask publishes.
	 progress.setMax(100);	
	 return progress;
 }
 
 private TextView createTextView(boolean singlelin)
 {
	TextView text = new TextView(this.mGjContext.getApplicationContext());
    text.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    // Single-line text is cut with an ellipsis at the end, so long app names keep the row height
    // fixed.
    if(singlelin)
    {
    	text.setSingleLine();
    	text.setEllipsize(TextUtils.TruncateAt.END);
    }
    return text;
 }
 
 private ImageView createImageView()
 {
	 ImageView imageView = new ImageView(this.mGjContext.getApplicationContext());
	 // A square slot 105 scaled pixels wide, with 20 scaled pixels of side padding from the next
	 // line.
	 imageView.setLayoutParams(new LayoutParams((int) this.mScale * 105, (int) this.mScale * 105));
	 imageView.setPadding((int) this.mScale * 20, 0, (int) this.mScale * 20, 0); 
	 return imageView;
 }
  
 /**
  * Builds the dialog content: a bold title, then an app row and a lower row, each with an icon, a
  * name and a status area. The row being downloaded gets the tracked mProgressBar and
  * mDownloadTextView, and the other row gets static status views. It dereferences sDlurl without a
  * check, so it must only run after link data exists.
  */
 private View generateDownloadView(boolean isGettingGetJar)
 { 
	 //create the outer most layer
	 this.log.verbose("generate Download View()");
	 LinearLayout root = new LinearLayout(this.mGjContext.getApplicationContext());
	 root.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	 root.setOrientation(LinearLayout.VERTICAL);
	 root.setBackgroundColor(android.graphics.Color.WHITE);
	 
	 //add the thank you view 
	 TextView titleView = createTextView(false);
	 titleView.setTextSize(18);
	 titleView.setPadding(0, (int) mScale * 30, 0, (int) mScale * 10);
	 titleView.setGravity(Gravity.CENTER);
	 // Reads the app name straight from sDlurl.
	 titleView.setText("Thank you for installing " + sDlurl.getAppName() + " sponsored by GetJar!" );
	 titleView.setTypeface(null, Typeface.BOLD);
	 titleView.setTextColor(android.graphics.Color.BLACK);
	 root.addView(titleView);
	 
	 //create the inner layout
	 LinearLayout content = new LinearLayout(this.mGjContext.getApplicationContext());
	 content.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	 content.setOrientation(LinearLayout.VERTICAL);
	 content.setGravity(Gravity.CENTER);
	 
	 //Create the layout that stores the parent app data
	 LinearLayout appRow = new LinearLayout(this.mGjContext.getApplicationContext());
	 appRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	 appRow.setOrientation(LinearLayout.HORIZONTAL);
	 appRow.setGravity(Gravity.CENTER_HORIZONTAL);
	 appRow.setPadding((int) mScale * 5, 
			 		   (int) mScale * 5, 
			 		   (int) mScale * 5,
			 		   (int) mScale * 15);
	 
	 //add the icon to the top row
	 ImageView appIconView = createImageView();
	 // Uses the fetched app icon when one was sent, and the asset placeholder otherwise.
	 if(sDlurl != null && sDlurl.getAppIcon() != null) {
		 appIconView.setImageBitmap(sDlurl.getAppIcon());
		 this.log.debug("App setting the downlaod image");
	 }
	 else {
		 appIconView.setImageBitmap(mPlaceHolderIcon);
		 this.log.debug("App setting the default image");
	 }
	 appRow.addView(appIconView);
	 
		 
	 //create the app data view
	 LinearLayout appInfoLayout = new LinearLayout(this.mGjContext.getApplicationContext());
	 appInfoLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	 appInfoLayout.setOrientation(LinearLayout.VERTICAL);
	 appInfoLayout.setGravity(Gravity.LEFT);
	 
	 //app name
	 TextView appTitleView = createTextView(true);
	 // Guarded separately even though the title above already required sDlurl.
	 if(sDlurl != null) appTitleView.setText(sDlurl.getAppName());
	 appTitleView.setTextSize(18);
	 appTitleView.setPadding(0, 0, (int) mScale * 20, (int) mScale * 10);
	 appTitleView.setGravity(Gravity.LEFT);
	 appInfoLayout.addView(appTitleView);
	 
	// Don't show for getjar
	 if(!isGettingGetJar){

		 //app progress bar
		 mProgressBar = createProgressBar();
		 appInfoLayout.addView(mProgressBar);
		 
		 //app download text
		 mDownloadTextView = createTextView(true);
		 
		 // Status for a known package name: "Installed." with a full bar when it is already on the
		 // device, and "Download in progress..." otherwise.
		 if(sDlurl.getAppPackageName() != null){
			 //if an app package name is specified, check for it's existence
			 if(isExist(sDlurl.getAppPackageName())){
				 mProgressBar.setProgress(100);
				 mDownloadTextView.setText("Installed.");
			 }
			 else{
				 mDownloadTextView.setText("Download in progress...");
			 }	 
		 }
		 else{
			 // Without a package name, installation can't be checked, so a finished earlier
			 // download, recorded in sFullversion, is shown as complete.
			 if(sFullversion){
				 mProgressBar.setProgress(100);
				 mDownloadTextView.setText("Download complete!");
			 }
			 else{
				 mDownloadTextView.setText("Download in progress...");
			 }
				 
		 }
	
		 appInfoLayout.addView(mDownloadTextView);
	 }
	 else{
		 //app progress bar
		 ProgressBar progress = createProgressBar();	    
		 appInfoLayout.addView(progress);
		 //app download text
		 TextView waiting = createTextView(true);
		 waiting.setText("Waiting for GetJar installation to complete.");
		 waiting.setTextSize(12);
		 waiting.setPadding(0, (int) mScale * 5, (int) mScale * 20, 0);
		 waiting.setGravity(Gravity.LEFT);
		 waiting.setTypeface(null,Typeface.ITALIC);
		 appInfoLayout.addView(waiting);
	 }
	
	 appRow.addView(appInfoLayout);
	 content.addView(appRow);
	 
	 //Create the layout that stores the getjar data
	 LinearLayout getJarRow = new LinearLayout(this.mGjContext.getApplicationContext());
	 getJarRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	 getJarRow.setOrientation(LinearLayout.HORIZONTAL);
	 getJarRow.setGravity(Gravity.CENTER_HORIZONTAL);
	 getJarRow.setPadding((int) mScale * 5, 
			 		   	  (int) mScale * 5, 
			 		   	  (int) mScale * 5,
			 		   	  (int) mScale * 25);
	 
	 //add the icon to the bottom
	 ImageView getJarIconView = createImageView();
	 // Unlike the app icon above, only sDlurl is checked here, not the icon it returns.
	 if(sDlurl != null) {
		 getJarIconView.setImageBitmap(sDlurl.getGetJarIcon());
		 this.log.debug("GetJar setting the downlaod image");
	 }
	 else {
		 getJarIconView.setImageBitmap(mPlaceHolderIcon);
		 this.log.debug("GetJar setting the default image");  
	 }
	 getJarRow.addView(getJarIconView);
		 
	 //create the getJar data view
	 LinearLayout getJarInfoLayout = new LinearLayout(this.mGjContext.getApplicationContext());
	 getJarInfoLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	 getJarInfoLayout.setOrientation(LinearLayout.VERTICAL);
	 getJarInfoLayout.setGravity(Gravity.LEFT);
	 
	 //getJar name
	 TextView getJarTitleView = createTextView(true);
	 getJarTitleView.setText(sDlurl.getGetJarName());
	 getJarTitleView.setTextSize(18);
	 getJarTitleView.setPadding(0, 0, (int) mScale * 20, (int) mScale * 10);
	 getJarTitleView.setGravity(Gravity.LEFT);
	 getJarInfoLayout.addView(getJarTitleView);
	 // Mirror of the app row: the lower row becomes the tracked one when its package is the
	 // download target.
	 if(isGettingGetJar){
		 mProgressBar = createProgressBar();
		 //app progress bar
		 getJarInfoLayout.addView(mProgressBar);
		 
		 //app download text
		 mDownloadTextView = createTextView(true);
		 
		 getJarInfoLayout.addView(mDownloadTextView);
	 }
	 else{
		 //getjar progress bar
		 ProgressBar getjarProgress = createProgressBar();
		 // The other package is shown as done here, because app mode is only entered when it is
		 // installed.
		 getjarProgress.setProgress(100);
		 getJarInfoLayout.addView(getjarProgress);
		 //getjar download text
		 TextView getJarInstalled = createTextView(true);
		 getJarInstalled.setText("Installed.");
		 getJarInstalled.setTextSize(12);
		 getJarInstalled.setPadding(0, (int) mScale * 5, 0, 0);
		 getJarInstalled.setGravity(Gravity.LEFT);
		 getJarInstalled.setTypeface(null,Typeface.ITALIC);
		 getJarInfoLayout.addView(getJarInstalled);
	 }
		 
	 getJarRow.addView(getJarInfoLayout);
	 content.addView(getJarRow);
	 
	 // add the container to the root
	 root.addView(content);
	 
	 return root;
	  
 }
  
 /**
  * Replaces any open dialog with a new one, parses the link and starts at most one APKInstallTask.
  * The dialog is shown even when no task starts, for example when the app is already installed.
  */
 private void downloadView(String url, boolean isDownloadingGetJar)
 { 	 
     // Cancelling the old dialog first keeps only one on screen; mGJDialog is then replaced.
     if (mGJDialog != null)
         mGJDialog.cancel();
     mGJDialog = new GetJarDialog(this.mGjContext.getApplicationContext(), generateDownloadView(isDownloadingGetJar));
     Window window = mGJDialog.getWindow();
     // Blurs whatever is behind the dialog window.
     window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
     mGJDialog.show();
     
     // parse the URL:
     Map<String, String> urlParts = CrossPromote.parseUrl(url);

     // grab the apkUri:
     mCached_apkUri = urlParts.get(APK_URI_KEY);
     // The parsed pair is cached in fields as well as passed on in the Bundle below.
     mCached_downloadArgs = urlParts.get(DOWNLOAD_ARGS);

     // store in bundle...
     Bundle parameters = new Bundle();
     parameters.putString(APK_URI_KEY, mCached_apkUri);
     // The keys match APKInstallTask's constants, which is how doInBackground finds these values.
     parameters.putString(DOWNLOAD_ARGS, mCached_downloadArgs);
     
     // let's try out asynch task!
     if(!CrossPromote.sInDownload){
         // The other package is always downloaded when no task is running.
         if(isDownloadingGetJar){
        	this.log.debug("downloading getJar...");
        	new APKInstallTask().execute(parameters);
        	// Set right after execute, so a later call in this window takes the toast branch
        	// instead of starting a second task.
        	CrossPromote.sInDownload = true;
         }
         else{	 
        	 // With a package name the app is downloaded only when it isn't installed yet. Without
        	 // one, it is downloaded only until a download has been recorded as complete.
        	 if(sDlurl.getAppPackageName() != null){
        		 //if an app package name is specified, check for it's existence
        		 if(!isExist(sDlurl.getAppPackageName())){
        			this.log.debug("downloading app...");
        			// Marks an app download, so a successful finish sets sFullversion.
        			CrossPromote.sInDownloadFull = true;
        			new APKInstallTask().execute(parameters);

        			CrossPromote.sInDownload = true;
        		 }
        	 }
        	 else if(!CrossPromote.sFullversion){
        		 CrossPromote.sInDownloadFull = true;
        		 new APKInstallTask().execute(parameters);
            	 CrossPromote.sInDownload = true;
        	 }
         }
     }
     else{
    	 // A task is already running, so the new dialog is shown but only a toast reports the
    	 // state.
    	 this.log.debug("downloading already in place");
    	 printToast("Download in progress...!"); 
     }
 }
 
 
 private static Map<String, String> parseUrl(String url) {
     // build our return map:
     Map<String, String> retMap = new HashMap<String, String>(2);
     // If the URL can't be parsed, query stays empty and url unchanged, so the result is the input
     // link with empty downloadArgs.
     String query = "";
     try {
         // construct our URL:
         URL urlObject = new URL(url);
         // isolate the query:
         query = urlObject.getQuery();
         // ok, we want to lose the query string from the passed url:
         url = String.format("%1$s://%2$s%3$s", urlObject.getProtocol(),
                 urlObject.getAuthority(), urlObject.getPath());
         // finally, let's modify the query parmeters and create a new string
         // with the results:
         if (null != query && query.length() != 0)
             query += CrossPromote.QUERY_APPENDIX + CrossPromote.GETJAR_CLIENT_PARAM;
         else
             query = CrossPromote.GETJAR_CLIENT_PARAM;
     } catch (Throwable T) {
         // something bad happened parsing or constructing the URL, log the
         // exception and don't throws.
         Log.v("SDK", "Exception:" + T.getLocalizedMessage());
     }

     // let's parse the parameters:
     String[] pairs = query.split(CrossPromote.QUERY_APPENDIX);
     // The same variable is reused to rebuild the query without the downloadUrl pair.
     query = "";
     for (String pair : pairs) {
         // Separate the name and value.
         String[] nameValue = pair.split("=");

         // Pairs without "=" are dropped. For "a=b=c" only "a" and "b" are kept, because split
         // gives three parts and only the first two are read.
         if (nameValue.length >= 2) {
             // The name match ignores case, and a later downloadUrl pair overwrites an earlier
             // one.
             if (nameValue[0].equalsIgnoreCase("downloadUrl")) {
                 // we want the download URL.
                 url = URLDecoder.decode(nameValue[1]);
             } else {
                 // add it to the query string for the downloadArgs
                 if (query.length() > 0) {
                     // Later pairs are joined with "&"; the first one, in the next branch, gets no
                     // separator.
                     query += String.format("%1$s%2$s=%3$s",
                             CrossPromote.QUERY_APPENDIX, nameValue[0],
                             nameValue[1]);
                 } else {
                     query += String.format("%1$s=%2$s", nameValue[0],
                             nameValue[1]);
                 }
             }
         }
     }

     // add out parsed data to the outgoing map:
     retMap.put(CrossPromote.APK_URI_KEY, url);
     // Both keys are always present in the map, though either value may be empty.
     retMap.put(CrossPromote.DOWNLOAD_ARGS, query);
     return retMap;
 }


 /**
  * Any non-zero value of the setting, read with a default of 0, counts as allowed.
  */
 private boolean unknownSourcesAllowed() {
     // check that installing from unknown sources is enabled
     int success = Settings.Secure.getInt(
     		this.mGjContext.getApplicationContext().getContentResolver(),
             Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
     return success != 0;
 }

 private File getExternalCacheLocation() {
     File retVal =
             new File(Environment.getExternalStorageDirectory(), "getjar"
                     + File.separator + "cache");

     // ensure it exists:
     retVal.mkdirs();

     // return the location:
     return retVal;
 }

/**
 * Runs one download from a Bundle holding apkUri and downloadArgs. The result is an intent to
 * start: a market view or a package install. It is null on failure, and onPostExecute then shows
 * an error toast.
 */
private class APKInstallTask extends AsyncTask<Bundle, Integer, Intent> {
     // data structure keys to obtain the parameters passed into the AsyncTask
     public static final String APK_URI_KEY = "apkUri";
     public static final String DOWNLOAD_ARGS = "downloadArgs";


     // ------------------------------------------------------------------------------------------
     // private data
     // ------------------------------------------------------------------------------------------
     private DownloadHelper downloadHelper = null;
     /**
      * Set true only for a market URL or a download of positive size, and onPostExecute starts the
      * intent only when it is true.
      */
     private boolean goodDL = false;

     /**
      * Resets the tracked bar and text to 0 on the main thread before the background work begins.
      * A failure here, such as a view that was never created, is only logged.
      */
     @Override
     protected void onPreExecute() {
         
         try {
             mProgressBar.setMax(100);
             mProgressBar.setProgress(0);
             mDownloadTextView.setText("0%");
         } catch (Throwable t) {
             Log.v("SDK", "exception:" + t.getLocalizedMessage());
         }
     }

     @Override
     protected Intent doInBackground(Bundle... arg0) {
         // Stays null unless a branch below completes, which onPostExecute reports as a connection
         // error.
         Intent nextActivityIntent = null;

         try {
             // An empty or missing parameter array skips everything and returns null.
             if (null != arg0 && arg0.length > 0) {

                 String apkDownloadUri = arg0[0].getString(APK_URI_KEY);
                 String apkDownloadArgs = arg0[0].getString(DOWNLOAD_ARGS);
                 log.verbose(String.format("INSTALLING URI:'%1$s' ARGS:'%2$s'",
                         apkDownloadUri, apkDownloadArgs));
                 // install from the apkURI
                 this.downloadHelper = new DownloadHelper(apkDownloadUri);
                 // get the URI the bytes are served from
                 String byteSourceUri = this.downloadHelper.getByteSourceUri();
                 // Market links are not downloaded here; the user is sent to the market page
                 // instead.
                 if (DownloadHelper.isMarketURL(byteSourceUri)) {
                	 this.goodDL = true;
                     // the byte source is a market URL, take the user there
                     if (apkDownloadArgs != null
                             && apkDownloadArgs.length() > 0) {
                         // with download args the market URL must name a package id
                         String packageName = null;
                         // The part after the first "?"; without a "?", indexOf gives -1, so the
                         // whole URI is scanned.
                         String query =
                                 byteSourceUri.substring(byteSourceUri
                                         .indexOf("?") + 1);
                         String[] params = query.split("&");
                         for (String param : params) {
                             // Separate the name and value.
                             String[] pare = param.split("=");
                             // Only an "id" pair with a value sets the package; the last such pair
                             // wins.
                             if (pare[0].equalsIgnoreCase("id")
                                     && pare.length >= 2) {
                                 packageName = pare[1];
                             }
                         }
                         // With download arguments present, a market URL without a package id
                         // aborts the task with a null result.
                         if (null == packageName || packageName.length() <= 0) {
                             return null;
                         }
                     }

                     nextActivityIntent =
                             new Intent(Intent.ACTION_VIEW,
                                     Uri.parse(byteSourceUri));
                     // NEW_TASK is needed because the activity is started from the application
                     // context and not from an activity.
                     nextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 } else {
                     // we don't have a market URI so download the whole
                     // thing,
                     // create an install Intent from the downloaded file
                     // and
                     // fire off a new Install Request:
                     if (null == this.downloadHelper.getInStream()) {
                         // we must not have initialized the cached
                         // implementation of the byte source, do so now!
                         this.downloadHelper.init();
                     }
                     // Declared outside the try so that both the catch and the finally can reach
                     // the file and the stream.
                     File cacheFile = null;
                     FileOutputStream outStream = null;
                     try {
                         // build a temp outfile:
                         int bytesRead = 0;
                         // A random UUID file name means no two downloads write to the same file.
                         String tempFile =
                                 UUID.randomUUID().toString() + ".apk";
                         // Some bytes may already be buffered by DownloadHelper; they are counted
                         // in bytesAlreadyRead and written first.
                         int bytesTotal = downloadHelper.getBytesTotal();
                         int bytesAlreadyRead =
                                 downloadHelper.getBytesAlreadyRead();
                         log.debug("APK Size:" + bytesTotal);
                         if (bytesTotal > 0) {
                        	 this.goodDL =true;
                             // write to "getFilesDir()", which other apps
                             // cannot write to:
                             cacheFile =
                                     new File(mGjContext.getApplicationContext().getFilesDir(), tempFile);
                             File tempFileLocation = cacheFile;
                             // open the file in the app's files dir,
                             // readable by other apps:
                             outStream =
                            		 mGjContext.getApplicationContext()
                                             .openFileOutput(tempFile, Context.MODE_WORLD_READABLE);
                             log.verbose(String.format(
                                     "APK cache file created: '%1$s'",
                                     tempFileLocation.getAbsolutePath()));


                             // write the downloaded bytes to the file,
                             // starting with the bytes already buffered:
                             bytesRead = bytesAlreadyRead;
                             // Percent from the buffered count: 4096 of 100000 bytes gives (int)
                             // 4.096 = 4.
                             this.publishProgress((int) ((bytesAlreadyRead / (double) bytesTotal) * 100));
                             // With nothing buffered yet, one read fills the buffer so the loop
                             // below always starts with data in hand.
                             if (bytesRead <= 0) {
                                 bytesRead =
                                         this.downloadHelper.getInStream()
                                                 .read(this.downloadHelper.getBuffer());
                                 bytesAlreadyRead += bytesRead;
                                 this.publishProgress((int) ((bytesAlreadyRead / (double) bytesTotal) * 100));
                             }
                             // the buffer should be primed here, so just
                             // start
                             // looping:
                             while (bytesRead != -1) {
                                 outStream.write(
                                        this.downloadHelper.getBuffer(), 0 /* offset */,
                                         bytesRead);
                                 bytesRead =
                                         this.downloadHelper.getInStream()
                                                 .read(this.downloadHelper.getBuffer());
                                 // The last read adds -1 to the count, which the final publish of
                                 // 100 covers.
                                 bytesAlreadyRead += bytesRead;
                                 // update the progress:
                                 this.publishProgress((int) ((bytesAlreadyRead / (double) bytesTotal) * 100));
                             }

                             this.publishProgress(100);
                         }

                         // set this only on success:
                         nextActivityIntent =
                                 new Intent(Intent.ACTION_VIEW);
                         nextActivityIntent.setDataAndType(
                                 Uri.fromFile(cacheFile),
                                 "application/vnd.android.package-archive");
                         nextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     } catch (Throwable e) {
                         // remove the partial file:
                         if (null != cacheFile) {
                             // A partial file is removed, and the rethrow reaches the outer catch,
                             // which leaves the result null.
                             cacheFile.delete();
                         }
                         throw e;
                     } finally {
                         if (null != outStream) {
                             // Flushed and closed in every case, so the installer sees the
                             // complete file.
                             outStream.flush();
                             outStream.close();
                         }
                         // delete the temp file when the VM exits:
                         if (null != cacheFile) {
                             cacheFile.deleteOnExit();
                         }
                     }
                 }
             }
         } catch (Throwable T) {
             // if anything goes wrong, log the issue
             log.error("eception:" + T.getLocalizedMessage());
         }
         // Null on any failure, because every Throwable is caught above and only logged.
         return nextActivityIntent;

     }

     @Override
     protected void onProgressUpdate(Integer... values) {


         try {
             // Only the first value is used; it is a whole percentage from 0 to 100.
             int currentProgress = values[0];
             
             mProgressBar.setProgress(currentProgress);
             mDownloadTextView.setText(String.valueOf(currentProgress) + "%"); 
         } catch (Throwable T) {
             log.error("eception:" + T.getLocalizedMessage());
         }

         return;
     }

     @Override
     protected void onPostExecute(Intent result) {

         try {
        	// Starts the market view or package installer only for a good download with a result.
        	if(this.goodDL == true && result != null){
        		CrossPromote.this.mGjContext.getApplicationContext().startActivity(result);
        		
         	}
        	else if(result == null){
        		// A null result, from an abort or an exception, tells the user with a toast
        		// instead of starting anything.
        		printToast("Error connecting, please try again later.");
        	}
        	
         	// The dialog is closed and the static lock cleared whatever the outcome, so a new
         	// download can begin.
         	mGJDialog.cancel();
         	CrossPromote.sInDownload = false;
         	// Only an app download, as opposed to the other package, that produced an intent is
         	// recorded as complete.
         	if(CrossPromote.sInDownloadFull && result != null) CrossPromote.sFullversion = true;
             
         } catch (Throwable T) {
             // log it!
             log.error("exception:" + T.getLocalizedMessage());
         } finally {
             // The helper is closed in the finally, so it is released even when starting the
             // activity throws.
             if (null != this.downloadHelper) {
                 try {
                     this.downloadHelper.close();
                 } catch (Throwable T) {
                     log.error("eception:" + T.getLocalizedMessage());
                 }
             }
         }
     }

 }

}
