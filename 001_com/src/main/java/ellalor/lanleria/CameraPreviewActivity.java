/*
 * Runs a full-screen, landscape-locked camera preview with an inflated overlay on top, and returns
 * one captured photo to its caller. Capture runs from autoFocusAndTake to the focus callback to
 * takePicture, whose JPEG callback decodes the image, saves it through BitmapParamHelper, sets
 * result code 2 and finishes. An orientation listener maps device tilt to portrait or landscape,
 * updates mOrientation, sets the preview's camera rotation and calls the subclass hook.
 */
package ellalor.lanleria;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public abstract class CameraPreviewActivity extends Activity {
	private CameraPreview mPreview;
    /**
     * Holds Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE once the sensor reports.
     * It starts at 0, which equals neither, so the first known reading always takes one of the
     * listener's branches.
     */
    private int mOrientation;
    private OrientationEventListener mOListener = null;
    protected final Camera.AutoFocusCallback defaultAutoFocusCallback = new Camera.AutoFocusCallback() {
		
		public void onAutoFocus(boolean success, Camera camera) {
        	// Shoots whether or not focusing succeeded, using the default callbacks.
        	takePicture();
			
		}
	}; 
    public void takePicture()
    {
    	mPreview.takePicture(defaultShutterCallback, defaultPictureCallback_RAW, defaultPictureCallback_JPG);
    }
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg)
    {
    	mPreview.takePicture(shutter, raw, jpeg);
    }
    public void autoFocusAndTake()
    {
    	mPreview.autoFocus(defaultAutoFocusCallback);
    }
    protected final Camera.ShutterCallback defaultShutterCallback = new Camera.ShutterCallback() {
		
		public void onShutter() {
		}
	};
	protected final Camera.PictureCallback defaultPictureCallback_RAW = new Camera.PictureCallback() {
		
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	Camera.PictureCallback defaultPictureCallback_JPG = new Camera.PictureCallback() {
    	
    	public void onPictureTaken (byte[] imageData, Camera camera) {
    		// saves the bitmap with the current rotation and returns its uri as the result
    		Bitmap bmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    		Uri tmpUri = BitmapParamHelper.saveBitmapNow(CameraPreviewActivity.this,bmap,mOrientation);
    		// The caller receives result code 2 with the saved image's uri as the intent data, and
    		// the activity closes after this one shot.
    		setResult(2,new Intent().setData(tmpUri));
    		finish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Because the screen stays landscape, an upright phone is detected only through the
        // orientation listener set up in onResume.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mPreview= new CameraPreview(this);
        setContentView(mPreview);
        
        
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        // The overlay is inflated without a parent and then added above the preview, filling the
        // whole window.
        View viewControl = inflater.inflate(R.layout.cameraoverlay, null);
        ViewGroup.LayoutParams layoutParamsControl 
        = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        this.addContentView(viewControl, layoutParamsControl);
        
    }
    /**
     * Subclasses receive Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, and only
     * when the mapped value changes.
     */
    protected abstract void onOrientationChanged(int orientation);

    @Override
    protected void onPause() {
        super.onPause();
        mOListener.disable();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The listener is built once and reused across resumes. onPause and onDestroy only disable
        // it and rely on onResume having created it first.
        if(mOListener==null)
        {
	        mOListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL) {
				
				public void onOrientationChanged(int orientation) {
					if(orientation==ORIENTATION_UNKNOWN)
						return;
					// Degrees fall into four bands: above 315 or up to 45, and 135 to 225, are
					// portrait with camera rotation 90; 225 to 315 and 45 to 135 are landscape
					// with rotation 0. Each branch also needs a change, so a reading of 300 while
					// already landscape does nothing, while 10 switches to portrait.
					if( (orientation>(360-45) || orientation<=45)
							&& CameraPreviewActivity.this.mOrientation!=Configuration.ORIENTATION_PORTRAIT)
					 {
						 CameraPreviewActivity.this.mOrientation = Configuration.ORIENTATION_PORTRAIT;
						 CameraPreviewActivity.this.onOrientationChanged(CameraPreviewActivity.this.mOrientation);
						 mPreview.setCameraRotation(90);
					 }
					 else if((orientation>(180-45) && orientation<=(180+45))
							&& CameraPreviewActivity.this.mOrientation!=Configuration.ORIENTATION_PORTRAIT)
					 {
						 CameraPreviewActivity.this.mOrientation = Configuration.ORIENTATION_PORTRAIT;
						 CameraPreviewActivity.this.onOrientationChanged(CameraPreviewActivity.this.mOrientation);
						 mPreview.setCameraRotation(90);
					 }
					 else if ((orientation>(270-45) && orientation<=(270+45))
								&& CameraPreviewActivity.this.mOrientation!=Configuration.ORIENTATION_LANDSCAPE)
					 {
						 CameraPreviewActivity.this.mOrientation = Configuration.ORIENTATION_LANDSCAPE;
						 CameraPreviewActivity.this.onOrientationChanged(CameraPreviewActivity.this.mOrientation);
						 mPreview.setCameraRotation(0);
					 }
					 else if ((orientation>(90-45) && orientation<=(90+45))
								&& CameraPreviewActivity.this.mOrientation!=Configuration.ORIENTATION_LANDSCAPE)
					 {
						 CameraPreviewActivity.this.mOrientation = Configuration.ORIENTATION_LANDSCAPE;
						 CameraPreviewActivity.this.onOrientationChanged(CameraPreviewActivity.this.mOrientation);
						 mPreview.setCameraRotation(0);
					 }
					
					
				}
			};
        }
        mOListener.enable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOListener.disable();
    }

}
