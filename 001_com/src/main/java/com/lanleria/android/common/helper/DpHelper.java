/*
 * Converts dp to whole pixels using display metrics cached statically from the first Context seen;
 * the cast truncates, so 16 dp at density 1.5 gives 24 and 1 dp at 0.75 gives 0.
 */
package com.lanleria.android.common.helper;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DpHelper {
	static DisplayMetrics displayMetrics;
	
	public static int convertToPx(Context c, int dp){
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				getDisplayMetrics(c)
				);
		return (int) px;
	}

	
	private static DisplayMetrics getDisplayMetrics(Context c){
		if(displayMetrics == null){
			Resources r = c.getResources();
			displayMetrics = r.getDisplayMetrics();
		}
		return displayMetrics;
	}
}
