package com.lanleria.android.common.ads.inmobi;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.lanleria.android.common.R;

/**
 * Stand-in for the ad network, which is not rebuilt: it shows a plain banner in the ad area.
 */
public class InMobiAdsHelper {

	public static void showAds(Activity activity, RelativeLayout layout) {
		// A null layout shows nothing; otherwise the banner is added to it as a child.
		if (layout != null) {
			LayoutInflater.from(activity).inflate(R.layout.banner_layout, layout, true);
		}
	}
}
