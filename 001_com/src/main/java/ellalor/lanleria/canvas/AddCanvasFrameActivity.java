/*
 * Before a download task runs, the current canvas bitmap is freed and replaced by a mutable copy
 * of oldBitmap.
 */
package ellalor.lanleria.canvas;

import android.graphics.Bitmap;

public class AddCanvasFrameActivity extends AddCanvasActivity {


	@Override
	protected void preExecuteOfDownloadTask() {
		canvasBitmap.recycle();    
		canvasBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}
}
