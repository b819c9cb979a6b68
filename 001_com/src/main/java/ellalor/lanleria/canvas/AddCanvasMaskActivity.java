/*
 * Lays a downloaded mask image over the canvas at an adjustable opacity and, on insert, merges the
 * blend into a new bitmap. drawCanvas paints the canvas scaled by zoom and, while showCanvas is
 * set, stretches mBitmap over it using sizeFactor as alpha. insertCanvas reuses drawCanvas at zoom
 * 1 to build the merged image, which then replaces both canvasBitmap and mBitmap. CONTENT_CONST,
 * set in initStrings, picks the grid content and decides whether a back option is offered.
 */
package ellalor.lanleria.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import ellalor.lanleria.R;

public class AddCanvasMaskActivity extends AddCanvasActivity{

	/**
	 * Content id for masks; it stays 0 until initStrings sets it to 200000.
	 */
	protected long CONTENT_CONST=0;

	@Override
	protected void	drawCanvas(Canvas canvas, float zoom){
		Matrix mBitmapMatrix=new Matrix();
		mBitmapMatrix.postScale(1*zoom,1*zoom);
		canvas.drawBitmap(canvasBitmap,mBitmapMatrix,null);
		if(showCanvas){
			if(canvasBitmap!=null) {
				int iWidth=mBitmap.getWidth();
				int iHeight=mBitmap.getHeight();
				Paint transPaint=new Paint();
				// sizeFactor is used here as the mask opacity, cast to a 0 to 255 alpha value.
				transPaint.setAlpha((int)sizeFactor);
				Matrix objectMatrix=new Matrix();
				// The mask is stretched to the canvas size whatever its own size; for example, a
				// 100 by 50 mask over a 400 by 200 canvas at zoom 2 gets a scale of 8 by 8.
				objectMatrix.postScale(canvasBitmap.getWidth()*zoom/iWidth,canvasBitmap.getHeight()*zoom/iHeight);
				canvas.drawBitmap(mBitmap, objectMatrix,transPaint);
			}
		}

	}

	@Override
	public void initStrings(){ 
		stepAdd = R.string.stepAddMask;
		stepAddDescription = R.string.stepAddMaskDescription;
		downloadDialogTitle = R.string.downloadMaskDialogTitle;
		downloadDialogMessage = R.string.downloadMaskDialogMessage;
		mainlayout = R.layout.framemain;
		CONTENT_CONST = 200000;
	}

	@Override
	protected void constructGridWithCONTENT_CONST(){
		constructGrid(CONTENT_CONST,false);
	}

	@Override
	public void initaddBackOption(long currCont){
		// A back option is offered only when the current content differs from the mask content id.
		addBackOption = currCont!=CONTENT_CONST ;
	}


	@Override
	public float zoomCalculation(float zoom,float zoomsave){
		// The saved zoom is ignored and the incoming zoom is returned unchanged.
		return zoom;
	}


	@Override
	public void insertCanvas(View view)  {
		// showCanvas has to be true here so that drawCanvas includes the mask in the merged
		// bitmap.
		showCanvas = true;
		THERE_IS_SOME_CHANGEST = true;
		THERE_IS_SOME_OBJECT = false;
		Bitmap	bb=null;
		try{
			// On OutOfMemoryError nothing is merged.
			bb = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(),  Bitmap.Config.ARGB_8888);
		}catch (OutOfMemoryError e) {
			Log.e(TAG,"not memory"+e.toString());
			return;
		}
		Canvas bbCanvas=new Canvas(bb);
		drawCanvas(bbCanvas,1);
		// Both old bitmaps are recycled only after drawCanvas has read them.
		canvasBitmap.recycle();
		hideControlPanel();
		mBitmap.recycle();
		// Two separate copies of the merged image become the new canvas and mask, and bb is then
		// freed.
		canvasBitmap=bb.copy(Bitmap.Config.ARGB_8888,true);
		mBitmap=bb.copy(Bitmap.Config.ARGB_8888,true);
		bb.recycle();


		showCanvas = false;
		allChangedAreSaved=true;
		sampleView.invalidate();
	}
}
