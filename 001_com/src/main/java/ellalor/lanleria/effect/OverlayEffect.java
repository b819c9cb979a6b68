package ellalor.lanleria.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Lays a drawable over the whole photo, with the intensity (0 to 255) as its opacity.
 */
public class OverlayEffect implements IEffect {
	private final Context mContext;
	private final int mPreviewId;
	private final int mOverlayId;
	private Drawable mOverlay;

	public OverlayEffect(Context context, int previewId, int overlayId) {
		mContext = context;
		mPreviewId = previewId;
		mOverlayId = overlayId;
	}

	public void draw(Canvas canvas, Bitmap bitmap, float scale, float intensity) {
		if (mOverlay == null) {
			// mutate() gives this drawable its own state, so setAlpha below leaves other drawables
			// from the same resource unchanged. After destroy it is loaded again here.
			mOverlay = mContext.getResources().getDrawable(mOverlayId).mutate();
		}
		mOverlay.setBounds(0, 0, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
		// Intensity is truncated to the alpha: 128.7 becomes 128.
		mOverlay.setAlpha((int) intensity);
		mOverlay.draw(canvas);
	}

	public void destroy() {
		mOverlay = null;
	}

	public int getPreviewId() {
		return mPreviewId;
	}
}
