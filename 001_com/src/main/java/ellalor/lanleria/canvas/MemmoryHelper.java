/*
 * Estimates how many bitmaps fit into the device memory that is currently available.
 */
package ellalor.lanleria.canvas;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class MemmoryHelper {
	
	public static int getNamberOfPossibleBitmaps(Activity act){
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);
	    // Assumes about 1500 KB per bitmap and keeps 5 in reserve; 300 MB available gives 307200 /
	    // 1500 - 5 = 199, and anything below 7,680,000 bytes gives a negative count.
	    long availableBmps=mi.availMem/1024/1500-5;
	    Log.v("Memmory info","available bitmaps: "+availableBmps);
	    return (int)availableBmps;
	}
	

}
