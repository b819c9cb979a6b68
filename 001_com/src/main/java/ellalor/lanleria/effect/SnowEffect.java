package ellalor.lanleria.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

import ellalor.lanleria.R;

/**
 * Snow: white flakes over the photo, one for each step of the intensity. The flakes keep their
 * places relative to the photo, so the preview and the applied photo match.
 */
public class SnowEffect implements IEffect {
	private static final long SEED = 7L;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SnowEffect(Context context) {
		mPaint.setColor(Color.WHITE);
	}

	public void draw(Canvas canvas, Bitmap bitmap, float scale, float intensity) {
		float width = bitmap.getWidth() * scale;
		float height = bitmap.getHeight() * scale;
		// The flake radius follows the shorter side. A 480x320 preview gives a base of 2.13, so
		// radii run from 2.13 up to just under 6.4.
		float size = Math.min(width, height) / 150f;
		// A fresh Random with a fixed seed replays the same positions on every draw.
		Random random = new Random(SEED);
		for (int i = 0; i < (int) intensity; i++) {
			canvas.drawCircle(random.nextFloat() * width, random.nextFloat() * height, size * (1 + 2 * random.nextFloat()), mPaint);
		}
	}

	public int getPreviewId() {
		return R.drawable.ep_30;
	}
}
