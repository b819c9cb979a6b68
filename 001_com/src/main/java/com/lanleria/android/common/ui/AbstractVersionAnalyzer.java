/*
 * Decides whether the app runs as the paid edition and drives the upgrade prompt. A build counts
 * as paid when its package name contains the subclass's paid package, or when a stored activation
 * code equals the MD5 hex of the subclass key derived from the device IMEI. activateProVersion
 * stores that code and clear blanks it. The prompt offers either opening the paid version's URL or
 * the subclass earn hook.
 */
package com.lanleria.android.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanleria.android.common.R;
import com.lanleria.android.common.helper.DialogHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AbstractVersionAnalyzer {
	
	private static final String ACTIVATION_CODE_KEY = "activationCode";
	protected Context context;
	
	public AbstractVersionAnalyzer(Context c){
		this.context = c;
	}

	public boolean isProVersion() {
        // The check uses contains, not equals, so any package name that has the paid package as a
        // substring passes.
        if(context.getPackageName().contains(getPaidPackage())){
            return true;
        }else{
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        	String code = preferences.getString(ACTIVATION_CODE_KEY, null);
        	if(code != null){
	        	return isCorrectActivationCode(code);        		
        	}
        }
        return false;
    }
	
	public void availableInProVersionOnly(){
		// The OK button and non-cancelable setting from createBuilder are overridden here: the
		// positive button is replaced and cancel is re-enabled.
		AlertDialog.Builder builder = DialogHelper.createBuilder(context, getPaidObjectTitle(), getPaidObjectMessage())
		.setPositiveButton(R.string.dialogBuyOnMarket, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openPaidVersion();
			}
		})
		.setNegativeButton(R.string.dialogEarnByGetjar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				earnFullVersion();
			}
		})
		.setCancelable(true);
		builder.show();
	}


	protected void earnFullVersion() {
		earnFullVersionByGetJar();
	}

	protected void paidDone() {
		activateProVersion();
		// refreshAdapter is called only when the context implements AdapterRefreshAware; any other
		// context just gets the stored code.
		if(context instanceof AdapterRefreshAware){
			((AdapterRefreshAware)context).refreshAdapter();
		}
	}
	
	
	public void openPaidVersion() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPaidVersionURL()));
        context.startActivity(myIntent);
    }
	
	private boolean isCorrectActivationCode(final String code) {
		String imei = getImei();
		// An empty IMEI or code yields false, so the blank string written by clear counts as not
		// activated.
		if(!TextUtils.isEmpty(imei) && !TextUtils.isEmpty(code)){
			String computedKey = md5(getKey(imei));
			return code.equals(computedKey);
		}
		return false;
	}
	
	public void activateProVersion() {
		String imei = getImei();
		String code = md5(getKey(imei));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ACTIVATION_CODE_KEY, code);
		editor.commit();
	}
	
	protected String getImei(){
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = manager.getDeviceId();
		// Null or empty device IDs become the empty string, so callers never receive null.
		return TextUtils.isEmpty(imei) ? "" : imei;
	}
	
    public static String md5(String s) {
        
    	try {        
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();
            
        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when MD5 is unavailable, which gives an empty code.
        return "";
    }
    
	protected abstract void earnFullVersionByGetJar();

	public void clear() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ACTIVATION_CODE_KEY, "");
		editor.commit();
	}
	protected abstract String getPaidPackage();
	protected abstract String getPaidVersionURL();
	protected abstract int getPaidObjectTitle();
	protected abstract int getPaidObjectMessage();
	protected abstract String getKey(String imei);
}
