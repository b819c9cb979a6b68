package ellalor.lanleria.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * An effect of the photo-effects screens, previewed over the photo and applied into it.
 */
public interface IEffect {
	/** Draws the effect over the photo, which the canvas shows at the given scale. */
	void draw(Canvas canvas, Bitmap bitmap, float scale, float intensity);

	/** Returns the photo with the effect in it: the effect drawn at full size over a copy. */
	default Bitmap applyOnBitmap(Bitmap bitmap, float intensity, float scale) {
		// A Canvas needs a mutable bitmap, so it draws on an ARGB_8888 copy and the input stays
		// unchanged.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		// Scale 1 because the canvas is the full-size bitmap; the scale argument is not used.
		draw(new Canvas(result), result, 1f, intensity);
		return result;
	}

	/** Frees what the effect holds; it loads it again when next drawn. */
	default void destroy() {
	}

	/** The drawable the effect gallery shows. */
	int getPreviewId();
}
