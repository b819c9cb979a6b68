package ellalor.lanleria.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * An effect of the photo-effects screens, previewed over the photo and applied into it.
 */
public interface IEffect {
	/** Draws the effect over the photo, which the canvas shows at the given scale. */
	void draw(Canvas canvas, Bitmap bitmap, float scale, float intensity);

	/** Returns the photo with the effect in it. */
	Bitmap applyOnBitmap(Bitmap bitmap, float intensity, float scale);

	/** Frees what the effect holds; it loads it again when next drawn. */
	void destroy();

	/** The drawable the effect gallery shows. */
	int getPreviewId();
}
