package ellalor.lanleria.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ellalor.lanleria.R;

/**
 * The gallery's first entry: it changes nothing, and picking it offers to discard every change.
 */
public class RevertToOriginal implements IEffect {

	public void draw(Canvas canvas, Bitmap bitmap, float scale, float intensity) {
	}

	@Override
	public Bitmap applyOnBitmap(Bitmap bitmap, float intensity, float scale) {
		// Returns the same bitmap, so saving this entry leaves mBitmap unchanged.
		return bitmap;
	}

	public int getPreviewId() {
		return R.drawable.m_0_original;
	}
}
