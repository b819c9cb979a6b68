package ellalor.lanleria;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera's preview surface. It opens the camera, previews on the surface while it exists, and
 * focuses and takes pictures for CameraPreviewActivity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;

	public CameraPreview(Context context) {
		super(context);
		// Opens the first back-facing camera at once, before any surface exists.
		mCamera = Camera.open();
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// If the preview cannot attach, the camera is released, and later surface callbacks do
			// nothing.
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	/**
	 * The camera goes with the surface; this view never opens it again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** Rotates the pictures taken from now on by the given degrees. */
	public void setCameraRotation(int degrees) {
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setRotation(degrees);
		mCamera.setParameters(parameters);
	}

	public void autoFocus(Camera.AutoFocusCallback callback) {
		mCamera.autoFocus(callback);
	}

	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		mCamera.takePicture(shutter, raw, jpeg);
	}
}
