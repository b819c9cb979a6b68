package ellalor.lanleria.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

import ellalor.lanleria.R;

/**
 * Magic: sparkles of every colour over the photo, with the intensity (0 to 255) as their opacity.
 */
public class MagicEffect implements IEffect {
	private static final long SEED = 11L;
	private static final int SPARKLES = 80;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MagicEffect(Context context) {
	}

	public void draw(Canvas canvas, Bitmap bitmap, float scale, float intensity) {
		float width = bitmap.getWidth() * scale;
		float height = bitmap.getHeight() * scale;
		// E.g. a 600x900 photo at scale 1 gives sparkle radii up to 600 / 60 = 10 px.
		float size = Math.min(width, height) / 60f;
		// A fixed seed gives the same sparkles on every draw, and positions scale with the photo,
		// so preview and applied result match.
		Random random = new Random(SEED);
		for (int i = 0; i < SPARKLES; i++) {
			// Intensity becomes the alpha, so it is meant to be 0 to 255.
			mPaint.setColor(Color.HSVToColor((int) intensity, new float[] { random.nextFloat() * 360f, 0.6f, 1f }));
			canvas.drawCircle(random.nextFloat() * width, random.nextFloat() * height, size * random.nextFloat(), mPaint);
		}
	}

	public int getPreviewId() {
		return R.drawable.ep_31;
	}
}
