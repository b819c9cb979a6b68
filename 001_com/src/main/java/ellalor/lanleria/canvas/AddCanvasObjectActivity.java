/*
 * Places a downloaded object image on the canvas, lets the user rotate and resize it, then merges
 * it into the canvas bitmap. drawCanvas draws the canvas scaled by zoom and, while showCanvas is
 * set, draws mBitmap rotated by degrees, moved to the saved corSuperSave position and scaled by
 * sizeFactor. showControlPanel and hideControlPanel switch the rotate buttons, size bar and done
 * button together with the OK and Cancel buttons; findView must run first so those views are set.
 * insertCanvas renders at zoom 1 into a new bitmap that replaces both canvasBitmap and mBitmap.
 */
package ellalor.lanleria.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanleria.android.common.R;

public class AddCanvasObjectActivity extends AddCanvasActivity {

	/**
	 * Rotation about the object centre in degrees, changed in steps of 3 by turnLeft and
	 * turnRight.
	 */
	private int degrees=0;
	private ImageView turnLeftButton;
	private ImageView turnRightButton;
	/**
	 * Content id for objects; it stays 0 until initStrings sets it to 100000.
	 */
	protected long CONTENT_CONST = 0;

	@Override
	protected void	drawCanvas(Canvas canvas, float zoom){
		Matrix mBitmapMatrix=new Matrix();
		mBitmapMatrix.postScale(1*zoom,1*zoom);
		canvas.drawBitmap(canvasBitmap,mBitmapMatrix,null);
		if(showCanvas ){
			if(canvasBitmap!=null)
			{
				Matrix objectMatrix = new Matrix();
				// Rotates about the centre of the object, then moves it; the offsets are divided
				// by sizeFactor so that the later scale by sizeFactor puts them back at their saved
				// positions.
				objectMatrix.preRotate(degrees, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
				// For example, corSuperSaveX 300 with sizeFactor 2 gives a shift of 150, which the
				// scale at zoom 1 turns back into 300.
				objectMatrix.postTranslate(corSuperSaveX/sizeFactor, corSuperSaveY/sizeFactor );
				// Scaling comes last so the whole placed object follows both the size factor and
				// the view zoom.
				objectMatrix.postScale(sizeFactor*zoom, sizeFactor*zoom);
				canvas.drawBitmap(mBitmap,objectMatrix,null);
			}
		}
	}

	@Override
	public void initStrings(){
		stepAdd = R.string.stepAddObject;
		stepAddDescription = R.string.stepAddObjectDescription;
		downloadDialogTitle = R.string.downloadObjectDialogTitle;
		downloadDialogMessage = R.string.downloadObjectDialogMessage;
		mainlayout = R.layout.objectmain;
		CONTENT_CONST = 100000;
	}

	@Override
	protected void constructGridWithCONTENT_CONST(){
		constructGrid(CONTENT_CONST,false);
	}

	/**
	 * Binds the views that showControlPanel and hideControlPanel change, so it has to run before
	 * either of them.
	 */
	@Override
	public void findView(){
		turnLeftButton = (ImageView) findViewById(R.id.turnLeft);
		turnRightButton = (ImageView) findViewById(R.id.turnRight);
		sizeBar= (SeekBar) findViewById(R.id.sizeBar);
		doneButton= (View) findViewById(R.id.doneButton);
		okButton=  findViewById(R.id.fpBtnOK);
		cancelButton= findViewById(R.id.fpBtnCancel);
		gallery= (Gallery) findViewById(R.id.mygallery);
	}

	@Override
	public void initaddBackOption(long currCont){
		// A back option is offered only when the current content differs from the object content
		// id.
		addBackOption = currCont!=CONTENT_CONST ;
	}

	@Override
	public void insertCanvas(View view)  {
		// showCanvas has to be true here so that drawCanvas includes the object in the merged
		// bitmap.
		showCanvas = true;
		THERE_IS_SOME_CHANGEST = true;
		THERE_IS_SOME_OBJECT = false;
		Bitmap	bb=null;
		try{
			// Sized to oldBitmap; on OutOfMemoryError the method returns with the object unmerged,
			// though the flags above are already changed.
			bb = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(),  Bitmap.Config.ARGB_8888);
		}catch (OutOfMemoryError e) {
			Log.e(TAG,"not memory"+e.toString());
			return;
		}
		Canvas bbCanvas=new Canvas(bb);
		drawCanvas(bbCanvas,1);
		canvasBitmap.recycle();    
		// Clears showCanvas and THERE_IS_SOME_OBJECT and restores OK and Cancel before the merged
		// copies are installed.
		hideControlPanel();
		mBitmap.recycle();
		canvasBitmap = bb.copy(Bitmap.Config.ARGB_8888,true);
		mBitmap=bb.copy(Bitmap.Config.ARGB_8888,true);
		bb.recycle();
		showCanvas = false;
		allChangedAreSaved=true;
		sampleView.invalidate();
	}


	@Override
	public void hideControlPanel(){
		THERE_IS_SOME_OBJECT=false;
		showCanvas = false;
		// OK and Cancel are enabled here and disabled in showControlPanel, so they can't be
		// pressed while the placement controls are shown.
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
		turnLeftButton.setVisibility(View.INVISIBLE);
		turnRightButton.setVisibility(View.INVISIBLE);
		sizeBar.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showControlPanel(){
		THERE_IS_SOME_OBJECT=true;
		showCanvas = true;
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
		turnLeftButton.setVisibility(View.VISIBLE);
		turnRightButton.setVisibility(View.VISIBLE);
		sizeBar.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
	}


	public void turnRight(View view){
		// Matrix rotation accepts any angle, so the value is not wrapped at 360.
		degrees+=3;
		sampleView.invalidate();
	}

	public void turnLeft(View view){
		degrees-=3;
		sampleView.invalidate(); 
	}



}
