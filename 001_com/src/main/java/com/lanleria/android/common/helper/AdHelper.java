/*
 * Loads a new ad request into the activity's view with id ad, and does nothing when the current
 * layout lacks that view.
 */
package com.lanleria.android.common.helper;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.lanleria.android.common.R;

public class AdHelper {

	public static void loadAdOnCreate(Activity activity){
        AdView adView = (AdView) activity.findViewById(R.id.ad);
        if(adView != null){
        	adView.loadAd(new AdRequest());
        }			
	}
}
